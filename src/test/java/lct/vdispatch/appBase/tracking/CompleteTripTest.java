/*
 * Takes a booked trip through pickup and finish on the test server and checks the complete screen.
 * The cases are the fare shown, the rating and comment submitted, a card charge with its fee, and
 * a refused charge that falls back to another payment method. finishedRide moves the server trip
 * to finished and lets the waiting screen hand over to the complete screen. card stores a saved
 * card for the user in Realm, with a server customer created from a card token unless one is
 * given. Results are read back from the server's trip record and from the locally stored trip.
 */
package lct.vdispatch.appBase.tracking;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.trackingTrip.*;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.*;
import lct.vdispatch.appBase.dtos.*;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The driver finishes, the passenger rates, comments and pays; also the resume of a running trip from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CompleteTripTest extends AppTestBase {
	@Test
	public void mainScreenResumesRideThenRateAndComplete() throws Exception {
		signIn("Rita Cash", "6035550402");
		Trip trip = bookTrip("Main St, Laconia", "Weirs Beach", null, null);
		// The pickup happens before the main screen opens, so the trip it finds stored is already
		// under way.
		server.drive(trip.getId(), "pickup", null);

		Activity main = launch(new Intent(app(), LeftMenuActivity.class));
		Activity pulse = launchNext(main, PulseEffectActivity.class); // the stored trip resumes
		waitFor(() -> shadowOf(pulse).peekNextStartedActivity() != null, 5000);
		Activity track = launchNext(pulse, TrackDriverActivity.class);
		waitFor(() -> text(track, R.id.tvStatusMessage).length() > 0, 5000);
		assertEquals("Passenger has been picked up.", text(track, R.id.tvStatusMessage));
		// After pickup, the cancel button is disabled.
		assertFalse(track.findViewById(R.id.btnCancelTrip).isEnabled());

		server.drive(trip.getId(), "finish", 23.5);
		waitFor(() -> shadowOf(track).peekNextStartedActivity() != null, 20000); // next poll
		Activity complete = launchNext(track, CompleteTripActivity.class);
		// The fare shown is the finish price with no fee added, as this trip has no card.
		assertEquals("Total Fare: $23.5", text(complete, R.id.tvPriceTitle));
		((RatingBar) complete.findViewById(R.id.ratingBar)).setRating(4);
		((EditText) complete.findViewById(R.id.comment_text)).setText("Smooth ride");
		tap(complete, "Submit");
		waitFor(complete::isFinishing, 5000);
		JsonObject done = server.trip(trip.getId());
		assertEquals(10, done.get("status").getAsInt());
		assertEquals(4.0, done.get("rate").getAsDouble(), 0);
		assertEquals("Smooth ride", done.get("comment").getAsString());
		assertEquals("Thanks you! \nHope you had a great trip", ShadowToast.getTextOfLatestToast());
		// Once the trip is completed, the navigator no longer asks to resume it.
		assertFalse(TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(app()));
	}

	@Test
	public void cardTripIsChargedWithFeeAndCaptured() throws Exception {
		UserResponse user = signIn("Carl Card", "6035550403");
		Trip trip = bookTrip("Main St, Laconia", "Weirs Beach", null, card(user, null));
		Activity complete = finishedRide(trip, 20.0);
		// 20.0 plus 3% (0.6) gives the 20.6 total, and the same 0.6 is named as added fees.
		assertEquals("Total Fare: $20.6", text(complete, R.id.tvPriceTitle));
		assertEquals("Pay by Visa 4242, added fees $0.6 ", text(complete, R.id.tvPaymentMethodInfo));
		tap(complete, "Submit");
		waitFor(complete::isFinishing, 5000);
		JsonObject done = server.trip(trip.getId());
		assertEquals(10, done.get("status").getAsInt());
		assertEquals(20.6, done.get("paid_amount").getAsDouble(), 0); // fare 20 + 3% card fee, captured
		// The local trip records the payment as done, together with the fee charged.
		assertTrue(stored(trip.getObjectId()).isApp_PayDone());
		assertEquals(0.6, stored(trip.getObjectId()).getApp_PayFee(), 0);
	}

	@Test
	public void refusedChargeOffersAnotherPaymentMethod() throws Exception {
		UserResponse user = signIn("Rena Refused", "6035550404");
		// The given customer is one the test server refuses to charge, and passing it skips the
		// token step in card.
		Trip trip = bookTrip("Main St, Laconia", "Weirs Beach", null, card(user, "cus_closed"));
		Activity complete = finishedRide(trip, 20.0);
		tap(complete, "Submit");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Can not process payment, Do you want to change payment method ?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// The trip stays at status 8 while the refusal is being asked about, so nothing is
		// completed yet.
		assertEquals(8, server.trip(trip.getId()).get("status").getAsInt());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Activity select = launchNext(complete, SelectPaymentMethodActivity.class);
		tap(select, "Cash");
		// The select screen's result is delivered by hand, using the intent that screen set.
		shadowOf(complete).receiveResult(new Intent(complete, SelectPaymentMethodActivity.class), Activity.RESULT_OK, shadowOf(select).getResultIntent());
		assertEquals("Pay by Cash ", text(complete, R.id.tvPaymentMethodInfo));
		// With cash the card fee is dropped, and the total falls back to 20.0.
		assertEquals("Total Fare: $20.0", text(complete, R.id.tvPriceTitle));
		idleFor(2000); // taps are ignored for 2 s after a submit
		tap(complete, "Submit");
		waitFor(complete::isFinishing, 5000);
		JsonObject done = server.trip(trip.getId());
		assertEquals(10, done.get("status").getAsInt());
		// The cash completion records no paid_amount on the server.
		assertFalse(done.has("paid_amount"));
	}

	/** The driver picks up and finishes; the waiting screen (as after a submit) hands over to the complete screen. */
	static Activity finishedRide(Trip trip, double price) throws Exception {
		// The server trip is moved to finished before the waiting screen opens, so the screen's
		// first poll finds it finished and starts the complete screen.
		server.drive(trip.getId(), "pickup", null);
		server.drive(trip.getId(), "finish", price);
		Activity pulse = launch(new Intent(app(), PulseEffectActivity.class).putExtra("objectId", trip.getObjectId()));
		waitFor(() -> shadowOf(pulse).peekNextStartedActivity() != null, 5000);
		return launchNext(pulse, CompleteTripActivity.class);
	}

	/** The user's stored Visa 4242 card, as the card editor stores it; with a customer made from a Stripe token unless one is given. */
	static CreditCard card(UserResponse user, String customer) throws Exception {
		// With no customer given, a real card token is made with the publishable key from the
		// loaded settings and turned into a customer through the app's API.
		if (customer == null) {
			PaymentCreateCustomerRequestModel req = new PaymentCreateCustomerRequestModel();
			req.init(app());
			req.card_token = new Stripe(UserService.getInstance().getSettings().stripe_publishable_key)
					.createTokenSynchronous(new Card("4242424242424242", 12, 2030, "123")).getId();
			req.payment_method = "stripe";
			customer = api().paymentCreateCustomer(req).execute().body().customer_token;
		}
		CreditCard c = new CreditCard();
		c.setObjectId(PrimaryKeyFactory.getInstance().nextKey(CreditCard.class));
		c.setUserId(user.id);
		c.setPaymentMethod("stripe");
		c.setBrand("Visa");
		c.setLast4("4242");
		c.setExpMonth(12);
		c.setExpYear(2030);
		c.setCustomerToken(customer);
		Realm.getDefaultInstance().executeTransaction(r -> r.insert(c));
		// The managed row read back by objectId is returned, not the unmanaged object built above.
		return Realm.getDefaultInstance().where(CreditCard.class).equalTo("objectId", c.getObjectId()).findFirst();
	}
}
