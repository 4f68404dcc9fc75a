package uikit;

import com.galbedex.app.R;

/**
 * Public constant aliases for the font-size slider's strings.
 */
public abstract class UiStrings {
    public static final int font_size_caption_sample = R.string.font_size_caption_sample;
    public static final int font_size_caption = R.string.font_size_caption;
}
