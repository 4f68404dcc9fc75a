package r3;

import com.galbedex.app.R;

/**
 * Public constant alias for the video cover shown when a video has none.
 */
public abstract class DrawableIds {
    public static final int default_cover = R.drawable.default_cover;
}
