package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Serializable, as it travels inside BookCabSessionData in an Intent.
 */
public class VehicleTypeResponse implements Serializable {
	@SerializedName("id")
	public int id;
	@SerializedName("name")
	public String name;
	@SerializedName("thumbnail")
	public String thumbnail;
	@SerializedName("disabled")
	public Boolean disabled;
}
