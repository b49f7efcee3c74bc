/*
 * Answer to payment/charge/create. Its payment_id is what the capture request sends.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCreateChargeResponseModel extends ResponseModel {
	@SerializedName("payment_id")
	public String payment_id;
}
