/*
 * Shows a progress dialog while it sends a profile login request built from the phone fields, then
 * acts on the response code once the UI is ready. createAndShow begins verification, creates the
 * fragment and passes the arguments to showAndExecute, which keeps them and hands the Retrofit
 * call to the base class. Code 1 leads either to VerificationActivity, with the returned phone
 * data and token filled into the arguments, or to LeftMenuActivity after verification is ended and
 * the user saved. The host activity, which must implement Listener, gets that intent; other codes
 * only show a message.
 */
package lct.vdispatch.appBase.activities.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import lct.vdispatch.appBase.activities.leftMenu.LeftMenuActivity;
import lct.vdispatch.appBase.activities.verify.VerificationActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseCallApiDialogFragment;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;

public class LoginDialogFragment extends BaseCallApiDialogFragment<ProfileLoginResponseModel> {

    /**
     * Verification is begun before the request is sent. On an exception it is ended again and an
     * error is shown.
     */
    public static void createAndShow(final FragmentActivity activity, String tag, VerificationActivity.Arguments arguments) {
        try {
            VerificationActivity.beginVerification(activity, true);

            final LoginDialogFragment loginDialogFragment = new LoginDialogFragment();
            loginDialogFragment.showAndExecute(activity, tag, arguments);

        } catch (Exception ex) {
            ex.printStackTrace();
            VerificationActivity.endVerification(activity);
            DialogUtils.showErrorUnknown(activity);
        }
    }

    /**
     * Set in showAndExecute before the call is made. processResponseBodyWhenUiReady writes the
     * server's phone and token fields into this same object, so the Arguments instance passed to
     * createAndShow is changed as well.
     */
    private VerificationActivity.Arguments mVerifyArguments;

    @SuppressWarnings("Convert2Lambda")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return ProgressDialog.show(getActivity(), null, "Registering...");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails when the fragment is attached if the host cannot receive onLoginSuccess, since the
        // response handler later casts the activity to Listener.
        if (getActivity() instanceof Listener == false) {
            throw new ClassCastException(getActivity().toString() + " must implement Listener");
        }

    }

    @Override
    protected boolean processResponseBodyWhenUiReady(Activity activity, ProfileLoginResponseModel body) throws Exception {

        // The progress dialog is dismissed before any branch, so a message or the next screen does
        // not appear beneath it.
        dismiss();

        switch (body.code) {
            case 1:
                UserResponse user = body.user;
                Intent nextActivityIntent;
                // phone_verify_required is a boxed Boolean, so null counts as not required, and
                // the null check keeps unboxing from throwing.
                if (user.phone_verify_required != null && user.phone_verify_required) {
                    mVerifyArguments.phone_region_code = user.phone_region_code;
                    mVerifyArguments.phone_dial_code = user.phone_dial_code;
                    mVerifyArguments.phone_national = user.phone_national;
                    mVerifyArguments.phone_verify_hashcode = user.phone_verify_hashcode;
                    mVerifyArguments.access_token = user.access_token;
                    mVerifyArguments.user_id = user.id;
                    nextActivityIntent = VerificationActivity.createIntent(activity, mVerifyArguments);

                } else {
                    // With no verification needed, the verification begun in createAndShow is
                    // ended here, the user is saved, and the next screen is the menu.
                    VerificationActivity.endVerification(activity);
                    UserService.getInstance().saveCurrentUser(user);
                    nextActivityIntent = new Intent(activity, LeftMenuActivity.class);
                }
                ((Listener)activity).onLoginSuccess(this, nextActivityIntent);
                break;
            // Codes 1004 and 2003 show their own messages and any other code shows a generic
            // error; none of them calls the listener, so the login screen stays open for another
            // try.
            case 1004:
                Toast.makeText(activity, "Rate limit, Please try again after 24 hours!", Toast.LENGTH_SHORT).show();
                break;

            case 2003:
                DialogUtils.showMessage(activity, "Please enter a valid phone number");
                break;

            default:
                DialogUtils.showErrorUnknown(activity);
                break;
        }

        return true;
    }

    /**
     * The request carries only the region code, dial code and national number, plus whatever init
     * sets; the name and email stay in mVerifyArguments for the verification step.
     */
    private void showAndExecute(FragmentActivity activity, String tag, VerificationActivity.Arguments arguments) {

        mVerifyArguments = arguments;

        ProfileLoginRequestModel requestModel = new ProfileLoginRequestModel();
        requestModel.init(activity);
        requestModel.phone_region_code = arguments.phone_region_code;
        requestModel.phone_dial_code = arguments.phone_dial_code;
        requestModel.phone_national = arguments.phone_national;
        Call<ProfileLoginResponseModel> call = PlexsussServiceFactory.create(Principal.create(activity)).profileLogin(requestModel);


        // This base-class overload takes the fragment manager and the prepared call.
        showAndExecute(activity.getSupportFragmentManager(), tag, call);
    }


    @SuppressWarnings("EmptyMethod")
    public interface Listener {
        void onLoginSuccess(LoginDialogFragment sender, Intent nextActivityIntent);
    }
}
