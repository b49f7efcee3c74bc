/*
 * Holds one process-wide last Location in an eagerly created singleton; it is null until
 * setLastLocation is called, and each call replaces it.
 */
package lct.vdispatch.appBase.utils;

import android.location.Location;

public class LocationManagerUtils {
    private static final LocationManagerUtils sInstance = new LocationManagerUtils();

    private Location mLastLocation;

    private LocationManagerUtils() {
    }

    public static LocationManagerUtils getInstance() {
        return sInstance;
    }

    public Location getLastLocation() {
        return mLastLocation;
    }

    public void setLastLocation(Location lastLocation) {
        mLastLocation = lastLocation;
    }
}
