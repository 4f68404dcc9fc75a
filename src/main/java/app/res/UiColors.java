package app.res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the chat chooser check box's border and check mark colours.
 */
public abstract class UiColors {
    public static final int border = R.color.choose_border;
    public static final int checkMark = R.color.choose_check_mark;
}
