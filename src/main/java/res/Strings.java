package res;

import com.galbedex.app.R;

/**
 * Public constant alias for the group invite row's link text.
 */
public abstract class Strings {
    public static final int inviteLinkText = R.string.invite_link_text;
}
