/*
 * Uploads an avatar image as a multipart request behind a non-cancelable progress dialog and
 * reports the outcome to the host activity. The Retrofit callback only stores the result in the
 * fields and calls tryDoComplete. tryDoComplete delivers it only while the fragment is resumed and
 * only once. Since the instance is retained across activity recreation, a result that arrives
 * while no activity is resumed waits for the next onResume.
 */
package lct.vdispatch.appBase.activities.profile;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import java.io.File;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUploadAvatarReponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.utils.DialogUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadAvatarFragmentDialog extends BaseDialogFragment {
    /**
     * Must be implemented by the host activity; tryDoComplete casts the activity to it without a
     * prior check.
     */
    public interface Listener {
        void onUploadAvatarSuccess(UploadAvatarFragmentDialog dlg);

        void onUploadAvatarFailedUnauthorized(UploadAvatarFragmentDialog dlg);
    }

    /**
     * The dialog is shown before the upload is queued, so the progress UI exists when the callback
     * arrives. A failure here is only printed, and no error is shown.
     */
    public static void createAndShow(FragmentActivity activity, String tag, Principal principal, File avatarFile) {
        try {
            UploadAvatarFragmentDialog dlg = new UploadAvatarFragmentDialog();
            dlg.show(activity.getSupportFragmentManager(), tag);
            dlg.execute(principal, avatarFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stored response, null after a transport failure.
     */
    private Response<ProfileUploadAvatarReponseModel> mResultResponse;
    /**
     * Set by either callback; tryDoComplete does nothing until it is true.
     */
    private boolean mHasResult;
    private boolean mIsFailed;
    /**
     * Guards against delivering the same result twice.
     */
    private boolean mIsCompletionCalled;

    private void execute(Principal principal, File avatarFile) {
        // create request body part
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData("avatar", avatarFile.getName(),
                RequestBody.create(MediaType.parse("image/*"), avatarFile));

        // execute upload call
        Call<ProfileUploadAvatarReponseModel> call =
                PlexsussServiceFactory.create(principal).profileUploadAvatar(imagePart);

        call.enqueue(new Callback<ProfileUploadAvatarReponseModel>() {
            @Override
            public void onResponse(Call<ProfileUploadAvatarReponseModel> call,
                                   Response<ProfileUploadAvatarReponseModel> response) {
                mResultResponse = response;
                mHasResult = true;
                tryDoComplete();
            }

            @Override
            public void onFailure(Call<ProfileUploadAvatarReponseModel> call, Throwable t) {
                // No response is kept, so tryDoComplete treats this the same as a missing body.
                mHasResult = true;
                mIsFailed = true;
                tryDoComplete();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes preserves the stored result and flags
        // for the new activity.
        setRetainInstance(true);

        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(),
                null, "Uploading...");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A result that arrived while paused is delivered now.
        tryDoComplete();
    }

    private void tryDoComplete() {
        // Example: the response arrives while paused, so isResumed() is false and it returns. On
        // the next onResume it runs with mHasResult true and delivers the result.
        if (!mHasResult || mIsCompletionCalled || !isResumed()) {
            return;
        }

        try {
            Activity activity = getActivity();

            // With no activity attached, nothing is delivered and mIsCompletionCalled stays false,
            // so a later call can still complete.
            if (activity != null) {
                // have completion
                dismiss();
                // A transport failure, a null response and an empty body are all shown as a
                // network error. The flag is set before returning so this happens once.
                if (mIsFailed || mResultResponse == null || mResultResponse.body() == null) {
                    // network error

                    DialogUtils.showErrorInternet(activity);
                    mIsCompletionCalled = true;

                    return;
                }

                Listener listener = (Listener) activity;
                ProfileUploadAvatarReponseModel body = mResultResponse.body();

                switch (body.code) {
                    case 1:
                        // success
                        if (body.user != null) {
                            UserService.getInstance().saveCurrentUser(body.user);
                        }
                        listener.onUploadAvatarSuccess(this);
                        break;

                    case 1000:
                        // failed because of invalid auth
                        listener.onUploadAvatarFailedUnauthorized(this);
                        break;

                    default:
                        // unknown error
                        DialogUtils.showErrorUnknown(activity);
                        break;
                }

                // Set after the listener call, so the result counts as handled.
                mIsCompletionCalled = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
