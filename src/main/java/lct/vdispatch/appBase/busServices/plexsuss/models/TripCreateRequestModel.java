/*
 * Request body for booking a trip, with pickup and drop-off addresses, notes, payment, vehicle
 * type and estimate, plus the inherited device fields. How departure_at appears in JSON depends on
 * how the Gson instance serializes Joda DateTime.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class TripCreateRequestModel extends RequestModel {
	@SerializedName("from")
	public AddressDetails from;
	@SerializedName("to")
	public AddressDetails to;
	@SerializedName("notes")
	public String notes;
	@SerializedName("payment_method")
	public String payment_method;
	@SerializedName("vehicle_type_id")
	public Integer vehicle_type_id;
	@SerializedName("estimate_price")
	public Double estimate_price;
	@SerializedName("departure_at")
	public DateTime departure_at;
}
