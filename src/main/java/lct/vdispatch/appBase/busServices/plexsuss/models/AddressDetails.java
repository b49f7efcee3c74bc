/*
 * A place given as location text with lat and lon, which read as 0 when the JSON lacks them.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class AddressDetails {
	@SerializedName("location")
	public String location;
	@SerializedName("lat")
	public double lat;
	@SerializedName("lon")
	public double lon;
}
