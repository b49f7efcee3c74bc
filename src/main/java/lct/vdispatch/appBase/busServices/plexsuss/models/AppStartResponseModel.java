/*
 * Answer to app/start: settings and user, each null when the JSON lacks it.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class AppStartResponseModel extends ResponseModel {
	@SerializedName("settings")
	public SettingsResponse settings;
	@SerializedName("user")
	public UserResponse user;
}
