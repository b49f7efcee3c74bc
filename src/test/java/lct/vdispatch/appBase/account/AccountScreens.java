package lct.vdispatch.appBase.account;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import lct.vdispatch.appBase.AppTestBase;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.HashUtils;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the account tests: tap a view by its id, answer a dialog, type a PIN, hand a finished screen's
 * result back, and a card or PIN stored as an earlier session would have left it. */
abstract class AccountScreens extends AppTestBase {
	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	static void pin(Activity pin, String digits) {
		for (char c : digits.toCharArray()) tap(pin, String.valueOf(c));
	}

	/** Delivers the finished child's result to the parent that started it for a result. */
	static void returnResult(Activity child, Activity parent) {
		if (!child.isFinishing()) throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	static void storeCard(long userId, String last4) {
		CreditCard c = new CreditCard();
		c.setObjectId(PrimaryKeyFactory.getInstance().nextKey(CreditCard.class));
		c.setUserId(userId);
		c.setLast4(last4);
		c.setExpMonth(12);
		c.setExpYear(2040);
		Realm.getDefaultInstance().executeTransaction(r -> r.insert(c));
	}

	static long cards(long userId) {
		return Realm.getDefaultInstance().where(CreditCard.class).equalTo("userId", userId).count();
	}

	static void storePin(String digits) {
		app().getSharedPreferences("lct.app.activities.pin", 0).edit().putString("PIN", HashUtils.sha256(digits)).commit();
	}

	static boolean pinStored() {
		return app().getSharedPreferences("lct.app.activities.pin", 0).contains("PIN");
	}
}
