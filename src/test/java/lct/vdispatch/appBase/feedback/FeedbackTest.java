/*
 * Robolectric tests of the feedback screen in both of its modes: general support, opened without a
 * trip, and issue report, opened with a stored trip. Each test signs in, launches the screen,
 * types text and taps Submit, then checks the toast and the feedback record the test server keeps
 * for that user id. The issue report's record must also carry trip and driver summaries whose keys
 * differ from the Trip and Driver field names.
 */
package lct.vdispatch.appBase.feedback;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feedback records from all tests sit on the same test server, so each lookup filters them by
 * user_id.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends AppTestBase {

	/** Types the text, taps Submit and returns the feedback the server then holds from this user (or null). */
	private static JsonObject submit(Activity a, long userId, String text) {
		((EditText) a.findViewById(R.id.edFeedback)).setText(text);
		tap(a, "Submit");
		// A successful send closes the screen; the wait allows up to 20 seconds.
		waitFor(() -> a.isFinishing(), 20000);
		JsonObject found = null;
		// If the user has several records the last one wins; null means nothing was sent.
		for (JsonElement e : server.feedback())
			if (e.getAsJsonObject().get("user_id").getAsLong() == userId) found = e.getAsJsonObject();
		return found;
	}

	@Test
	public void generalSupport() throws Exception {
		long user = signIn("Gus General", "6035550221").id;
		Activity a = launch(FeedbackActivity.createIntent(app(), null));
		assertEquals("SUPPORT", text(a, R.id.tvScreenTitle));
		// The surrounding spaces are typed on purpose: the stored text must come back trimmed.
		JsonObject sent = submit(a, user, "  The app works well.  ");
		assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
		assertEquals("The app works well.", sent.get("text").getAsString());
		// Support mode sends neither a trip nor a driver key.
		assertFalse(sent.has("trip") || sent.has("driver"));
	}

	@Test
	public void issueReportAboutAPastTrip() throws Exception {
		long user = signIn("Tia Tripfb", "6035550222").id;
		// Status 10 and a previous driver give the report a finished trip to describe.
		Trip trip = new Trip(); // a finished trip as trip details leave it: the driver moved to previous
		trip.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
		trip.setUserId(user);
		trip.setId("FB-" + user);
		trip.setCallNo(4321L);
		trip.setStatus(10);
		trip.setFromAddress("Laconia Airport");
		trip.setToAddress("Weirs Beach");
		trip.setRate(2.0);
		trip.setComment("Late");
		trip.setPrice(20.0);
		// Epoch milliseconds; the report must send this moment as an ISO-8601 string in UTC.
		trip.setDepartureAt(1714559400000L);
		Driver driver = new Driver();
		driver.setId("101");
		driver.setName("Ann Morgan");
		driver.setPhone("+16035550111");
		driver.setVehiclePlate("NH 4821");
		trip.setPreviousDriver(driver);
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(x -> x.insert(trip));
		realm.close();

		Activity a = launch(FeedbackActivity.createIntent(app(), trip));
		assertEquals("ISSUE REPORT", text(a, R.id.tvScreenTitle));
		JsonObject sent = submit(a, user, "The driver was late.");
		assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
		// Gson's lenient parser accepts the single quotes and bare keys; the expected JSON shows
		// the renames, such as comment to comments and fromAddress to from.
		assertEquals(new JsonParser().parse("{id:'FB-" + user + "',call_no:4321,status:10,from:'Laconia Airport',to:'Weirs Beach',"
				+ "rate:2.0,comments:'Late',price:20.0,departure_at:'2024-05-01T10:30:00.000Z'}"), sent.get("trip"));
		// Only the driver's id, name, phone and plate are sent, the plate under the key "plate".
		assertEquals(new JsonParser().parse("{id:'101',name:'Ann Morgan',phone:'+16035550111',plate:'NH 4821'}"), sent.get("driver"));
	}

	@Test
	public void emptyAndOverlongRefusedAndCallOpensDialer() throws Exception {
		long user = signIn("Rex Rules", "6035550223").id;
		Activity a = launch(FeedbackActivity.createIntent(app(), null));
		// Two refused inputs: whitespace only, which counts as empty, and 301 characters, one over
		// the 300 limit; after each the toast names the rule and the screen stays open.
		for (String[] c : new String[][]{{"   ", "Please enter your feedback"},
				{new String(new char[301]).replace('\0', 'x'), "Feedback must be less than 300 characters"}}) {
			((EditText) a.findViewById(R.id.edFeedback)).setText(c[0]);
			tap(a, "Submit");
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
		// Neither refused submit may have reached the server under this user's id.
		for (JsonElement e : server.feedback()) assertNotEquals(user, e.getAsJsonObject().get("user_id").getAsLong());

		tap(a, "Call support");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+16035550100", dial.getDataString()); // the settings' support phone
	}
}
