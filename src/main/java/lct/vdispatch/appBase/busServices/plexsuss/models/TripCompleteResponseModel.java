/*
 * Answer to trip/complete: the trip after it was completed.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class TripCompleteResponseModel extends ResponseModel {
	@SerializedName("trip")
	public TripResponse trip;
}
