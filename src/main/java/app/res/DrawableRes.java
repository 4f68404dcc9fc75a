package app.res;

import com.galbedex.app.R;

/**
 * Public constant alias for the chat chooser's unselected check box.
 */
public abstract class DrawableRes {
    public static final int noSelect = R.drawable.choose_no_select;
}
