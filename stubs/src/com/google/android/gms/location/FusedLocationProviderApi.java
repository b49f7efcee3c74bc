// Stand-in for Play Services' FusedLocationProviderApi: hands on to Android's LocationManager
// (the client's Context). Last location = newest last-known fix over the enabled providers;
// updates come from every enabled provider on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        // The client need not be connected here, unlike the real API, which throws
        // IllegalStateException for an unconnected client.
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime()))
                best = l;
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        android.location.LocationListener l = listener::onLocationChanged;
        listeners.put(listener, l);
        for (String provider : lm.getProviders(true))
            lm.requestLocationUpdates(provider, request.interval, 0, l, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener l = listeners.remove(listener);
        if (l != null)
            manager(client).removeUpdates(l);
    }
}
