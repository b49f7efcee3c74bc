/*
 * Answer to trip/cancel: the trip after it was cancelled.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCancelResponseModel extends ResponseModel {
	@SerializedName("trip")
	public TripResponse trip;
}
