/*
 * Holds the primary theme colour, read once when the class loads, and tints image views with it.
 */
package theme;

import android.content.res.ColorStateList;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.galbedex.app.R;

import core.AccountManager;

/**
 * The theme colour.
 */
public abstract class Palette {
    /**
     * Read during class initialisation, so AccountManager must already hold a context at that
     * point.
     */
    public static int primaryColor = AccountManager.getInstance().getContext().getColor(R.color.colorPrimary);

    public static void applyTint(ImageView imageView) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(primaryColor));
    }
}
