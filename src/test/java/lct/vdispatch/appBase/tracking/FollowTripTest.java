package lct.vdispatch.appBase.tracking;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.trackingTrip.*;
import lct.vdispatch.appBase.dtos.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J10: the waiting screen hands over to the driver screen, which follows the driver; call and cancel. */
@RunWith(RobolectricTestRunner.class)
public class FollowTripTest extends AppTestBase {
	@Test
	public void waitThenFollowDriverCallAndCancel() throws Exception {
		signIn("Tess Follow", "6035550401");
		Trip trip = bookTrip("Main St, Laconia", "Weirs Beach", null, null);

		Activity pulse = launch(new Intent(app(), PulseEffectActivity.class).putExtra("objectId", trip.getObjectId()));
		assertTrue(texts(pulse.getWindow().getDecorView()).contains("Finding you a driver"));
		waitFor(() -> shadowOf(pulse).peekNextStartedActivity() != null, 5000); // first poll: driver assigned
		assertTrue(pulse.isFinishing());
		TrackDriverActivity track = (TrackDriverActivity) launchNext(pulse);
		waitFor(() -> text(track, R.id.tvStatusMessage).length() > 0, 5000);
		Driver driver = stored(trip.getObjectId()).getCurrentDriver(); // as the server sent it
		assertEquals(server.trip(trip.getId()).get("driver_id").getAsString(), driver.getId());
		String eta = text(track, R.id.tvStatusMessage).replaceFirst("^Waiting for " + driver.getId() + " \\(ETA (\\d+ mins)\\)$", "$1");
		assertTrue(eta, eta.matches("\\d+ mins"));
		assertEquals(driver.getName(), text(track, R.id.tvDriverName));
		assertEquals(driver.getVehicleName(), text(track, R.id.tvVehicleName));
		assertEquals(driver.getVehiclePlate(), text(track, R.id.tvCarPlateNo));
		assertEquals("$" + server.trip(trip.getId()).get("estimate_price").getAsDouble(), text(track, R.id.tvPriceValue));
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.map_track_driver)).getMapAsync(m -> map[0] = m);
		idle();
		Object driverMarker = ((List<?>) field(map[0], "markers")).get(2); // pickup, destination, driver
		assertEquals(true, field(driverMarker, "visible"));
		assertEquals(eta, field(driverMarker, "title"));
		assertEquals(driver.getLat(), ((LatLng) field(driverMarker, "position")).latitude, 0);

		server.drive(trip.getId(), "arrive", null);
		waitFor(() -> text(track, R.id.tvStatusMessage).startsWith("Driver is at your location."), 20000); // next poll

		track.findViewById(R.id.btnCallDriver).performClick();
		Intent dial = shadowOf(track).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + driver.getPhone(), dial.getDataString());

		track.findViewById(R.id.btnCancelTrip).performClick();
		waitFor(track::isFinishing, 5000);
		assertEquals(12, server.trip(trip.getId()).get("status").getAsInt());
		assertEquals(12, stored(trip.getObjectId()).getStatus());
		assertFalse(TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(app()));
	}

	/** A stand-in's plain state (the map stand-in keeps its markers' fields unexposed). */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
