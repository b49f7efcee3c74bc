/*
 * Runs trip completion behind a progress dialog that cannot be cancelled: an inner background
 * worker charges the card when needed, then posts the rating and comment to the trip-complete
 * service and updates the local trip. The charge is made in two server calls, creating an
 * uncaptured charge and then capturing it, with the charge's payment id saved on the trip so a
 * retry can reuse it. The fragment is retained across activity recreation so the worker survives,
 * and onResume passes any finished result on to the hosting activity, which must implement
 * Listener. A result code of 1 is treated as success and 2001 as a request to change payment
 * method.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import io.realm.Realm;

import java.util.HashMap;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussService;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteResponseModel;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.BackgroundWorker;
import lct.vdispatch.appBase.utils.Const;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;

import retrofit2.Response;

public class CompleteTripDialogFragment extends BaseDialogFragment {

    /**
     * Created in showAndExecute and kept on the retained fragment, so a recreated activity's
     * onResume still finds it.
     */
    private BackgroundWorkerCompleteTrip mBackgroundWorkerCompleteTrip;

    public static void createAndShow(FragmentActivity activity, String tag, Principal principal, CompleteTripArguments completeTripArgument) {
        CompleteTripDialogFragment dialogFragment = new CompleteTripDialogFragment();
        dialogFragment.showAndExecute(activity, tag, principal, completeTripArgument);
    }

    private void showAndExecute(FragmentActivity activity, String tag, Principal principal, CompleteTripArguments arguments) {
        // The dialog is requested before the worker starts; the worker's fields are set before
        // execute so doInBackground sees them.
        show(activity.getSupportFragmentManager(), tag);
        mBackgroundWorkerCompleteTrip = new BackgroundWorkerCompleteTrip();
        mBackgroundWorkerCompleteTrip.mPrincipal = principal;
        mBackgroundWorkerCompleteTrip.mCompleteTripArgument = arguments;
        mBackgroundWorkerCompleteTrip.execute();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the worker and its result across rotation; not being
        // cancelable keeps the user from leaving mid-payment.
        setRetainInstance(true);
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The progress dialog's message is later replaced by onProgressUpdate as the steps
        // advance.
        return ProgressDialog.show(getActivity(), null, "Processing, Please wait...");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers a result that arrived while the fragment was paused; onPostExecute itself
        // checks completion, resume state and whether the result was handled.
        if (mBackgroundWorkerCompleteTrip != null) {
            mBackgroundWorkerCompleteTrip.onPostExecute();
        }
    }

    /**
     * The hosting activity must implement this interface, since onPostExecute casts getActivity()
     * to it.
     */
    public interface Listener {
        void onCompleteTripDialogSuccess(CompleteTripDialogFragment sender);

        void onCompleteTripDialogAskChangePaymentMethod(CompleteTripDialogFragment sender);
    }

    class BackgroundWorkerCompleteTrip extends BackgroundWorker<Void, String, ResponseModel> {
        /**
         * Set after a result has been passed to the activity, so later onPostExecute calls from
         * onResume do nothing.
         */
        private boolean mIsProcessed = false;
        private Principal mPrincipal;
        private CompleteTripArguments mCompleteTripArgument;

        @Override
        protected ResponseModel doInBackground(final Void... ignore) throws Throwable {
            // Falls back to the application context when the fragment is detached, for example
            // during recreation.
            Context context = getActivity();
            if (context == null) {
                context = App.getAppContext();
            }

            PlexussService service = PlexsussServiceFactory.create(mPrincipal);
            // Opens its own Realm on the worker thread, because Realm instances cannot be shared
            // across threads; it is closed in the finally block.
            Realm realm = Realm.getDefaultInstance();
            try {
                PaymentMethodInfo paymentMethod = mCompleteTripArgument.paymentMethod;
                final Trip trip = realm.where(Trip.class).equalTo("objectId", mCompleteTripArgument.tripObjectId).findFirst();
                // Payment runs only for an unpaid trip with a positive amount owed and a card
                // method; cash trips and trips already paid go straight to completion.
                if (!trip.isApp_PayDone() && mCompleteTripArgument.toPayAmountWithFee > 0 && paymentMethod != null && TextUtils.equals(paymentMethod.name, Const.PAYMENT_METHOD_STRIPE)) {
                    publishProgress("Processing payment, \r\nPlease wait...");

                    ResponseModel processPaymentResult = processPayment(context, service, realm, trip);
                    // A null payment result means no response body and is reported as a connection
                    // error; any code other than 1 is returned without completing the trip.
                    if (processPaymentResult == null)
                        return null;
                    if (processPaymentResult.code != 1)
                        return processPaymentResult;

                    publishProgress("Finalizing, \r\nPlease wait...");
                }

                TripCompleteRequestModel requestModel = new TripCompleteRequestModel();
                requestModel.init(context);
                requestModel.id = trip.getId();
                requestModel.rate = mCompleteTripArgument.rate;
                requestModel.comment = mCompleteTripArgument.comment;

                final Response<TripCompleteResponseModel> response = service.tripComplete(requestModel).execute();
                if (response != null && response.body() != null) {
                    final TripCompleteResponseModel responseModel = response.body();
                    // Only on code 1 is the local trip updated with the server's status, the
                    // rating, the comment and the server time; other codes are passed back
                    // unchanged for onPostExecute to handle.
                    switch (response.body().code) {
                        case 1: {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    Trip trip = realm.where(Trip.class).equalTo("objectId", mCompleteTripArgument.tripObjectId).findFirst();
                                    trip.setStatus(responseModel.trip.status);
                                    trip.setRate(mCompleteTripArgument.rate);
                                    trip.setComment(mCompleteTripArgument.comment);
                                    trip.setServerTime(DateTimeHelper.toMillisUtc(response.body().server_time));
                                }
                            });
                            break;
                        }
                    }

                    return response.body();
                }

                // Reached only when the completion call gave no body; the method then returns
                // null, which is shown as a connection error.
                Thread.sleep(200);
            } finally {
                realm.close();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The first published string replaces the dialog text; getDialog can be null when the
            // dialog is not showing.
            if (values != null && values.length >= 1) {
                ProgressDialog progressDialog = (ProgressDialog) getDialog();
                if (progressDialog != null) {
                    progressDialog.setMessage(values[0]);
                }
            }
        }

        @Nullable
        private ResponseModel processPayment(Context context, PlexussService service, final Realm realm, final Trip trip) throws Exception {
            final double toPayAmountWithFee = mCompleteTripArgument.toPayAmountWithFee;
            final double toPayFee = mCompleteTripArgument.toPayFee;
            final double toPayFeePercent = mCompleteTripArgument.toPayFeePercent;
            // An amount of zero or less returns a locally built result with code 1, so the caller
            // treats it as a successful payment without any network call.
            if (mCompleteTripArgument.toPayAmountWithFee <= 0) {
                ResponseModel fakeResponseModel = new ResponseModel();
                fakeResponseModel.code = 1;
                return fakeResponseModel;
            }

            final long tripObjectId = trip.getObjectId();
            // Loops so a rejected stored payment id can be replaced: if a saved id is rejected
            // with 2001, the id is cleared and the next pass creates a new charge; if that fresh
            // charge is rejected too, the result is returned, so there are at most two passes.
            while (true) {
                final SettingsResponse settings = UserService.getInstance().getSettings();
                boolean isUsingLastCreateChargePaymentId = false;
                // A new charge is created only when the trip has no saved payment id.
                if (TextUtils.isEmpty(trip.getApp_PaymentID())) {

                    PaymentMethodInfo cc = mCompleteTripArgument.paymentMethod;

                    isUsingLastCreateChargePaymentId = true;
                    final PaymentCreateChargeRequestModel req = new PaymentCreateChargeRequestModel();
                    req.init(context);
                    // Capture is false, so this call only creates the charge; money is taken by
                    // the capture call below.
                    req.capture = false;
                    req.trip_id = trip.getId();
                    req.amount = toPayAmountWithFee;
                    req.fee = toPayFee;
                    final HashMap<String, Object> data = cc.data;
                    req.payment_method = (String) data.get(PaymentMethodInfo.CreditCardData.PAYMENT_METHOD);
                    req.payment_customer_token = (String) data.get(PaymentMethodInfo.CreditCardData.CUSTOMER_TOKEN);
                    req.cc_last4 = (String) data.get(PaymentMethodInfo.CreditCardData.CARD_LAST4);
                    req.cc_exp_month = (Integer) data.get(PaymentMethodInfo.CreditCardData.EXP_MONTH);
                    req.cc_exp_year = (Integer) data.get(PaymentMethodInfo.CreditCardData.EXP_YEAR);
                    req.cc_brand = (String) data.get(PaymentMethodInfo.CreditCardData.BRAND);
                    Driver driver = trip.getCurrentOrPreviousDriver();
                    if (driver != null) {
                        req.drv_id = driver.getId();
                        req.drv_name = driver.getName();
                    }

                    final Response<PaymentCreateChargeResponseModel> rs = service.paymentCreateCharge(req).execute();
                    if (rs == null || rs.body() == null) {
                        return null;
                    }
                    if (rs.body().code != 1) {
                        return rs.body();
                    }

                    // Saving the payment id lets a later retry go straight to capture without
                    // creating a second charge.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            trip.setApp_PayByCC_ObjectID((Long) data.get(PaymentMethodInfo.CreditCardData.OBJECT_ID));
                            trip.setApp_PayByCC_Last4(req.cc_last4);
                            trip.setApp_PayCurrencySymbol(settings.currency_symbol);
                            trip.setApp_PaymentID(rs.body().payment_id);
                        }
                    });
                }

                PaymentCaptureChargeRequestModel captureRequest = new PaymentCaptureChargeRequestModel();
                captureRequest.init(context);
                captureRequest.payment_id = trip.getApp_PaymentID();
                captureRequest.amount = toPayAmountWithFee;
                captureRequest.fee = toPayFee;
                final Response<PaymentCaptureChargeResponseModel> rs = service.paymentCaptureCharge(captureRequest).execute();
                if (rs == null) {
                    return null;
                }
                // Code 1 marks the trip as paid and stores the amounts, so a later submit skips
                // payment because the trip is already paid.
                switch (rs.body().code) {
                    case 1: {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Trip trip = realm.where(Trip.class).equalTo("objectId", tripObjectId).findFirst();
                                trip.setApp_PayAmountWithFee(toPayAmountWithFee);
                                trip.setApp_PayFee(toPayFee);
                                trip.setApp_PayFeePercent(toPayFeePercent);
                                trip.setApp_PayDone(true);
                            }
                        });
                        return rs.body();
                    }

                    case 2001: {
                        // Stored payment id was rejected: drop it and create a new charge, unless it was just created
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                Trip trip = realm.where(Trip.class).equalTo("objectId", tripObjectId).findFirst();
                                trip.setApp_PaymentID(null);
                            }
                        });
                        // The flag is true when the charge was created in this same pass, so the
                        // rejection is returned and not retried.
                        if (isUsingLastCreateChargePaymentId) {
                            return rs.body();
                        }
                        break;
                    }

                    // Any other code ends the loop and is handed back to the caller unchanged.
                    default:
                        return rs.body();
                }
            }
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            // Runs once the work has finished and the fragment is resumed, and only if this result
            // has not already been delivered.
            if (!mIsProcessed && isCompleted() && isResumed()) {
                try {
                    dismiss();
                    ResponseModel responseModel;
                    // A null result or an exception from getResult is shown as a connection error.
                    try {
                        responseModel = getResult();
                        if (responseModel == null) {
                            DialogUtils.showErrorInternet(getActivity());
                            return;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        DialogUtils.showErrorInternet(getActivity());
                        return;
                    }
                    // Code 1 tells the activity the trip is done and 2001 asks it to offer another
                    // payment method; any other code shows a generic error.
                    switch (responseModel.code) {
                        case 1: {
                            ((Listener) getActivity()).onCompleteTripDialogSuccess(CompleteTripDialogFragment.this);
                            break;
                        }
                        case 2001: {
                            ((Listener) getActivity()).onCompleteTripDialogAskChangePaymentMethod(CompleteTripDialogFragment.this);
                            break;
                        }
                        default: {
                            DialogUtils.showErrorUnknown(getActivity());
                            break;
                        }
                    }
                    mIsProcessed = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Plain holder filled by CompleteTripActivity: the amounts are the ones it computed, and
     * tripObjectId is used to look the trip up again in the worker's own Realm.
     */
    public static class CompleteTripArguments {
        public long tripObjectId;
        public PaymentMethodInfo paymentMethod;
        public double rate;
        public String comment;
        public double toPayAmountWithFee;
        public double toPayFee;
        public double toPayFeePercent;
    }
}
