package lct.vdispatch.appBase.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (e.g. "MONOSPACE") with a font from the assets,
 * for every view inflated afterwards. Failures are only logged.
 */
public final class FontsOverride {
    private FontsOverride() {
    }

    public static void setDefaultFont(Context context, String staticTypefaceFieldName,
                                      String fontAssetName) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (Exception ex) {
            Log.w("FontsOverride", "Can not set " + staticTypefaceFieldName, ex);
        }
    }
}
