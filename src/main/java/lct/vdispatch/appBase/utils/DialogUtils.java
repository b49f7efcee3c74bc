/*
 * Shows simple AlertDialog messages with an OK button and picks a connectivity or generic error
 * text using Utils.checkInternet.
 */
package lct.vdispatch.appBase.utils;

import android.app.AlertDialog;
import android.content.Context;

import lct.vdispatch.appBase.R;

public class DialogUtils {
    public static void showMessage(Context context, String title, String message) {
        // Any exception while building or showing the dialog is printed and swallowed, so callers
        // get no signal that nothing appeared.
        try {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMessage(Context context, String message) {
        showMessage(context, null, message);
    }

    /**
     * Returns true when it has shown the connectivity error, which lets callers stop before a
     * network call.
     */
    public static boolean showErrorIfInternetNotAvailable(Context context) {
        if (!Utils.checkInternet(context)) {
            showErrorInternet(context);
            return true;
        }
        return false;
    }

    public static void showErrorInternetOrUnknown(Context context) {
        // checkInternet reports true when it throws, so that case shows the generic message.
        if (Utils.checkInternet(context))
            showErrorUnknown(context);
        else
            showErrorInternet(context);
    }

    public static void showErrorInternet(Context context) {
        showMessage(context,
                context.getString(R.string.app_Name),
                "Something went wrong, please check your internet connection and try again");
    }

    public static void showErrorUnknown(Context context) {
        showMessage(context,
                context.getString(R.string.app_Name),
                "Something went wrong, please try again later");
    }
}
