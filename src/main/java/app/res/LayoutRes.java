package app.res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the icon grid's and the chat chooser's item layouts.
 */
public abstract class LayoutRes {
    public static final int ICON_ITEM = R.layout.icon_item;
    public static final int CHOOSE_CHAT_ITEM = R.layout.choose_chat_item;
}
