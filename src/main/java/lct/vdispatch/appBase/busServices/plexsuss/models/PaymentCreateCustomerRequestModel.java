/*
 * Body of payment/customer/create: a card token and a payment method to register as a customer.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCreateCustomerRequestModel extends RequestModel {
	@SerializedName("card_token")
	public String card_token;
	@SerializedName("payment_method")
	public String payment_method;
}
