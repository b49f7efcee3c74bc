/*
 * Shows the details of one stored trip, found by the object id that createIntent puts in the
 * intent. onCreate binds the views and loads the trip from the Realm returned by getRealmForView.
 * It then fills in the date title, booking id, addresses, rating, notes, fare and payment line,
 * and either the driver or a cancellation message. If the id matches no trip, the screen closes.
 * btnReport_Clicked hands the loaded trip to the feedback screen.
 */
package lct.vdispatch.appBase.activities.tripDetails;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.feedback.FeedbackActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class TripDetailsActivity extends BaseActivity {

    /**
     * Extra key under which createIntent stores the trip's object id and onCreate reads it back.
     */
    private static final String ARGS_TRIP_ID = "trip_id";

    public static Intent createIntent(Context context, Trip trip) {

        Intent intent = new Intent(context, TripDetailsActivity.class);
        // Only the object id travels in the intent; onCreate queries the trip again by that id.
        intent.putExtra(ARGS_TRIP_ID, trip.getObjectId());

        return intent;
    }

    private TextView mTvScreenTitle, mTvBookingIdValue, mTvDriverName, mTvDriverNo, mTvFromAddress, mTvToAddress;
    private TextView mTvFare, mTvPaid, mTvRateTitle, mTvNotes;
    private ImageView mImgDriverAvatar;
    private RatingBar mRatingBar;
    /**
     * Trip loaded in onCreate; it stays null when the intent carried no id, which
     * btnReport_Clicked checks before using it.
     */
    private Trip mTrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);

        mTvScreenTitle = (TextView) this.findViewById(R.id.tvScreenTitle);
        mTvBookingIdValue = (TextView) this.findViewById(R.id.tvBookingIdValue);
        mImgDriverAvatar = (ImageView) this.findViewById(R.id.imgDriverAvatar);
        mTvDriverNo = (TextView) this.findViewById(R.id.tvDriverNo);
        mTvDriverName = (TextView) this.findViewById(R.id.tvDriverName);
        mTvFromAddress = (TextView) this.findViewById(R.id.tvFromAddress);
        mTvToAddress = (TextView) this.findViewById(R.id.tvToAddress);
        mTvFare = (TextView) this.findViewById(R.id.tvFare);
        mTvPaid = (TextView) this.findViewById(R.id.tvPaid);
        mTvRateTitle = (TextView) this.findViewById(R.id.tvRateTitle);
        mRatingBar = (RatingBar) this.findViewById(R.id.ratingBar);
        mTvNotes = (TextView) this.findViewById(R.id.tvNotes);

        Intent intent = this.getIntent();

        long objectId = 0;

        if (intent != null) {
            objectId = intent.getLongExtra(ARGS_TRIP_ID, 0);
        }

        // A missing extra and an id of 0 both end here: the method returns without finishing, so
        // the views keep their layout defaults and mTrip stays null.
        if (objectId == 0) {
            return;
        }
        mTrip = getRealmForView()
                .where(Trip.class)
                .equalTo("objectId", objectId)
                .findFirst();

        // An id that matches no stored trip closes the screen instead.
        if (mTrip == null) {
            this.finish();
            return;
        }

        // The title uses the departure time, falling back to the creation time; if both are null
        // the title keeps its layout text.
        Long timestampValue = mTrip.getDepartureAt();
        if (timestampValue == null) timestampValue = mTrip.getCreatedAt();

        if (timestampValue != null) {
            // The stored value is treated as UTC milliseconds and shifted to the device zone, then
            // formatted as month abbreviation, two-digit day, year and 12-hour time with AM/PM
            // marker, and upper-cased.
            DateTime dateTime = DateTimeHelper.fromMillisUtc(timestampValue).toDateTime(DateTimeZone.getDefault());
            String dateDisplay = dateTime.toString("MMM dd yyyy, hh:mma");
            mTvScreenTitle.setText(dateDisplay.toUpperCase());
        }

        // Settings supply the fallback currency symbol and the base for the driver avatar URL.
        SettingsResponse settings = UserService.getInstance().getSettings();

        Long callNo = mTrip.getCallNo();

        if (callNo != null) {
            // With call number 42 the label reads "CN-42" while the tag holds the trip id, ready
            // for the long-press swap.
            mTvBookingIdValue.setText("CN-" + callNo);

            mTvBookingIdValue.setTag(mTrip.getId());
            mTvBookingIdValue.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Swap between the call number and the trip id
                    TextView tvBookingId = (TextView) v;
                    String currentId = tvBookingId.getText().toString();

                    // Each long press exchanges text and tag, so repeated presses toggle between
                    // "CN-42" and the trip id; the tag must be a String for this cast.
                    tvBookingId.setText((String) tvBookingId.getTag());
                    tvBookingId.setTag(currentId);
                    tvBookingId.requestLayout();
                    return true;
                }
            });
        } else {
            // Without a call number the trip id is shown and no toggle is installed.
            mTvBookingIdValue.setText(mTrip.getId());
        }


        String fromAddress = mTrip.getFromAddress();
        String toAddress = mTrip.getToAddress();
        // Only the destination gets a placeholder; an empty origin is shown as is.
        if (TextUtils.isEmpty(toAddress)) toAddress = "Not Provided";

        String comment = mTrip.getComment();

        mTvFromAddress.setText(fromAddress);
        mTvToAddress.setText(toAddress);

        if (mTrip.getRate() != null) {
            mRatingBar.setRating(mTrip.getRate().floatValue());
        } else {
            // A trip with no rate shows five stars.
            mRatingBar.setRating(5);
        }

        if (!TextUtils.isEmpty(comment)) {
            mTvNotes.setText(comment);
        } else {
            mTvNotes.setVisibility(View.GONE);
        }

        String currencySymbol = mTrip.getApp_PayCurrencySymbol();
        // Symbol chain: the trip's own symbol, then the settings symbol, then "$"; it is appended
        // after the amount.
        if (TextUtils.isEmpty(currencySymbol)) currencySymbol = settings.currency_symbol;
        if (TextUtils.isEmpty(currencySymbol)) currencySymbol = "$";

        // "0.##" prints up to two decimals and drops trailing zeros: 12.5 gives "12.5" and 7.0
        // gives "7".
        DecimalFormat decimalFormat = new DecimalFormat("0.##");

        Double price = mTrip.getPrice();
        // The final price is preferred over the estimate; with neither, the label reads just
        // "Fare". Price 12.5 with "$" gives "Fare 12.5$".
        if (price == null) price = mTrip.getEstimatePrice();
        if (price != null) {
            mTvFare.setText("Fare " + decimalFormat.format(price) + currencySymbol);
        } else {
            mTvFare.setText("Fare");
        }

        // The paid line appears only for a positive amount including fee; otherwise it is hidden.
        if (mTrip.getApp_PayAmountWithFee() > 0) {

            StringBuilder paidText = new StringBuilder();
            paidText.append("Paid ");
            paidText.append(decimalFormat.format(mTrip.getApp_PayAmountWithFee()));
            paidText.append(currencySymbol);

            if (mTrip.getApp_PayFee() > 0) {

                // The fee percent is a fraction, so 0.03 shows as "3%". With amount 10.3, fee 0.3
                // and card digits 1234 the line reads "Paid 10.3$ (added 3% = 0.3$ fee) by
                // ***1234".
                String feeText = decimalFormat.format(mTrip.getApp_PayFeePercent() * 100d) + "%";
                feeText += " = ";
                feeText += decimalFormat.format(mTrip.getApp_PayFee()) + currencySymbol + " fee";

                paidText.append(String.format(" (added %s)", feeText));
            }

            if (!TextUtils.isEmpty(mTrip.getApp_PayByCC_Last4())) {
                paidText.append(" by ***");
                paidText.append(mTrip.getApp_PayByCC_Last4());
            }

            mTvPaid.setText(paidText.toString());
        } else {
            mTvPaid.setVisibility(View.GONE);
        }

        // Driver fields are cleared first, so trips that are not assigned show no driver.
        mTvDriverNo.setText(null);
        mTvDriverName.setText(null);

        // Assigned trips show their driver; cancelled trips swap the rating for a cancellation
        // message; any other status keeps the rating and notes.
        if (TripStatus.isAssigned(mTrip.getStatus())) {

            Driver driver = mTrip.getCurrentOrPreviousDriver();
            if (driver != null) {

                String driverAvatar = PlexussUtils.getDriverAvatarUrl(driver.getAvatar(), settings);

                // The avatar is loaded only for a non-empty URL; otherwise the image keeps its
                // layout default.
                if (!TextUtils.isEmpty(driverAvatar)) {
                    Glide.with(this).load(driverAvatar).into(mImgDriverAvatar);
                }

                mTvDriverNo.setText(driver.getId());
                mTvDriverName.setText(driver.getName());
            }

        } else if (TripStatus.isCancelled(mTrip.getStatus())) {

            mRatingBar.setVisibility(View.GONE);

            mTvRateTitle.setText("The trip is cancelled.");
            mTvRateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mTvRateTitle.setTextColor(Color.DKGRAY);

            mTvNotes.setVisibility(View.GONE);
        }

    }

    /**
     * Opens feedback for the loaded trip; does nothing when onCreate returned before loading one.
     */
    public void btnReport_Clicked(View view) {

        if (mTrip != null) {
            Intent intent = FeedbackActivity.createIntent(this, mTrip);
            this.startActivity(intent);
        }
    }
}
