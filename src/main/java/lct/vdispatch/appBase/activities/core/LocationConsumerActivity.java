/*
 * Activity that owns a LocationConsumerHelper, feeds it lifecycle events through the listener
 * list, and exposes its fixes through an overridable onLocationChanged hook and
 * getCurrentLocation.
 */
package lct.vdispatch.appBase.activities.core;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

public class LocationConsumerActivity extends BaseLCSActivity {

    private LocationConsumerHelper mLocationConsumerHelper = createLocationConsumerHelper();

    private LocationConsumerHelper createLocationConsumerHelper() {
        LocationConsumerHelper res =
                new LocationConsumerHelper(new LocationConsumerHelper.LocationConsumerOwner() {
                    @Override
                    public void onLocationChanged(LocationConsumerHelper sender, Location location) {
                        LocationConsumerActivity.this.onLocationChanged(location);
                    }

                    @Override
                    public Context getContext(LocationConsumerHelper sender) {
                        return LocationConsumerActivity.this;
                    }
                });
        addListener(res);
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper's own onCreate has already run from super.onCreate, so its flag is
        // initialized. The client is not connected yet, so updates actually begin in onConnected
        // once onStart has connected it.
        mLocationConsumerHelper.startRequestUpdateLocation();
    }

    protected void onLocationChanged(Location location) {

    }

    public Location getCurrentLocation() {
        return mLocationConsumerHelper != null ? mLocationConsumerHelper.getCurrentLocation() : null;
    }
}
