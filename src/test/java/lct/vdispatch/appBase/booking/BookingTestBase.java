package lct.vdispatch.appBase.booking;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.Robolectric;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.activities.placePicker.PlacePickerActivity;

import static org.robolectric.Shadows.shadowOf;

/** Booking tests: a device near the fleet (Laconia, NH) and the place picker as the user works it. */
abstract class BookingTestBase extends AppTestBase {
	static final double LAT = 43.5279, LON = -71.4704;

	/** Grants fine location and gives the GPS provider a last known fix in Laconia. */
	static void locateDevice() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** After a tap that opened the place picker on host: the user picks a place there; host gets the result. */
	static void pickPlace(Activity host, String name, String address, double lat, double lng) {
		Intent toPicker = shadowOf(host).getNextStartedActivityForResult().intent;
		PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class, toPicker).setup().get();
		idleFor(200);
		Intent pickIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
		shadowOf(picker).receiveResult(pickIntent, Activity.RESULT_OK, new Intent().putExtra("place_id", "p-" + name)
			.putExtra("place_name", name).putExtra("place_address", address).putExtra("place_lat", lat).putExtra("place_lng", lng));
		shadowOf(host).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}
}
