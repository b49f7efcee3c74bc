/*
 * Answer to payment/customer/create: the customer token that later charges send.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class PaymentCreateCustomerResponseModel extends ResponseModel {
	@SerializedName("customer_token")
	public String customer_token;
}
