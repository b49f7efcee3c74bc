/*
 * Login request body that adds the phone number, split into dial code, region code and national
 * part, to the inherited device fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileLoginRequestModel extends RequestModel {
	@SerializedName("phone_dial_code")
	public String phone_dial_code;
	@SerializedName("phone_region_code")
	public String phone_region_code;
	@SerializedName("phone_national")
	public String phone_national;
}
