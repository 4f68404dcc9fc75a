package app.res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the icon grid item's image id and the chat chooser row's views.
 */
public abstract class ResIds {
    public static final int imageView = R.id.imageView;
    public static final int checkbox = R.id.checkbox;
    public static final int avatarView = R.id.avatarView;
    public static final int nameTextView = R.id.nameTextView;
    public static final int unreadTv = R.id.unreadTv;
    public static final int disableEditTv = R.id.disableEditTv;
}
