/*
 * Shows a retained, non-cancellable progress dialog while one Retrofit call runs, and delays
 * handling the result until the fragment is resumed and attached to an activity. showAndExecute
 * stores the call, shows the dialog and enqueues the call. The callbacks record the response or
 * throwable and set the finished flag. onResponse first offers the response to processResponse.
 * processIfPossible, reached from the callbacks and from onResume, then hands the stored outcome
 * to processWhenUiReady. That method routes to the failure handler or to the body handler, and
 * both dismiss by default. mIsProcessed makes sure the outcome is handled at most once.
 */
package lct.vdispatch.appBase.commonDialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallApiDialogFragment<TResponseModel> extends BaseDialogFragment {
    /**
     * Holds the call given to showAndExecute; being non-null also marks this instance as already
     * used.
     */
    private Call<TResponseModel> mCall;
    private Response<TResponseModel> mResponse;
    private Throwable mThrowable;
    private boolean mIsFailure;
    private boolean mIsCallFinished;
    /**
     * Becomes true once a handler returns true; after that, both callbacks and processIfPossible
     * return at once.
     */
    private boolean mIsProcessed;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the call and any stored outcome across activity recreation,
        // so the new activity handles a result that arrived during the rebuild.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Both the dialog made by onCreateDialog and the fragment are made non-cancellable, so
        // back or outside taps cannot close the dialog mid-call.
        getDialog().setCancelable(false);
        setCancelable(false);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), null, "Please wait...");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up an outcome that arrived while the fragment was paused or its activity was being
        // recreated.
        processIfPossible();
    }

    protected void showAndExecute(FragmentManager fragmentManager, String tag, Call<TResponseModel> call) {
        // Each instance runs exactly one call; a second invocation throws.
        if (mCall != null) throw new IllegalStateException("showAndExecute is called");

        mCall = call;
        // show commits its transaction asynchronously, so a fast callback may find the fragment
        // not yet resumed; processIfPossible then waits for onResume.
        show(fragmentManager, tag);
        execute(call);
    }

    protected boolean processWhenUiReady(Activity activity, Call<TResponseModel> call, Response<TResponseModel> response, Throwable t, boolean isFailure)
            throws Exception {

        // An HTTP error response usually has a null body, so it takes the failure path just like
        // onFailure does.
        if (isFailure || response == null || response.body() == null)

            return processFailure(activity, response, t);

        else

            return processResponseBodyWhenUiReady(activity, response.body());
    }

    /**
     * Default success handling only dismisses; returning true marks the outcome processed.
     */
    protected boolean processResponseBodyWhenUiReady(Activity activity, TResponseModel body)
            throws Exception {

        dismiss();

        return true;
    }

    private boolean processFailure(Activity activity, Response<TResponseModel> response, Throwable t)
            throws Exception {

        DialogUtils.showErrorUnknown(activity);
        dismiss();
        return true;
    }

    private void execute(Call<TResponseModel> call) {
        call.enqueue(new Callback<TResponseModel>() {
            @Override
            public void onResponse(Call<TResponseModel> call, Response<TResponseModel> response) {
                if (mIsProcessed) return;

                mResponse = response;
                mIsFailure = false;
                mIsCallFinished = true;

                try {
                    // Runs at once, whatever the UI state. A true result skips the UI step. If it
                    // throws, mIsProcessed keeps its old value, so the UI step still runs.
                    mIsProcessed = processResponse(call, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!mIsProcessed) processIfPossible();
            }

            @Override
            public void onFailure(Call<TResponseModel> call, Throwable t) {
                if (mIsProcessed) return;

                mThrowable = t;
                mIsFailure = true;
                mIsCallFinished = true;

                processIfPossible();
            }
        });
    }

    protected boolean processResponse(Call<TResponseModel> call, Response<TResponseModel> response) throws Exception {
        return false;
    }

    private void processIfPossible() {
        // Returns quietly if any condition fails; a later callback or onResume retries.
        if (!mIsCallFinished || mIsProcessed || !isResumed()) return;

        try {
            Activity activity = getActivity();
            if (activity == null) return;

            // Only a true result sets mIsProcessed; false or an exception leaves the outcome to be
            // retried on the next onResume.
            if (processWhenUiReady(
                    activity,
                    mCall,
                    mResponse,
                    mThrowable,
                    mIsFailure))
                mIsProcessed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
