/*
 * Body of trip/complete: trip id, rating and comment. An unset rate is sent as 0.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCompleteRequestModel extends RequestModel {
	@SerializedName("id")
	public String id;
	@SerializedName("rate")
	public double rate;
	@SerializedName("comment")
	public String comment;
}
