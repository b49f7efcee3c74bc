/*
 * Body of app/update. vehicle_type_id is boxed, so it can stay null.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

public class AppUpdateRequestModel extends RequestModel {
	@SerializedName("vehicle_type_id")
	public Integer vehicle_type_id;
}
