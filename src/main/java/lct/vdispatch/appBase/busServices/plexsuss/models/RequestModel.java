/*
 * Base request body carrying device, app and location facts that init gathers from the platform.
 * Subclasses add their own fields and inherit these. init must run on an instance before it is
 * serialized, or these fields stay unset.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.utils.Const;
import lct.vdispatch.appBase.utils.LocationManagerUtils;
import lct.vdispatch.appBase.utils.Utils;

public class RequestModel {
	@SerializedName("device_push_token")
	public String device_push_token;
	@SerializedName("device_push_platform")
	public String device_push_platform;
	@SerializedName("device_os")
	public String device_os;
	@SerializedName("device_os_version")
	public String device_os_version;
	@SerializedName("device_manufacturer")
	public String device_manufacturer;
	@SerializedName("device_model")
	public String device_model;
	@SerializedName("device_app_version")
	public int device_app_version;
	@SerializedName("device_lon")
	public Double device_lon;
	@SerializedName("device_lat")
	public Double device_lat;
	@SerializedName("device_size")
	public String device_size;

	public void init(Context context) {
		device_app_version = Const.APP_VERSION;
		device_push_platform = "GCM";
		device_push_token = GcmHelper.getInstance().getToken(context);
		device_os = "Android";
		device_os_version = String.valueOf(Build.VERSION.SDK_INT);
		device_model = Build.MODEL;
		device_manufacturer = Build.MANUFACTURER;

		// Screen size is best effort. A failure here is printed and leaves device_size null, while
		// the push, OS and location fields are still filled.
		try {
			final Resources resources = context.getResources();
			if (resources != null) {
				final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
				if (displayMetrics != null) {
					int widthDp = (int) Utils.px2dp(displayMetrics.widthPixels, displayMetrics);
					int heightDp = (int) Utils.px2dp(displayMetrics.heightPixels, displayMetrics);
					// Width and height in dp are cut to whole numbers and followed by the raw
					// density with six decimals, for example "360; 640; d=3.000000". Locale.US
					// keeps the decimal point fixed.
					device_size = String.format(Locale.US, "%d; %d; d=%f", widthDp, heightDp, displayMetrics.density);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// With no last location, device_lat and device_lon stay null.
		Location location = LocationManagerUtils.getInstance().getLastLocation();
		if (location != null) {
			device_lat = location.getLatitude();
			device_lon = location.getLongitude();
		}
	}
}
