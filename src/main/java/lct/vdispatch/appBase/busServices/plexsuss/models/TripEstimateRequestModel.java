/*
 * Body of trip/estimate: pickup and drop-off, each as address text and coordinates, plus the
 * vehicle types to price.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TripEstimateRequestModel extends RequestModel {
	@SerializedName("from_address")
	public String from_address;
	@SerializedName("to_address")
	public String to_address;
	@SerializedName("from_lat")
	public double from_lat;
	@SerializedName("from_lon")
	public double from_lon;
	@SerializedName("to_lat")
	public double to_lat;
	@SerializedName("to_lon")
	public double to_lon;
	/**
	 * Each result in the answer names its vehicle_type_id, which ties it back to an id here.
	 */
	@SerializedName("vehicle_type_ids")
	public List<Integer> vehicle_type_ids;
}
