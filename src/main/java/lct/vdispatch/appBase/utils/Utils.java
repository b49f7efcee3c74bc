/*
 * Collects stateless helpers: a connectivity check, email and phone validation, a Google Play
 * services check that can show a resolution dialog, a location provider check, and dp/px
 * conversion based on densityDpi. The location check and the dp/px converters fall back to
 * App.getAppContext() when given a null Context.
 */
package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lct.vdispatch.appBase.App;

public class Utils {
    public static Boolean checkInternet(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // Connected or still connecting counts as online; every other state, and no active
            // network at all, returns false.
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            } else if (netInfo != null
                    && (netInfo.getState() == NetworkInfo.State.DISCONNECTED
                    || netInfo.getState() == NetworkInfo.State.DISCONNECTING
                    || netInfo.getState() == NetworkInfo.State.SUSPENDED
                    || netInfo.getState() == NetworkInfo.State.UNKNOWN)) {
                return false;
            } else return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failure to query connectivity is treated as online, so callers then proceed as if
            // connected.
            return true;
        }
    }

    public static boolean isValidEmail(String email) {
        final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isValidPhoneNumber(Country country, String phoneNational) {
        boolean valid = false;
        try {
            if(phoneNational != null) {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                Phonenumber.PhoneNumber phone = phoneUtil.parse(phoneNational, country.getCode());
                // The parsed country code must match the country's dial code, so a number parsed
                // with code 44 passes only if getDialCode() is "+44".
                if (phone != null && TextUtils.equals(country.getDialCode(), "+" + phone.getCountryCode()))
                    if (phoneUtil.isValidNumber(phone)) {
                        valid = true;
                    }
            }
        } catch (Exception e) {
            // Parse failures are printed and the method returns false.
            e.printStackTrace();
        }
        return valid;
    }

    public static boolean checkPlayServicesWithUi(Activity activity, int requestCode) {
        boolean playServiceAvailable = false;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // Only SUCCESS returns true. A resolvable error shows the Play services dialog, or a toast
        // if no dialog is built; an unresolvable one shows nothing. Every failure returns false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                // The dialog's result comes back to the activity under requestCode.
                Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, requestCode);
                if (dialog != null)
                    dialog.show();
                else
                    Toast.makeText(activity,
                            "The app can not working well, Please check install or update " +
                                    " Google Play Service", Toast.LENGTH_LONG).show();
            }
        } else
            playServiceAvailable = true;

        return playServiceAvailable;
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager lm = (LocationManager) (context == null ? App.getAppContext() : context)
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // A provider query that throws counts as disabled; either provider being on is enough.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable ex) {
        }

        return gps_enabled || network_enabled;
    }

    public static float dp2Px(float dpValue, Context context) {
        final DisplayMetrics displayMetrics = (context == null
                ? App.getAppContext() : context)
                .getResources().getDisplayMetrics();
        return dp2Px(dpValue, displayMetrics);
    }

    public static float px2dp(float pxValue, Context context) {
        final DisplayMetrics displayMetrics = (context == null
                ? App.getAppContext() : context)
                .getResources().getDisplayMetrics();
        return px2dp(pxValue, displayMetrics);
    }

    public static float dp2Px(float dpValue, DisplayMetrics displayMetrics) {
        // densityDpi divided by 160 is the scale: at 480 dpi the factor is 3, so 10 dp gives 30
        // px, and px2dp turns 30 px back into 10 dp.
        return dpValue * (displayMetrics.densityDpi / 160f);

    }

    public static float px2dp(float pxValue, DisplayMetrics displayMetrics) {
        return pxValue / (displayMetrics.densityDpi / 160f);
    }
}
