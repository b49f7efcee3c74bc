/*
 * Lets the passenger rate a finished trip, add a comment and, for card trips, choose how to pay,
 * then hands the work to CompleteTripDialogFragment. updatePaymentMethodInfoToViews works out the
 * fare, card fee and amount still owed from the trip and the current payment method, and stores
 * them in fields. btnSubmit_Clicked later copies those fields into the dialog arguments. The
 * dialog reports back through the Listener methods: success ends the flow, and a payment rejection
 * offers SelectPaymentMethodActivity, whose result refreshes the amounts before the next submit.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.Const;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.NumberUtils;

public class CompleteTripActivity extends BaseTrackingTripActivity implements CompleteTripDialogFragment.Listener {

    /**
     * Request code used to recognise the result of SelectPaymentMethodActivity in
     * onActivityResult.
     */
    private static final int REQUEST_CHOOSE_PAYMENT_METHOD = 1001;
    /**
     * True only when the trip's own stored method equals PAYMENT_METHOD_STRIPE, even after the
     * user picks another method; it controls whether the payment line is shown and whether tapping
     * it opens the picker.
     */
    private boolean mCanSelectPaymentMethod;
    /**
     * Method picked in SelectPaymentMethodActivity; when non-null it takes priority in
     * getPaymentMethod, and it is saved in the instance state so it survives activity recreation.
     */
    private PaymentMethodInfo mSelectedPaymentMethod;

    private static final String SELECTED_PAYMENT_METHOD_KEY = "selected-payment";

    private RatingBar mRatingBar;
    private TextView mTvComment;
    private CircleImageView mImgDriverAvatar;
    private TextView mTvPriceTitle;
    private TextView mTvPaymentMethodInfo;

    /**
     * Filled by updatePaymentMethodInfoToViews and passed unchanged to the dialog; all three are
     * zero once the trip counts as paid, so the dialog skips charging.
     */
    private double mToPayAmountWithFee;
    private double mToPayFee;
    private double mToPayFeePercent;

    /**
     * Set for two seconds after each accepted submit so repeated taps do not open several
     * completion dialogs.
     */
    private boolean mIgnoreSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trip trip = getTrip();
        // Returning before setContentView leaves every view field null;
        // updatePaymentMethodInfoToViews checks for that.
        if (trip == null)
            return;

        setContentView(R.layout.activity_complete_trip);

        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mTvComment = (EditText) findViewById(R.id.comment_text);
        mImgDriverAvatar = (CircleImageView) findViewById(R.id.img_profile);
        mTvPriceTitle = (TextView) findViewById(R.id.tvPriceTitle);
        mTvPaymentMethodInfo = (TextView) findViewById(R.id.tvPaymentMethodInfo);

        // Restored before updatePaymentMethodInfoToViews runs so a recreated screen shows the
        // method chosen earlier rather than the trip's default.
        if (savedInstanceState != null) {
            mSelectedPaymentMethod = (PaymentMethodInfo) savedInstanceState.getSerializable(SELECTED_PAYMENT_METHOD_KEY);
        }

        Driver driver = trip.getCurrentOrPreviousDriver();
        if (driver != null) {
            String link = PlexussUtils.getDriverAvatarUrl(driver.getAvatar(), UserService.getInstance().getSettings());
            // Glide is only asked to load when the settings yield a non-empty avatar URL;
            // otherwise the layout's default image stays.
            if (!TextUtils.isEmpty(link)) {
                Glide.with(this).load(link).into(mImgDriverAvatar);
            }
        }

        updatePaymentMethodInfoToViews();
    }

    private void updatePaymentMethodInfoToViews() {
        if (mTvPaymentMethodInfo == null)
            return;

        Trip trip = getTrip();
        if (trip == null)
            return;

        SettingsResponse settings = UserService.getInstance().getSettings();

        mCanSelectPaymentMethod = TextUtils.equals(trip.getPaymentMethod(), Const.PAYMENT_METHOD_STRIPE);

        PaymentMethodInfo paymentMethod = getPaymentMethod(trip);
        // The final price is used when set, else the estimate, else zero.
        double fare = 0;
        if (trip.getPrice() != null) {
            fare = trip.getPrice();
        } else if (trip.getEstimatePrice() != null) {
            fare = trip.getEstimatePrice();
        }

        // Reset on every call, so switching from a card to cash removes the fee from the totals.
        mToPayFeePercent = 0;
        if (paymentMethod != null && TextUtils.equals(paymentMethod.name, Const.PAYMENT_METHOD_STRIPE)) {
            mToPayFeePercent = settings.cc_fee_percent / 100.0;
        }

        // For example, a fare of 20 with cc_fee_percent 3 gives a factor of 0.03, a fee of
        // round(0.6, 2) and a total of round(20.6, 2).
        double fee = NumberUtils.round(fare * mToPayFeePercent, 2);
        double totalFare = NumberUtils.round(fare + fee, 2);

        // A trip counts as paid when the in-app payment finished or any positive paid amount is
        // recorded.
        boolean isPaid = trip.isApp_PayDone() || (trip.getPaidAmount() != null && trip.getPaidAmount() > 0);
        if (isPaid) {
            mToPayFee = 0;
            mToPayAmountWithFee = 0;
        } else {
            mToPayAmountWithFee = totalFare;
            mToPayFee = fee;
        }

        // The title shows the fare plus fee even for a paid trip; only the amounts sent to the
        // dialog are zeroed.
        mTvPriceTitle.setText("Total Fare: $" + totalFare);

        if (paymentMethod == null) {
            mTvPaymentMethodInfo.setText("Please select payment method ");
        } else if (TextUtils.equals(paymentMethod.name, Const.PAYMENT_METHOD_STRIPE)) {
            String brand = (String) paymentMethod.data.get(PaymentMethodInfo.CreditCardData.BRAND);
            String last4 = (String) paymentMethod.data.get(PaymentMethodInfo.CreditCardData.CARD_LAST4);
            // Falls back to a generic label when the card data has no brand.
            if (TextUtils.isEmpty(brand))
                brand = "Credit card";
            if (fee > 0) {
                mTvPaymentMethodInfo.setText("Pay by " + brand + " " + last4 + ", added fees $" + fee + " ");
            } else {
                mTvPaymentMethodInfo.setText("Pay by " + brand + " " + last4 + " ");
            }
        } else {
            mTvPaymentMethodInfo.setText("Pay by Cash ");
        }

        if (mCanSelectPaymentMethod) {
            mTvPaymentMethodInfo.setVisibility(View.VISIBLE);
        } else {
            mTvPaymentMethodInfo.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a picked method is saved; without one, the trip's own method is derived again after
        // recreation.
        if (mSelectedPaymentMethod != null) {
            outState.putSerializable(SELECTED_PAYMENT_METHOD_KEY, mSelectedPaymentMethod);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the previous choice and amounts unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_PAYMENT_METHOD: {
                    mSelectedPaymentMethod = SelectPaymentMethodActivity.getPaymentMethod(data);
                    updatePaymentMethodInfoToViews();
                    break;
                }
            }
        }
    }

    /**
     * Back is swallowed without calling super, so the screen can only be left through submit.
     */
    @Override
    public void onBackPressed() {
    }

    public void btnSubmit_Clicked(View view) {
        if (mIgnoreSubmit)
            return;
        if (DialogUtils.showErrorIfInternetNotAvailable(this))
            return;

        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        // Math.round turns the float rating into a whole number, then it is clamped to 0..5; a
        // rating of 3.5 becomes 4.
        final double rate = Math.max(0, Math.min(5, Math.round(mRatingBar.getRating())));
        final String comment = mTvComment.getText().toString();
        // Comments longer than 200 characters are rejected; exactly 200 is accepted.
        if (comment.length() > 200) {
            Toast.makeText(this, "Comment must be less than 200 characters.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is set after validation, so a rejected comment does not block the next tap.
        mIgnoreSubmit = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIgnoreSubmit = false;
            }
        }, 2000);

        final Trip trip = getTrip();
        // An already completed trip goes straight to the success path, and a trip ended without
        // the passenger or by the system just closes the screen; neither is sent to the server.
        switch (trip.getStatus()) {
            case TripStatus.Completed:
                onTripCompleteSuccess();
                return;

            case TripStatus.Not_Found_Passenger:
            case TripStatus.Cancelled_By_System:
                finish();
                return;
        }

        // Rating and comment are written to the local trip first, so they are kept even if the
        // payment step then fails.
        Realm realm = getRealmForView();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                trip.setRate(rate);
                trip.setComment(comment);
            }
        });

        Principal principal = UserService.getInstance().getPrincipal(this, user);
        PaymentMethodInfo paymentMethod = getPaymentMethod(trip);
        // Null only when the trip expects a card but none is attached and nothing was picked.
        if (paymentMethod == null) {
            Toast.makeText(this, "Can not get credit card information, \r\nPlease select other payment method", Toast.LENGTH_LONG).show();
            return;
        }

        CompleteTripDialogFragment.CompleteTripArguments arguments = new CompleteTripDialogFragment.CompleteTripArguments();
        arguments.tripObjectId = trip.getObjectId();
        arguments.rate = rate;
        arguments.comment = comment;
        arguments.paymentMethod = paymentMethod;
        arguments.toPayAmountWithFee = mToPayAmountWithFee;
        arguments.toPayFee = mToPayFee;
        arguments.toPayFeePercent = mToPayFeePercent;

        // The dialog runs the payment and completion calls and answers through the Listener
        // methods below.
        CompleteTripDialogFragment.createAndShow(this, "complete-dialog", principal, arguments);
    }

    @Override
    public void onCompleteTripDialogAskChangePaymentMethod(CompleteTripDialogFragment sender) {
        // Shown when the dialog reports a rejected payment; OK opens the picker, whose result
        // refreshes the amounts before the user submits again.
        new AlertDialog.Builder(this)
                .setMessage("Can not process payment, Do you want to change payment method ?")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivityForResult(SelectPaymentMethodActivity.createIntent(CompleteTripActivity.this, true), REQUEST_CHOOSE_PAYMENT_METHOD);
                    }
                })
                .show();
    }

    @Override
    public void onCompleteTripDialogSuccess(CompleteTripDialogFragment sender) {
        onTripCompleteSuccess();
    }

    public void tvPaymentMethodInfo_Clicked(View view) {
        // Ignored unless the trip was booked with the card method, matching the line being hidden
        // otherwise.
        if (mCanSelectPaymentMethod) {
            startActivityForResult(SelectPaymentMethodActivity.createIntent(this, true), REQUEST_CHOOSE_PAYMENT_METHOD);
        }
    }


    /**
     * Resolves the method in order: the picked one, then the trip's attached card when the trip
     * uses PAYMENT_METHOD_STRIPE (null if it has none), else cash.
     */
    private PaymentMethodInfo getPaymentMethod(Trip trip) {
        PaymentMethodInfo paymentMethod = mSelectedPaymentMethod;
        if (paymentMethod == null) {
            if (TextUtils.equals(trip.getPaymentMethod(), Const.PAYMENT_METHOD_STRIPE)) {
                CreditCard creditCard = trip.getCreditCard();
                if (creditCard != null) {
                    paymentMethod = PaymentMethodInfo.createCreditCard(creditCard);
                }
                if (paymentMethod == null) {
                    return null;
                }
            }
        }
        if (paymentMethod == null) {
            paymentMethod = PaymentMethodInfo.createCash();
        }
        return paymentMethod;
    }
}
