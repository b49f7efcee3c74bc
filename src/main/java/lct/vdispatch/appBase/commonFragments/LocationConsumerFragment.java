/*
 * A lifecycle-aware fragment that receives device location through LocationConsumerHelper. The
 * helper is registered as a lifecycle listener, so it follows the fragment's lifecycle events.
 * Each new view starts location requests. Location changes reach the overridable
 * onLocationChanged, and the latest location and the GoogleApiClient are read back from the
 * helper.
 */
package lct.vdispatch.appBase.commonFragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.GoogleApiClient;

import lct.vdispatch.appBase.activities.core.LocationConsumerHelper;

public class LocationConsumerFragment extends BaseLCSFragment {
    private LocationConsumerHelper mLocationConsumerHelper;

    {
        // Runs after BaseLCSFragment's initializer, so mListeners already exists when
        // createLocationConsumerHelper calls addListener.
        mLocationConsumerHelper = createLocationConsumerHelper();
    }

    private LocationConsumerHelper createLocationConsumerHelper() {
        LocationConsumerHelper helper = new LocationConsumerHelper(new LocationConsumerHelper.LocationConsumerOwner() {
            @Override
            public void onLocationChanged(LocationConsumerHelper sender, Location currentLocation) {
                LocationConsumerFragment.this.onLocationChanged(currentLocation);
            }

            @Override
            public Context getContext(LocationConsumerHelper sender) {
                // Supplies the host activity as the helper's context; this is null while the
                // fragment is detached.
                return LocationConsumerFragment.this.getActivity();
            }
        });
        addListener(helper);
        return helper;
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Called after super.onCreateView, so listeners, the helper included, have already
        // received onCreateView.
        mLocationConsumerHelper.startRequestUpdateLocation();

        return view;
    }

    /**
     * No-op hook; subclasses override it to react to each new location.
     */
    protected void onLocationChanged(Location currentLocation) {
    }


    public Location getCurrentLocation() {
        return mLocationConsumerHelper.getCurrentLocation();
    }

    public GoogleApiClient getGoogleApiClient() {
        return mLocationConsumerHelper.getGoogleApiClient();
    }
}
