/*
 * Validates a cab booking, saves the trip locally, then submits it to the server behind a progress
 * dialog and records the server's reply on that saved trip. The static createAndShow checks the
 * session data and builds a TripCreateRequestModel. It inserts a local Trip row under a newly
 * generated objectId and passes that id to a new fragment, whose private showAndExecute builds the
 * Retrofit call. The two response hooks look that row up again by mTripObjectId to store the
 * server id and server time. Once that is done, the trip goes to the host activity, which must
 * implement Listener.
 */
package lct.vdispatch.appBase.activities.submitTrip;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import io.realm.Realm;

import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.commonDialogs.BaseCallApiDialogFragment;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.DtoUtils;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PaymentMethodInfo;
import lct.vdispatch.appBase.utils.Const;
import lct.vdispatch.appBase.utils.DateTimeHelper;
import lct.vdispatch.appBase.utils.DialogUtils;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit2.Call;
import retrofit2.Response;

public class SubmitTripDialogFragment extends BaseCallApiDialogFragment<TripCreateResponseModel> {
    public static void createAndShow(final FragmentActivity activity, String tag, BookCabSessionData bookCabSessionData) {
        try {
            // Returns early when the helper reports that it has already shown a no-connection
            // error.
            if (DialogUtils.showErrorIfInternetNotAvailable(activity)) {
                return;
            }

            // Without a signed-in user the booking is dropped silently, with no message.
            UserResponse user = UserService.getInstance().getCurrentUser();
            if (user == null) {
                return;
            }

            if (bookCabSessionData.fromPlace == null) {
                Toast.makeText(activity, "Please select from address", Toast.LENGTH_SHORT).show();
                return;
            }

            // A destination is optional, but once one is chosen the price estimate must have
            // arrived before submitting.
            if (bookCabSessionData.toPlace != null && bookCabSessionData.estimatePrice == null) {
                DialogUtils.showMessage(activity, "Please wait, getting estimate price.");
                return;
            }

            if (bookCabSessionData.notes != null && bookCabSessionData.notes.length() > 200) {
                Toast.makeText(activity, "Notes must be less than 200 characters", Toast.LENGTH_SHORT).show();
                return;
            }

            // A date without a time is rejected, while a time without a date is allowed and falls
            // back to today below.
            if (bookCabSessionData.date != null && bookCabSessionData.time == null) {
                Toast.makeText(activity, "Please select time", Toast.LENGTH_SHORT).show();
                return;
            }

            // Stays null when neither date nor time is set, which marks an immediate booking. For
            // example, time 14:00 with no date becomes today at 14:00.
            DateTime departureAt = null;
            if (bookCabSessionData.date != null || bookCabSessionData.time != null) {
                DateTime now = DateTime.now();
                LocalDate date = (bookCabSessionData.date != null) ? bookCabSessionData.date : now.toLocalDate();
                departureAt = date.toDateTime((bookCabSessionData.time != null) ? bookCabSessionData.time : now.toLocalTime());

                // Rejects departures that are fewer than Const.MIN_MINUTES_BOOK_LATER minutes from
                // now, including times already in the past.
                if (now.plusMinutes(Const.MIN_MINUTES_BOOK_LATER).isAfter(departureAt)) {
                    Toast.makeText(activity, "Please select another day or time.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            final TripCreateRequestModel requestModel = new TripCreateRequestModel();
            requestModel.init(activity);

            requestModel.from = bookCabSessionData.fromPlace.toAddressDetails();

            if (bookCabSessionData.toPlace != null) {
                requestModel.to = bookCabSessionData.toPlace.toAddressDetails();
            }

            // Cash leaves payment_method unset in the request, but the local Trip still records
            // the method name further down.
            if (bookCabSessionData.paymentMethod != null && !TextUtils.equals(bookCabSessionData.paymentMethod.name, Const.PAYMENT_METHOD_CASH)) {
                requestModel.payment_method = bookCabSessionData.paymentMethod.name;
            }

            if (bookCabSessionData.vehicleType != null) {
                requestModel.vehicle_type_id = bookCabSessionData.vehicleType.id;
            }

            requestModel.notes = bookCabSessionData.notes;

            requestModel.departure_at = departureAt;
            requestModel.estimate_price = bookCabSessionData.estimatePrice;

            // The local Trip is built from the request model, so its fields match what is sent,
            // including departure_at.
            final Trip trip = new Trip();
            DtoUtils.copyFromRequestModel(trip, requestModel);

            // The locally generated key is the only link between this row and the fragment; both
            // response hooks find the row through it.
            trip.setObjectId(PrimaryKeyFactory.getInstance().nextKey(Trip.class));
            trip.setUserId(user.id);
            trip.setCreatedAt(DateTimeHelper.millisUtcNow());
            if (bookCabSessionData.paymentMethod != null) {
                trip.setPaymentMethod(bookCabSessionData.paymentMethod.name);
            }

            if (bookCabSessionData.vehicleType != null) {
                trip.setVehicleTypeId(bookCabSessionData.vehicleType.id);
            }

            // The row is committed before the network call, so it exists whether or not the call
            // later succeeds. The realm is closed in finally even if the insert throws.
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.insert(trip);
                    }
                });
            } finally {
                realm.close();
            }

            // Only immediate bookings are stored for resume; scheduled trips are not.
            if (trip.getDepartureAt() == null) { // book ngay.
                TrackingTripNavigator.getInstance().storeTripForResume(activity, trip);
            }

            Principal principal = UserService.getInstance().getPrincipal(activity, user);
            SubmitTripDialogFragment dialogFragment = new SubmitTripDialogFragment();
            dialogFragment.mTripObjectId = trip.getObjectId();
            dialogFragment.mBookCabSessionData = bookCabSessionData;
            // Field assignments must precede this call because the response hooks read
            // mTripObjectId and mBookCabSessionData.
            dialogFragment.showAndExecute(activity, tag, principal, requestModel);
        } catch (Exception ex) {
            // Any failure in validation, saving or submission is only printed; no error is shown
            // to the user.
            ex.printStackTrace();
        }
    }

    private long mTripObjectId;
    private BookCabSessionData mBookCabSessionData;

    /**
     * Guards the transaction in processResponseBodyWhenUiReady so that it is applied at most once
     * per fragment instance.
     */
    private boolean mIsTripSaved;

    @Override
    public
    @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // A progress dialog stands in for the fragment's own layout while the request runs.
        return ProgressDialog.show(getActivity(), null, "Submitting...");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails as soon as the fragment is attached, so the later cast to Listener in
        // processResponseBodyWhenUiReady cannot fail.
        if (!(getActivity() instanceof Listener)) {
            throw new ClassCastException(getActivity().toString() + " must implement Listener");
        }
    }

    @Override
    protected boolean processResponse(Call<TripCreateResponseModel> call, final Response<TripCreateResponseModel> response) throws Exception {
        // Writes to the row only when code is 1 and the body carries a trip with a server id. This
        // is the only place call_no is stored. It always returns false.
        if (response.body() != null && response.body().code == 1 && response.body().trip != null && response.body().trip.id != null) {
            Realm realm = Realm.getDefaultInstance();
            try {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        Trip trip = realm.where(Trip.class).equalTo("objectId", mTripObjectId).findFirst();
                        trip.setId(response.body().trip.id);
                        trip.setCallNo(response.body().trip.call_no);
                        trip.setServerTime(DateTimeHelper.toMillisUtc(response.body().server_time));
                    }
                });
            } finally {
                realm.close();
            }
        }
        return false;
    }

    @Override
    protected boolean processResponseBodyWhenUiReady(Activity activity, final TripCreateResponseModel body) throws Exception {
        // The progress dialog is dismissed before any message or listener callback, whatever the
        // code.
        dismiss();

        switch (body.code) {
            case 1:
                if (body.trip != null && body.trip.id != null) {
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        if (!mIsTripSaved) {
                            final CreditCard creditCard;
                            // For Stripe payments, the card's objectId is read from the payment
                            // method's data map and the managed CreditCard is looked up on this
                            // same realm, so it can be linked to the trip inside the transaction.
                            if (mBookCabSessionData.paymentMethod != null && TextUtils.equals(mBookCabSessionData.paymentMethod.name, Const.PAYMENT_METHOD_STRIPE)) {
                                creditCard = realm.where(CreditCard.class).equalTo("objectId", (Long) mBookCabSessionData.paymentMethod.data.get(PaymentMethodInfo.CreditCardData.OBJECT_ID)).findFirst();
                            } else {
                                creditCard = null;
                            }

                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    Trip trip = realm.where(Trip.class).equalTo("objectId", mTripObjectId).findFirst();
                                    // Sets the server id and server time again and links the card;
                                    // processResponse may already have set the first two.
                                    trip.setId(body.trip.id);
                                    trip.setServerTime(DateTimeHelper.toMillisUtc(body.server_time));
                                    trip.setCreditCard(creditCard);
                                }
                            });

                            mIsTripSaved = true;
                        }
                        // Queried again after the transaction so the listener receives the updated
                        // managed row. It is used before the realm is closed in finally.
                        Trip trip = realm.where(Trip.class).equalTo("objectId", mTripObjectId).findFirst();
                        Listener listener = (Listener) activity;
                        listener.onTripCreatedSuccess(this, trip);
                    } finally {
                        realm.close();
                    }
                } else {
                    // A code of 1 without a trip id is reported with the internet error dialog.
                    DialogUtils.showErrorInternet(activity);
                }
                break;
            default:
                DialogUtils.showErrorUnknown(activity);
                break;
        }

        // Returns true on every path that does not throw, including the error paths.
        return true;
    }

    private void showAndExecute(FragmentActivity activity, String tag, Principal principal, TripCreateRequestModel requestModel) {
        // The serialized request is only printed to standard output and is not used to build the
        // call.
        String json = GsonFactory.create().toJson(requestModel);

        System.out.print(json);
        Call<TripCreateResponseModel> call = PlexsussServiceFactory.create(principal).tripCreate(requestModel);
        // Hands the prepared call to the inherited overload, which shows the dialog under the
        // given tag and runs the call.
        showAndExecute(activity.getSupportFragmentManager(), tag, call);
    }

    /**
     * Implemented by the host activity to receive the saved trip once the server has accepted it.
     */
    public interface Listener {
        void onTripCreatedSuccess(SubmitTripDialogFragment fragment, Trip trip);
    }

}
