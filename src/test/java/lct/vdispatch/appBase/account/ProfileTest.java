/*
 * Exercises the profile screen against the test server. Name and email edits are saved remotely,
 * and a new phone number goes through a code check. An avatar picked from the gallery is uploaded
 * and then shown in the menu header, and removing the account is blocked while a trip is
 * scheduled. The avatar helper fakes the gallery by writing a PNG to the cache and returning its
 * URI as the activity result. Checks read the current user from UserService, which holds what the
 * server returned.
 */
package lct.vdispatch.appBase.account;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import io.realm.Realm;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AccountScreens {
	@Test
	public void nameEmailPhoneAndAvatarAreSavedOnTheServer() throws Exception {
		signIn("Paul Profile", "6035550611");
		Activity profile = launch(new Intent(app(), ProfileScreenActivity.class));
		View save = profile.findViewById(R.id.btnSave);
		// Save stays hidden until a field changes, and hides again after a successful save.
		assertEquals(View.INVISIBLE, save.getVisibility());
		((EditText) profile.findViewById(R.id.etPassengerName)).setText("Paula Profile");
		assertEquals(View.VISIBLE, save.getVisibility());
		((EditText) profile.findViewById(R.id.email_edt_txt)).setText("paula@example");
		// An address lacking a domain suffix is rejected with a toast.
		tap(profile, R.id.btnSave);
		assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
		((EditText) profile.findViewById(R.id.email_edt_txt)).setText("paula@example.com");
		tap(profile, R.id.btnSave);
		waitFor(() -> "Save successful !".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(View.INVISIBLE, save.getVisibility());
		UserResponse user = UserService.getInstance().getCurrentUser(); // as the server answered
		assertEquals("Paula Profile", user.name);
		assertEquals("paula@example.com", user.email);

		((EditText) profile.findViewById(R.id.etPassengerPhone)).setText("6035550612");
		tap(profile, R.id.btnSave);
		// Changing the phone does not save at once: the screen starts a verification screen, which
		// is fed the code the server last sent to that number.
		waitFor(() -> shadowOf(profile).peekNextStartedActivity() != null, 20000);
		Activity verify = launchNext(profile);
		((EditText) verify.findViewById(R.id.etCode)).setText(server.lastCode("+16035550612"));
		tap(verify, "Verify");
		waitFor(verify::isFinishing, 20000);
		assertEquals("6035550612", UserService.getInstance().getCurrentUser().phone_national);

		// Picking the image only reveals the upload button; the tap that follows sends it.
		chooseAvatarFromGallery(profile);
		tap(profile, R.id.btnUploadAvatar);
		waitFor(() -> "Upload successful !".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertNotNull(UserService.getInstance().getCurrentUser().avatar);
		// After the upload, the menu header's avatar is loaded through Glide, which the drawable
		// type check detects.
		ImageView header = launch(new Intent(app(), LeftMenuActivity.class)).findViewById(R.id.avatar_image);
		waitFor(() -> header.getDrawable() instanceof GlideDrawable, 20000); // loaded from the server
	}

	@Test
	public void anAvatarUploadAnsweredWhileTheScreenIsPausedIsDeliveredOnResume() throws Exception {
		signIn("Pia Pause", "6035550614");
		// The controller is kept so the test can pause and resume the screen itself.
		ActivityController<ProfileScreenActivity> profile = Robolectric.buildActivity(ProfileScreenActivity.class).setup();
		chooseAvatarFromGallery(profile.get());
		synchronized (server) { // the server answers only once the screen is paused
			tap(profile.get(), R.id.btnUploadAvatar);
			profile.pause();
		}
		// While the screen is paused, two seconds pass so the answer has arrived before resume,
		// and the success toast is only checked after resume.
		idleFor(2000);
		profile.resume();
		waitFor(() -> "Upload successful !".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertNotNull(UserService.getInstance().getCurrentUser().avatar);
	}

	/**
	 * Fakes a gallery pick: grants read permission, chooses the second dialog item, and returns a
	 * 40x40 PNG written to the cache as the result of the request the screen started.
	 */
	private static void chooseAvatarFromGallery(Activity profile) throws Exception {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		tap(profile, R.id.profile_image);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Choose from Gallery
		ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		// The faked result is delivered back under this request code, which the screen must have
		// used.
		assertEquals(291, gallery.requestCode);
		File png = new File(app().getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		View upload = profile.findViewById(R.id.btnUploadAvatar);
		ImageView avatar = profile.findViewById(R.id.profile_image);
		// Loading the picked file completes asynchronously, so the helper waits until the preview
		// is set and the upload button shows.
		waitFor(() -> upload.getVisibility() == View.VISIBLE && avatar.getDrawable() != null, 20000);
	}

	@Test
	public void removeAccountIsRefusedWhileARideIsScheduledThenSignsOut() throws Exception {
		// A trip with status 1 for the signed-in user is what makes removal refused; the status 12
		// set below no longer blocks it.
		Trip ride = new Trip();
		ride.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
		ride.setId("ride-of-rita");
		ride.setUserId(signIn("Rita Remove", "6035550613").id);
		ride.setCreatedAt(System.currentTimeMillis());
		ride.setStatus(1);
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(r -> r.insert(ride));
		ActivityController<LeftMenuActivity> main = Robolectric.buildActivity(LeftMenuActivity.class).setup();
		while (shadowOf(main.get()).getNextStartedActivity() != null) ; // the location steps
		((NavigationView) main.get().findViewById(R.id.nav_view)).getHeaderView(0).performClick();
		// The header click started the profile; pausing and stopping the main screen mirrors it
		// going into the background while the profile is on top.
		main.pause().stop();
		Activity profile = launchNext(main.get());
		tap(profile, "Remove account");
		assertEquals("Can not remove account, you have some scheduled trips", ShadowToast.getTextOfLatestToast());
		assertFalse(profile.isFinishing());

		// With the trip's status changed, removal asks for confirmation, then finishes the profile
		// and clears the current user.
		realm.executeTransaction(r -> r.where(Trip.class).equalTo("id", "ride-of-rita").findFirst().setStatus(12));
		tap(profile, "Remove account");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(profile.isFinishing());
		assertNull(UserService.getInstance().getCurrentUser());
		// Back on the main screen with no user, it starts the splash screen, which in turn goes on
		// to login.
		main.restart().resume();
		Activity splash = launchNext(main.get());
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 45000);
		assertEquals(LoginActivity.class, launchNext(splash).getClass());
	}
}
