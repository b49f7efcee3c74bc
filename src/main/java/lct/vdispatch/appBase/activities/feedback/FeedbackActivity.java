/*
 * Lets the user type feedback and send it to the service, attaching details of one trip and its
 * driver when a trip object id was passed in. createIntent stores that id, and onCreate looks the
 * trip up in the view's Realm and picks its driver. btnSubmit_Clicked validates the text, copies
 * trip and driver into a FeedbackCreateRequestModel and hands it to SubmitDialogFragment, which
 * runs the API call and closes the activity on success. The typed text survives recreation through
 * the saved instance state, and a second button dials the support phone from the cached settings.
 */
package lct.vdispatch.appBase.activities.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.commonDialogs.BaseCallApiDialogFragment;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;

public class FeedbackActivity extends BaseActivity {
    /**
     * Null when no trip was passed or none was found; submit then sends no trip or driver details.
     */
    private Trip mTrip;
    private Driver mDriver;

    private TextView mTvScreenTitle;
    private EditText mEdFeedback;

    /**
     * Passes only the trip's object id, not the trip itself. A null trip gives an intent for
     * general support.
     */
    public static Intent createIntent(Context context, Trip trip) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        if (trip != null) {
            intent.putExtra("trip_id", trip.getObjectId());
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mTvScreenTitle = (TextView) findViewById(R.id.tvScreenTitle);
        mEdFeedback = (EditText) findViewById(R.id.edFeedback);

        // Restores the draft that onSaveInstanceState saved under the same "ed_fb" key.
        if (savedInstanceState != null) {
            mEdFeedback.setText(savedInstanceState.getString("ed_fb", null));
        }

        mTrip = null;
        mDriver = null;
        Intent intent = getIntent();
        if (intent != null) {
            // 0 is both the default for a missing extra and the "no trip" value, so it skips the
            // Realm lookup.
            long tripObjectId = getIntent().getLongExtra("trip_id", 0);
            if (tripObjectId != 0) {
                mTrip = getRealmForView().where(Trip.class).equalTo("objectId", tripObjectId).findFirst();
                if (mTrip != null) {
                    // Prefers the current driver and falls back to the previous one. Both may be
                    // null, which leaves no driver details.
                    mDriver = mTrip.getCurrentDriver();
                    if (mDriver == null) {
                        mDriver = mTrip.getPreviousDriver();
                    }
                }
            }
        }

        // The title depends on whether the Realm lookup succeeded, not on whether an id was
        // passed: an id with no matching trip shows SUPPORT.
        if (mTrip != null) {
            mTvScreenTitle.setText("ISSUE REPORT");
        } else {
            mTvScreenTitle.setText("SUPPORT");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEdFeedback != null) {
            outState.putString("ed_fb", mEdFeedback.getText().toString());
        }
    }

    public void btnSubmit_Clicked(View view) {
        String text = mEdFeedback.getText().toString().trim();
        // Checks run on the trimmed text, so whitespace-only input counts as empty. A trimmed
        // length of 300 is accepted and 301 is rejected.
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "Please enter your feedback", Toast.LENGTH_SHORT).show();
        } else if (text.length() > 300) {
            Toast.makeText(this, "Feedback must be less than 300 characters", Toast.LENGTH_SHORT).show();
        } else {
            FeedbackCreateRequestModel.TripDetails tripDetails = null;
            if (mTrip != null) {
                tripDetails = new FeedbackCreateRequestModel.TripDetails();
                tripDetails.id = mTrip.getId();
                tripDetails.call_no = mTrip.getCallNo();
                tripDetails.status = mTrip.getStatus();
                tripDetails.from = mTrip.getFromAddress();
                tripDetails.to = mTrip.getToAddress();
                tripDetails.rate = mTrip.getRate();
                tripDetails.comments = mTrip.getComment();
                tripDetails.estimate_price = mTrip.getEstimatePrice();
                tripDetails.price = mTrip.getPrice();
                tripDetails.paid = mTrip.getPaidAmount();

                // Timestamps are nullable UTC millis and are converted only when present, so a
                // missing one leaves its field unset.
                Long departureAt = mTrip.getDepartureAt();
                if (departureAt != null) { tripDetails.departure_at = DateTimeHelper.fromMillisUtc(departureAt); }
                Long createdAt = mTrip.getCreatedAt();
                if (createdAt != null) { tripDetails.created_at = DateTimeHelper.fromMillisUtc(createdAt); }
            }

            FeedbackCreateRequestModel.DriverDetails driverDetails = null;
            if (mDriver != null) {
                driverDetails = new FeedbackCreateRequestModel.DriverDetails();
                driverDetails.id = mDriver.getId();
                driverDetails.local_id = mDriver.getLocalId();
                driverDetails.company_name = mDriver.getCompanyName();
                driverDetails.company_baseLic = mDriver.getCompanyBaseLic();
                driverDetails.name = mDriver.getName();
                driverDetails.phone = mDriver.getPhone();
                driverDetails.plate = mDriver.getVehiclePlate();
            }

            FeedbackCreateRequestModel fb = new FeedbackCreateRequestModel();
            fb.trip = tripDetails;
            fb.driver = driverDetails;
            fb.text = text;
            // The dialog fragment owns the request from here. The activity closes only once the
            // response reports success.
            SubmitDialogFragment.createAndShow(this, "support-feedback", fb);
        }
    }

    public void btnCallSupport_Clicked(View view) {
        try {
            // The Throwable catch covers null settings and a device with no app for ACTION_DIAL;
            // in either case the tap does nothing beyond printing a stack trace. ACTION_DIAL opens
            // the dialer with the number filled in rather than placing the call.
            SettingsResponse settings = UserService.getInstance().getSettings();
            String phone = settings.support_phone;
            if (!TextUtils.isEmpty(phone)) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + phone);
                if (data != null) {
                    intent.setData(data);
                    startActivity(intent);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the feedback API call through BaseCallApiDialogFragment and reacts to the response body
     * it delivers.
     */
    public static class SubmitDialogFragment extends BaseCallApiDialogFragment<FeedbackCreateResponseModel> {
        public static void createAndShow(FragmentActivity activity, String tag, FeedbackCreateRequestModel param) {
            try {
                SubmitDialogFragment df = new SubmitDialogFragment();
                Principal p = UserService.getInstance().getCurrentPrincipal(activity);
                Call<FeedbackCreateResponseModel> call = PlexsussServiceFactory.create(p).feedbackCreate(param);
                df.showAndExecute(activity.getSupportFragmentManager(), tag, call);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected boolean processResponseBodyWhenUiReady(Activity activity, FeedbackCreateResponseModel body) throws Exception {
            super.processResponseBodyWhenUiReady(activity, body);
            // A code of 1 thanks the user and finishes the activity. Any other code shows the
            // generic error dialog and leaves the typed text on screen.
            switch (body.code) {
                case 1:
                    Toast.makeText(activity, "Thanks for your feedback", Toast.LENGTH_LONG).show();
                    activity.finish();
                    break;
                default:
                    DialogUtils.showErrorUnknown(activity);
                    break;
            }
            return true;
        }
    }
}
