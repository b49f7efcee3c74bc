// Stand-in for Play Services' GoogleMap: renders nothing; keeps its markers (field markers),
// camera (moveCamera/animateCamera apply at once), my-location flag and click listener.
// Extra for tests: performMapClick(LatLng) calls the OnMapClickListener as a user's tap would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener onMapClickListener;
    boolean myLocationEnabled;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, markers);
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Test hook (not in the real API): a tap on the map at latLng. */
    public void performMapClick(LatLng latLng) {
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(latLng);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }
}
