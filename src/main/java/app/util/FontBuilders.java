package app.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Typeface builders for font files in the assets (API 26+).
 */
public abstract class FontBuilders {
    public static Typeface.Builder create(AssetManager assets, String path) {
        return new Typeface.Builder(assets, path);
    }
}
