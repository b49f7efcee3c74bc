/*
 * Types text into a TextView one character per delay through a Handler, then runs the optional
 * callback once.
 */
package lct.vdispatch.appBase.utils;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

public class AppViewUtils {

    public static void setTextAnimation(final TextView textView, final String text,
                                        final int delaysPerCharacterMillis, final Runnable callback) {
        textView.setText(null);
        if (TextUtils.isEmpty(text)) {
            if (callback != null)
                callback.run();
        } else {
            final StringBuilder builder = new StringBuilder();
            // new Handler() binds to the calling thread's Looper, so callers must be on a Looper
            // thread.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                private int mIndex;

                @Override
                public void run() {
                    // With "abc" and 50 ms, the view shows "a" at 50, "ab" at 100 and "abc" at
                    // 150, and the callback runs at 200.
                    if (mIndex >= text.length()) {
                        if (callback != null)
                            callback.run();
                    } else {
                        String newText = builder.append(text.charAt(mIndex)).toString();
                        textView.setText(newText);
                        // mIndex advances only when the next tick is queued; if posting fails, the
                        // full text is shown and the callback runs now instead of never.
                        if (handler.postDelayed(this, delaysPerCharacterMillis))
                            mIndex++;
                        else {
                            textView.setText(text);
                            if (callback != null)
                                callback.run();
                        }
                    }
                }
            };
            if (!handler.postDelayed(runnable, delaysPerCharacterMillis)) {
                textView.setText(text);
                if (callback != null)
                    callback.run();
            }
        }
    }
}
