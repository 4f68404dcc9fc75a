package uikit;

import com.galbedex.app.R;

/**
 * Public constant alias for the font-size slider's text colour.
 */
public abstract class UiColors {
    public static final int font_size_text = R.color.font_size_text;
}
