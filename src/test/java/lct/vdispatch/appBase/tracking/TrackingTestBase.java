package lct.vdispatch.appBase.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.*;
import lct.vdispatch.appBase.dtos.*;
import lct.vdispatch.appBase.utils.*;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the trip tracking tests. */
abstract class TrackingTestBase extends AppTestBase {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Books an SUV trip for now through the app's service and stores it as SubmitTripDialogFragment does. */
	static Trip book(UserResponse user, CreditCard card) throws Exception {
		TripCreateRequestModel req = new TripCreateRequestModel();
		req.init(app());
		req.from = place("Main St, Laconia", 43.5279, -71.4704);
		req.to = place("Weirs Beach", 43.6098, -71.4614);
		req.vehicle_type_id = 2;
		req.payment_method = card == null ? null : "stripe";
		TripCreateResponseModel rs = PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(app(), user)).tripCreate(req).execute().body();
		Trip trip = new Trip();
		DtoUtils.copyFromRequestModel(trip, req);
		trip.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
		trip.setUserId(user.id);
		trip.setCreatedAt(DateTimeHelper.millisUtcNow());
		trip.setPaymentMethod(card == null ? "cash" : "stripe");
		trip.setId(rs.trip.id);
		trip.setServerTime(DateTimeHelper.toMillisUtc(rs.server_time));
		trip.setCreditCard(card);
		Realm.getDefaultInstance().executeTransaction(r -> r.insert(trip));
		TrackingTripNavigator.getInstance().storeTripForResume(app(), trip);
		return stored(trip.getObjectId());
	}

	static Trip stored(long objectId) {
		return Realm.getDefaultInstance().where(Trip.class).equalTo("objectId", objectId).findFirst();
	}

	private static AddressDetails place(String name, double lat, double lon) {
		AddressDetails a = new AddressDetails();
		a.location = name;
		a.lat = lat;
		a.lon = lon;
		return a;
	}

	/** Launches the activity of class c that `from` started (skipping other pages it opened). */
	static Activity launchStarted(Activity from, Class<? extends Activity> c) throws Exception {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) return launch(i);
		throw new AssertionError(from.getClass().getSimpleName() + " started no " + c.getSimpleName());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the view whose text is `text`. */
	static void click(Activity a, String text) {
		find(a.getWindow().getDecorView(), text).performClick();
		idle();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}
}
