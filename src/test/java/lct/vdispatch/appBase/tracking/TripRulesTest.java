/*
 * Checks two tracking rules against the app's Realm store. The first is which screen
 * TrackingTripNavigator opens for each trip status, and whether it keeps a resume pointer. The
 * second is that AppDataHelper applies a trip-details response only when that response's server
 * time is later than the stored one. localTrip inserts a trip with a server id, and details builds
 * a response for that id. Each check saves through the app's own helpers and then reads the trip
 * back.
 */
package lct.vdispatch.appBase.tracking;

import android.app.Activity;
import android.content.Intent;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

import io.realm.Realm;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.activities.trackingTrip.*;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.plexsuss.models.*;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the tracking screens rest on: which status opens which screen, and stale trip updates. */
@RunWith(RobolectricTestRunner.class)
public class TripRulesTest extends AppTestBase {
	@Test
	public void statusPicksTheScreenAndTheResumePointer() {
		// A bare Activity built through Robolectric acts as the host; its shadow records every
		// activity it starts.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		TrackingTripNavigator nav = TrackingTripNavigator.getInstance();
		// Expected short screen name for statuses 0 to 13, by index; null means no activity is
		// started.
		String[] screen = {"Pulse", "Pulse", "Pulse", "Pulse", "TrackDriver", "TrackDriver", null, "TrackDriver", "CompleteTrip", null, null, null, null, "Pulse"};
		for (int status = 0; status < screen.length; status++) {
			Trip trip = localTrip(status, 1000L);
			// Each pass overwrites the stored pointer before navigating, so the resume check below
			// sees only this status.
			nav.storeTripForResume(host, trip);
			nav.startNextActivity(host, trip, false);
			Intent next = shadowOf(host).getNextStartedActivity();
			// getNextStartedActivity also removes the intent from the shadow's queue. The regex
			// strips the package and a trailing Activity or EffectActivity, so a class such as
			// PulseEffectActivity becomes "Pulse".
			assertEquals("status " + status, screen[status], next == null ? null : next.getComponent().getClassName().replaceAll(".*\\.|(Effect)?Activity", ""));
			// The pointer must remain only for statuses that open a screen; statuses 6 and 9 to 12
			// must leave none.
			assertEquals("resume after status " + status, screen[status] != null, nav.isResumePreviousTripNeeded(host));
		}
		// After a submit (forced) the waiting screen opens whatever the status.
		nav.startNextActivity(host, localTrip(8, 1000L), true);
		assertEquals(PulseEffectActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		nav.storeTripForResume(host, null);
	}

	@Test
	public void onlyNewerTripDetailsApply() {
		Trip trip = localTrip(4, 1000L);
		// The stored trip has server time 1000, so both 999 (older) and 1000 (equal) are ignored:
		// status stays 4 and the price stays null. A later time is needed.
		AppDataHelper.saveTripDetailsResponseModel(details(trip.getId(), 999L, 12, 30.0));
		AppDataHelper.saveTripDetailsResponseModel(details(trip.getId(), 1000L, 12, 30.0));
		assertEquals(4, stored(trip.getObjectId()).getStatus());
		assertNull(stored(trip.getObjectId()).getPrice());
		TripDetailsResponseModel assigned = details(trip.getId(), 1001L, 4, null);
		DriverResponse driver = new DriverResponse();
		driver.id = "101";
		driver.company_name = "Lakes Region Cab";
		driver.company_baseLic = "B-1001";
		assigned.drivers = new ArrayList<>(Collections.singletonList(driver));
		AppDataHelper.saveTripDetailsResponseModel(assigned); // the driver is stored with the company of the response
		assertEquals("Lakes Region Cab", stored(trip.getObjectId()).getCurrentDriver().getCompanyName());
		assertEquals("B-1001", stored(trip.getObjectId()).getCurrentDriver().getCompanyBaseLic());
		// At 1002 the status becomes 8 with price 30.0; the next response at 1003 has no price, so
		// only the status and time advance.
		AppDataHelper.saveTripDetailsResponseModel(details(trip.getId(), 1002L, 8, 30.0));
		AppDataHelper.saveTripDetailsResponseModel(details(trip.getId(), 1003L, 8, null)); // a missing price keeps the known one
		assertEquals(8, stored(trip.getObjectId()).getStatus());
		assertEquals(30.0, stored(trip.getObjectId()).getPrice(), 0);
		assertEquals(1003L, (long) stored(trip.getObjectId()).getServerTime());
	}

	/** A stored trip with a server id, the status and the server time. */
	static Trip localTrip(int status, long serverTime) {
		// The id "R" plus the object id is the server id that details(...) must match for an
		// update to find this trip.
		Trip trip = new Trip();
		trip.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
		trip.setId("R" + trip.getObjectId());
		trip.setCreatedAt(1L);
		trip.setStatus(status);
		trip.setServerTime(serverTime);
		// The trip is inserted in its own transaction; the trip read back from the store is
		// returned, not the unmanaged object built above.
		Realm.getDefaultInstance().executeTransaction(r -> r.insert(trip));
		return stored(trip.getObjectId());
	}

	/**
	 * The response has code 1 and a UTC server time from the given milliseconds; a null price
	 * means the response carries no price at all.
	 */
	static TripDetailsResponseModel details(String id, long serverTime, int status, Double price) {
		TripDetailsResponseModel m = new TripDetailsResponseModel();
		m.code = 1;
		m.server_time = new DateTime(serverTime, DateTimeZone.UTC);
		m.trip = new TripResponse();
		m.trip.id = id;
		m.trip.status = status;
		m.trip.price = price;
		return m;
	}
}
