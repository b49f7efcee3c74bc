/*
 * Lets a signed-in user enter a new payment card or re-enter the details of a stored one, checks
 * the input locally with the Stripe Card model, and hands a valid card to
 * SaveCreditCardDialogFragment to be tokenized and saved. onCreate works out which stored
 * CreditCard is being edited, reading the saved state first and then the intent extra "objectId",
 * and fills the expiry spinners from it. onSaveInstanceState writes the same key back so the
 * choice survives recreation. btnSave_Clicked runs the checks and calls createCard, which opens
 * the dialog. The dialog reports back through onSaveCreditCardSuccess, which closes the screen
 * and, in selection mode, returns the card as the result.
 */
package lct.vdispatch.appBase.activities.payments.creditCards.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.stripe.android.model.Card;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.FourDigitCardFormatWatcher;
import lct.vdispatch.appBase.utils.KeyboardUtils;

public class CreditCardEditorActivity extends BaseActivity implements SaveCreditCardDialogFragment.Listener {
    /**
     * Builds an intent for edit mode that carries only the card's objectId, and onCreate looks the
     * card up again by that key. A screen for adding a card is started without this extra, so the
     * id stays at -1.
     */
    public static Intent createEditIntent(Context context, CreditCard creditCard) {
        Intent intent = new Intent(context, CreditCardEditorActivity.class);
        intent.putExtra("objectId", creditCard.getObjectId());
        return intent;
    }

    private Spinner mSpinnerExpMonth;
    private Spinner mSpinnerExpYear;
    private EditText mEtCvcNumber;
    private EditText mEdCreditCardNumber;
    private TextView mTvCountry;//not used
    private Button mBtnSave;

    private LinearLayout mLyCard;
    private TextView mTvScreenTitle;
    private ImageView mImgCountryFlag;//not used
    private CreditCard mEditingCreditCard;
    /**
     * True when the screen was started by a caller that waits for a chosen payment method;
     * onSaveCreditCardSuccess uses it to decide whether to return the saved card as a result.
     */
    private boolean mIsSelectionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserResponse user = UserService.getInstance().getCurrentUser();
        // With no current user the screen closes as cancelled before any layout is set, so on this
        // path every view field stays null.
        if (user == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // FLAG_SECURE keeps this window, which shows the card number and CVC, out of screenshots
        // and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // -1 means add mode and any id of 0 or more means edit mode. The saved state takes
        // priority, and the intent is read only when the state gave no id.
        long objectId = -1;
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getLong("objectId", -1);
        }
        if (objectId < 0 && getIntent() != null) {
            objectId = getIntent().getLongExtra("objectId", -1);
        }
        if (objectId >= 0) {
            mEditingCreditCard = getRealmForView().where(CreditCard.class).equalTo("objectId", objectId).findFirst();
            // If the id no longer matches a stored card, the screen ends as cancelled rather than
            // falling back to add mode.
            if (mEditingCreditCard == null) {
                //Failed to edit the card
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }

        setContentView(R.layout.activity_credit_card_editor);

        mIsSelectionMode = SelectPaymentMethodActivity.isActivityStartedForSelection(this);

        Typeface openSansRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");
        mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);
        mTvCountry = (TextView) findViewById(R.id.et_country);
        mImgCountryFlag = (ImageView) findViewById(R.id.image);
        mLyCard = (LinearLayout) findViewById(R.id.lyPaymentMethod);
        mEdCreditCardNumber = (EditText) findViewById(R.id.edCardNumber);
        mSpinnerExpMonth = (Spinner) findViewById(R.id.spinner_exp_month);
        mSpinnerExpYear = (Spinner) findViewById(R.id.spinner_exp_year);
        mEtCvcNumber = (EditText) findViewById(R.id.etCvcNumber);
        mBtnSave = (Button) findViewById(R.id.btnSave);


        mTvScreenTitle.setTypeface(openSansRegular);

        mEdCreditCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());

        ArrayAdapter<CharSequence> expMonthsAdapter = ArrayAdapter.createFromResource(
                this, R.array.exp_month, android.R.layout.simple_spinner_dropdown_item);
        ArrayAdapter<CharSequence> expYearsAdapter = ArrayAdapter.createFromResource(
                this, R.array.exp_year, android.R.layout.simple_spinner_dropdown_item);
        mSpinnerExpMonth.setAdapter(expMonthsAdapter);
        mSpinnerExpYear.setAdapter(expYearsAdapter);

        if (mEditingCreditCard != null) {
            mTvScreenTitle.setText("Edit Card");
            // Spinner items are strings, so the stored month and year are turned into text to find
            // their rows. If no row matches, getPosition returns -1 and the spinner keeps its
            // first row.
            int pos = expMonthsAdapter.getPosition(String.valueOf(mEditingCreditCard.getExpMonth()));
            if (pos >= 0)
                mSpinnerExpMonth.setSelection(pos);
            pos = expYearsAdapter.getPosition(String.valueOf(mEditingCreditCard.getExpYear()));
            if (pos >= 0)
                mSpinnerExpYear.setSelection(pos);
            // The full number is not loaded back; the hint shows the stored card's description,
            // and the user must type the number again before saving.
            mEdCreditCardNumber.setHint("Card Number " + CreditCard.getCreditCardNumberDescription(mEditingCreditCard));
        } else {
            mTvScreenTitle.setText("Add Card");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only edit mode stores an id. In add mode nothing is written, so a recreated screen again
        // finds no id and stays in add mode.
        if (mEditingCreditCard != null) {
            outState.putLong("objectId", mEditingCreditCard.getObjectId());
        }
    }

    public void btnSave_Clicked(View view) {
        KeyboardUtils.hideKeyboard(this);
        // The form is checked only when showErrorIfInternetNotAvailable returns false.
        if (!DialogUtils.showErrorIfInternetNotAvailable(this)) {
            // Row 0 of each spinner counts as the unselected placeholder, so a real choice must be
            // at position 1 or higher.
            if (mSpinnerExpMonth.getSelectedItemPosition() < 1) {
                Toast.makeText(this, "Please select the expiration month", Toast.LENGTH_SHORT).show();
            } else if (mSpinnerExpYear.getSelectedItemPosition() < 1) {
                Toast.makeText(this, "Please select the expiration year", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // parseInt throws if the selected item is not a number. That failure, and any
                    // other exception in this block, lands in the catch and shows the generic
                    // invalid-card message.
                    int expMonth = Integer.parseInt(mSpinnerExpMonth.getSelectedItem().toString());
                    int expYear = Integer.parseInt(mSpinnerExpYear.getSelectedItem().toString());
                    // Spaces added by FourDigitCardFormatWatcher and any dashes are removed so the
                    // Card gets digits only; for example "1234 5678" becomes "12345678".
                    String cardNumber = mEdCreditCardNumber.getText().toString().replace(" ", "").replace("-", "").trim();
                    String cvc = mEtCvcNumber.getText().toString();
                    Card card = new Card(cardNumber, expMonth, expYear, cvc);
                    // The checks run in a fixed order so the first failing field gets its own
                    // message, and validateCard runs last as the combined check.
                    if (!card.validateNumber()) {
                        String msg = "The card number that you entered is invalid";
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    } else if (!card.validateExpMonth()) {
                        String msg = "The expiration month that you entered is invalid";
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    } else if (!card.validateExpYear()) {
                        String msg = "The expiration year that you entered is invalid";
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    } else if (!card.validateCVC()) {
                        String msg = "The CVC code that you entered is invalid";
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    } else if (!card.validateCard()) {
                        String msg = "Your card is invalid.Please enter valid data.";
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        createCard(card);
                    }
                } catch (Exception ex) {
                    String msg = "Your card is invalid.Please enter valid data.";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The current user is checked again because the session may have ended since onCreate; in that
     * case the screen closes without setting a result here.
     */
    private void createCard(Card card) {
        try {
            UserResponse user = UserService.getInstance().getCurrentUser();
            if (user == null) {
                //user logged off!
                finish();
            } else {
                // mEditingCreditCard is null in add mode, and the dialog uses that to decide
                // whether to insert a new row or update an existing one.
                SaveCreditCardDialogFragment.createAndShow(this, "save-card-dialog", mEditingCreditCard, card);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSaveCreditCardSuccess(SaveCreditCardDialogFragment sender, CreditCard creditCard) {
        // Both branches close the screen, but only selection mode first sets RESULT_OK with the
        // saved card wrapped as a PaymentMethodInfo.
        if (mIsSelectionMode) {
            setResult(RESULT_OK, SelectPaymentMethodActivity.buildData(PaymentMethodInfo.createCreditCard(creditCard)));
            finish();
        } else {
            finish();
        }
    }
}
