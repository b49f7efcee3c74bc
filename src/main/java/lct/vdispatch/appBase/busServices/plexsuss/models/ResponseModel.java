package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * The fields every answer carries: code 1 means success (a missing code reads as 0, a failure).
 */
public class ResponseModel {
	@SerializedName("code")
	public int code;
	@SerializedName("server_time")
	public DateTime server_time;
}
