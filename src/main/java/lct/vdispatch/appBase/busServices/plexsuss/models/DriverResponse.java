/*
 * Gson model of a driver record: identity, contact, vehicle and position. cp_name and cp_baseLic
 * map onto company_name and company_baseLic. lon and lat are boxed, so they stay null when absent.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class DriverResponse {
	@SerializedName("id")
	public String id;
	@SerializedName("name")
	public String name;
	@SerializedName("phone")
	public String phone;
	@SerializedName("avatar")
	public String avatar;
	@SerializedName("vehicle_plate")
	public String vehicle_plate;
	@SerializedName("vehicle_name")
	public String vehicle_name;
	@SerializedName("lon")
	public Double lon;
	@SerializedName("lat")
	public Double lat;
	@SerializedName("local_id")
	public String local_id;
	@SerializedName("cp_name")
	public String company_name;
	@SerializedName("cp_baseLic")
	public String company_baseLic;
	@SerializedName("vehicle_thumbnail")
	public String vehicle_thumbnail;
}
