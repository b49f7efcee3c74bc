/*
 * Follows a booked trip from the waiting screen to the driver screen and checks what it shows
 * against the driver the server assigned. It covers the status message with ETA, driver and
 * vehicle details, price and the driver marker on the map, then calling and cancelling. It also
 * checks the driver screen with no settings loaded, and that a poll the network never answers gets
 * its full timeout before being started again. field reads private fields by reflection, which
 * these tests use for the map's markers.
 */
package lct.vdispatch.appBase.tracking;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.trackingTrip.*;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.dtos.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The waiting screen hands over to the driver screen, which follows the driver; call and cancel. */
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
		// The message must read "Waiting for <driver id> (ETA N mins)", and replaceFirst keeps
		// only "N mins". If the message does not match, eta holds the whole message, so the next
		// assertion fails and prints it.
		String eta = text(track, R.id.tvStatusMessage).replaceFirst("^Waiting for " + driver.getId() + " \\(ETA (\\d+ mins)\\)$", "$1");
		assertTrue(eta, eta.matches("\\d+ mins"));
		assertEquals(driver.getName(), text(track, R.id.tvDriverName));
		assertEquals(driver.getVehicleName(), text(track, R.id.tvVehicleName));
		assertEquals(driver.getVehiclePlate(), text(track, R.id.tvCarPlateNo));
		// The price shown is the server's estimate with a $ in front.
		assertEquals("$" + server.trip(trip.getId()).get("estimate_price").getAsDouble(), text(track, R.id.tvPriceValue));
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) track.getSupportFragmentManager().findFragmentById(R.id.map_track_driver)).getMapAsync(m -> map[0] = m);
		idle();
		Object driverMarker = ((List<?>) field(map[0], "markers")).get(2); // pickup, destination, driver
		assertEquals(true, field(driverMarker, "visible"));
		// The marker's title carries the same ETA text as the status line.
		assertEquals(eta, field(driverMarker, "title"));
		assertEquals(driver.getLat(), ((LatLng) field(driverMarker, "position")).latitude, 0);

		server.drive(trip.getId(), "arrive", null);
		waitFor(() -> text(track, R.id.tvStatusMessage).startsWith("Driver is at your location."), 20000); // next poll

		// Call opens the dialer on the driver's stored phone number rather than calling directly.
		track.findViewById(R.id.btnCallDriver).performClick();
		Intent dial = shadowOf(track).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + driver.getPhone(), dial.getDataString());

		// Cancel moves the trip to status 12 both on the server and in the local store, and the
		// navigator then has nothing to resume.
		track.findViewById(R.id.btnCancelTrip).performClick();
		waitFor(track::isFinishing, 5000);
		assertEquals(12, server.trip(trip.getId()).get("status").getAsInt());
		assertEquals(12, stored(trip.getObjectId()).getStatus());
		assertFalse(TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(app()));
	}

	@Test
	public void driverShowsWithoutSettings() throws Exception {
		signIn("Sam Early", "6035550405");
		Trip trip = bookTrip("Main St, Laconia", "Weirs Beach", null, null); // a driver is assigned at once
		// sync stores the trip's server state locally, so the driver is already known before the
		// screen opens.
		sync(trip);
		UserService.getInstance().saveSettings(null); // app start answered without settings
		Activity track = launch(new Intent(app(), TrackDriverActivity.class).putExtra("objectId", trip.getObjectId()));
		waitFor(() -> text(track, R.id.tvDriverName).length() > 0, 5000);
		assertEquals(stored(trip.getObjectId()).getCurrentDriver().getName(), text(track, R.id.tvDriverName));
		// Even without settings, the status line still shows the wait with its ETA.
		assertTrue(text(track, R.id.tvStatusMessage), text(track, R.id.tvStatusMessage).matches("Waiting for .* \\(ETA \\d+ mins\\)"));
	}

	@Test
	public void slowPollKeepsItsFullTimeout() throws Exception {
		signIn("Val Slow", "6035550406");
		SettingsResponse settings = UserService.getInstance().getSettings();
		settings.track_trip_timer_millis = 2000; // a fleet that polls every 2 s and waits 8 s for an answer
		settings.track_trip_timeout_millis = 8000;
		UserService.getInstance().saveSettings(settings);
		// The trip exists only locally, and its polls go to the slow server set up below.
		Trip trip = TripRulesTest.localTrip(4, 1000L);
		// A slow network: it takes every poll and answers none.
		ServerSocket slow = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		List<Socket> open = new CopyOnWriteArrayList<>();
		AtomicInteger polls = new AtomicInteger();
		// Each connection is accepted and kept open without an answer, and only request lines
		// naming trip/details count as polls. Closing the server socket makes accept throw, which
		// ends the thread.
		Thread taker = new Thread(() -> {
			try {
				while (true) {
					Socket s = slow.accept();
					open.add(s);
					if (new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().contains("trip/details")) polls.incrementAndGet();
				}
			} catch (Exception closed) {
			}
		});
		// As a daemon, the thread does not hold the test JVM open.
		taker.setDaemon(true);
		taker.start();
		// Pointing the base address at this server sends the screen's polls to it.
		CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:" + slow.getLocalPort() + "/";
		try {
			launch(new Intent(app(), TrackDriverActivity.class).putExtra("objectId", trip.getObjectId()));
			waitFor(() -> polls.get() == 2, 10000); // the first poll timed out and was started again
			// Five more seconds with the count still at 2 shows that the open poll is not replaced
			// on the 2 second timer while it waits out its 8 seconds.
			idleFor(5000); // the new poll is still within its 8 s
			assertEquals(2, polls.get());
		} finally {
			// Closing the server socket stops the taker thread, and closing each accepted socket
			// ends the requests still waiting on it.
			slow.close();
			for (Socket s : open) s.close();
		}
	}

	/** A stand-in's plain state (the map stand-in keeps its markers' fields unexposed). */
	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, not its superclasses, and throws
		// NoSuchFieldException when the name is not there. setAccessible lets private fields be
		// read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
