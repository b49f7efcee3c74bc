/*
 * Body of payment/charge/create: a trip's amount and fee, the payment method and customer token to
 * charge, the card's last four digits, expiry and brand, and the driver's id and name.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * capture false authorizes only; PaymentCaptureChargeRequestModel settles.
 */
public class PaymentCreateChargeRequestModel extends RequestModel {
	@SerializedName("capture")
	public boolean capture;
	@SerializedName("trip_id")
	public String trip_id;
	@SerializedName("amount")
	public double amount;
	@SerializedName("fee")
	public double fee;
	@SerializedName("payment_method")
	public String payment_method;
	@SerializedName("payment_customer_token")
	public String payment_customer_token;
	@SerializedName("cc_last4")
	public String cc_last4;
	/**
	 * Month and year are boxed, so an unknown expiry can stay null.
	 */
	@SerializedName("cc_exp_month")
	public Integer cc_exp_month;
	@SerializedName("cc_exp_year")
	public Integer cc_exp_year;
	@SerializedName("cc_brand")
	public String cc_brand;
	@SerializedName("drv_id")
	public String drv_id;
	@SerializedName("drv_name")
	public String drv_name;
}
