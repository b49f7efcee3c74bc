package lct.vdispatch.appBase.busServices.plexsuss;

import android.content.Context;

import lct.vdispatch.appBase.utils.DeviceUtils;

/**
 * Who calls the API; each non-empty value is sent as a header (see PlexsussServiceFactory).
 */
public class Principal {
	public String device_id;
	public String access_token;
	public long user_id;
	public String client_id;

	/**
	 * Only the device is known here; callers add the user id and token themselves.
	 */
	public static Principal create(Context context) {
		Principal principal = new Principal();
		principal.device_id = DeviceUtils.getDeviceID(context);
		return principal;
	}
}
