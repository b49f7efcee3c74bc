/*
 * Walks a Context's ContextWrapper chain through getBaseContext until it reaches an Activity and
 * returns it, or returns null when the chain ends or reaches a non-wrapper context.
 */
package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ActivityUtils {
    public static Activity getActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }
}
