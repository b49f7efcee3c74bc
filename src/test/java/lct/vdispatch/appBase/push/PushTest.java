/*
 * Exercises push messaging end to end against the test server: getting the token, whether it is
 * sent to the server, and how incoming pushes become notifications or trip updates.
 * runRegistration plays the host by running the registration service the app queued, then waits
 * until a token is stored. push plays the push service by starting the listener service with
 * paired extras and waiting until it stops itself. sent reads the flag the app keeps once the
 * token reaches the server. notificationText reads the text of notification id 0, so the tests
 * compare what the user would see.
 */
package lct.vdispatch.appBase.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import io.realm.Realm;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.activities.splash.SplashScreen;
import lct.vdispatch.appBase.activities.trackingTrip.CompleteTripActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackDriverActivity;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.gcm.MyGcmListenerService;
import lct.vdispatch.appBase.gcm.MyRegIntentService;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push token (got, stored, sent, replaced when expired) and pushes (notifications, trip updates). */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void mainScreenSendsTokenAndPushesShowTextAndMoveTheTrip() throws Exception {
		UserResponse user = signIn("Pia Push", "6035550701");
		launch(new Intent(app, LeftMenuActivity.class));
		// The main screen queued the registration. The wait then needs both the server to hold
		// this token for the user and the local sent flag to be set.
		String token = runRegistration();
		waitFor(() -> token.equals(server.pushToken(user.id)) && sent(), 10000);

		push("message", "Your driver is near");
		assertEquals("Your driver is near", notificationText());

		Trip trip = bookTrip("Main St", null, null, null);
		assertEquals(4, server.trip(trip.getId()).get("status").getAsInt()); // assigned on create
		sync(trip); // as the waiting screen's poll stores it
		Activity track = launch(new Intent(app, TrackDriverActivity.class).putExtra("objectId", trip.getObjectId()));
		// The server trip is moved through arrive, pickup and finish before the push, so the
		// details the push carries already show the finished trip. Status 8 in the local store
		// then comes from the push and not from a poll.
		for (String a : new String[]{"arrive", "pickup", "finish"}) server.drive(trip.getId(), a, 12.5);
		push("T", "JD1", "D", GsonFactory.create().toJson(details(trip.getId())));
		waitFor(track::isFinishing, 5000); // well before the screen's own next poll (15 s)
		assertEquals(CompleteTripActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
		assertEquals(8, stored(trip.getObjectId()).getStatus());
	}

	@Test
	public void expiredTokenIsReplacedAndSentAgain() throws Exception {
		UserResponse user = signIn("Pia Expired", "6035550702");
		launch(new Intent(app, LeftMenuActivity.class));
		String old = runRegistration();
		waitFor(() -> old.equals(server.pushToken(user.id)) && sent(), 10000);

		// Expiring the token on the server and restarting from the splash makes the app drop its
		// stored token. runRegistration must then fetch a new token, which has to differ from the
		// old one.
		server.expirePushToken(old);
		launch(new Intent(app, SplashScreen.class));
		waitFor(() -> GcmHelper.getInstance().getToken(app) == null, 10000); // app start named it expired
		String token = runRegistration();
		assertNotEquals(old, token);
		waitFor(() -> token.equals(server.pushToken(user.id)) && sent(), 10000);
	}

	@Test
	public void signedOutTokenIsKeptUnsentAndMsgShowsOnlyWithNoScreenInFront() throws Exception {
		UserService.getInstance().saveCurrentUser(null); // the service keeps an earlier test's user
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// The token is still fetched and stored while signed out, yet the sent flag is still false
		// after 500 ms.
		assertNotNull(runRegistration());
		idleFor(500);
		assertFalse(sent());

		// The same MSG push gives no notification while the login screen is in front, and gives
		// one after that screen is paused and stopped.
		push("T", "MSG", "D", "Hello from dispatch");
		assertNull(shadowOf(notifications()).getNotification(0));
		login.pause().stop();
		push("T", "MSG", "D", "Hello from dispatch");
		assertEquals("Hello from dispatch", notificationText());
	}

	@Test
	public void assignedTripUpdateWithoutDriverIsIgnored() throws Exception {
		// The trip is stored only locally, with status 1 and a fixed server id the push can match.
		Trip trip = new Trip();
		trip.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
		trip.setId("push-test-703");
		trip.setStatus(1);
		Realm.getDefaultInstance().executeTransaction(r -> r.insert(trip));
		// Only the trip id and status are set in the model, so the update carries no driver.
		// Status 4 is then ignored, while status 12 is applied.
		TripDetailsResponseModel model = new TripDetailsResponseModel();
		model.trip = new TripResponse();
		model.trip.id = trip.getId();
		model.trip.status = 4;
		push("T", "JD1", "D", GsonFactory.create().toJson(model));
		assertEquals(1, stored(trip.getObjectId()).getStatus());
		model.trip.status = 12;
		push("T", "JD1", "D", GsonFactory.create().toJson(model));
		assertEquals(12, stored(trip.getObjectId()).getStatus());
	}

	/** Runs the registration service the app started (as the host would); returns the stored token. */
	private String runRegistration() {
		Intent intent;
		// Any other services the app started are skipped. If the queue runs out before the
		// registration service appears, the assertion fails with its message.
		do {
			intent = shadowOf(app).getNextStartedService();
			assertNotNull("no registration started", intent);
		} while (!intent.getComponent().getClassName().equals(MyRegIntentService.class.getName()));
		// handleIntent runs the registration synchronously on the test thread. The wait below
		// covers any storing the app does after that.
		Robolectric.buildIntentService(MyRegIntentService.class, intent).create().handleIntent();
		waitFor(() -> GcmHelper.getInstance().getToken(app) != null, 5000);
		return GcmHelper.getInstance().getToken(app);
	}

	/** Delivers a push with the given extras (key, value, ...) as the push service would; waits until handled. */
	private void push(String... extras) {
		Intent intent = new Intent(app, MyGcmListenerService.class).putExtra("from", "1234567890");
		// Extras go in key, value pairs, and an odd count makes extras[i + 1] run past the array.
		// For example, push("message", "x") adds a single extra, message = x, beside the fixed
		// from.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		// startCommand(0, 1) passes flags 0 and start id 1. The service's own stopSelf ends the
		// wait below, and idle then runs any main-thread work it posted, such as the notification.
		Service service = Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(service).isStoppedBySelf(), 5000);
		idle();
	}

	private boolean sent() {
		// Reads the sent flag from the app's GcmHelper preferences, which is false if it was never
		// written.
		return app.getSharedPreferences("GcmHelper", Context.MODE_PRIVATE).getBoolean("sent", false);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String notificationText() {
		// Looks only at notification id 0, and gives null when nothing was posted under it.
		Notification n = shadowOf(notifications()).getNotification(0);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
