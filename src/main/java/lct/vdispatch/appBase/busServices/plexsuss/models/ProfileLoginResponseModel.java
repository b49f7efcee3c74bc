/*
 * Answer to profile/login: the user, with id and access token.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileLoginResponseModel extends ResponseModel {
	@SerializedName("user")
	public UserResponse user;
}
