/*
 * Body of feedback/create: the feedback text together with copies of the trip and the driver it is
 * about, sent as the nested objects trip and driver.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class FeedbackCreateRequestModel extends RequestModel {
	@SerializedName("trip")
	public TripDetails trip;
	@SerializedName("driver")
	public DriverDetails driver;
	@SerializedName("text")
	public String text;

	/**
	 * Boxed fields stay null when unknown. status is an int, so it always has a value, 0 if unset.
	 * departure_at and created_at go through GsonFactory's DateTime adapter when that Gson writes
	 * them.
	 */
	public static class TripDetails {
		@SerializedName("id")
		public String id;
		@SerializedName("call_no")
		public Long call_no;
		@SerializedName("status")
		public int status;
		@SerializedName("from")
		public String from;
		@SerializedName("to")
		public String to;
		@SerializedName("rate")
		public Double rate;
		@SerializedName("comments")
		public String comments;
		@SerializedName("estimate_price")
		public Double estimate_price;
		@SerializedName("price")
		public Double price;
		@SerializedName("paid")
		public Double paid;
		@SerializedName("departure_at")
		public DateTime departure_at;
		@SerializedName("created_at")
		public DateTime created_at;
	}

	/**
	 * Every driver field is a string, including id and local_id, so each one stays null until set.
	 */
	public static class DriverDetails {
		@SerializedName("id")
		public String id;
		@SerializedName("local_id")
		public String local_id;
		@SerializedName("company_name")
		public String company_name;
		@SerializedName("company_baseLic")
		public String company_baseLic;
		@SerializedName("name")
		public String name;
		@SerializedName("phone")
		public String phone;
		@SerializedName("plate")
		public String plate;
	}
}
