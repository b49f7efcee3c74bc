/*
 * Cancels a trip through the Plexsuss service behind a progress dialog. When the server answers
 * with code 1, it writes the returned status and server time into the stored Trip as soon as the
 * response arrives. Once the UI is ready, it dismisses the dialog and shows a toast for cancelled
 * statuses, or a generic error for any other code.
 */
package lct.vdispatch.appBase.commonFragments;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import io.realm.Realm;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.commonDialogs.BaseCallApiDialogFragment;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Response;

public class CancelTripDialogFragment extends BaseCallApiDialogFragment<TripCancelResponseModel> {
    public static void createAndShow(FragmentActivity activity, String tag, final Trip trip) {
        Principal principal = UserService.getInstance().getCurrentPrincipal(activity);

        TripCancelRequestModel requestModel = new TripCancelRequestModel();

        requestModel.init(activity);

        requestModel.id = trip.getId();

        // The request carries the trip's server id. Storage lookups later use objectId, a
        // different key.
        Call<TripCancelResponseModel> call = PlexsussServiceFactory.create(principal).tripCancel(requestModel);

        CancelTripDialogFragment dialogFragment = new CancelTripDialogFragment();
        // Only the objectId is kept; the response handler looks the Trip up again in its own
        // Realm.
        dialogFragment.mTripObjectId = trip.getObjectId();
        dialogFragment.showAndExecute(
                activity.getSupportFragmentManager(),
                tag,
                call);
    }

    private long mTripObjectId;

    @Override
    protected boolean processResponse(Call<TripCancelResponseModel> call, final Response<TripCancelResponseModel> response)
            throws Exception {

        // Persisting here rather than in the UI step updates storage even if the activity is
        // paused when the response arrives.
        if (response != null && response.body() != null) {

            // Only code 1 changes storage; other codes are reported later by
            // processResponseBodyWhenUiReady.
            switch (response.body().code) {
                case 1: {
                    // Opens its own Realm and closes it in finally, because getRealmForView is
                    // tied to the view and may return null.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Trip trip = realm
                                        .where(Trip.class)
                                        .equalTo("objectId", mTripObjectId).findFirst();

                                trip.setStatus(response.body().trip.status);
                                // server_time is converted to UTC milliseconds before being stored
                                // on the trip.
                                trip.setServerTime(DateTimeHelper.toMillisUtc(response.body().server_time));
                            }
                        });
                    } finally {
                        realm.close();
                    }
                    break;
                }
            }
        }

        // The superclass returns false, so the UI step still runs after the write.
        return super.processResponse(call, response);
    }

    @Override
    protected boolean processResponseBodyWhenUiReady(Activity activity, TripCancelResponseModel body)
            throws Exception {

        // The superclass dismisses the progress dialog; its return value is not used.
        super.processResponseBodyWhenUiReady(activity, body);


        switch (body.code) {
            case 1:
                // With code 1 and any other status, only the dismissal happens and no toast is
                // shown.
                switch (body.trip.status) {
                    case TripStatus.Cancelled_By_System:
                    case TripStatus.Cancelled_By_Passenger:

                        Toast.makeText(activity, "Trip has been cancelled!", Toast.LENGTH_SHORT).show();

                        break;
                }

                break;

            default:
                DialogUtils.showErrorUnknown(activity);
                break;
        }

        // Returning true marks the outcome processed in every branch.
        return true;
    }


}
