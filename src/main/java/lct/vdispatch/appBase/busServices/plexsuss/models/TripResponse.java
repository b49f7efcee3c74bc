/*
 * Gson model of a trip returned by the server. status is a primitive int read with TripStatus, and
 * it becomes 0 (Unknown) when absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripResponse {
	@SerializedName("id")
	public String id;
	@SerializedName("estimate_price")
	public Double estimate_price;
	@SerializedName("status")
	public int status;
	@SerializedName("call_no")
	public Long call_no;
	@SerializedName("comment")
	public String comment;
	@SerializedName("price")
	public Double price;
	@SerializedName("paid_amount")
	public Double paid_amount;
	@SerializedName("rate")
	public Double rate;
}
