/*
 * Shows a progress dialog that cannot be cancelled while a background worker turns the entered
 * Stripe Card into a token, sends it to the Plexsuss service to create a customer, and then
 * inserts or updates the matching CreditCard row in Realm. createAndShow builds the fragment and
 * calls showAndExecute, which must run before the fragment resumes, because onResume dismisses the
 * dialog whenever no worker is set. The fragment is retained, so the worker and the card id
 * survive activity recreation. The worker's onPostExecute acts only while the fragment is resumed,
 * and onResume also calls it once the work has completed. On success the hosting activity, which
 * must implement Listener, is told which card was saved.
 */
package lct.vdispatch.appBase.activities.payments.creditCards.editor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.CardException;

import io.realm.Realm;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseDialogFragment;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.utils.BackgroundWorker;
import lct.vdispatch.appBase.utils.Const;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import retrofit2.Response;

public class SaveCreditCardDialogFragment extends BaseDialogFragment {
    /**
     * Set by showAndExecute and cleared once a result has been handled; if it is null when the
     * fragment resumes, the dialog dismisses itself.
     */
    private CreateCustomerBackgroundWorker mBackgroundWorker;
    private boolean mIsEditing;
    /**
     * The objectId of the card being edited, or of the card this dialog has just inserted; in add
     * mode it is null until the insert.
     */
    private Long mCreditCardId;

    public static void createAndShow(FragmentActivity parentActivity, String tag, CreditCard creditCard, Card card) {
        try {
            SaveCreditCardDialogFragment dialog = new SaveCreditCardDialogFragment();
            dialog.showAndExecute(parentActivity, tag, creditCard, card);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the worker and ids across activity recreation, so a
        // rotation during the network call does not lose the result.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        // Cancelling is turned off on both the dialog and the fragment, so back presses and
        // outside taps do not close the progress dialog.
        getDialog().setCancelable(false);
        setCancelable(false);
        return ret;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is a progress dialog with no title.
        return ProgressDialog.show(getActivity(), null, "Verifying...");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing worker means there is nothing left to wait for, for example after the result
        // has already been handled.
        if (mBackgroundWorker == null) {
            dismiss();
            return;
        }
        // If the worker finished while the fragment was paused, its result is delivered here,
        // because onPostExecute ignores it unless isResumed() is true.
        if (mBackgroundWorker.isCompleted()) {
            mBackgroundWorker.onPostExecute();
        }
    }

    /**
     * The fields are set before show() and execute(), so the worker has its inputs and the first
     * onResume already sees a worker.
     */
    private void showAndExecute(FragmentActivity actv, String tag, CreditCard creditCard, Card card) {
        //UI interactions: start the progress-dialog-fragment (non cancelable)
        //Data: remember the edited card's objectId and mark the dialog as editing
        if (creditCard != null) {
            mCreditCardId = creditCard.getObjectId();
            mIsEditing = true;
        }
        // The current user is read once here and kept on the worker, which later writes its id as
        // the card's userId.
        UserResponse currentUser = UserService.getInstance().getCurrentUser();
        Principal principal = UserService.getInstance().getPrincipal(actv, currentUser);

        //Business logic: prepare and call retrofit to create stripe customer
        mBackgroundWorker = new CreateCustomerBackgroundWorker();
        mBackgroundWorker.mCard = card;
        mBackgroundWorker.mPrincipal = principal;
        mBackgroundWorker.mCurrentUser = currentUser;
        show(actv.getSupportFragmentManager(), tag);
        // The principal and card are also passed as params, but doInBackground reads the worker's
        // fields instead.
        mBackgroundWorker.execute(principal, card);
    }

    /**
     * Runs the tokenizing and the customer call off the main thread and turns the response into a
     * saved CreditCard. mIsProcessed stops the result from being handled twice, and mSavedToDb
     * stops a repeated pass from writing a second row.
     */
    class CreateCustomerBackgroundWorker extends BackgroundWorker<Object, Void, PaymentCreateCustomerResponseModel> {
        private boolean mIsProcessed = false;
        private Card mCard;
        private Principal mPrincipal;
        private UserResponse mCurrentUser;
        private boolean mSavedToDb;

        @Override
        protected PaymentCreateCustomerResponseModel doInBackground(Object... params) throws Throwable {
            // Falls back to the application context when the fragment has no activity, so
            // requestModel.init still gets a context.
            Context context = getActivity();
            if (context == null) {
                context = App.getAppContext();
            }

            String publishableKey = UserService.getInstance().getSettings().stripe_publishable_key;
            Stripe stripe = new Stripe(publishableKey);
            // createTokenSynchronous blocks until Stripe answers. onPostExecute catches exceptions
            // raised by getResult and maps connection and card failures to their own messages.
            Token stripeToken = stripe.createTokenSynchronous(mCard);

            PaymentCreateCustomerRequestModel requestModel = new PaymentCreateCustomerRequestModel();
            requestModel.init(context);
            requestModel.card_token = stripeToken.getId();
            requestModel.payment_method = Const.PAYMENT_METHOD_STRIPE;

            Response<PaymentCreateCustomerResponseModel> result = PlexsussServiceFactory.create(mPrincipal).paymentCreateCustomer(requestModel).execute();
            // Retrofit's body() is null for a non-2xx response. Reading responseModel.code then
            // throws in onPostExecute, and that lands in the generic internet-error catch.
            return result.body();
        }

        @Override
        protected void onPostExecute() {
            final Activity activity = getActivity();
            // Acts only on the first pass, only while the fragment is resumed with an activity,
            // and only after the worker has finished; otherwise onResume tries again later.
            if (!mIsProcessed && isResumed() && activity != null && this.isCompleted()) {
                // A Realm instance is opened for this pass and closed in the finally block on
                // every path.
                final Realm realm = Realm.getDefaultInstance();
                try {
                    // The progress dialog is dismissed first, whatever the outcome.
                    dismiss();

                    try {
                        final PaymentCreateCustomerResponseModel responseModel = this.getResult();
                        // Response code 1 leads to saving the card, code 2001 to the invalid-card
                        // message, and any other code to the generic internet error.
                        switch (responseModel.code) {
                            case 1: {
                                CreditCard creditCard = null;
                                if (mCreditCardId != null) {
                                    creditCard = realm.where(CreditCard.class).equalTo("objectId", mCreditCardId).findFirst();
                                }

                                // Handles a pass that runs after the row was already written: it
                                // reports the stored card again without writing a second row.
                                if (mSavedToDb && creditCard != null) {
                                    if (mIsEditing) {
                                        Toast.makeText(activity, "Card details has been updated successfully.", Toast.LENGTH_SHORT).show();
                                    } else
                                        Toast.makeText(activity, "Card details has been added successfully.", Toast.LENGTH_SHORT).show();
                                    ((Listener) activity).onSaveCreditCardSuccess(SaveCreditCardDialogFragment.this, creditCard);
                                } else {
                                    try {
                                        // Only the last four digits are stored; for a 16-digit
                                        // number this takes the characters at indexes 12 to 15.
                                        final String number4c = mCard.getNumber().substring(mCard.getNumber().length() - 4);
                                        final long utcNow = DateTimeHelper.millisUtcNow();
                                        final boolean isInsert = creditCard == null;

                                        if (creditCard == null) {
                                            creditCard = new CreditCard();
                                            creditCard.setCreatedAt(utcNow);
                                        }

                                        final CreditCard finalCreditCard = creditCard;
                                        // In edit mode the object queried from Realm is updated in
                                        // place. In add mode an unmanaged CreditCard gets a new
                                        // key from PrimaryKeyFactory and insert writes it into
                                        // Realm.
                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                if (isInsert)
                                                    finalCreditCard.setObjectId(PrimaryKeyFactory.getInstance().nextKey(CreditCard.class));
                                                finalCreditCard.setLast4(number4c);
                                                // The CVC is set to null, so this save stores none.
                                                finalCreditCard.setCvc(null);
                                                finalCreditCard.setExpYear(mCard.getExpYear());
                                                finalCreditCard.setExpMonth(mCard.getExpMonth());
                                                finalCreditCard.setCustomerToken(responseModel.customer_token);
                                                finalCreditCard.setPaymentMethod(Const.PAYMENT_METHOD_STRIPE);
                                                finalCreditCard.setBrand(mCard.getBrand());
                                                finalCreditCard.setUpdatedAt(utcNow);
                                                finalCreditCard.setUserId(mCurrentUser.id);
                                                if (isInsert)
                                                    realm.insert(finalCreditCard);
                                                else
                                                    realm.insertOrUpdate(finalCreditCard);
                                            }
                                        });

                                        // For an insert, the object keeps the key set inside the
                                        // transaction. Recording that key and setting mSavedToDb
                                        // let a repeated pass find this row instead of inserting
                                        // again.
                                        mCreditCardId = creditCard.getObjectId();
                                        mSavedToDb = true;

                                        if (mIsEditing) {
                                            Toast.makeText(activity, "Card details has been updated successfully.", Toast.LENGTH_SHORT).show();
                                        } else
                                            Toast.makeText(activity, "Card details has been added successfully.", Toast.LENGTH_SHORT).show();
                                        ((Listener) activity).onSaveCreditCardSuccess(SaveCreditCardDialogFragment.this, creditCard);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        DialogUtils.showErrorInternet(activity);
                                    }
                                }
                                break;
                            }
                            case 2001: {//card error
                                DialogUtils.showMessage(getContext(), "Your card is invalid. Please enter valid data.");
                                break;
                            }
                            default:
                                DialogUtils.showErrorInternet(activity);
                                break;
                        }
                    } catch (APIConnectionException ex) {
                        // Exceptions from getResult end up in these handlers: connection failures
                        // and any other throwable show the internet error, and card rejections
                        // show the invalid-card message.
                        DialogUtils.showErrorInternet(activity);
                    } catch (CardException ex) {
                        DialogUtils.showMessage(activity, "Your card is invalid. Please enter valid data.");
                    } catch (Throwable ex) {
                        DialogUtils.showErrorInternet(activity);
                    }

                    // Marking the result as processed and dropping the worker makes later onResume
                    // calls dismiss the dialog instead of replaying the result.
                    mIsProcessed = true;
                    mBackgroundWorker = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (realm != null)
                        realm.close();
                }
            }
        }
    }

    /**
     * Any activity that shows this dialog must implement this, because onPostExecute casts the
     * activity to Listener.
     */
    interface Listener {
        void onSaveCreditCardSuccess(SaveCreditCardDialogFragment dialog, CreditCard currentCreditCard);
    }
}
