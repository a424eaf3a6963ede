package com.zalvavik.whitelabel.provider;

import android.content.Context;
import android.graphics.Typeface;

import com.zalvavik.whitelabel.constant.C;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the fonts under the assets' fonts folder by name, once each.
 */
public class TypefaceProvider {
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * The name has no folder or extension: "DejaVuSans" reads fonts/DejaVuSans.ttf.
     */
    public static synchronized Typeface getTypeface(Context context, String fontName) {
        Typeface typeface = cache.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(),
                    C.io.typeface.folder + C.io.slash + fontName + C.io.typeface.extension);
            cache.put(fontName, typeface);
        }
        return typeface;
    }
}
