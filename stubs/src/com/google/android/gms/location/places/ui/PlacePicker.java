// Stand-in for Play Services' PlacePicker. IntentBuilder.build gives an Intent with action
// PlacePicker.ACTION_PICK_PLACE ("com.google.android.gms.location.places.ui.PICK_PLACE").
// The picker (a test or host) returns the place in the result Intent's extras, read by getPlace:
//   "place_id" (String), "place_name" (String), "place_address" (String),
//   "place_lat" and "place_lng" (double; both needed, else getLatLng() is null).
// getPlace returns null only for a null result Intent.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    public static Place getPlace(Context context, Intent data) {
        if (data == null)
            return null;
        final String id = data.getStringExtra("place_id");
        final String name = data.getStringExtra("place_name");
        final String address = data.getStringExtra("place_address");
        final LatLng latLng = data.hasExtra("place_lat") && data.hasExtra("place_lng")
                ? new LatLng(data.getDoubleExtra("place_lat", 0), data.getDoubleExtra("place_lng", 0)) : null;
        return new Place() {
            public String getId() { return id; }

            public CharSequence getName() { return name; }

            public CharSequence getAddress() { return address; }

            public LatLng getLatLng() { return latLng; }
        };
    }

    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
