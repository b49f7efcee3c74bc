/*
 * Android screen where the user reviews and adjusts a cab booking (pickup, drop-off, day, time,
 * payment method) before submitting it, with a fare estimate and a card booking fee. A
 * serializable session data object arrives through the intent or the saved instance state and is
 * the shared state that every handler changes; the update helpers redraw views from it. Address
 * and payment choices come back through startActivityForResult, keyed by request code. A new
 * address clears the price and starts a background estimate task whose result sets the price and
 * fee views. Submitting hands the data to a dialog fragment, whose success callback closes the
 * screen.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import io.realm.Realm;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Executor;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.placePicker.PlacePickerActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.Const;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.NumberUtils;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import retrofit2.Response;

/**
 * Implements the date, time and submit-dialog listeners so that picker and dialog results are
 * delivered back to this activity.
 */
public class SubmitTripActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener, SubmitTripDialogFragment.Listener {
    /**
     * Request codes tell onActivityResult which picker returned; each must be distinct.
     */
    private static final int REQUEST_CHOOSE_FROM_ADDRESS = 1001;
    private static final int REQUEST_CHOOSE_TO_ADDRESS = 1002;
    private static final int REQUEST_CHOOSE_PAYMENT_METHOD = 1003;

    /**
     * Booking state for the whole screen; if it cannot be restored in onCreate, the activity
     * finishes before any view is set up.
     */
    private BookCabSessionData mData;

    private View mLyRoot;
    private TextView mTvScreenTitle;
    private TextView mEtFrom;
    private TextView mEtTo;
    private TextView mEtNotes;
    private Button mBtnSubmit;

    private RelativeLayout mLyDay;
    private TextView mTvDayValue;
    private RelativeLayout mLyTime;
    private TextView mTvTimeValue;

    private RelativeLayout mLyFee;
    private TextView mTvFeeValue;

    private View mLyPaymentMethod;
    private TextView mTvVehicleTypeValue;
    private TextView mTvPaymentMethodTitle;
    private TextView mTvPaymentMethodValue;
    private ProgressBar mPgbPrice;
    private TextView mTvPriceValue;
    private ImageView mImgPriceRefresh;

    /**
     * Set by the estimate task when the request fails or the response code is not 1, and reset
     * when a new task starts.
     */
    private boolean mIsEstimateError;
    /**
     * Read from settings in onCreate; when true the day and time click handlers return without
     * opening a picker.
     */
    private boolean mBookLaterDisabled;

    /**
     * Estimate task currently in flight, or null. The refresh button only starts a request while
     * this is null.
     */
    private EstimateAsyncTask mLastEstimateAsyncTask;

    /**
     * Starts a new thread for each command, so the estimate does not wait behind other AsyncTasks
     * on the default serial executor; a null command is ignored.
     */
    private Executor mLongRunningExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            if (command != null) {
                new Thread(command).start();
            }
        }
    };

    // region Create new instance

    public static Intent createIntent(Context context, BookCabSessionData data) {
        Intent intent = new Intent(context, SubmitTripActivity.class);
        // Key "data" is the same key onCreate and onSaveInstanceState use.
        intent.putExtra("data", data);
        return intent;
    }

    // endregion

    // region Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is checked before the intent extra, so edits made on this screen survive
        // recreation instead of being reset to the launch data.
        if (savedInstanceState != null) {
            mData = (BookCabSessionData) savedInstanceState.getSerializable("data");
        }
        if (mData == null && getIntent() != null) {
            mData = (BookCabSessionData) getIntent().getSerializableExtra("data");
        }
        if (mData == null) {
            //close the activity
            finish();
            return;
        }

        setContentView(R.layout.activity_submit_trip);

        mLyRoot = findViewById(R.id.lyRoot);
        mEtFrom = (TextView) findViewById(R.id.etFrom);
        mEtTo = (TextView) findViewById(R.id.etTo);
        mEtNotes = (TextView) findViewById(R.id.etNotes);
        mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);

        mLyDay = (RelativeLayout) findViewById(R.id.lyDay);
        mTvDayValue = (TextView) findViewById(R.id.tvDayValue);
        mLyTime = (RelativeLayout) findViewById(R.id.lyTime);
        mTvTimeValue = (TextView) findViewById(R.id.tvTimeValue);

        mLyFee = (RelativeLayout) findViewById(R.id.lyFee);
        mTvFeeValue = (TextView) findViewById(R.id.tvFeeValue);

        mLyPaymentMethod = findViewById(R.id.lyPaymentMethod);
        mTvPaymentMethodTitle = (TextView) findViewById(R.id.tvPaymentMethodTitle);
        mTvPaymentMethodValue = (TextView) findViewById(R.id.tvPaymentMethodValue);

        mTvVehicleTypeValue = (TextView) findViewById(R.id.tvVehicleTypeValue);

        mPgbPrice = (ProgressBar) findViewById(R.id.pgbEstimatePrice);
        mTvPriceValue = (TextView) findViewById(R.id.tvEstimatePriceValue);
        mImgPriceRefresh = (ImageView) findViewById(R.id.imgRefreshEstimatePrice);

        mBtnSubmit = (Button) findViewById(R.id.btnSubmit);

        Typeface regularTypeFace = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular_0.ttf");

        //prepare views
        if (mData.vehicleType != null){
            mTvVehicleTypeValue.setText(mData.vehicleType.name);
        }
        mTvScreenTitle.setTypeface(regularTypeFace);
        KeyboardUtils.makeHideKeyboardOnTouch(mLyRoot);

        // When card payments are disabled, cash replaces whatever payment method came in with the
        // data.
        if (UserService.getInstance().getSettings().cc_disabled) {
            mData.paymentMethod = PaymentMethodInfo.createCash();
        }

        //request data
        if (mData.fromPlace != null) {
            mEtFrom.setText(mData.fromPlace.address);
        }
        if (mData.toPlace != null) {
            mEtTo.setText(mData.toPlace.address);
        }

        updateDateTimeToViews();
        updatePaymentMethodToViews();

        //estimate price
        if (mData.estimatePrice == null && mData.fromPlace != null && mData.toPlace != null) {
            startEstimateAsyncTask();
        } else {
            //hide progress, refresh and show value
            mTvPriceValue.setVisibility(View.INVISIBLE);
            mPgbPrice.setVisibility(View.INVISIBLE);
            mImgPriceRefresh.setVisibility(View.INVISIBLE);
            if (mData.estimatePrice != null) {
                mTvPriceValue.setVisibility(View.VISIBLE);
                mTvPriceValue.setText(mData.estimatePrice.toString());
            }

        }

        SettingsResponse settings = UserService.getInstance().getSettings();
        // book_later_disabled is a nullable Boolean; null counts as false.
        if (settings != null && settings.book_later_disabled != null && settings.book_later_disabled) {
            mBookLaterDisabled = true;
        }

        // Runs last because the fee line depends on both the payment method and the price set
        // above.
        configFeeViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the user signed out while this screen was in the background, the screen closes on
        // return.
        if (UserService.getInstance().getCurrentUser() == null) {
            //close this activity
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled payment picker may still have deleted the selected card. The card's objectId
        // is looked up in Realm, and if no row remains the method reverts to cash. The Realm
        // instance is closed after the count.
        if (resultCode != RESULT_OK) {
            //validate payment method, maybe card has been removed
            if (requestCode == REQUEST_CHOOSE_PAYMENT_METHOD) {
                if (mData.paymentMethod != null && !TextUtils.equals(mData.paymentMethod.name, Const.PAYMENT_METHOD_CASH)) {
                    Long creditCardObjectId = (Long) mData.paymentMethod.data.get(PaymentMethodInfo.CreditCardData.OBJECT_ID);
                    if (creditCardObjectId != null) {
                        Realm realm = Realm.getDefaultInstance();
                        if (realm.where(CreditCard.class).equalTo("objectId", creditCardObjectId).count() == 0) {
                            mData.paymentMethod = PaymentMethodInfo.createCash();
                            updatePaymentMethodToViews();
                        }
                        realm.close();
                    }
                }
            }
            return;
        }

        switch (requestCode) {
            case REQUEST_CHOOSE_FROM_ADDRESS:
                PlaceInfo fromPlace = PlacePickerActivity.getPlace(data);
                if (fromPlace != null) {
                    mData.fromPlace = fromPlace;
                    //estimate
                    mData.estimatePrice = null;
                    if (mTvPriceValue != null) {
                        mTvPriceValue.setText(null);
                        mEtFrom.setText(fromPlace.address);
                    }
                    startEstimateAsyncTask();

                }
                break;

            case REQUEST_CHOOSE_TO_ADDRESS:
                PlaceInfo toPlace = PlacePickerActivity.getPlace(data);
                if (toPlace != null) {
                    mData.toPlace = toPlace;
                    //estimate
                    mData.estimatePrice = null;
                    if (mTvPriceValue != null) {
                        mTvPriceValue.setText(null);
                        mEtTo.setText(toPlace.address);
                    }
                    startEstimateAsyncTask();
                }
                break;

            case REQUEST_CHOOSE_PAYMENT_METHOD:
                // The picker's method replaces the current one; updatePaymentMethodToViews also
                // refreshes the fee line.
                mData.paymentMethod = SelectPaymentMethodActivity.getPaymentMethod(data);
                updatePaymentMethodToViews();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mData != null) {
            outState.putSerializable("data", mData);
        }
    }

    // endregion

    // region DatePicker and TimePicker

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // Both calendars carry the current time of day, and selected is created first. Picking
        // today therefore compares as before now, so today and earlier dates are handled alike.
        Calendar selected = Calendar.getInstance();
        selected.set(year, month, day);

        Calendar today = Calendar.getInstance();
        if (selected.equals(today) || selected.before(today)) {
            // A null date means today. Any chosen time is re-applied through onTimeSet so that it
            // is checked against the minimum lead time again.
            mData.date = null;

            if (mData.time != null) {
                LocalTime oldTime = mData.time;
                this.onTimeSet(null, oldTime.getHourOfDay(), oldTime.getMinuteOfHour(), oldTime.getSecondOfMinute());
            }
        } else {
            // A future date is kept as a LocalDate; the time is left unchanged.
            mData.date = LocalDate.fromCalendarFields(selected);
        }
        updateDateTimeToViews();
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hour, int minute, int second) {
        // The selected time is placed on today's date; minTime is now plus
        // Const.MIN_MINUTES_BOOK_LATER.
        Calendar selected = Calendar.getInstance();
        selected.set(Calendar.HOUR_OF_DAY, hour);
        selected.set(Calendar.MINUTE, minute);
        selected.set(Calendar.SECOND, second);

        Calendar minTime = Calendar.getInstance();
        minTime.add(Calendar.MINUTE, Const.MIN_MINUTES_BOOK_LATER);

        // Only same-day bookings are checked. If the lead were 30 minutes at 10:00, picking 10:20
        // would reset the time to null ("Now"), while 10:45 would be kept. For a future date any
        // time is accepted.
        if (mData.date == null) {
            if (selected.before(minTime)) {
                mData.time = null;
            } else {
                mData.time = LocalTime.fromCalendarFields(selected);
            }
        } else {
            mData.time = LocalTime.fromCalendarFields(selected);
        }
        updateDateTimeToViews();
    }

    // endregion

    // region Events

    public void lyPaymentMethod_Clicked(View sender) {
        // With card payments disabled, the method is forced to cash and a toast explains why;
        // otherwise the payment picker opens.
        boolean acceptCreditCard = !UserService.getInstance().getSettings().cc_disabled;
        if (!acceptCreditCard) {
            if (mData != null) {
                mData.paymentMethod = PaymentMethodInfo.createCash();
                updatePaymentMethodToViews();
            }
            Toast.makeText(this, R.string.only_accept_cash, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = SelectPaymentMethodActivity.createIntent(this, true);
            startActivityForResult(intent, REQUEST_CHOOSE_PAYMENT_METHOD);
        }
    }

    public void etFrom_Clicked(View sender) {
        // Both address fields open the same picker; only the request code decides which place
        // receives the result.
        Intent fromIntent = new Intent(this, PlacePickerActivity.class);
        startActivityForResult(fromIntent, REQUEST_CHOOSE_FROM_ADDRESS);
    }

    public void etTo_Clicked(View sender) {
        Intent toIntent = new Intent(this, PlacePickerActivity.class);
        startActivityForResult(toIntent, REQUEST_CHOOSE_TO_ADDRESS);
    }

    public void lyDay_Clicked(View sender) {
        if (mBookLaterDisabled) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // The picker opens on today, and setMinDate stops earlier dates from being chosen.
        DatePickerDialog dpd = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dpd.setMinDate(calendar);
        dpd.vibrate(true);
        dpd.dismissOnPause(true);
        dpd.show(getFragmentManager(), "DatePickerDialog");
    }

    public void lyTime_Clicked(View v) {
        if (mBookLaterDisabled) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // Opens at the current hour and minute in 24-hour mode.
        TimePickerDialog tpd = TimePickerDialog.newInstance(this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
        tpd.setThemeDark(false);
        tpd.vibrate(true);
        tpd.dismissOnPause(true);
        tpd.enableMinutes(true);
        tpd.show(getFragmentManager(), "TimePickerDialog");
    }

    public void btnSubmit_Clicked(View sender) {
        //if notes edit text exists - save value from view to model
        if (mEtNotes != null) {
            // Notes are not tracked while typing, so they are copied into the data just before the
            // dialog receives it.
            mData.notes = mEtNotes.getText().toString();
        }
        //show submit trip dialog
        SubmitTripDialogFragment.createAndShow(this, "submit-dialog", mData);
    }

    // endregion

    // region View

    private void updateDateTimeToViews() {
        // Display rules: no date shows "Today"; a date without a time shows "?" because a later
        // booking still needs a time; a set time is formatted; no date and no time means "Now".
        if (mData != null && mTvDayValue != null) {
            //day
            if (mData.date != null) {
                mTvDayValue.setText(DateTimeHelper.getDateFormatterForDisplay().print(mData.date));
            } else {
                mTvDayValue.setText("Today");
            }

            //time
            if (mData.date != null && mData.time == null) {
                mTvTimeValue.setText("?");
            } else if (mData.time != null) {
                mTvTimeValue.setText(DateTimeHelper.getTimeFormatterForDisplay().print(mData.time));
            } else {
                mTvTimeValue.setText("Now");
            }
        }
    }

    private void updatePaymentMethodToViews() {
        if (mData != null && mLyPaymentMethod != null) {
            // A null payment method is displayed and treated as cash.
            if (mData.paymentMethod == null || TextUtils.equals(mData.paymentMethod.name, Const.PAYMENT_METHOD_CASH)) {
                mTvPaymentMethodValue.setText("Cash ");
                mLyFee.setVisibility(View.GONE);
            } else {
                mTvPaymentMethodValue.setText(mData.paymentMethod.description + " ");
            }

            configFeeViews();
        }
    }

    /**
     * The fee line appears only for a non-cash method when cc_fee_percent is positive. The percent
     * is formatted with "0.#", so 2.5 prints as "2.5" and 3 prints as "3". Without a positive
     * price only the percent is shown.
     */
    private void configFeeViews() {
        if (mData == null || mLyFee == null) {
            return;
        }

        if (mData.paymentMethod == null || TextUtils.equals(mData.paymentMethod.name, Const.PAYMENT_METHOD_CASH)) {
            mLyFee.setVisibility(View.GONE);
        } else {
            SettingsResponse settingsResponse = UserService.getInstance().getSettings();
            if (settingsResponse.cc_fee_percent != null && settingsResponse.cc_fee_percent > 0) {
                mLyFee.setVisibility(View.VISIBLE);
                DecimalFormat decimalFormat = new DecimalFormat("0.#");
                String feePercentAsString = decimalFormat.format(settingsResponse.cc_fee_percent);

                if (mData.estimatePrice == null || mData.estimatePrice <= 0) {
                    String format = String.format("+%s%% Booking fee", feePercentAsString);
                    mTvFeeValue.setText(format);
                } else {
                    // Fee is percent/100 times price; for a fractional percent of 2.5 and a price
                    // of 40 this gives 1.0 before NumberUtils.round with 2 is applied.
                    double feeValue = settingsResponse.cc_fee_percent / 100 * mData.estimatePrice;
                    feeValue = NumberUtils.round(feeValue, 2);
                    String format = String.format("+%s%% Booking fee: %s", feePercentAsString, feeValue);
                    mTvFeeValue.setText(format);
                }
            } else {
                mLyFee.setVisibility(View.GONE);
            }
        }
    }


    // endregion

    // region SubmitTripDialogFragment Callbacks

    @Override
    public void onTripCreatedSuccess(SubmitTripDialogFragment sender, Trip trip) {
        // The activity finishes before navigating. A trip without a departure time is immediate
        // and goes to tracking; a scheduled trip only gets a toast.
        finish();
        if (trip.getDepartureAt() == null) {
            TrackingTripNavigator.getInstance().startNextActivity(this, trip, true);
        } else {
            Toast.makeText(this, "The trip been booked successfully", Toast.LENGTH_SHORT).show();
        }
    }

    // endregion

    //region Estimate Price

    public void imgRefreshEstimatePrice_Clicked(View sender) {
        // Refresh starts a request only when no task is running and no price is known, which is
        // the state left after a failed estimate.
        if (mLastEstimateAsyncTask == null && mData.estimatePrice == null) {
            startEstimateAsyncTask();
        }
    }

    private void startEstimateAsyncTask() {
        // A cancelled AsyncTask does not run onPostExecute, so a previous response cannot
        // overwrite the result of this newer request.
        if (mLastEstimateAsyncTask != null) {
            mLastEstimateAsyncTask.cancel(true);
            mLastEstimateAsyncTask = null;
        }
        // When a price is already present or an endpoint is missing, the price is cleared and an
        // empty value is shown instead of sending a request.
        if (mData == null || mData.estimatePrice != null || mData.fromPlace == null || mData.toPlace == null) {
            if (mData != null) {
                mData.estimatePrice = null;
                if (mTvPriceValue != null) {
                    mTvPriceValue.setText(null);
                    mTvPriceValue.setVisibility(View.VISIBLE);
                    mPgbPrice.setVisibility(View.INVISIBLE);
                    mImgPriceRefresh.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            Principal principal = UserService.getInstance().getCurrentPrincipal(this);

            //init params
            PlaceInfo fromPlace = mData.fromPlace;
            PlaceInfo toPlace = mData.toPlace;

            //request model
            TripEstimateRequestModel requestModel = new TripEstimateRequestModel();
            requestModel.init(this);
            requestModel.from_address = fromPlace.address;
            requestModel.from_lat = fromPlace.lat;
            requestModel.from_lon = fromPlace.lon;
            requestModel.to_address = toPlace.address;
            requestModel.to_lat = toPlace.lat;
            requestModel.to_lon = toPlace.lon;
            // Sends the single selected vehicle type id, or an empty list when no type is set.
            requestModel.vehicle_type_ids = mData.vehicleType != null ? Collections.singletonList(mData.vehicleType.id) : Collections.<Integer>emptyList();

            mLastEstimateAsyncTask = new EstimateAsyncTask();
            // Parameters are positional: the principal first, then the request model, matching the
            // casts in doInBackground.
            mLastEstimateAsyncTask.executeOnExecutor(mLongRunningExecutor, principal, requestModel);
        }
    }

    class EstimateAsyncTask extends AsyncTask<Object, Void, TripEstimateResponseModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //reset state
            mData.estimatePrice = null;
            mIsEstimateError = false;

            //update view: show progress bar
            mPgbPrice.setVisibility(View.VISIBLE);
            mTvPriceValue.setVisibility(View.INVISIBLE);
            mImgPriceRefresh.setVisibility(View.INVISIBLE);

            configFeeViews();
        }

        @Override
        protected TripEstimateResponseModel doInBackground(Object... params) {
            TripEstimateResponseModel result = null;
            // With fewer than two parameters the result stays null, which onPostExecute treats as
            // an error.
            if (params != null && params.length >= 2) {
                try {
                    Principal principal = (Principal) params[0];
                    TripEstimateRequestModel requestModel = (TripEstimateRequestModel) params[1];

                    // Synchronous Retrofit call on the worker thread. Any exception, or a response
                    // without a body, produces null.
                    Response<TripEstimateResponseModel> serviceResponse = PlexsussServiceFactory.create(principal).tripEstimate(requestModel).execute();
                    result = (serviceResponse != null) ? serviceResponse.body() : null;
                } catch (Exception exc) {
                    exc.printStackTrace();
                    result = null;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(TripEstimateResponseModel responseModel) {
            if (mPgbPrice != null) {
                mPgbPrice.setVisibility(View.INVISIBLE);
            }

            // handle result
            if (responseModel == null || responseModel.code != 1) {
                mIsEstimateError = true;
            }

            mData.estimatePrice = null;

            // Takes the price whose vehicle_type_id matches the selected type; if several match,
            // the last one wins. With no selected type nothing matches, and the text reads "so
            // far".
            if (!mIsEstimateError && responseModel.results != null) {
                for (TripEstimateResponseModel.EstimateResult result : responseModel.results) {
                    if (mData.vehicleType != null && result.vehicle_type_id == mData.vehicleType.id) {
                        mData.estimatePrice = result.price;
                    }
                }
            }

            //update view: show error icon/ progress bar/ price value
            if (mIsEstimateError) {
                mTvPriceValue.setVisibility(View.INVISIBLE);
                mPgbPrice.setVisibility(View.INVISIBLE);
                mImgPriceRefresh.setVisibility(View.VISIBLE);
            } else {
                if (mData.estimatePrice == null) {
                    mTvPriceValue.setVisibility(View.VISIBLE);
                    mPgbPrice.setVisibility(View.INVISIBLE);
                    mImgPriceRefresh.setVisibility(View.INVISIBLE);
                    mTvPriceValue.setText("so far");
                } else {
                    mTvPriceValue.setVisibility(View.VISIBLE);
                    mPgbPrice.setVisibility(View.INVISIBLE);
                    mImgPriceRefresh.setVisibility(View.INVISIBLE);
                    mTvPriceValue.setText(mData.estimatePrice.toString());
                }
            }

            // Clears the field only if it still refers to this task, so a newer task started in
            // the meantime stays tracked.
            if (mLastEstimateAsyncTask == this) {
                mLastEstimateAsyncTask = null;
            }

            // Redraws the fee line so it uses the new price, or falls back to the percent alone
            // when no price was found.
            configFeeViews();
        }
    }

    //endregion
}
