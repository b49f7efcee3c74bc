/*
 * Hides the soft keyboard for a view, for an Activity's focused view, or on touches of a view,
 * printing and swallowing any failure.
 */
package lct.vdispatch.appBase.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void hideKeyboard(View view) {
        hideKeyboard(view, view.getContext());
    }

    public static void hideKeyboard(View view, Context context) {
        if (view != null) {
            try {
                InputMethodManager inputManager =
                        (InputMethodManager) context.
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                // HIDE_NOT_ALWAYS skips hiding when the keyboard was shown with SHOW_FORCED.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null) {
            try {
                // With no focused view, getCurrentFocus returns null and the call does nothing.
                hideKeyboard(activity.getCurrentFocus(), activity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void makeHideKeyboardOnTouch(View view) {
        if (view != null)
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean hidden = false;
                    // The view's context may be a wrapper, so it is unwrapped to find the hosting
                    // Activity.
                    Activity activity = ActivityUtils.getActivity(v.getContext());
                    if (activity != null) {
                        KeyboardUtils.hideKeyboard(activity);
                        hidden = true;
                    }
                    // Returning true consumes the touch whenever an Activity is found, so the
                    // view's own touch handling does not get that event.
                    return hidden;
                }
            });
    }
}
