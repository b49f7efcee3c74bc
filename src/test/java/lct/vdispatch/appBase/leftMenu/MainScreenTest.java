/*
 * Robolectric tests of the main screen as reached from the launcher. start signs in, optionally
 * sets an email and uploads a 40 by 40 red PNG avatar through the profile API, grants location,
 * launches the launcher activity and follows the splash to LeftMenuActivity. The drawer is opened
 * through the toolbar's button, and frames advances its animation by hand; item taps a drawer
 * entry by title and returns the intent it started. Tests then check started intents, toasts,
 * drawer state, the Share and Rate intents, and the double back press that exits.
 */
package lct.vdispatch.appBase.leftMenu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.activities.history.HistoryScreenActivity;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real bitmap drawing and PNG encoding, which the avatar upload and
 * loading need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestBase {

	/** Signs in (with an email and an avatar when email is given), starts from the launcher; returns the main screen. */
	private Activity start(String name, String phone, String email) throws Exception {
		signIn(name, phone);
		if (email != null) { // the profile screen's calls
			ProfileUpdateRequestModel update = new ProfileUpdateRequestModel();
			update.init(app());
			update.email = email;
			api().profileUpdate(update).execute();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.RED);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			api().profileUploadAvatar(MultipartBody.Part.createFormData("avatar", "a.png", RequestBody.create(MediaType.parse("image/*"), png.toByteArray()))).execute();
		}
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// GPS is enabled but no fix is set, so the splash starts without a known location.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final Activity splash = launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		// The splash may take up to 45 seconds to start the next screen.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 45000);
		Activity main = launchNext(splash);
		assertEquals(LeftMenuActivity.class, main.getClass());
		return main;
	}

	/** Runs the drawer's animation frames (the host would draw them). */
	private static void frames(Activity a) {
		// 60 steps of 16 ms move the main looper about 960 ms, and each computeScroll advances the
		// drawer's scroller by one frame.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			a.findViewById(R.id.drawer_layout).computeScroll();
		}
	}

	/** Taps the toolbar's menu button. */
	private static void openDrawer(Activity a) {
		Toolbar tb = (Toolbar) a.findViewById(R.id.toolbar);
		// Every ImageButton child of the toolbar is clicked; the navigation button is one of them.
		for (int i = 0; i < tb.getChildCount(); i++)
			if (tb.getChildAt(i) instanceof ImageButton) tb.getChildAt(i).performClick();
		frames(a);
		assertTrue(drawerOpen(a));
	}

	private static boolean drawerOpen(Activity a) {
		return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
	}

	/** Taps the drawer item with this title; returns the intent it started (or null). */
	private static Intent item(Activity a, String title) {
		((View) find(a.findViewById(R.id.nav_view), title).getParent()).performClick();
		// Runs the drawer's closing frames after the tap.
		frames(a);
		// Pops the started intent; null when the item started nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void drawerItems() throws Exception {
		Activity main = start("Mia Drawer", "6035550201", "mia@example.com");
		openDrawer(main);
		assertEquals("Mia Drawer", text(main, R.id.name_edt_txt));
		assertEquals("mia@example.com", text(main, R.id.email_edt_txt));
		ImageView avatar = (ImageView) main.findViewById(R.id.avatar_image);
		waitFor(() -> avatar.getDrawable() instanceof GlideDrawable, 30000); // loaded from the server's avatar url

		Intent history = item(main, "History");
		assertEquals(HistoryScreenActivity.class.getName(), history.getComponent().getClassName());
		// Opening a screen from the drawer also closes it.
		assertFalse(drawerOpen(main));
		launch(history);
		openDrawer(main);
		assertEquals(SelectPaymentMethodActivity.class.getName(), item(main, "Payment").getComponent().getClassName());
		openDrawer(main);
		// Promotion starts nothing and only shows the not_available toast.
		assertNull(item(main, "Promotion"));
		assertEquals(main.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
		openDrawer(main);
		Intent support = item(main, "Support");
		assertEquals(FeedbackActivity.class.getName(), support.getComponent().getClassName());
		// Support opens the feedback screen without a trip.
		assertFalse(support.hasExtra("trip_id"));

		openDrawer(main);
		Intent share = item(main, "Share");
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(main.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(main.getString(R.string.app_Name))
				&& text.contains("https://play.google.com/store/apps/details?id=" + main.getPackageName()));
		assertTrue(drawerOpen(main)); // Share leaves the drawer open
		// By default Rate opens the store through a market: link.
		assertEquals("market://details?id=" + main.getPackageName(), item(main, "Rate").getDataString());
	}

	@Test
	public void placeholderCardsOffRateWithoutStoreAppAndBackTwice() throws Exception {
		Activity main = start("Leo Back", "6035550202", null);
		openDrawer(main);
		// Without an uploaded avatar the drawer shows the app icon resource.
		assertEquals(R.drawable.icon, shadowOf(((ImageView) main.findViewById(R.id.avatar_image)).getDrawable()).getCreatedFromResId());
		SettingsResponse settings = UserService.getInstance().getSettings();
		// The settings object is shared, so the flag is reset in finally for later tests.
		settings.cc_disabled = true;
		try {
			assertNull(item(main, "Payment"));
			assertEquals(main.getString(R.string.not_available), ShadowToast.getTextOfLatestToast());
		} finally {
			settings.cc_disabled = false;
		}
		// No app takes market: links; a browser takes the store's web page.
		String web = "https://play.google.com/store/apps/details?id=" + main.getPackageName();
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With checkActivities on, starting an intent that no activity resolves fails; only the
		// browser is registered, so Rate must switch to the web link.
		shadowOf(app()).checkActivities(true);
		openDrawer(main);
		assertEquals(web, item(main, "Rate").getDataString());

		openDrawer(main);
		// The first back press only closes the open drawer.
		main.onBackPressed();
		frames(main);
		assertFalse(drawerOpen(main) || main.isFinishing());
		main.onBackPressed();
		// The second shows the exit toast without finishing.
		assertEquals("Please click BACK again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Waiting 2100 ms lets the two-second window lapse, so the next press only warns again and
		// the fourth, inside the new window, finishes.
		idleFor(2100);
		main.onBackPressed(); // the 2 s are over: asks again
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
