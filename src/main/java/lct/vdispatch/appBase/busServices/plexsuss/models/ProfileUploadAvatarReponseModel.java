/*
 * Answer to profile/avatar: the user record returned after the upload.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class ProfileUploadAvatarReponseModel extends ResponseModel {
	@SerializedName("user")
	public UserResponse user;
}
