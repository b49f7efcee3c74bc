/*
 * Tracks one submitted trip by polling the server for its details and reacting whenever the stored
 * Trip row changes. onCreate resolves the trip's local objectId from saved state or the intent and
 * finishes if the row has no server id. While the activity is started, startTripDetailsCall and
 * MyHandler form a loop: each call schedules the next one after a response or failure, and a
 * timeout message restarts a call that hangs. Successful responses are written to Realm by
 * AppDataHelper. An async RealmResults listener then refreshes mTrip and calls
 * onTripDetailsChanged, which finishes the activity on terminal statuses or hands off to
 * TrackingTripNavigator. onStop tears down the handler, the call and the listener, and onStart
 * rebuilds them.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.Arrays;

import lct.vdispatch.appBase.activities.core.BaseLCSActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Response;

public class BaseTrackingTripActivity extends BaseLCSActivity {
    /**
     * Handler message ids. The first is the regular poll tick; the second fires when a call has
     * run past the timeout. Both restart the poll.
     */
    private final int MSG_START_TRIP_DETAILS_CALL = 1001;
    private final int MSG_CANCEL_AND_START_TRIP_DETAILS_CALL = 1002;
    /**
     * Poll interval and per-call timeout in milliseconds. They come from server settings when
     * present and positive, otherwise 15000 and 30000.
     */
    private int mTrackTripTimerMillis;
    private int mTrackTripTimeoutMillis;
    private Handler mHandler;

    /**
     * Local Realm key of the tracked trip, used to find the row again inside transactions.
     */
    private Long mTripObjectId;
    private Trip mTrip;
    private RealmResults<Trip> mRealmResults;
    private RealmChangeListener<RealmResults<Trip>> mRealmResultsRealmChangeListener;

    private TripDetailsRequestModel mTripDetailsRequestModel;
    /**
     * The single in-flight details call. It is cancelled before each new call starts and on stop.
     */
    private Call<TripDetailsResponseModel> mLastTripDetailsTripCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means not found; a value saved in the instance state takes precedence over the
        // launching intent's extra.
        long objectId = -1;
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getLong("objectId", -1);
        }

        if (objectId < 0) {
            objectId = getIntent().getLongExtra("objectId", -1);
        }

        if (objectId >= 0) {
            mTrip = getRealmForView().where(Trip.class).equalTo("objectId", objectId).findFirst();
        }

        // A trip without a server id cannot be queried or cancelled on the server, so the activity
        // closes.
        if (mTrip == null || TextUtils.isEmpty(mTrip.getId())) {
            finish();
            return;
        }

        mTripObjectId = objectId;
        mTripDetailsRequestModel = new TripDetailsRequestModel();
        mTripDetailsRequestModel.init(this);
        mTripDetailsRequestModel.id = mTrip.getId();
        // Field names requested in every poll; the same request model is reused for each call.
        mTripDetailsRequestModel.fields = Arrays.asList("drivers", "trip", "prices", "comment", "rate");

        SettingsResponse settings = UserService.getInstance().getSettings();
        if (settings != null) {
            if (settings.track_trip_timer_millis != null) {
                mTrackTripTimerMillis = settings.track_trip_timer_millis;
            }

            if (settings.track_trip_timeout_millis != null) {
                mTrackTripTimeoutMillis = settings.track_trip_timeout_millis;
            }
        }

        // Zero or negative values fall back to the defaults, so the handler never reschedules with
        // a delay of zero or less.
        if (mTrackTripTimerMillis <= 0) {
            mTrackTripTimerMillis = 15000;
        }

        if (mTrackTripTimeoutMillis <= 0) {
            mTrackTripTimeoutMillis = 30000;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The handler must exist before startTripDetailsCall, which posts messages to it without a
        // null check.
        if (mHandler == null) {
            mHandler = new MyHandler();
        }

        startTripDetailsCall();

        if (mRealmResults == null) {
            // The async query on the tracked row delivers every later write to it, from polling or
            // cancelling, through MyRealmChangeListener.
            mRealmResults = getRealmForView().where(Trip.class).equalTo("objectId", mTrip.getObjectId()).findAllAsync();
            mRealmResultsRealmChangeListener = new MyRealmChangeListener();
            mRealmResults.addChangeListener(mRealmResultsRealmChangeListener);
        }

        if (mTrip != null) {
            // Applies the status already loaded, so a trip that is already finished closes or
            // moves on without waiting for the first poll.
            onTripDetailsChangedCore(mTrip);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves the screen if the user signed out while it was in the background.
        if (UserService.getInstance().getCurrentUser() == null) {
            finish();
        }

        GcmHelper.getInstance().registerPushNotification(this);
    }

    @Override
    protected void onStop() {
        // Cancels the in-flight call before the handler is dropped. The call's onFailure sees
        // isCanceled and schedules nothing.
        stopLastTripDetailsCall();

        if (mHandler != null) {
            mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
            mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);
            mHandler = null;
        }

        if (mRealmResults != null) {
            // The listener is removed and both references cleared, so the next onStart sees null
            // and registers a fresh query.
            mRealmResults.removeChangeListener(mRealmResultsRealmChangeListener);
            mRealmResultsRealmChangeListener = null;
            mRealmResults = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Repeats the onStop cleanup in case the activity is destroyed without a matching stop.
        stopLastTripDetailsCall();

        if (mHandler != null) {
            mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
            mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);
            mHandler = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mTrip != null) {
            // Restores the same trip after recreation; onCreate reads this key before the intent
            // extra.
            outState.putLong("objectId", mTrip.getObjectId());
        }
    }

    protected Trip getTrip() {
        // Returns null once the activity is finishing or destroyed, so subclasses must handle
        // null.
        if (isActivityFinishingOrDestroyed()) {
            return null;
        }
        return mTrip;
    }

    protected Long getTripObjectId() {
        return mTripObjectId;
    }

    private void onTripDetailsChangedCore(Trip trip) {
        try {
            // Ignores changes while stopped or finishing; exceptions from subclass overrides are
            // printed rather than propagated.
            if (isActivityStarted() && !isActivityFinishingOrDestroyed()) {
                onTripDetailsChanged(trip);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onTripDetailsChanged(Trip trip) {
        try {
            switch (trip.getStatus()) {
                // Not_Found_Passenger, Cancelled_By_System and Cancelled_By_Passenger clear the
                // resume record and finish. Completed goes through onTripCompleteSuccess, which
                // subclasses may override.
                case TripStatus.Not_Found_Passenger:     // failed
                    Toast.makeText(this, "Sorry, Driver could not found you", Toast.LENGTH_LONG).show();
                    TrackingTripNavigator.getInstance().clearResumeForTrip(BaseTrackingTripActivity.this, trip);
                    finish();
                    break;
                case TripStatus.Completed: {  // trip complete
                    onTripCompleteSuccess();
                }
                break;
                case TripStatus.Cancelled_By_System: { // ko co lai xe
                    Toast.makeText(this, "Sorry, We can not find drivers for you", Toast.LENGTH_LONG).show();
                    TrackingTripNavigator.getInstance().clearResumeForTrip(BaseTrackingTripActivity.this, trip);
                    finish();
                }
                break;
                case TripStatus.Cancelled_By_Passenger:
                    TrackingTripNavigator.getInstance().clearResumeForTrip(BaseTrackingTripActivity.this, trip);
                    finish();
                    break;
                default:
                    // Any other status asks the navigator for the activity that matches the stored
                    // trip and finishes this one if the navigator started another.
                    if (TrackingTripNavigator.getInstance().startNextActivity(this, mTrip, false)) {
                        finish();
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void onTripCompleteSuccess() {
        if (!isActivityStarted() || isFinishing()) {
            return;
        }
        try {
            // Clears the resume record so the completed trip is not reopened later.
            TrackingTripNavigator.getInstance().clearResumeForTrip(BaseTrackingTripActivity.this, getTrip());
            Toast.makeText(this, "Thanks you! \nHope you had a great trip", Toast.LENGTH_LONG).show();
            finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startTripDetailsCall() {
        if (isActivityFinishingOrDestroyed()) {
            return;
        }
        // Cancels the previous call before starting another, so at most one details call is in
        // flight.
        stopLastTripDetailsCall();

        // Stopped activities do not poll, which also ends the loop when no new message is posted.
        if (mTripDetailsRequestModel == null || mTrip == null || !isActivityStarted()) {
            return;
        }

        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        // Clears pending messages so that only one chain of ticks and timeouts is active. With the
        // defaults, the timeout fires 30000 ms after this call starts, and the next tick 15000 ms
        // after the response arrives; whichever fires first starts a new call, which cancels the
        // other.
        mHandler.removeMessages(MSG_START_TRIP_DETAILS_CALL);
        mHandler.removeMessages(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL);

        final Principal principal = UserService.getInstance().getPrincipal(this, user);

        mLastTripDetailsTripCall = PlexsussServiceFactory.create(principal).tripDetails(mTripDetailsRequestModel);
        mLastTripDetailsTripCall.enqueue(new retrofit2.Callback<TripDetailsResponseModel>() {
            @Override
            public void onResponse(Call<TripDetailsResponseModel> call, Response<TripDetailsResponseModel> response) {
                try {
                    if (response != null && response.body() != null) {
                        if (response.body().code == 1) {
                            // Only code 1 updates the stored trip; the Realm listener then picks
                            // up the change.
                            AppDataHelper.saveTripDetailsResponseModel(response.body());
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The next poll is scheduled even when the body is missing or saving throws,
                    // so polling keeps going.
                    if (isActivityStarted()) {
                        mHandler.sendEmptyMessageDelayed(MSG_START_TRIP_DETAILS_CALL, mTrackTripTimerMillis);
                    }
                }
            }

            @Override
            public void onFailure(Call<TripDetailsResponseModel> call, Throwable t) {
                // Cancelled calls, from a timeout restart or onStop, schedule nothing, so a
                // cancelled call cannot start a second polling chain.
                if (isActivityStarted() && !call.isCanceled()) {
                    mHandler.sendEmptyMessageDelayed(MSG_START_TRIP_DETAILS_CALL, mTrackTripTimerMillis);
                }
            }
        });

        // Safety net for a call that never completes. The handler restarts it, and
        // stopLastTripDetailsCall cancels the hung call first.
        mHandler.sendEmptyMessageDelayed(MSG_CANCEL_AND_START_TRIP_DETAILS_CALL, mTrackTripTimeoutMillis);
    }

    private void stopLastTripDetailsCall() {
        if (mLastTripDetailsTripCall != null) {
            mLastTripDetailsTripCall.cancel();
            mLastTripDetailsTripCall = null;
        }
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive after the activity has stopped are dropped.
            if (!isActivityStarted()) {
                return;
            }
            switch (msg.what) {
                case MSG_START_TRIP_DETAILS_CALL:
                case MSG_CANCEL_AND_START_TRIP_DETAILS_CALL:    //time out
                    startTripDetailsCall();
                    break;
            }
        }
    }

    protected void cancelTrip() {
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        if (DialogUtils.showErrorIfInternetNotAvailable(BaseTrackingTripActivity.this)) {
            return;
        }

        Principal principal = UserService.getInstance().getPrincipal(BaseTrackingTripActivity.this, user);

        TripCancelRequestModel requestModel = new TripCancelRequestModel();
        requestModel.init(BaseTrackingTripActivity.this);
        // Uses the server id, which onCreate guaranteed is not empty.
        requestModel.id = mTrip.getId();

        PlexsussServiceFactory.create(principal).tripCancel(requestModel).enqueue(new retrofit2.Callback<TripCancelResponseModel>() {
            @Override
            public void onResponse(Call<TripCancelResponseModel> call, final Response<TripCancelResponseModel> response) {
                // A missing body or trip, or a status of 0, is ignored silently, so the trip keeps
                // its current state.
                if (response == null || response.body() == null || response.body().trip == null || response.body().trip.status == 0) {
                    return;
                }

                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // Found through the local objectId and updated in one transaction. The
                            // write also triggers MyRealmChangeListener for this row.
                            Trip trip = realm.where(Trip.class).equalTo("objectId", getTripObjectId()).findFirst();
                            trip.setStatus(response.body().trip.status);
                            trip.setServerTime(DateTimeHelper.toMillisUtc(response.body().server_time));
                            TrackingTripNavigator.getInstance().clearResumeForTrip(BaseTrackingTripActivity.this, trip);
                        }
                    });

                    // Finishes right after the write instead of waiting for the listener's status
                    // handling.
                    if (!isActivityFinishingOrDestroyed()) {
                        finish();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    realm.close();
                }
            }

            @Override
            public void onFailure(Call<TripCancelResponseModel> call, Throwable t) {
                try {
                    // Network failures are shown as a generic error, and the trip stays as it was.
                    DialogUtils.showErrorUnknown(BaseTrackingTripActivity.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    class MyRealmChangeListener implements RealmChangeListener<RealmResults<Trip>> {
        @Override
        public void onChange(RealmResults<Trip> element) {
            if (element != null) {
                // first(mTrip) keeps the current trip when the results are empty, so mTrip stays
                // non-null once it has been set.
                mTrip = element.first(mTrip);
            }
            onTripDetailsChangedCore(mTrip);
        }
    }
}
