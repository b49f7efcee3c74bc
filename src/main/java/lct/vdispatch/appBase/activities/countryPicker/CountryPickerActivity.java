/*
 * Shows a country list with a search box and returns the tapped country to the caller as an
 * activity result. The list adapter receives every text change of the search box. A tap hides the
 * keyboard, puts the Country under the "country" extra with RESULT_OK and finishes, and getCountry
 * reads that same extra back.
 */
package lct.vdispatch.appBase.activities.countryPicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.KeyboardUtils;

public class CountryPickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private EditText mEtSearch;
    private ListView mListView;
    private CountryListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);

        mEtSearch = (EditText)findViewById(R.id.etSearch);
        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new CountryListAdapter(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mEtSearch.addTextChangedListener(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListView != null) {
            mListView.setOnItemClickListener(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KeyboardUtils.hideKeyboard(this);
        // Reads the item from the adapter the list is actually showing. A null item leaves the
        // picker open with no result set.
        Country country = (Country) parent.getAdapter().getItem(position);
        if (country != null) {
            Intent intent = new Intent();
            intent.putExtra("country", country);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    /**
     * data must be the non-null Intent delivered as this activity's result. The cast relies on the
     * value that onItemClick put under "country".
     */
    public static Country getCountry(Intent data) {
        return (Country) data.getSerializableExtra("country");
    }
}
