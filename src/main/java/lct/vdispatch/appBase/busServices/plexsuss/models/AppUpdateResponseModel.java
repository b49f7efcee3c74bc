/*
 * Answer to app/update: a list of drivers and the settings, each null when the JSON lacks it.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppUpdateResponseModel extends ResponseModel {
	@SerializedName("drivers")
	public ArrayList<DriverResponse> drivers;
	@SerializedName("settings")
	public SettingsResponse settings;
}
