/*
 * Drives the screen that says the user's location cannot be found, along three routes: location
 * services off, the fine-location permission denied, and the permission denied with no rationale
 * due. start signs in, clears the last known location, sets the location providers and walks from
 * the launcher splash to the main screen. open then takes the intent the main screen started and
 * builds the location screen from it. answer plays the host's permission dialog by feeding a
 * result back under the request code of the last request, so it must follow a permission request.
 */
package lct.vdispatch.appBase.locationNotFound;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.locationNotFound.LocationNotFoundActivity;
import lct.vdispatch.appBase.utils.LocationManagerUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationMissingTest extends AppTestBase {
	private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

	/** Signs in with no known location, sets the location services and starts from the launcher. */
	private Activity start(String name, String phone, boolean services) throws Exception {
		signIn(name, phone);
		LocationManagerUtils.getInstance().setLastLocation(null);
		services(services);
		Context app = RuntimeEnvironment.getApplication();
		final Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// The splash gets up to 45 seconds to start its next screen. The main screen then gets 500
		// ms to run its location check before its class is asserted.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 45000);
		Activity main = launchNext(splash);
		idleFor(500);
		assertEquals(LeftMenuActivity.class, main.getClass());
		return main;
	}

	private static void services(boolean on) {
		// The GPS and network providers are switched together, so one is never left on while the
		// other is off.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	private static ActivityController<LocationNotFoundActivity> open(Activity main) {
		// getNextStartedActivity removes the intent from the shadow's record, so a second call on
		// the same activity does not see it again.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LocationNotFoundActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<LocationNotFoundActivity> c = Robolectric.buildActivity(LocationNotFoundActivity.class, next).setup();
		idle();
		return c;
	}

	/** The user's answer in the host's permission dialog. */
	private static void answer(Activity a, int result) {
		// Checking the first requested permission makes sure the dialog being answered is the
		// fine-location one. The result goes back under the same request code so the activity can
		// match it to its own request.
		assertEquals(FINE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[]{FINE}, new int[]{result});
	}

	@Test
	public void servicesOffLeadsToSettingsAndClosesOnceOn() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		Activity main = start("Lou Nogps", "6035550211", false);
		ActivityController<LocationNotFoundActivity> c = open(main);
		LocationNotFoundActivity screen = c.get();
		assertEquals(Arrays.asList(screen.getString(R.string.location_not_found_message), screen.getString(R.string.location_turn_on)),
				texts(screen.getWindow().getDecorView()));
		screen.findViewById(R.id.btnTurnOnLocation).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		// Pausing and stopping before switching the providers on, then restarting and resuming,
		// replays the return from the settings screen. The screen's check on coming back then sees
		// services on and finishes.
		c.pause().stop();
		services(true); // the user turns location on in the settings and comes back
		c.restart().resume();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deniedPermissionLeadsToAllowAndClosesOnceGranted() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
		Activity main = start("Pia Noperm", "6035550212", true);
		// The main screen asked for the permission on start, and denying it there is what sends it
		// to the location screen.
		answer(main, PackageManager.PERMISSION_DENIED);
		LocationNotFoundActivity screen = open(main).get();
		// Index 1 is the button text under the message. Here it asks to allow the permission
		// rather than to turn location on.
		assertEquals(screen.getString(R.string.location_allow), texts(screen.getWindow().getDecorView()).get(1));
		screen.findViewById(R.id.btnAllowLocation).performClick();
		// The grant is set before the result arrives, so any permission check the screen makes on
		// that result agrees with it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
		answer(screen, PackageManager.PERMISSION_GRANTED);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void neverAskAgainOpensAppSettingsAndBackLeavesWhileServicesOff() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
		services(false);
		// The screen is built directly, without the main screen's intent, with the permission
		// denied and services off at the same time.
		LocationNotFoundActivity screen = Robolectric.buildActivity(LocationNotFoundActivity.class).setup().get();
		screen.findViewById(R.id.btnAllowLocation).performClick();
		answer(screen, PackageManager.PERMISSION_DENIED); // "never ask again" was ticked: no rationale is due
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
		assertEquals("package:" + screen.getPackageName(), next.getDataString());
		// With services still off, back moves the task to the back and does not close the screen.
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		assertTrue(shadowOf(screen).isTaskMovedToBack());
	}
}
