/*
 * Resolves a device identifier once per process and persists it in private preferences.
 * getDeviceID tries the stored value first, then the telephony device id, then ANDROID_ID. Its
 * last fallback is getInstallID, which generates and stores a random per-install id.
 */
package lct.vdispatch.appBase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import lct.vdispatch.appBase.App;

public class DeviceUtils {

    private static final String INSTALL_ID_KEY = "K-0";
    private static final String DEVICE_ID_KEY = "K-1";

    private static String _deviceID;
    private static String _installID;

    public static String getDeviceID(Context context) {
        if (!TextUtils.isEmpty(_deviceID))
            return _deviceID;

        if (context == null) context = App.getAppContext();
        SharedPreferences pref = getSharedPreferences(context);
        _deviceID = pref.getString(DEVICE_ID_KEY, null);
        if (TextUtils.isEmpty(_deviceID)) {
            // Any failure is printed and leaves the id empty, so the next source is tried.
            try {
                TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (mgr != null) {
                    _deviceID = mgr.getDeviceId();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(_deviceID)) {
            try {
                _deviceID = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(_deviceID)) {
            _deviceID = getInstallID(context);
        }

        // Written back on every lookup that missed the in-memory cache, so later processes read it
        // from preferences first.
        pref.edit().putString(DEVICE_ID_KEY, _deviceID).commit();

        return _deviceID;
    }

    public static String getInstallID(Context context) {
        if (_installID != null)
            return _installID;

        SharedPreferences pref = getSharedPreferences(context);
        _installID = pref.getString(INSTALL_ID_KEY, null);
        // Generated only when nothing is stored, so the id stays the same across launches until
        // the app data is cleared.
        if (TextUtils.isEmpty(_installID)) {
            _installID = UUID.randomUUID().toString();
            // A 36-character UUID loses its four hyphens and is lowercased, giving "isd-" followed
            // by 32 hex digits.
            _installID = "isd-" + _installID.replace("-", "").toLowerCase();
            pref.edit().putString(INSTALL_ID_KEY, _installID).commit();
        }

        return _installID;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("ps-dv-uts", Context.MODE_PRIVATE);
    }
}
