package app.res;

import com.galbedex.app.R;

/**
 * Public constant alias for the icon grid's item layout.
 */
public abstract class LayoutRes {
    public static final int ICON_ITEM = R.layout.icon_item;
}
