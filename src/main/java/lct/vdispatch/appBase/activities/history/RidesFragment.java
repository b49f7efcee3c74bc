/*
 * Shows the current user's trips that fall outside the history statuses, highest object id first,
 * in a RidesAdapter. getRidesQuery returns the filter unsorted. onStart sorts it and attaches the
 * adapter only when the list does not have one yet.
 */
package lct.vdispatch.appBase.activities.history;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.commonFragments.BaseFragment;
import lct.vdispatch.appBase.dtos.Trip;

public class RidesFragment extends BaseFragment {
    private ListView mListView;

    /**
     * Keeps the current user's trips that have a server id and a creation time, excluding statuses
     * 9, 10, 11, 12 and 6. The group's conditions are joined by AND, so a trip passes only if its
     * status differs from all five.
     */
    public static RealmQuery<Trip> getRidesQuery(Context context, Realm realm) {
        return realm.where(Trip.class)
            .isNotNull("id")
            .equalTo("userId", UserService.getInstance().getCurrentUser().id)
            .isNotNull("createdAt")
            .beginGroup()
                .notEqualTo("status", 9)
                .notEqualTo("status", 10)
                .notEqualTo("status", 12)
                .notEqualTo("status", 11)
                .notEqualTo("status", 6)
            .endGroup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v  = inflater.inflate(R.layout.fragment_rides, container, false);
        mListView = (ListView)v.findViewById(R.id.listView);
        mListView.setEmptyView(v.findViewById(R.id.empty));
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The instanceof check avoids re-running the query on each restart while the same list
        // view lives. Results are sorted by objectId, highest first.
        if (mListView != null && !(mListView.getAdapter() instanceof RidesAdapter)) {
            RealmResults<Trip> trips = getRidesQuery(getActivity(), getRealmForView())
                .findAllSorted("objectId", Sort.DESCENDING);
            mListView.setAdapter(new RidesAdapter(getActivity(), trips));
        }
    }
}
