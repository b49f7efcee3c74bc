/*
 * Drives the payment screens under Robolectric. The trip review opens the method chooser, the
 * chooser opens the card list, the card list first demands a PIN, and the card list in turn opens
 * the card editor. Each child screen is taken from the intent its parent started, and its result
 * is handed back with returnResult, so steps must run in the order a user would take them. Card
 * and PIN state lives in Realm and in shared preferences, seeded by storeCard and storePin. The
 * add and edit paths wait for the editor to finish once the server answers.
 */
package lct.vdispatch.appBase.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.BookCabSessionData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Cash or card for a trip, the card list, adding a card. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest extends AccountScreens {
	@Test
	public void reviewPaysByCashOrByANewCardWithTheBookingFee() throws Exception {
		long user = signIn("Cora Card", "6035550621").id;
		BookCabSessionData data = new BookCabSessionData();
		data.fromPlace = place("1 Main St, Laconia", 43.5279, -71.4704);
		data.toPlace = place("50 Beacon St E, Laconia", 43.5310, -71.4650);
		data.vehicleType = UserService.getInstance().getSettings().vehicle_types.get(0);
		// The fee assertion later follows from this estimate: 3% of 20.0 is 0.6, shown as "+3%
		// Booking fee: 0.6".
		data.estimatePrice = 20.0;
		Activity review = launch(SubmitTripActivity.createIntent(app(), data));
		tap(review, R.id.lyPaymentMethod);
		Activity select = launchNext(review);
		tap(select, "Cash");
		returnResult(select, review);
		// Cash hides the fee row, and the method label keeps a trailing space after the name.
		assertEquals("Cash ", text(review, R.id.tvPaymentMethodValue));
		assertEquals(View.GONE, review.findViewById(R.id.lyFee).getVisibility());

		tap(review, R.id.lyPaymentMethod);
		select = launchNext(review);
		tap(select, "Credit card");
		Activity cards = launchNext(select);
		// With no PIN stored, the card list opens the PIN screen straight away. The eight digits
		// typed next are two rounds of four: 1357 to create the PIN and 1357 again to confirm it,
		// after which the PIN screen finishes and its result goes back to the card list.
		Activity pin = launchNext(cards);
		pin(pin, "13571357");
		returnResult(pin, cards);
		tap(cards, "Add card");
		Activity editor = launchNext(cards);
		((EditText) editor.findViewById(R.id.edCardNumber)).setText("4242424242424242");
		((Spinner) editor.findViewById(R.id.spinner_exp_month)).setSelection(12);
		// Month index 12 shows as 12 in the list and the year spinner's last entry shows as 2041,
		// so spinner indices map straight to the values seen, with index 0 as the unselected state
		// that the validation test rejects.
		Spinner year = editor.findViewById(R.id.spinner_exp_year);
		year.setSelection(year.getCount() - 1);
		((EditText) editor.findViewById(R.id.etCvcNumber)).setText("123");
		tap(editor, "Save");
		// Saving goes to the server, so the editor finishes only once that call returns; 20
		// seconds bounds the wait.
		waitFor(editor::isFinishing, 20000);
		returnResult(editor, cards);
		assertEquals("[4242, 12/2041, Delete]", texts(cards.findViewById(R.id.listView)).toString());
		// Returning the new card to the list raises the fee confirmation; accepting it makes the
		// card list, then the chooser, finish with the chosen card.
		assertEquals("[Paying by card adds a booking fee of 3%. Do you accept?, Decline, Accept]",
				texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		returnResult(cards, select);
		returnResult(select, review);
		// The label shows the card's last four digits behind a mask, and the fee row shows 3% of
		// the 20.0 estimate.
		assertEquals("**** 4242 ", text(review, R.id.tvPaymentMethodValue));
		assertEquals("+3% Booking fee: 0.6", text(review, R.id.tvFeeValue));
		CreditCard card = Realm.getDefaultInstance().where(CreditCard.class).equalTo("userId", user).findFirst();
		assertTrue(card.getCustomerToken().startsWith("cus_")); // the server's customer
		assertEquals("Visa", card.getBrand());
		assertNull(card.getCvc());
	}

	@Test
	public void theListShowsTheUsersCardsAndDeleteRemovesOne() throws Exception {
		long user = signIn("Dee Delete", "6035550622").id;
		// The third card belongs to a different user id and must not appear in the list below.
		storeCard(user, "1111");
		storeCard(user, "2222");
		storeCard(user + 1000, "3333");
		storePin("2468");
		// Passing false opens the chooser outside selection mode, so tapping Cash does not finish
		// it.
		Activity select = launch(SelectPaymentMethodActivity.createIntent(app(), false));
		tap(select, "Cash");
		assertFalse(select.isFinishing()); // only picks in selection mode
		tap(select, "Credit card");
		Activity cards = launchNext(select);
		Activity pin = launchNext(cards);
		pin(pin, "2468");
		returnResult(pin, cards);
		ListView list = cards.findViewById(R.id.listView);
		// Each row yields its last four digits, its expiry and its delete button, in the order
		// stored, and the other user's card is absent.
		assertEquals("[1111, 12/2040, Delete, 2222, 12/2040, Delete]", texts(list).toString());
		// Delete asks for confirmation, and the positive button removes both the row and the Realm
		// record.
		list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, list.getCount());
		assertEquals(1, cards(user));
	}

	@Test
	public void editingACardKeepsItAndNeitherShowsNorStoresTheSecurityCode() throws Exception {
		long user = signIn("Ed Edit", "6035550624").id;
		storeCard(user, "4242");
		// The card is given a security code here to check that editing drops it.
		CreditCard card = Realm.getDefaultInstance().where(CreditCard.class).equalTo("userId", user).findFirst();
		Realm.getDefaultInstance().executeTransaction(r -> card.setCvc("123")); // as an earlier version kept it
		long id = card.getObjectId();
		Activity editor = launch(CreditCardEditorActivity.createEditIntent(app(), card));
		EditText cvc = editor.findViewById(R.id.etCvcNumber);
		// The editor leaves the security code field empty even when the stored card has one.
		assertEquals("", cvc.getText().toString());
		((EditText) editor.findViewById(R.id.edCardNumber)).setText("4242424242424242");
		((Spinner) editor.findViewById(R.id.spinner_exp_month)).setSelection(11);
		// Index 11 gives expiry month 11, as asserted after saving.
		cvc.setText("321");
		tap(editor, "Save");
		waitFor(editor::isFinishing, 20000);
		assertEquals("Card details has been updated successfully.", ShadowToast.getTextOfLatestToast());
		// Looked up by its object id, the card is the same record updated in place rather than a
		// new one, which is why the user still has exactly one card.
		CreditCard edited = Realm.getDefaultInstance().where(CreditCard.class).equalTo("objectId", id).findFirst();
		assertEquals(11, edited.getExpMonth());
		assertNull(edited.getCvc());
		assertEquals(1, cards(user));
	}

	@Test
	public void addCardChecksMonthYearNumberAndCvc() throws Exception {
		// Each Save stops at the first failing field, in the order month, year, number, security
		// code; each step fixes the previous fault so the next message can show.
		signIn("Eve Editor", "6035550623");
		Activity editor = launch(new Intent(app(), CreditCardEditorActivity.class));
		Spinner month = editor.findViewById(R.id.spinner_exp_month), year = editor.findViewById(R.id.spinner_exp_year);
		EditText number = editor.findViewById(R.id.edCardNumber), cvc = editor.findViewById(R.id.etCvcNumber);
		// This number differs from the valid test number only in its last digit and is rejected,
		// while the spaced form below passes and lets the two-digit code fail next.
		number.setText("4242424242424241");
		cvc.setText("12");
		save(editor, "Please select the expiration month");
		month.setSelection(1);
		save(editor, "Please select the expiration year");
		year.setSelection(year.getCount() - 1);
		save(editor, "The card number that you entered is invalid");
		number.setText("4242 4242 4242 4242");
		save(editor, "The CVC code that you entered is invalid");
		assertFalse(editor.isFinishing());
	}

	/**
	 * Taps Save and expects the given message to be the latest toast.
	 */
	private static void save(Activity editor, String message) {
		tap(editor, "Save");
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}
}
