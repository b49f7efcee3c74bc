/*
 * Body of trip/cancel, holding only the id of the trip to cancel.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCancelRequestModel extends RequestModel {
	@SerializedName("id")
	public String id;
}
