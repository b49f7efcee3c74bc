/*
 * Body of payment/charge/capture: which authorized payment to settle, and for what amount and fee.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCaptureChargeRequestModel extends RequestModel {
	@SerializedName("payment_id")
	public String payment_id;
	@SerializedName("amount")
	public double amount;
	@SerializedName("fee")
	public double fee;
}
