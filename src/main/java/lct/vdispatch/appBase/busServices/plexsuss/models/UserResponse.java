/*
 * The user as returned by the start, login and profile calls: identity, access token, contact
 * data, avatar and phone verification state.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class UserResponse {
	@SerializedName("id")
	public long id;
	@SerializedName("access_token")
	public String access_token;
	@SerializedName("name")
	public String name;
	@SerializedName("email")
	public String email;
	@SerializedName("avatar")
	public String avatar;
	@SerializedName("phone_national")
	public String phone_national;
	@SerializedName("phone_dial_code")
	public String phone_dial_code;
	@SerializedName("phone_region_code")
	public String phone_region_code;
	/**
	 * Boxed, so it is null when the JSON lacks it. Unboxing a null throws NullPointerException.
	 */
	@SerializedName("phone_verify_required")
	public Boolean phone_verify_required;
	@SerializedName("phone_verify_hashcode")
	public String phone_verify_hashcode;
}
