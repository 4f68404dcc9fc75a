package app.res;

import com.galbedex.app.R;

/**
 * Public constant alias for the icon grid item's image id.
 */
public abstract class ResIds {
    public static final int imageView = R.id.imageView;
}
