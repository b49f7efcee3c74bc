/*
 * Gson model of server settings: image base URLs used by the PlexussUtils helpers, the vehicle
 * type list, timers, payment options and contact details.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SettingsResponse {
	@SerializedName("device_push_token_expired")
	public String device_push_token_expired;
	/**
	 * The timer values are boxed Integers, so they are null when the server omits them.
	 */
	@SerializedName("app_update_timer_millis")
	public Integer app_update_timer_millis;
	@SerializedName("vehicle_types")
	public ArrayList<VehicleTypeResponse> vehicle_types;
	/**
	 * Primitive booleans such as is_all and cc_disabled default to false when absent.
	 * book_later_disabled is boxed and can be null, so readers must handle null as well as false.
	 */
	@SerializedName("is_all")
	public boolean is_all;
	@SerializedName("vehicle_thumbnail_base_url")
	public String vehicle_thumbnail_base_url;
	@SerializedName("psg_avatar_base_url")
	public String psg_avatar_base_url;
	@SerializedName("drv_avatar_base_url")
	public String drv_avatar_base_url;
	@SerializedName("track_trip_timer_millis")
	public Integer track_trip_timer_millis;
	@SerializedName("track_trip_timeout_millis")
	public Integer track_trip_timeout_millis;
	@SerializedName("currency_symbol")
	public String currency_symbol;
	@SerializedName("sp_phone")
	public String support_phone;
	@SerializedName("sms_origin")
	public String sms_origin;
	@SerializedName("stripe_publishable_key")
	public String stripe_publishable_key;
	@SerializedName("cc_disabled")
	public boolean cc_disabled;
	@SerializedName("cc_fee_percent")
	public Double cc_fee_percent;
	@SerializedName("book_later_disabled")
	public Boolean book_later_disabled;
	@SerializedName("miles_per_hour")
	public Double miles_per_hour;
}
