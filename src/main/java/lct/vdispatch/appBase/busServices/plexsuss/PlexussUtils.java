/*
 * Turns image paths from the server into full URLs, using base URLs carried in SettingsResponse.
 * It also finds a vehicle type by id in that same settings object. The three URL helpers share one
 * rule, and the by-id helper feeds the type lookup into the thumbnail helper.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

public class PlexussUtils {
	public static String getPassengerAvatarUrl(@Nullable final String originalValue, final SettingsResponse settings) {
		String result = null;
		if (!TextUtils.isEmpty(originalValue)) {
			// A value starting with "http" is returned unchanged. Any other value is prefixed with
			// the base, so "a.png" with base "B/" gives "B/a.png". An empty value, null settings
			// or an empty base gives null.
			if (!originalValue.startsWith("http")) {
				if (settings != null && !TextUtils.isEmpty(settings.psg_avatar_base_url))
					result = settings.psg_avatar_base_url + originalValue;
			} else
				result = originalValue;
		}
		return result;
	}

	public static String getDriverAvatarUrl(@Nullable final String originalValue, final SettingsResponse settings) {
		String result = null;
		if (!TextUtils.isEmpty(originalValue)) {
			if (!originalValue.startsWith("http")) {
				if (settings != null && !TextUtils.isEmpty(settings.drv_avatar_base_url))
					result = settings.drv_avatar_base_url + originalValue;
			} else
				result = originalValue;
		}
		return result;
	}

	public static String getVehicleThumbnailUrl(@Nullable final String originalValue, final SettingsResponse settings) {
		String result = null;
		if (!TextUtils.isEmpty(originalValue)) {
			if (!originalValue.startsWith("http")) {
				if (settings != null && !TextUtils.isEmpty(settings.vehicle_thumbnail_base_url))
					result = settings.vehicle_thumbnail_base_url + originalValue;
			} else
				result = originalValue;
		}
		return result;
	}

	public static String getVehicleThumbnailUrlById(final Integer vehicle_type_id, final SettingsResponse settings) {
		// Gives null when the id is null, when no type matches, or when the matched type's
		// thumbnail is empty.
		final VehicleTypeResponse vehicleTypeResponse = getVehicleTypeResponse(vehicle_type_id, settings);
		return vehicleTypeResponse == null ? null : getVehicleThumbnailUrl(vehicleTypeResponse.thumbnail, settings);
	}

	public static VehicleTypeResponse getVehicleTypeResponse(final Integer vehicle_type_id, final SettingsResponse settings) {
		// A null id returns before settings is read. The list is scanned in order and the first
		// match wins.
		if (vehicle_type_id == null)
			return null;

		if (settings.vehicle_types != null) {
			for (VehicleTypeResponse item : settings.vehicle_types) {
				if (item.id == vehicle_type_id)
					return item;
			}
		}
		return null;
	}
}
