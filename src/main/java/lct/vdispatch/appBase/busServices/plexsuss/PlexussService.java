/*
 * Declares the dispatch API as a Retrofit interface. Each method posts to a path relative to the
 * Retrofit base URL and returns a Call, which sends nothing until it is executed or enqueued. A
 * Call runs only once. Request models go out as the body through the Retrofit converter, and all
 * 14 answer types extend ResponseModel, whose code tells success. The payment calls chain from
 * customer to charge to capture: the customer token feeds the charge, and the charge's payment_id
 * feeds the capture.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppStartResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCaptureChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateChargeResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.PaymentCreateCustomerResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileLoginResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUploadAvatarReponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The dispatch API, one POST with a JSON body per call (the avatar upload is multipart).
 */
public interface PlexussService {
	/**
	 * The answer carries the settings and a user.
	 */
	@POST("app/start")
	Call<AppStartResponseModel> appStart(@Body AppStartRequestModel model);

	/**
	 * Sends an optional vehicle_type_id and gets back drivers and settings.
	 */
	@POST("app/update")
	Call<AppUpdateResponseModel> appUpdate(@Body AppUpdateRequestModel model);

	/**
	 * Returns one result per vehicle type, each with a price that is null when there is no
	 * estimate.
	 */
	@POST("trip/estimate")
	Call<TripEstimateResponseModel> tripEstimate(@Body TripEstimateRequestModel model);

	@POST("trip/create")
	Call<TripCreateResponseModel> tripCreate(@Body TripCreateRequestModel model);

	/**
	 * Sends the trip id with a list of field names; the answer holds the trip and a list of
	 * drivers.
	 */
	@POST("trip/details")
	Call<TripDetailsResponseModel> tripDetails(@Body TripDetailsRequestModel model);

	/**
	 * Cancel names the trip only by id and answers with the trip.
	 */
	@POST("trip/cancel")
	Call<TripCancelResponseModel> tripCancel(@Body TripCancelRequestModel model);

	/**
	 * Sends the trip id with a rating and a comment, and answers with the trip.
	 */
	@POST("trip/complete")
	Call<TripCompleteResponseModel> tripComplete(@Body TripCompleteRequestModel model);

	@POST("feedback/create")
	Call<FeedbackCreateResponseModel> feedbackCreate(@Body FeedbackCreateRequestModel model);

	/**
	 * The returned user carries the id and access_token that a Principal needs and that callers
	 * must set on it themselves.
	 */
	@POST("profile/login")
	Call<ProfileLoginResponseModel> profileLogin(@Body ProfileLoginRequestModel model);

	@POST("profile/update")
	Call<ProfileUpdateResponseModel> profileUpdate(@Body ProfileUpdateRequestModel model);

	@Multipart
	@POST("profile/avatar")
	Call<ProfileUploadAvatarReponseModel> profileUploadAvatar(@Part MultipartBody.Part avatar);

	/**
	 * Turns a card_token into a customer_token that later charges send as payment_customer_token.
	 */
	@POST("payment/customer/create")
	Call<PaymentCreateCustomerResponseModel> paymentCreateCustomer(@Body PaymentCreateCustomerRequestModel model);

	/**
	 * Returns a payment_id. With capture false, the charge is only authorized.
	 */
	@POST("payment/charge/create")
	Call<PaymentCreateChargeResponseModel> paymentCreateCharge(@Body PaymentCreateChargeRequestModel model);

	/**
	 * Settles the payment_id from paymentCreateCharge with an amount and fee.
	 */
	@POST("payment/charge/capture")
	Call<PaymentCaptureChargeResponseModel> paymentCaptureCharge(@Body PaymentCaptureChargeRequestModel model);
}
