package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.realm.Realm;

import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * Helper class to resume a tracking trip in mobile.
 * This class also contains logic to navigate to current trip
 */
public class TrackingTripNavigator {

    /**
     * Process-wide single instance. The resume id is cached in memory and persisted under
     * "objectId" in private preferences.
     */
    private static final TrackingTripNavigator sInstance = new TrackingTripNavigator();
    private static final String PREF_NAME = "TrackingTripNavigator";

    /**
     * Null means not yet read from preferences, -1 means nothing to resume, and any other value is
     * the stored trip's objectId.
     */
    private Long mPreviousTripObjectIdToResume;

    private TrackingTripNavigator() {
    }

    public static TrackingTripNavigator getInstance() {
        return sInstance;
    }

    private static boolean isTrackingTripActivity(Activity activity) {
        return activity instanceof PulseEffectActivity
                || activity instanceof TrackDriverActivity
                || activity instanceof CompleteTripActivity;
    }

    /**
     * Resume previous trip if need
     * @param activity Current activity
     * @return true if resumed an activity, false otherwise
     */
    public boolean resumePreviousTrip(Activity activity) {
        boolean resumedTrip = false;
        // After this call the field is non-null, so the unboxing comparison below is valid.
        loadPreviousTripObjectIDIfNeed(activity);
        if (mPreviousTripObjectIdToResume >= 0) {
            Realm realm = Realm.getDefaultInstance();
            try {
                // Only a trip that has both createdAt and a server id can be resumed.
                Trip previousTrip = realm
                        .where(Trip.class)
                        .equalTo("objectId", mPreviousTripObjectIdToResume)
                        .isNotNull("createdAt")
                        .isNotNull("id")
                        .findFirst();
                // The stored id is dropped when the trip is gone or its status opens no screen.
                // The next launch then does not retry it.
                boolean shouldRemovePreviousTrip = true;
                if (previousTrip != null) {
                    if (startNextActivity(activity, previousTrip, false)) {
                        shouldRemovePreviousTrip = false;
                        resumedTrip = true;
                    }
                }
                if (shouldRemovePreviousTrip) {
                    storeTripForResume(activity, null);
                }
            } finally {
                // The Realm is closed only after startNextActivity has used the trip. The intent
                // carries just the objectId.
                realm.close();
            }
        }
        return resumedTrip;
    }

    /**
     * @param fromActivity  Current Activity
     * @param trip          Trip to open
     * @return true if can start, or false otherwise
     */
    public boolean startNextActivity(Activity fromActivity, Trip trip, boolean forceStart) {
        boolean startActivityResult = false;
        if (trip != null && trip.getId() != null) {
            Class<?> toActivityClazz = null;
            // Statuses 4, 5, 7 and 8 are recorded for resume. Searching statuses are not recorded.
            // Statuses 6 and 9 to 12 clear the stored trip only if it is this one.
            switch (trip.getStatus()) {
                case TripStatus.Unknown:
                case TripStatus.Scheduling:
                case TripStatus.Dispatching:
                case TripStatus.Assigning:
                case TripStatus.Dispatch_Stopped:
                    // Pulse effect
                    if (!(fromActivity instanceof PulseEffectActivity)) {
                        toActivityClazz = PulseEffectActivity.class;
                    }
                    break;
                case TripStatus.Assigned:
                case TripStatus.At_Passenger_location:
                case TripStatus.Pickup_Passenger:
                    // Driver is on the way
                    storeTripForResume(fromActivity, trip);
                    toActivityClazz = TrackDriverActivity.class;
                    break;
                case TripStatus.Completed_By_Driver:
                    // Complete trip screen
                    storeTripForResume(fromActivity, trip);
                    toActivityClazz = CompleteTripActivity.class;
                    break;
                case TripStatus.Not_Found_Passenger:
                case TripStatus.Completed_By_Passenger:
                case TripStatus.Completed:
                case TripStatus.Cancelled_By_System:
                case TripStatus.Cancelled_By_Passenger:
                    // Stop resuming this trip
                    if (mPreviousTripObjectIdToResume != null
                            && trip.getObjectId() == mPreviousTripObjectIdToResume.longValue()) {
                        storeTripForResume(fromActivity, null);
                    }
                    break;
            }

            // From outside the tracking screens, a forced start always opens the pulse screen,
            // whatever the status, including terminal ones.
            if (forceStart && !isTrackingTripActivity(fromActivity)) {
                // For the case from any activities except tracking trip.
                // Always open PulseEffectActivity as the default case.
                toActivityClazz = PulseEffectActivity.class;
            }

            // Nothing starts when the caller is already the target screen or no target was chosen.
            if (!fromActivity.getClass().equals(toActivityClazz) && toActivityClazz != null) {
                Intent nextIntent = new Intent(fromActivity, toActivityClazz);
                nextIntent.putExtra("objectId", trip.getObjectId());
                fromActivity.startActivity(nextIntent);
                startActivityResult = true;
            }
        }
        return startActivityResult;
    }

    /**
     * Stores the trip to resume later; a null trip clears it.
     * @param context Context
     * @param trip Trip to store
     */
    public void storeTripForResume(Context context, Trip trip) {
        if (trip == null) {
            // Clearing writes with apply (asynchronous). Storing below uses commit, which blocks
            // until the value is saved.
            mPreviousTripObjectIdToResume = -1L;
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            prefs.edit().remove("objectId").apply();
        } else {
            loadPreviousTripObjectIDIfNeed(context);
            long newObjectID = trip.getObjectId();
            // The preferences write is skipped when the same trip is already stored.
            if (newObjectID != mPreviousTripObjectIdToResume.longValue()) {
                SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                prefs.edit().putLong("objectId", newObjectID).commit();
                mPreviousTripObjectIdToResume = newObjectID;
            }
        }
    }

    /**
     * Clear resume trip
     * @param context Current Context
     * @param trip Trip to clear
     */
    public void clearResumeForTrip(Context context, Trip trip) {
        if (trip != null) {
            // clear if the object id is same
            loadPreviousTripObjectIDIfNeed(context);
            // Only the currently stored trip is cleared; a different trip leaves it untouched.
            if (trip.getObjectId() == mPreviousTripObjectIdToResume.longValue()){
                storeTripForResume(context, null);
            }
        }
    }

    /**
     * Check if need to resume a previous trip or not
     * @param context Current Context
     * @return true if need to resume a trip, false otherwise
     */
    public boolean isResumePreviousTripNeeded(Context context) {
        loadPreviousTripObjectIDIfNeed(context);
        return mPreviousTripObjectIdToResume >= 0;
    }

    /**
     * Load previous trip which store in local data if need
     * @param context Current Context
     */
    private void loadPreviousTripObjectIDIfNeed(Context context) {
        if (mPreviousTripObjectIdToResume == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            mPreviousTripObjectIdToResume = prefs.getLong("objectId", -1);
        }
    }

}
