/*
 * Lists the current user's trips with status 9 to 12, highest object id first, and opens trip
 * details on a tap. onCreateView wires the list and its empty view. onStart attaches a
 * HistoryAdapter over a live Realm query once per list view, and onItemClick reads the tapped trip
 * back from that adapter.
 */
package lct.vdispatch.appBase.activities.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import io.realm.RealmResults;
import io.realm.Sort;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.tripDetails.TripDetailsActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.commonFragments.BaseFragment;
import lct.vdispatch.appBase.dtos.Trip;

public class HistoryFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView mListView;
    private HistoryAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.fragment_history, container, false);
        mListView = (ListView)v.findViewById(R.id.listView);
        mListView.setEmptyView(v.findViewById(R.id.empty));
        mListView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The instanceof check keeps the existing live results on each restart. It queries again
        // only when the view was recreated with a fresh list.
        if (mListView != null && !(mListView.getAdapter() instanceof HistoryAdapter)) {
            // Only trips with a server id and a creation time are listed, and only statuses 9
            // through 12. RidesFragment excludes exactly these four statuses, so no trip appears
            // on both screens.
            RealmResults<Trip> trips = getRealmForView().where(Trip.class)
                    .isNotNull("id")
                    .equalTo("userId", UserService.getInstance().getCurrentUser().id)
                    .isNotNull("createdAt")
                    .beginGroup()
                    .equalTo("status", 10).or()
                    .equalTo("status", 9).or()
                    .equalTo("status", 12).or()
                    .equalTo("status", 11)
                    .endGroup()
                    .findAllSorted("objectId", Sort.DESCENDING);
            mAdapter = new HistoryAdapter(getActivity(), trips);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and a click is then ignored.
        if (activity != null) {
            Trip item = mAdapter.getItem(position);
            Intent intent = TripDetailsActivity.createIntent(activity, item);
            startActivity(intent);
        }
    }
}
