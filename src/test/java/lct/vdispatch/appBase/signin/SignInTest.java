/*
 * Covers app start and phone sign-in against the test server. The cases are: the splash choosing
 * login or the main screen, the splash's error and retry, a rejected stored user, field checks on
 * the login form, the country picker, and verification by typed code and by incoming SMS.
 * launchSplash starts the launcher intent, and loginToVerification walks from there to the
 * verification screen with the SMS permission already granted. type sets a field and idles so the
 * screen reacts before the next step. receiveSms sends a real SMS_RECEIVED broadcast built by pdu,
 * which encodes the sender and packs the body with pack, so the app's own SMS parsing reads it.
 */
package lct.vdispatch.appBase.signin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;

import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.login.LoginActivity;
import lct.vdispatch.appBase.activities.profile.ProfileScreenActivity;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign in by phone, country picker, verification by typed code and by SMS. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void startOpensLoginWhenNewAndMainScreenWhenSignedIn() throws Exception {
		Activity login = launchNext(launchSplash(), LoginActivity.class);
		// The settings loaded at start carry the SMS origin. smsFromOriginIsReadFilledAndSubmitted
		// later sends from that same sender.
		assertEquals("LaconiaTaxi", UserService.getInstance().getSettings().sms_origin);
		assertFalse(login.isFinishing());

		UserResponse user = signIn("Stella Start", "6035550150");
		Activity main = launchNext(launchSplash(), LeftMenuActivity.class);
		assertEquals(user.id, UserService.getInstance().getCurrentUser().id);
		assertFalse(main.isFinishing());
	}

	@Test
	public void startShowsErrorWhenServerDownAndTryAgainLoads() throws Exception {
		int deadPort;
		// The socket is bound to a free port and closed on leaving the try, so nothing is
		// listening there when the splash connects.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:" + deadPort + "/";
		Activity splash = launchSplash();
		waitFor(() -> splash.findViewById(R.id.lyError).isShown(), 10000);
		// Idling another 3 seconds checks that the error stays up and that no next screen is
		// started on its own.
		idleFor(3000);
		assertNull(shadowOf(splash).peekNextStartedActivity());

		// The real server address is restored before Try again, so the retry loads and moves on to
		// login.
		CompanyConfig.BASE_URL_COMPANY = baseUrl + "/";
		tap(splash, "Try again");
		launchNext(splash, LoginActivity.class);
	}

	@Test
	public void startSignsOutWhenServerRejectsStoredUser() throws Exception {
		UserResponse stale = new UserResponse();
		stale.id = 987654;
		stale.access_token = "revoked";
		UserService.getInstance().saveCurrentUser(stale);
		launchNext(launchSplash(), LoginActivity.class); // code 1000: the user is cleared
		assertFalse(UserService.getInstance().isLoggedIn());
	}

	@Test
	public void signInByPhoneAndVerifyTypedCode() throws Exception {
		Activity login = launchNext(launchSplash(), LoginActivity.class);
		type(login, R.id.et_name, "Paula Phone");
		type(login, R.id.et_email, "paula@example.com");
		type(login, R.id.etPhoneNumber, "6035550151");
		login.findViewById(R.id.btnLogin).performClick();
		// First tap asks for the SMS permission; login goes on once answered.
		assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
		// The result 0 equals PackageManager.PERMISSION_GRANTED, and request code 10003 must be
		// the one the login screen asked with for the login to go on.
		login.onRequestPermissionsResult(10003, new String[]{Manifest.permission.RECEIVE_SMS}, new int[]{0});
		Activity verify = launchNext(login, VerificationActivity.class);

		// The code is read from the test server's record of the last code sent to the number in
		// international form.
		type(verify, R.id.etCode, server.lastCode("+16035550151"));
		verify.findViewById(R.id.btnVerify).performClick();
		launchNext(verify, LeftMenuActivity.class);
		UserResponse user = UserService.getInstance().getCurrentUser();
		assertEquals("Paula Phone", user.name);
		assertEquals("paula@example.com", user.email);
		assertEquals("6035550151", user.phone_national);
	}

	@Test
	public void loginChecksAnswerWithTheirMessages() throws Exception {
		Activity login = launch(new Intent(app, LoginActivity.class));
		// Each row holds a name, email, phone and the toast expected for them. The empty email in
		// the last two rows passes, so only the phone is at fault there.
		String[][] cases = {
				{"", "", "6035550152", "Please enter your name"},
				{"Carl Check", "carl@", "6035550152", "Please enter a valid email"},
				{"Carl Check", "", "", "Please enter your phone number"},
				{"Carl Check", "", "555", "Please enter a valid phone number"}};
		for (String[] c : cases) {
			type(login, R.id.et_name, c[0]);
			type(login, R.id.et_email, c[1]);
			type(login, R.id.etPhoneNumber, c[2]);
			login.findViewById(R.id.btnLogin).performClick();
			idle();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// No row got as far as the permission request or the server: no permission was asked for,
		// and no code was sent to the number.
		assertNull(shadowOf(login).getLastRequestedPermission());
		assertNull(server.lastCode("+16035550152"));
	}

	@Test
	public void countryPickerSearchesAndReturnsToLoginAndProfile() throws Exception {
		Activity login = launch(new Intent(app, LoginActivity.class));
		((android.view.View) login.findViewById(R.id.et_country).getParent()).performClick();
		pickCountry(login, "germ", "Germany");
		assertEquals("+49", text(login, R.id.et_country));

		signIn("Petra Profile", "6035550153");
		Activity profile = launch(new Intent(app, ProfileScreenActivity.class));
		profile.findViewById(R.id.text_country_picker).performClick();
		pickCountry(profile, "+44", "United Kingdom");
		assertEquals("+44", text(profile, R.id.et_country));
	}

	@Test
	public void wrongCodeIsRejected() throws Exception {
		Activity verify = loginToVerification("Walt Wrong", "6035550154");
		type(verify, R.id.etCode, "12345");
		verify.findViewById(R.id.btnVerify).performClick();
		assertEquals("The verification code is wrong", ShadowToast.getTextOfLatestToast());

		String code = server.lastCode("+16035550154");
		// The wrong code is chosen to differ from the real one: if the real code is 000000, 111111
		// is typed, otherwise 000000. The short 12345 above is refused with a message without a
		// trailing period. This six-digit code is refused with the period only after a round trip,
		// hence the wait.
		type(verify, R.id.etCode, code.equals("000000") ? "111111" : "000000");
		verify.findViewById(R.id.btnVerify).performClick();
		waitFor(() -> "The verification code is wrong.".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(UserService.getInstance().isLoggedIn());
		assertFalse(verify.isFinishing());
	}

	@Test
	public void smsFromOriginIsReadFilledAndSubmitted() throws Exception {
		Activity verify = loginToVerification("Sam Sms", "6035550155");
		EditText etCode = verify.findViewById(R.id.etCode);
		String code = server.lastCode("+16035550155");
		// The telephony system, the sender of SMS_RECEIVED, holds BROADCAST_SMS.
		shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
		// An SMS from a number other than the origin is ignored, so after 1 second the field is
		// still empty.
		receiveSms("+15550009999", "Your verification code is 424242");
		idleFor(1000);
		assertEquals("", etCode.getText().toString());

		// From the origin, the code is read out of the text, filled in and submitted, which leads
		// on to the main screen.
		receiveSms("LaconiaTaxi", "Your verification code is " + code);
		launchNext(verify, LeftMenuActivity.class);
		assertEquals(code, etCode.getText().toString());
		assertEquals("Sam Sms", UserService.getInstance().getCurrentUser().name);
	}

	private Activity launchSplash() throws Exception {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private Activity loginToVerification(String name, String phone) throws Exception {
		// Granting RECEIVE_SMS first means the login tap goes straight on without a permission
		// request.
		shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
		Activity login = launchNext(launchSplash(), LoginActivity.class);
		type(login, R.id.et_name, name);
		type(login, R.id.etPhoneNumber, phone);
		login.findViewById(R.id.btnLogin).performClick();
		return launchNext(login, VerificationActivity.class);
	}

	private static void pickCountry(Activity from, String search, String name) throws Exception {
		// The screen started the picker for a result. The picker is launched from that intent, and
		// its result is handed back by hand at the end.
		Intent pick = shadowOf(from).getNextStartedActivityForResult().intent;
		Activity picker = launch(pick);
		ListView list = picker.findViewById(R.id.listView);
		// More than 200 rows shows that the full country list loaded before the search filters it.
		assertTrue(list.getAdapter().getCount() > 200);
		type(picker, R.id.etSearch, search);
		// The name must be among the visible rows before the loop runs, so the loop stops at the
		// first child whose texts contain it. The row index is also passed as the item id.
		assertTrue(texts(list).contains(name));
		int row = 0;
		while (!texts(list.getChildAt(row)).contains(name)) row++;
		list.performItemClick(list.getChildAt(row), row, row);
		assertTrue(picker.isFinishing());
		// receiveResult hands the picker's result code and intent back to the screen that asked,
		// the way the framework would on return.
		shadowOf(from).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		// Idling lets any work the text change posted run before the caller goes on.
		idle();
	}

	/** Delivers SMS_RECEIVED with one 3GPP SMS-DELIVER pdu (alphanumeric or international sender, 7-bit text). */
	private void receiveSms(String from, String body) {
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[]{pdu(from, body)});
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		// sendBroadcast only queues the broadcast, and idle runs the receivers.
		idle();
	}

	private static byte[] pdu(String from, String body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0); // no SMSC
		out.write(0x04); // SMS-DELIVER, no more messages
		byte[] address;
		if (from.startsWith("+")) {
			// Digits go as swapped semi-octets, padded with F when their count is odd.
			// from.length() counts the +, so an even length means an odd digit count. For "+123"
			// the digits become "123F", giving the bytes 0x21 and 0xF3.
			String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
			address = new byte[digits.length() / 2];
			for (int i = 0; i < address.length; i++)
				address[i] = (byte) Integer.parseInt("" + digits.charAt(2 * i + 1) + digits.charAt(2 * i), 16);
			// The address length field is the digit count, not the byte count.
			out.write(from.length() - 1);
			out.write(0x91);
		} else {
			// An alphanumeric sender is packed like the body, and its length is given in useful
			// semi-octets. For example, 6 characters are 42 bits, so (42 + 3) / 4 = 11.
			address = pack(from);
			out.write((from.length() * 7 + 3) / 4);
			out.write(0xD0);
		}
		out.write(address, 0, address.length);
		out.write(0); // protocol id
		out.write(0); // GSM 7-bit
		out.write(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0}, 0, 7); // time stamp
		// The user data length counts characters (septets), not packed bytes.
		out.write(body.length());
		byte[] text = pack(body);
		out.write(text, 0, text.length);
		return out.toByteArray();
	}

	/** GSM 7-bit packing (letters, digits and spaces are the same in the GSM default alphabet). */
	private static byte[] pack(String s) {
		// Each character takes 7 bits, so n characters need (7n + 7) / 8 bytes, rounded down by
		// integer division. For example, 8 characters fit in 63 / 8 = 7 bytes.
		byte[] out = new byte[(s.length() * 7 + 7) / 8];
		for (int i = 0; i < s.length(); i++) {
			int bit = i * 7, c = s.charAt(i);
			// A character that starts at bit offset 0 or 1 fits in its byte, while from offset 2
			// upward its high bits spill into the next byte. For the second character, bit = 7:
			// its lowest bit lands in the top of byte 0, since the compound assignment keeps only
			// the low 8 bits. The remaining six bits go to the bottom of byte 1 through c >> 1.
			out[bit / 8] |= c << (bit % 8);
			if (bit % 8 > 1) out[bit / 8 + 1] |= c >> (8 - bit % 8);
		}
		return out;
	}
}
