/*
 * Shows each country's flag, name and dial code, and filters the list from the search box's text.
 * The full list is read once from Country.getAll(); afterTextChanged builds a new shown list from
 * it and notifies the view. getCount, getItem and getView all read only that shown list.
 */
package lct.vdispatch.appBase.activities.countryPicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.Country;

/**
 * Lists every country with its dial code. As the TextWatcher of the search box it keeps only the
 * countries whose name, code or dial code contains the search text.
 */
public class CountryListAdapter extends BaseAdapter implements TextWatcher {
    private final LayoutInflater mInflater;
    /**
     * Every filter starts again from this full list, so typing more and then deleting brings back
     * countries that an earlier filter hid.
     */
    private final List<Country> mAll = Country.getAll();
    /**
     * Starts as the full list itself. afterTextChanged replaces it with a new list and never edits
     * it in place.
     */
    private List<Country> mItems = mAll;

    public CountryListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Country getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the current filtered list, so the same country gets a new id
        // whenever the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only new rows are inflated, and recycled rows are filled again below. attachToRoot
            // is false because the ListView adds the row itself.
            convertView = mInflater.inflate(R.layout.item_country, parent, false);
        }
        Country country = getItem(position);
        ((ImageView) convertView.findViewById(R.id.imgFlag)).setImageResource(country.getDrawableId());
        ((TextView) convertView.findViewById(R.id.tvCountryName)).setText(country.getName());
        ((TextView) convertView.findViewById(R.id.tvDialCode)).setText(country.getDialCode());
        return convertView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed and lower-cased once. Blank text is contained in every string, so it brings back
        // all countries; " DE " becomes "de".
        String text = s.toString().trim().toLowerCase();
        List<Country> items = new ArrayList<>();
        for (Country country : mAll) {
            if (country.getName().toLowerCase().contains(text)
                    || country.getCode().toLowerCase().contains(text)
                    || country.getDialCode().contains(text)) {
                items.add(country);
            }
        }
        // The list is swapped before notifyDataSetChanged, so the redraw already sees the new
        // count and items.
        mItems = items;
        notifyDataSetChanged();
    }
}
