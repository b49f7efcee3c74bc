package lct.vdispatch.appBase;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.bumptech.glide.Glide;

import io.realm.Realm;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussService;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.DtoUtils;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;
import lct.vdispatch.replacement.DispatchServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared base of the start and the job tests: a replacement dispatch server per test, the app and Stripe's SDK pointed at it, and helpers to run the main looper, open started activities, look at
 * screens and tap their views, and book trips as the app does.
 */
public abstract class AppTestBase {
	protected static DispatchServer server;
	protected static String baseUrl;

	static {
		// Retrofit posts its callbacks to the main looper only on "Dalvik", as on a device.
		System.setProperty("java.vm.name", "Dalvik");
	}

	/**
	 * Each test runs as a fresh install in a fresh process against a fresh server: the app's process-wide stores
	 * (the signed-in user's cache, the trip to resume, the SMS receiver, Glide, the Realm store) are emptied and a new replacement server is started.
	 */
	@Before
	public void freshAppAndServer() throws Exception {
		if (server != null) server.stop();
		server = new DispatchServer();
		baseUrl = server.start();
		System.setProperty("java.vm.name", "Dalvik");
		CompanyConfig.BASE_URL_COMPANY = baseUrl + "/";
		com.stripe.Stripe.overrideApiBase(baseUrl);
		Field user = UserService.class.getDeclaredField("sUserService");
		user.setAccessible(true);
		user.set(null, null);
		UserService.init(RuntimeEnvironment.getApplication());
		Field resume = TrackingTripNavigator.class.getDeclaredField("mPreviousTripObjectIdToResume");
		resume.setAccessible(true);
		resume.set(TrackingTripNavigator.getInstance(), null);
		Field smsReceiver = VerificationActivity.class.getDeclaredField("sSmsReceiver");
		smsReceiver.setAccessible(true);
		smsReceiver.set(null, null);
		Method glide = Glide.class.getDeclaredMethod("tearDown");
		glide.setAccessible(true);
		glide.invoke(null);
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(r -> {
			r.delete(Trip.class);
			r.delete(Driver.class);
			r.delete(CreditCard.class);
		});
		realm.close();
	}

	/**
	 * Signs a user in as the login and verification screens do (profile login, the texted code, profile update),
	 * saves the user and the settings of app start, and returns the user.
	 */
	protected static UserResponse signIn(String name, String phoneNational) throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		ProfileLoginRequestModel login = new ProfileLoginRequestModel();
		login.init(context);
		login.phone_dial_code = "+1";
		login.phone_region_code = "US";
		login.phone_national = phoneNational;
		UserResponse pending = PlexsussServiceFactory.create(Principal.create(context)).profileLogin(login).execute().body().user;
		ProfileUpdateRequestModel update = new ProfileUpdateRequestModel();
		update.init(context);
		update.name = name;
		update.phone_dial_code = "+1";
		update.phone_region_code = "US";
		update.phone_national = phoneNational;
		update.phone_verify_code = server.lastCode("+1" + phoneNational);
		Principal principal = Principal.create(context);
		principal.user_id = pending.id;
		principal.access_token = pending.access_token;
		UserResponse user = PlexsussServiceFactory.create(principal).profileUpdate(update).execute().body().user;
		UserService.getInstance().saveCurrentUser(user);
		AppStartRequestModel start = new AppStartRequestModel();
		start.init(context);
		UserService.getInstance().saveAppStartResponse(
			PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(context)).appStart(start).execute().body(), false);
		return user;
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app's service as the signed-in user. */
	protected static PlexussService api() {
		return PlexsussServiceFactory.create(UserService.getInstance().getCurrentPrincipal(app()));
	}

	protected static PlaceInfo place(String address, double lat, double lon) {
		PlaceInfo p = new PlaceInfo();
		p.address = address;
		p.lat = lat;
		p.lon = lon;
		return p;
	}

	/**
	 * Books a trip (SUV, to and departure may be null, cash unless a card is given) for the signed-in user as
	 * SubmitTripDialogFragment does: trip create on the server, the local Trip with the server's id, kept for
	 * resume when it is for now.
	 */
	protected static Trip bookTrip(String from, String to, DateTime departure, CreditCard card) throws IOException {
		UserResponse user = UserService.getInstance().getCurrentUser();
		TripCreateRequestModel m = new TripCreateRequestModel();
		m.init(app());
		m.from = place(from, 43.5279, -71.4704).toAddressDetails();
		m.to = to == null ? null : place(to, 43.6098, -71.4614).toAddressDetails();
		m.vehicle_type_id = 2;
		m.payment_method = card == null ? null : "stripe";
		m.departure_at = departure;
		TripCreateResponseModel r = api().tripCreate(m).execute().body();
		Trip trip = new Trip();
		DtoUtils.copyFromRequestModel(trip, m);
		trip.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
		trip.setUserId(user.id);
		trip.setCreatedAt(DateTimeHelper.millisUtcNow());
		trip.setPaymentMethod(card == null ? "cash" : "stripe");
		trip.setId(r.trip.id);
		trip.setCallNo(r.trip.call_no);
		trip.setServerTime(DateTimeHelper.toMillisUtc(r.server_time));
		trip.setCreditCard(card);
		Realm realm = Realm.getDefaultInstance();
		realm.executeTransaction(x -> x.insert(trip));
		realm.close();
		if (departure == null) TrackingTripNavigator.getInstance().storeTripForResume(app(), trip);
		return trip;
	}

	/** The server's details of the trip, as the tracking screens' poll asks for them. */
	protected static TripDetailsResponseModel details(String tripId) throws IOException {
		TripDetailsRequestModel q = new TripDetailsRequestModel();
		q.init(app());
		q.id = tripId;
		return api().tripDetails(q).execute().body();
	}

	/** Applies the server's trip details to the local trip, as the tracking screens' poll does. */
	protected static void sync(Trip trip) throws IOException {
		AppDataHelper.saveTripDetailsResponseModel(details(trip.getId()));
	}

	/** The stored trip with the local key. */
	protected static Trip stored(long objectId) {
		return Realm.getDefaultInstance().where(Trip.class).equalTo("objectId", objectId).findFirst();
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ms of device time pass in small steps, with real time for the server's answers to arrive. */
	protected static void idleFor(long ms) {
		waitFor(() -> false, ms, false);
	}

	/** Idles until the condition holds; fails after maxMs of device time. */
	protected static void waitFor(BooleanSupplier condition, long maxMs) {
		waitFor(condition, maxMs, true);
	}

	private static void waitFor(BooleanSupplier condition, long maxMs, boolean fail) {
		idle();
		for (long t = 0; !condition.getAsBoolean(); t += 50) {
			if (t >= maxMs) {
				if (fail) throw new AssertionError("condition not met within " + maxMs + " ms");
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Creates, starts and resumes the activity the intent names. */
	@SuppressWarnings("unchecked")
	protected static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		idle();
		return a;
	}

	/** Launches the activity that `from` started last (as the host would). */
	protected static Activity launchNext(Activity from) throws ClassNotFoundException {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		return launch(next);
	}

	/** Waits for `from` to start an activity of class c (skipping other pages it opened), then launches it. */
	protected static Activity launchNext(Activity from, Class<? extends Activity> c) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
			return found[0] != null;
		}, 45000);
		return launch(found[0]);
	}

	/** The shown view under v that reads the text, or null. */
	protected static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** Taps the shown view that reads the text. */
	protected static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		if (v == null) throw new AssertionError("no " + text);
		v.performClick();
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts (or [hints] of empty fields) of the shown TextViews under the view, in tree order. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (!v.isShown()) return out;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String s = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
			if (!s.isEmpty()) out.add(s);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Draws the activity's window into target/<name>.png (needs @GraphicsMode(NATIVE)). */
	protected static File savePng(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
