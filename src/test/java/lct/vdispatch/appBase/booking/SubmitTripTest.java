/*
 * Robolectric tests drive the trip review screen the way a rider would: each test signs in, opens
 * the review with a session holding a pickup and maybe a destination and a vehicle type, then taps
 * fields, answers pickers and started activities, and taps Submit. Results are checked in three
 * places: the screen's views and toasts, the Trip row in the default Realm found by the user's id,
 * and the JSON the test server recorded under that trip's id. openReview sets the review and user
 * fields that every helper below reads, so each test calls it first.
 */
package lct.vdispatch.appBase.booking;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import io.realm.Realm;
import lct.vdispatch.appBase.CompanyConfig;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.activities.trackingTrip.PulseEffectActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The review screen and trip create. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTripTest extends BookingTestBase {
	/**
	 * Set by openReview; the text, click, okPicker and setTime helpers all act on this activity.
	 */
	private SubmitTripActivity review;
	/**
	 * Set by openReview; its id is the key myTrip uses to find the trip in Realm.
	 */
	private UserResponse user;

	/** The review screen as the booking map opens it: pickup, maybe a destination, a vehicle type (none for a negative type), no price yet. */
	private void openReview(String phone, int type, boolean withDestination) throws Exception {
		user = signIn("Rider", phone);
		BookCabSessionData data = new BookCabSessionData();
		data.fromPlace = place("Laconia City Hall, 45 Beacon St E, Laconia, NH", 43.5283, -71.4699);
		if (withDestination) data.toPlace = place("Gilford Village, Gilford, NH", 43.5476, -71.4067);
		// A non-negative type indexes the settings' vehicle_types list; in submitsTripForNow index
		// 1 must show as "SUV" and be sent as vehicle_type_id 2.
		if (type >= 0) data.vehicleType = UserService.getInstance().getSettings().vehicle_types.get(type);
		review = (SubmitTripActivity) launch(SubmitTripActivity.createIntent(app(), data));
	}

	private String text(int id) {
		return text(review, id);
	}

	private void click(int id) {
		review.findViewById(id).performClick();
		// Runs the work the click posted so that the next assertion sees its effect.
		idle();
	}

	private void waitForEstimate() {
		// Polls for up to 5000 ms until the estimate reads digits, a dot and digits, such as
		// "12.50"; a label such as "so far" keeps it waiting.
		waitFor(() -> text(R.id.tvEstimatePriceValue).matches("\\d+\\.\\d+"), 5000);
	}

	/** The user's trip in the local store. */
	private Trip myTrip() {
		// findFirst gives null when the user has no trip, which the refusal test asserts after a
		// rejected submit.
		return Realm.getDefaultInstance().where(Trip.class).equalTo("userId", user.id).findFirst();
	}

	/** Taps OK on the picker dialog shown under tag after choosing with pick. */
	private void okPicker(String tag, java.util.function.Consumer<DialogFragment> pick) {
		// The dialog is looked up by its tag; if no picker is showing under that tag, the lookup
		// gives null and the next call fails.
		DialogFragment dialog = (DialogFragment) review.getFragmentManager().findFragmentByTag(tag);
		pick.accept(dialog);
		dialog.getDialog().findViewById(R.id.ok).performClick();
		idle();
	}

	private void setTime(int hour, int minute) {
		click(R.id.lyTime);
		// The time picker keeps its view in the private mTimePicker field, so setTime is called on
		// it by reflection with a Timepoint before OK is tapped.
		okPicker("TimePickerDialog", d -> ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(d, "mTimePicker"), "setTime",
			ReflectionHelpers.ClassParameter.from(Timepoint.class, new Timepoint(hour, minute))));
	}

	@Test
	public void submitsTripForNow() throws Exception {
		openReview("6035550311", 1, false);
		assertEquals("SUV", text(R.id.tvVehicleTypeValue));
		// Tapping the destination starts the place picker for a result; pickPlace takes that
		// pending intent and returns the chosen place to the review.
		click(R.id.etTo);
		pickPlace(review, "Gilford Village", "Gilford, NH", 43.5476, -71.4067);
		assertEquals("Gilford Village, Gilford, NH", text(R.id.etTo));
		// The estimate only turns numeric once a destination is set.
		waitForEstimate();

		click(R.id.lyPaymentMethod);
		// The payment screen is really launched here, Cash is tapped on it, and its result code
		// and intent are handed back to the review by hand.
		Intent toMethods = shadowOf(review).getNextStartedActivityForResult().intent;
		Activity methods = launch(toMethods);
		tap(methods, "Cash");
		shadowOf(review).receiveResult(toMethods, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
		// The shown payment value ends with a space, so the expected text keeps it.
		assertEquals("Cash ", text(R.id.tvPaymentMethodValue));

		((TextView) review.findViewById(R.id.etNotes)).setText("Gate code 42");
		click(R.id.btnSubmit);
		// Submit creates the trip asynchronously; the test waits until the review has started its
		// next activity.
		waitFor(() -> shadowOf(review).peekNextStartedActivity() != null, 5000);
		assertEquals(PulseEffectActivity.class.getName(), shadowOf(review).peekNextStartedActivity().getComponent().getClassName());
		assertTrue(review.isFinishing());

		Trip trip = myTrip();
		assertNotNull(trip.getId());
		assertNotNull(trip.getServerTime());
		// The server's copy of the trip must carry the notes, vehicle type and the exact estimate
		// text shown on screen.
		JsonObject sent = server.trip(trip.getId());
		assertEquals("Gate code 42", sent.get("notes").getAsString());
		assertEquals(2, sent.get("vehicle_type_id").getAsInt());
		assertEquals(text(R.id.tvEstimatePriceValue), sent.get("estimate_price").getAsString());
	}

	@Test
	public void estimatesWithoutVehicleType() throws Exception {
		// A negative type leaves the session without a vehicle type, so the estimate stays at "so
		// far" rather than a number.
		openReview("6035550314", -1, false);
		click(R.id.etTo);
		pickPlace(review, "Gilford Village", "Gilford, NH", 43.5476, -71.4067);
		waitFor(() -> "so far".equals(text(R.id.tvEstimatePriceValue)), 5000);
	}

	@Test
	public void booksLaterWithCard() throws Exception {
		openReview("6035550312", 0, true);
		waitForEstimate();
		CreditCard card = new CreditCard();
		// nanoTime serves as an object id that no earlier card in the run holds.
		card.setObjectId(System.nanoTime());
		card.setUserId(user.id);
		card.setLast4("4242");
		card.setPaymentMethod("stripe");
		card.setCustomerToken("cus_test");
		Realm.getDefaultInstance().executeTransaction(r -> r.insert(card)); // a card the user saved before

		// Tomorrow keeps the chosen day in the future, so only the missing time can block the
		// submit.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		click(R.id.lyDay);
		okPicker("DatePickerDialog", d -> ((DatePickerDialog) d).onDayOfMonthSelected(
			tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH)));
		assertEquals(LocalDate.fromCalendarFields(tomorrow).toString("MM/dd/yyyy"), text(R.id.tvDayValue));
		// "?" marks a day chosen without a time, and submitting in that state is refused with the
		// toast below.
		assertEquals("?", text(R.id.tvTimeValue));
		click(R.id.btnSubmit);
		assertEquals("Please select time", ShadowToast.getTextOfLatestToast());
		setTime(10, 30);
		assertEquals("10:30 AM", text(R.id.tvTimeValue));

		click(R.id.lyPaymentMethod);
		Intent toMethods = shadowOf(review).getNextStartedActivityForResult().intent;
		// The payment result is built with buildData and fed straight to the review instead of
		// opening the payment screen.
		shadowOf(review).receiveResult(toMethods, Activity.RESULT_OK,
			SelectPaymentMethodActivity.buildData(PaymentMethodInfo.createCreditCard(card)));
		assertEquals("**** 4242 ", text(R.id.tvPaymentMethodValue));
		// Choosing a card adds a 3% booking fee line that a cash payment lacks.
		assertTrue(text(R.id.tvFeeValue).startsWith("+3% Booking fee: "));

		click(R.id.btnSubmit);
		waitFor(review::isFinishing, 5000);
		assertEquals("The trip been booked successfully", ShadowToast.getTextOfLatestToast());
		Trip trip = myTrip();
		assertNotNull(trip.getDepartureAt());
		assertEquals("4242", trip.getCreditCard().getLast4());
		JsonObject sent = server.trip(trip.getId());
		assertEquals("stripe", sent.get("payment_method").getAsString());
		// The later booking is sent with status 1 and payment method "stripe".
		assertEquals(1, sent.get("status").getAsInt());
	}

	@Test
	public void refusesSoonTimeLongNotesAndReportsCreateFailure() throws Exception {
		openReview("6035550313", 0, true);
		waitForEstimate();
		Calendar soon = Calendar.getInstance();
		// A time only five minutes ahead is shown as "Now" rather than as a clock time.
		soon.add(Calendar.MINUTE, 5);
		setTime(soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
		assertEquals("Now", text(R.id.tvTimeValue));

		// A new char array is all '\0', so replacing it yields 201 'x' characters, one more than
		// the 200 the screen accepts.
		String notes = new String(new char[201]).replace('\0', 'x');
		((TextView) review.findViewById(R.id.etNotes)).setText(notes);
		click(R.id.btnSubmit);
		assertEquals("Notes must be less than 200 characters", ShadowToast.getTextOfLatestToast());
		assertNull(myTrip());

		((TextView) review.findViewById(R.id.etNotes)).setText(notes.substring(1));
		// Port 1 on loopback refuses connections, so the create call fails.
		CompanyConfig.BASE_URL_COMPANY = "http://127.0.0.1:1/"; // the server can not be reached
		click(R.id.btnSubmit);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		assertEquals("Something went wrong, please try again later",
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After the failed create the trip stays in Realm without a server id, and the review
		// stays open for another try.
		assertNull(myTrip().getId());
		assertFalse(review.isFinishing());
	}
}
