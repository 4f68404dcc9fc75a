package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the text row's icons: one for flagged text, one for the rest.
 */
public abstract class DrawableRes {
    public static final int chat_text_flagged = R.drawable.chat_text_flagged;
    public static final int chat_text_icon = R.drawable.chat_text_icon;
}
