/*
 * Lets the user choose cash or a credit card as the payment method, or, outside selection mode,
 * just opens the card list. The static helpers form the Intent contract: createIntent or
 * configIntentForSelection set the selection flag, isActivityStartedForSelection reads it on the
 * receiving side, and buildData and getPaymentMethod pack and unpack the chosen PaymentMethodInfo
 * as a serializable extra. In selection mode a cash tap returns at once, while a card tap starts
 * CreditCardsActivity for a result and passes its OK result unchanged to this screen's caller
 * before finishing.
 */
package lct.vdispatch.appBase.activities.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.CreditCardsActivity;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

public class SelectPaymentMethodActivity extends BaseActivity {
    /**
     * Request codes are scoped to the activity that starts the request, so sharing 1001 with
     * CreditCardsActivity's own code does not clash.
     */
    private static final int REQUEST_CREDIT_CARDS = 1001;
    private static final String PAYMENT_METHOD_KEY = "payment_method_data";
    private static final String IS_SELECTION_MODE_KEY = "is_selection_mode";
    private boolean mIsSelectionMode;
    private TextView mTvScreenTitle;

    public static PaymentMethodInfo getPaymentMethod(Intent data) {
        PaymentMethodInfo selectedPaymentMethod;
        // Gives null both for a null Intent, as with a result that carries no data, and for an
        // Intent without the extra.
        if (data == null) {
            selectedPaymentMethod = null;
        } else {
            selectedPaymentMethod = (PaymentMethodInfo) data.getSerializableExtra(PAYMENT_METHOD_KEY);
        }

        return selectedPaymentMethod;
    }

    public static void configIntentForSelection(Intent intent, boolean isSelectionMode) {
        intent.putExtra(IS_SELECTION_MODE_KEY, isSelectionMode);
    }

    /**
     * Defaults to false when the activity, its Intent or the extra is missing, unlike onCreate
     * below, which defaults to true.
     */
    public static boolean isActivityStartedForSelection(Activity activity) {
        boolean isSelectionMode;
        isSelectionMode = false;

        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                isSelectionMode = intent.getBooleanExtra(IS_SELECTION_MODE_KEY, false);
            }
        }

        return isSelectionMode;
    }

    public static Intent buildData(PaymentMethodInfo paymentMethod) {
        Intent intent;
        // A null payment method yields a null Intent, so a result built from it carries no data
        // and getPaymentMethod returns null.
        if (paymentMethod == null) {
            intent = null;
        } else {
            intent = new Intent();
            intent.putExtra(PAYMENT_METHOD_KEY, paymentMethod);
        }
        return intent;
    }

    public static Intent createIntent(Context context, boolean isSelectionMode) {
        Intent intent = new Intent(context, SelectPaymentMethodActivity.class);
        intent.putExtra(IS_SELECTION_MODE_KEY, isSelectionMode);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_method);

        // Saved state takes priority over the launching Intent; with no Intent or no extra, the
        // screen treats itself as in selection mode.
        if (savedInstanceState != null) {
            mIsSelectionMode = savedInstanceState.getBoolean(IS_SELECTION_MODE_KEY, true);
        } else {
            mIsSelectionMode = (getIntent() == null || getIntent().getBooleanExtra(IS_SELECTION_MODE_KEY, true));
        }

        mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);
        if (!mIsSelectionMode)
            mTvScreenTitle.setText("PAYMENT");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_SELECTION_MODE_KEY, mIsSelectionMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result, such as backing out of the card list, leaves this screen open so the
        // user can choose again.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CREDIT_CARDS:
                setResult(resultCode, data);
                finish();
                break;
            default:
                break;
        }
    }

    public void lyCash_Clicked(View view) {
        // Outside selection mode there is no caller waiting for a result, so the cash tap does
        // nothing.
        if (mIsSelectionMode) {
            setResult(RESULT_OK, buildData(PaymentMethodInfo.createCash()));
            finish();
        }
    }

    public void lyCreditCard_Clicked(View view) {
        if (mIsSelectionMode) {
            Intent intent = new Intent(this, CreditCardsActivity.class);
            configIntentForSelection(intent, true);
            startActivityForResult(intent, REQUEST_CREDIT_CARDS);
        } else {
            Intent intent = new Intent(this, CreditCardsActivity.class);
            startActivity(intent);
        }
    }
}
