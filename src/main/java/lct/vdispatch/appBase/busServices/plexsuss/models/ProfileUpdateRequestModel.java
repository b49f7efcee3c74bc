package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

/**
 * Unset fields are left out of the JSON (the Gson has no serializeNulls).
 */
public class ProfileUpdateRequestModel extends RequestModel {
	@SerializedName("name")
	public String name;
	@SerializedName("email")
	public String email;
	@SerializedName("phone_national")
	public String phone_national;
	@SerializedName("phone_dial_code")
	public String phone_dial_code;
	@SerializedName("phone_region_code")
	public String phone_region_code;
	@SerializedName("phone_verify_code")
	public String phone_verify_code;
}
