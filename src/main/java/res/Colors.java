package res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the group invite row's link and background colours.
 */
public abstract class Colors {
    public static final int inviteLinkColor = R.color.invite_link;
    public static final int inviteBgColor = R.color.invite_bg;
}
