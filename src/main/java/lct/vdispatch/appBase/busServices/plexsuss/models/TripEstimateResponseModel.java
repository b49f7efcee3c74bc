package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TripEstimateResponseModel extends ResponseModel {
	@SerializedName("results")
	public ArrayList<EstimateResult> results;

	/**
	 * price is null when the type has no estimate.
	 */
	public static class EstimateResult {
		@SerializedName("vehicle_type_id")
		public int vehicle_type_id;
		@SerializedName("price")
		public Double price;
	}
}
