/*
 * Checks the PIN screen that the card list starts. Creating a PIN takes two matching entries, and
 * once a PIN is stored it is asked for a single time. Ten wrong entries, or Forgot, wipe both the
 * user's cards in Realm and the PIN hash in shared preferences, sending the screen back to the
 * create step. Digits are typed by tapping the keypad buttons by their labels.
 */
package lct.vdispatch.appBase.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.CreditCardsActivity;
import lct.vdispatch.appBase.activities.pin.PinActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The PIN that guards the stored cards. */
@RunWith(RobolectricTestRunner.class)
public class PinTest extends AccountScreens {
	@Test
	public void cardsAskToCreateThePinThenToEnterIt() throws Exception {
		signIn("Pia Pin", "6035550601");
		Activity select = launch(SelectPaymentMethodActivity.createIntent(app(), false));
		tap(select, "Credit card");
		Activity cards = launchNext(select);
		Activity pin = launchNext(cards);
		assertEquals("Create a 4-digit PIN", text(pin, R.id.tvStepStatus));
		pin(pin, "2580");
		assertEquals("Enter the PIN again to confirm", text(pin, R.id.tvStepStatus));
		// Typing 258 then 1 makes 2581, which differs from 2580, so the step does not advance and
		// the dot row gets an animation.
		pin(pin, "258");
		find(pin.getWindow().getDecorView(), "1").performClick(); // a mismatch: the dots shake
		assertNotNull(pin.findViewById(R.id.pin_container).getAnimation());
		assertEquals("Enter the PIN again to confirm", text(pin, R.id.tvStepStatus));
		pin(pin, "2580");
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		returnResult(pin, cards);
		assertFalse(cards.isFinishing());

		// A fresh card list, with the PIN now stored, only asks to enter it.
		pin = launchNext(launch(new Intent(app(), CreditCardsActivity.class)));
		assertEquals("Enter your PIN", text(pin, R.id.tvStepStatus));
		pin(pin, "2580");
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
	}

	@Test
	public void tenWrongPinsOrForgetWipeTheCardsAndThePin() throws Exception {
		long user = signIn("Wes Wipe", "6035550602").id;
		storeCard(user, "1111");
		storePin("2580");
		Activity pin = launch(new Intent(app(), PinActivity.class));
		// Nine wrong entries leave one try, shown as (1), and the card is still stored.
		for (int i = 0; i < 9; i++) pin(pin, "0000");
		assertEquals("Enter your PIN (1)", text(pin, R.id.tvStepStatus));
		assertEquals(1, cards(user));
		// The tenth wrong entry removes the cards and the PIN, so the screen goes back to creating
		// one.
		pin(pin, "0000");
		assertEquals("Too many wrong PINs. Your saved cards were removed.", ShadowToast.getTextOfLatestToast());
		assertEquals("Create a 4-digit PIN", text(pin, R.id.tvStepStatus));
		assertEquals(0, cards(user));
		assertFalse(pinStored());

		storeCard(user, "2222");
		storePin("2580");
		pin = launch(new Intent(app(), PinActivity.class));
		// Forgot, once confirmed, does the same wipe without any wrong entries.
		tap(pin, "Forgot");
		answer(DialogInterface.BUTTON_NEGATIVE); // "OK"
		assertEquals("Create a 4-digit PIN", text(pin, R.id.tvStepStatus));
		assertEquals(0, cards(user));
		assertFalse(pinStored());
	}
}
