package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the text row's icons: a for flagged text, b for the rest.
 */
public abstract class DrawableRes {
    public static final int a = R.drawable.chat_text_flagged;
    public static final int b = R.drawable.chat_text_icon;
}
