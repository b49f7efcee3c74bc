/*
 * Wraps a GoogleApiClient for the fused location provider and drives it from forwarded lifecycle
 * callbacks: onCreate builds the client once, onStart and onStop connect and disconnect it, and
 * onResume and onPause add and remove location updates. mRequestingLocationUpdates records whether
 * updates are wanted, so they restart after reconnects or resumes. That flag survives recreation
 * through the saved-state Bundle, together with the last location and its time. Each new fix is
 * cached, timestamped, passed to the owner and stored in LocationManagerUtils.
 */
package lct.vdispatch.appBase.activities.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import lct.vdispatch.appBase.utils.LocationManagerUtils;

public class LocationConsumerHelper implements LifeCircleEventSourceListener {
    private static final String TAG = "LocationConsumerHelper";
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    private static final String LOCATION_KEY = "location-key";
    private static final String LAST_UPDATED_TIME_KEY = "last-updated-time-string-key";
    /**
     * Changing this also changes the fastest interval, which is always half of it.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    private final MyConnectionCallbacks mConnectionCallbacks = new MyConnectionCallbacks();
    private final MyOnConnectionFailedListener mConnectionFailedListener =
            new MyOnConnectionFailedListener();
    private final MyLocationListener mLocationListener = new MyLocationListener();
    /**
     * Supplies the Context and receives location callbacks. A null owner makes getContext return
     * null, so no client is built and no callbacks are raised.
     */
    private final LocationConsumerOwner mOwner;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Boxed and null until onCreate sets it, so startRequestUpdateLocation,
     * stopRequestUpdateLocation and onSaveInstanceState need onCreate to have run first, or
     * unboxing throws.
     */
    private Boolean mRequestingLocationUpdates;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;
    private Date mLastUpdateTime;

    public LocationConsumerHelper(LocationConsumerOwner owner) {
        mOwner = owner;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Guarded on the client so repeated calls, including those through onCreateView, neither
        // reset state nor build a second client. If building produced no client, the next call
        // tries again.
        if (mGoogleApiClient == null) {
            mRequestingLocationUpdates = false;
            mLastUpdateTime = null;
            updateValuesFromBundle(savedInstanceState);
            buildGoogleApiClient();
        }
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        onDestroy();
    }

    @Override
    public void onStart() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        if (mGoogleApiClient != null) {
            // Also needs an active connection; while the client is still connecting, onConnected
            // starts the updates instead.
            if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onPause() {
        // Only removes the updates; the requesting flag stays set, so onResume adds them again.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects again even after onStop has done so; onDestroyView also maps here.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    private void updateValuesFromBundle(Bundle savedInstanceState) {
        Log.i(TAG, "Updating values from bundle");
        // With no Bundle or a missing key, the defaults from onCreate remain: not requesting, no
        // update time, and whatever location is already cached.
        if (savedInstanceState != null) {
            // Restore the requesting state, the last location and its update time if saved.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates =
                        savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
            }

            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_KEY)) {
                mLastUpdateTime =
                        (Date) savedInstanceState.getSerializable(LAST_UPDATED_TIME_KEY);
            }
        }
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the LocationServices API.
     */
    private synchronized void buildGoogleApiClient() {
        try {
            // Without a Context the client stays null, and every lifecycle method skips its work.
            Context context = getContext();
            if (context != null) {
                Log.i(TAG, "Building GoogleApiClient");
                mGoogleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(mConnectionCallbacks)
                        .addOnConnectionFailedListener(mConnectionFailedListener)
                        .addApi(LocationServices.API)
                        .build();
                // Built right after the client so that the request exists before any connection
                // can call startLocationUpdates.
                createLocationRequest();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets up a high accuracy location request with a 10 second interval and a 5 second
     * fastest interval.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Desired interval for active location updates.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Fastest rate at which location updates are accepted.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Only the first call while not requesting sets the flag and tries to start. If the client is
     * not connected yet, the attempt is skipped and onConnected starts the updates later.
     */
    public void startRequestUpdateLocation() {
        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            startLocationUpdates();
        }
    }

    /**
     * Clearing the flag also keeps onResume, onConnected and onConnectionSuspended from restarting
     * updates or reconnecting.
     */
    public void stopRequestUpdateLocation() {
        if (mRequestingLocationUpdates) {
            mRequestingLocationUpdates = false;
            stopLocationUpdates();
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        try {
            Context context = getContext();
            // Either fine or coarse permission is enough. Without both, nothing is requested, and
            // no permission prompt is shown from here.
            if (context != null &&
                    (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    )) {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, mLocationListener);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        try {
            // Errors, such as those from an unconnected client reached through
            // stopRequestUpdateLocation, are caught and only logged.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        } catch (Exception ex) {
            Log.e(TAG, "exception", ex);
        }
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The location and time may be null, since Bundle accepts null values. On restore the keys
        // then exist, so null overwrites the fields.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putSerializable(LAST_UPDATED_TIME_KEY, mLastUpdateTime);
    }

    private Context getContext() {
        return mOwner != null ? mOwner.getContext(this) : null;
    }

    private void raiseOnLocationChanged(Location location) {
        if (mOwner != null) {
            mOwner.onLocationChanged(this, location);
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    class MyConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.i(TAG, "Connected to GoogleApiClient");

            // Without a known location, take the last known one; then resume updates if requested.
            Context context = getContext();
            if (context != null &&
                    (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    )) {
                // Seeds from the last known location only when nothing was restored.
                // getLastLocation can return null, and that null is still timestamped, passed to
                // the owner and stored.
                if (mCurrentLocation == null) {
                    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    mLastUpdateTime = new Date();
                    raiseOnLocationChanged(mCurrentLocation);
                    LocationManagerUtils.getInstance().setLastLocation(mCurrentLocation);
                }
                if (mRequestingLocationUpdates) {
                    startLocationUpdates();
                }
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // Reconnect only while location updates are requested.
            Log.i(TAG, "Connection suspended");
            if (mRequestingLocationUpdates) {
                mGoogleApiClient.connect();
            }
        }
    }

    private class MyOnConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult result) {
            // The failure is only logged and no resolution is attempted, so the client stays
            // disconnected until the next onStart.
            Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Each fix replaces the cache, so getCurrentLocation reflects the most recent update.
            mCurrentLocation = location;
            mLastUpdateTime = new Date();
            raiseOnLocationChanged(location);
            LocationManagerUtils.getInstance().setLastLocation(mCurrentLocation);
        }
    }

    /**
     * Implemented by the component hosting the helper; both methods receive the helper as sender.
     */
    public interface LocationConsumerOwner {
        void onLocationChanged(LocationConsumerHelper sender, Location location);

        Context getContext(LocationConsumerHelper sender);
    }
}
