/*
 * Answer to profile/update: the user as the server now holds it.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileUpdateResponseModel extends ResponseModel {
	@SerializedName("user")
	public UserResponse user;
}
