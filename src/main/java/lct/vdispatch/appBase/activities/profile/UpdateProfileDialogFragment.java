/*
 * Runs a profile update behind a progress dialog and applies the server's answer on the host
 * activity. createAndShow opens the verification session and builds the dialog; the private
 * showAndExecute turns the principal and request into a Retrofit call for the base class.
 * processResponse saves the returned user early when code is 1 and no phone check is asked for,
 * and records this in mIsUserSaved. processResponseBodyWhenUiReady dismisses the dialog, clears
 * other users' cached data, and reports to the host through Listener. The verification session is
 * left open only when the server requires phone verification.
 */
package lct.vdispatch.appBase.activities.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import io.realm.Realm;
import io.realm.RealmResults;

import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseCallApiDialogFragment;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Response;

public class UpdateProfileDialogFragment extends BaseCallApiDialogFragment<ProfileUpdateResponseModel> {

    /**
     * Callbacks the host activity must implement; onAttach enforces this, so the unchecked cast in
     * processResponseBodyWhenUiReady relies on it.
     */
    public interface Listener {
        /**
         * nextActivityIntent is null unless the server requires phone verification, in which case
         * it opens VerificationActivity with the returned phone and credentials.
         */
        void onUpdateProfileSuccess(UpdateProfileDialogFragment dlg,
                                    ProfileUpdateResponseModel model, Intent nextActivityIntent);

        void onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment dlg,
                                                 ProfileUpdateResponseModel model);
    }

    public UpdateProfileDialogFragment() {
        super();
    }

    /**
     * Verification is begun before the request. It is ended after the response is handled, unless
     * the server asks for phone verification. On an exception it is ended and an error is shown.
     */
    public static void createAndShow(FragmentActivity activity, String tag, String message, Principal principal, ProfileUpdateRequestModel requestModel) {
        try {
            VerificationActivity.beginVerification(activity, true);

            UpdateProfileDialogFragment dlg = new UpdateProfileDialogFragment();
            // The message is held in a field rather than in arguments, so onCreateDialog reads it
            // from this instance.
            dlg.mMessage = message;
            dlg.showAndExecute(activity, tag, principal, requestModel);
        } catch (Exception ex) {
            ex.printStackTrace();
            VerificationActivity.endVerification(activity);
            DialogUtils.showErrorUnknown(activity);
        }
    }

    /**
     * Text shown in the progress dialog.
     */
    private String mMessage;
    /**
     * True once processResponse has stored the user, so the later success branch does not store
     * the same user twice.
     */
    private boolean mIsUserSaved;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(),
                null, mMessage);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The check runs on getActivity(), not on the passed context, because the listener is
        // later taken from the activity.
        if (!(getActivity() instanceof UpdateProfileDialogFragment.Listener)) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement Listener");
        }
    }

    @Override
    protected boolean processResponse(Call<ProfileUpdateResponseModel> call, Response<ProfileUpdateResponseModel> response) throws Exception {
        ProfileUpdateResponseModel body = response.body();
        // Only a success code with a user present is stored here; every other case is left for
        // processResponseBodyWhenUiReady.
        if (body != null && body.code == 1 && body.user != null) {
            // A null phone_verify_required counts as not required, matching the check in the
            // success branch below.
            if (body.user.phone_verify_required == null
                    || !body.user.phone_verify_required) {
                UserService.getInstance().saveCurrentUser(body.user);
                mIsUserSaved = true;
            }
        }
        // The same false is returned whether or not the user was saved.
        return false;
    }

    @Override
    protected boolean processResponseBodyWhenUiReady(Activity activity, ProfileUpdateResponseModel body) throws Exception {
        dismiss();

        Listener listener = (Listener) activity;
        final UserResponse user = body.user;
        // Cleared only on the phone verification path, so VerificationActivity can keep the
        // session that createAndShow began.
        boolean shouldEndVerification = true;

        switch (body.code) {
            // Removes cached cards and trips whose userId differs from the returned user's id.
            // Example: the user id is 7 and cached trips belong to 7 and 9, so only the trip for 9
            // and its drivers are removed.
            case 1: {
                // success
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm bgRealm) {
                            // delete credit card by different user id
                            bgRealm.where(CreditCard.class)
                                    .notEqualTo("userId", user.id)
                                    .findAll()
                                    .deleteAllFromRealm();

                            // delete trip by different user id
                            RealmResults<Trip> trips = bgRealm.where(Trip.class)
                                    .notEqualTo("userId", user.id)
                                    .findAll();

                            // The drivers are read and deleted before trips.deleteAllFromRealm,
                            // because a deleted trip is no longer valid and its driver links could
                            // not be read afterwards.
                            for (Trip t : trips) {
                                Driver currentDriver = t.getCurrentDriver();
                                Driver oldDriver = t.getPreviousDriver();

                                if (currentDriver != null) {
                                    currentDriver.deleteFromRealm();
                                }
                                if (oldDriver != null) {
                                    oldDriver.deleteFromRealm();
                                }
                            }

                            trips.deleteAllFromRealm();

                        }
                    });
                } catch (Exception e) {
                    // A failed cleanup is only printed; the success path still continues, and the
                    // finally block always closes the instance opened above.
                    e.printStackTrace();
                } finally {
                    realm.close();
                }

                Intent nextActivityIntent = null;

                // With verification required, the user is not saved here; the intent carries the
                // phone parts, id and access token to VerificationActivity instead.
                if (user.phone_verify_required != null && user.phone_verify_required) {
                    VerificationActivity.Arguments args = new VerificationActivity.Arguments();
                    args.phone_region_code = user.phone_region_code;
                    args.phone_dial_code = user.phone_dial_code;
                    args.phone_national = user.phone_national;
                    args.user_id = user.id;
                    args.access_token = user.access_token;

                    nextActivityIntent = VerificationActivity.createIntent(activity, args);
                    shouldEndVerification = false;
                } else {
                    // Saves the user only when processResponse has not already done so.
                    if (!mIsUserSaved) {
                        UserService.getInstance().saveCurrentUser(body.user);
                    }
                }


                listener.onUpdateProfileSuccess(UpdateProfileDialogFragment.this, body, nextActivityIntent);
            }
            break;
            // The host is told of the authentication failure after the generic error dialog is
            // shown.
            case 1000:
                DialogUtils.showErrorUnknown(activity);

                listener.onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment.this, body);
                break;

            case 1004:
                Toast.makeText(activity, "Rate limit, Please try again after 24 hours!", Toast.LENGTH_SHORT)
                        .show();
                break;

            case 2001:
                Toast.makeText(activity, "The phone number is not available.", Toast.LENGTH_LONG)
                        .show();
                break;

            case 2002:
                Toast.makeText(activity, "The verification code is wrong.", Toast.LENGTH_SHORT)
                        .show();
                break;

            case 2003:
                Toast.makeText(activity, "The phone number is invalid.", Toast.LENGTH_LONG)
                        .show();
                break;

            // Any code not listed above, including a success code whose user was missing in
            // processResponse, is shown as an internet error.
            default:
                DialogUtils.showErrorInternet(activity);
                break;

        }

        if (shouldEndVerification) {
            VerificationActivity.endVerification(activity);
        }
        // The same true is returned on every branch that reaches this line.
        return true;
    }

    /**
     * Uses the principal for the service, then hands the call and the activity's support fragment
     * manager to the base class showAndExecute.
     */
    private void showAndExecute(FragmentActivity activity, String tag, Principal principal, ProfileUpdateRequestModel requestModel) {
        Call<ProfileUpdateResponseModel> call = PlexsussServiceFactory.create(principal).profileUpdate(requestModel);
        super.showAndExecute(activity.getSupportFragmentManager(), tag, call);
    }
}
