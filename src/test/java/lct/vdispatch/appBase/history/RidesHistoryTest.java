/*
 * Robolectric tests of the history screen, whose ViewPager holds upcoming rides on tab 0 and past
 * trips on tab 1. Trips come from the booking helpers and test server moves, or are written
 * straight to Realm as other screens leave them. The helpers switch tabs, find shown rows by their
 * texts and read whole lists from the adapter, so tests can check which status lands in which list
 * and in what order. Cancel, track, trip details and the report link are exercised from those
 * rows.
 */
package lct.vdispatch.appBase.history;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import io.realm.Realm;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.history.HistoryScreenActivity;
import lct.vdispatch.appBase.activities.trackingTrip.PulseEffectActivity;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upcoming rides and past trips in the history screen, and the rules of its two lists. */
@RunWith(RobolectricTestRunner.class)
public class RidesHistoryTest extends AppTestBase {
	/** The list the tab's fragment shows. */
	static ListView list(Activity a, int tab) {
		// Switching the tab and idling lets the tab's fragment build its view before it is looked
		// up.
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		pager.setCurrentItem(tab);
		idle();
		// The fragment is taken by index, so the fragment manager's list order must match the tab
		// order.
		Fragment f = ((FragmentActivity) a).getSupportFragmentManager().getFragments().get(tab);
		return (ListView) f.getView().findViewById(R.id.listView);
	}

	/** The shown row of the list that reads the text. */
	static View row(ListView list, String text) {
		// Only child views that are laid out are searched, so rows scrolled off screen are missed;
		// the first row with a text containing the given text wins, and null means none.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text))) return list.getChildAt(i);
		return null;
	}

	@Test
	public void ridesListCancelAndTrack() throws Exception {
		signIn("Rita Rides", "6035550501");
		// A null departure books the ride for now.
		Trip now = bookTrip("Laconia Airport", "Weirs Beach", null, null);
		DateTime at = DateTime.now().plusDays(1).withTime(10, 30, 0, 0);
		bookTrip("Gilford Village", null, at, null);
		Activity a = launch(new Intent(app(), HistoryScreenActivity.class));
		ListView rides = list(a, 0);
		// A later ride's row reads destination or pickup, day, time, then the Track and Cancel
		// buttons, in that order.
		assertEquals(Arrays.asList("Gilford Village", at.toString("MM dd yyyy"), "10:30 AM", "Track", "Cancel"),
			texts(row(rides, "Gilford Village")));
		View row = row(rides, "Laconia Airport");
		assertEquals("Weirs Beach", texts(row).get(1));
		ImageView thumb = (ImageView) row.findViewById(R.id.imgVehicleThumbnail);
		// The vehicle thumbnail loads asynchronously, within up to 10 seconds.
		waitFor(() -> thumb.getDrawable() != null, 10000);

		row.findViewById(R.id.btnTrackCar).performClick();
		Intent track = shadowOf(a).getNextStartedActivity();
		assertEquals(PulseEffectActivity.class.getName(), track.getComponent().getClassName());
		// Tracking opens the pulse screen for this trip by its Realm objectId.
		assertEquals(now.getObjectId(), track.getLongExtra("objectId", 0));

		row.findViewById(R.id.btnCancelTrip).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(ask.getWindow().getDecorView()).contains("Are you sure you want to cancel the Trip?"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Trip has been cancelled!".equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The server records the cancel as status 12, which the past list shows as "Cancelled".
		assertEquals(12, server.trip(now.getId()).get("status").getAsInt());
		// The row leaves the rides list at once, without reopening the screen.
		assertNull(row(rides, "Laconia Airport"));
		ListView past = list(a, 1);
		assertEquals("Cancelled", texts(row(past, "Laconia Airport")).get(2));
	}

	@Test
	public void pastTripDetailsAndReport() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Java's and Joda's default zones are both set, and both restored in finally, so the times
		// shown must follow the device zone and other tests keep theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		DateTimeZone.setDefault(DateTimeZone.forID("Asia/Kolkata"));
		try {
			signIn("Paul Past", "6035550502");
			DateTime at = DateTime.now().plusDays(1).withTime(10, 30, 0, 0);
			final Trip trip = bookTrip("Laconia Airport", "Weirs Beach", at, null);
			// The test server moves the trip through assign, pickup and finish with a 20.0 fare.
			server.drive(trip.getId(), "assign", null);
			server.drive(trip.getId(), "pickup", null);
			server.drive(trip.getId(), "finish", 20.0);
			TripCompleteRequestModel done = new TripCompleteRequestModel();
			done.init(app());
			done.id = trip.getId();
			done.rate = 4;
			done.comment = "Great ride";
			// The rating goes through the API directly; sync then pulls the server's state into
			// Realm.
			api().tripComplete(done).execute();
			sync(trip);
			Realm realm = Realm.getDefaultInstance();
			realm.executeTransaction(x -> { // what CompleteTripDialogFragment stores after a captured card charge
				Trip t = x.where(Trip.class).equalTo("objectId", trip.getObjectId()).findFirst();
				// 20.6 is the 20 fare plus 3% of it, 0.6, which details must show as "Paid 20.6$
				// (added 3% = 0.6$ fee) by ***4242".
				t.setApp_PayAmountWithFee(20.6);
				t.setApp_PayFee(0.6);
				t.setApp_PayFeePercent(0.03);
				t.setApp_PayByCC_Last4("4242");
			});
			realm.close();

			Activity a = launch(new Intent(app(), HistoryScreenActivity.class));
			ListView past = list(a, 1);
			View row = row(past, "Laconia Airport");
			assertEquals(Arrays.asList("10:30 AM from Laconia Airport", at.toString("MM/dd/yyyy")), texts(row));
			past.performItemClick(row, past.indexOfChild(row), 0);
			Activity details = launchNext(a);
			String driverId = server.trip(trip.getId()).get("driver_id").getAsString();
			List<String> shown = texts(details.getWindow().getDecorView());
			// subList(1, 5) skips the first shown text and checks the date line, booking label,
			// call number and driver id.
			assertEquals(Arrays.asList(at.toString("MMM dd yyyy, hh:mma").toUpperCase(), "Booking ID", "CN-" + trip.getCallNo(),
				driverId), shown.subList(1, 5));
			assertEquals(Arrays.asList("From", "Laconia Airport", "To", "Weirs Beach", "Fare 20$",
				"Paid 20.6$ (added 3% = 0.6$ fee) by ***4242", "Your rating"), shown.subList(6, 13));
			assertEquals(4f, ((RatingBar) details.findViewById(R.id.ratingBar)).getRating(), 0);
			assertEquals("Great ride", shown.get(13));

			tap(details, "Report a problem");
			Activity report = launchNext(details);
			assertEquals("ISSUE REPORT", text(report, R.id.tvScreenTitle));
		} finally {
			TimeZone.setDefault(zone);
			DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
		}
	}

	/** The from addresses of the trips a tab lists, in list order. */
	static List<String> listed(Activity a, int tab) {
		ListView list = list(a, tab);
		List<String> out = new ArrayList<>();
		// Reads the adapter rather than child views, so rows off screen are counted too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((Trip) list.getAdapter().getItem(i)).getFromAddress());
		return out;
	}

	@Test
	public void statusesPickTheListAndOnlyTheUsersTripsShow() throws Exception {
		long other = signIn("Olga Other", "6035550504").id;
		long me = signIn("Sam Status", "6035550503").id;
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(x -> { // trips in every status, as trip details and pushes leave them
			// s = -2 is another user's trip and s = -1 a trip without a server id, both stored
			// with status 1; 0 to 13 give one trip of this user per status.
			for (int s = -2; s <= 13; s++) {
				Trip t = new Trip();
				t.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
				t.setId(s == -1 ? null : "S-" + me + "-" + s);
				t.setUserId(s == -2 ? other : me);
				t.setCreatedAt(DateTimeHelper.millisUtcNow());
				t.setFromAddress(s == -2 ? "other user" : s == -1 ? "no id" : "status " + s);
				t.setStatus(s < 0 ? 1 : s);
				x.insert(t);
			}
		});
		realm.close();
		Trip ride = bookTrip("Pickup Lane", null, DateTime.now().plusDays(1), null); // picked up: the server refuses its cancel
		server.drive(ride.getId(), "assign", null);
		server.drive(ride.getId(), "pickup", null);
		sync(ride);
		Activity a = launch(new Intent(app(), HistoryScreenActivity.class));
		// Statuses 0 to 5, 7, 8 and 13 list as rides and 9 to 12 as past, in reverse insertion
		// order; status 6, the other user's trip and the trip without an id appear in neither
		// list.
		assertEquals(Arrays.asList("Pickup Lane", "status 13", "status 8", "status 7", "status 5", "status 4", "status 3", "status 2",
			"status 1", "status 0"), listed(a, 0));
		assertEquals(Arrays.asList("status 12", "status 11", "status 10", "status 9"), listed(a, 1));

		// The picked-up ride's cancel is refused by the server, so an error dialog shows and the
		// ride stays first in the list.
		row(list(a, 0), "Pickup Lane").findViewById(R.id.btnCancelTrip).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
			.contains("Something went wrong, please try again later"), 5000);
		assertEquals("Pickup Lane", listed(a, 0).get(0));
		server.drive(ride.getId(), "finish", null);
	}
}
