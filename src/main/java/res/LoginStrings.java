package res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the login screen's string resource ids.
 */
public abstract class LoginStrings {
    public static final int countdown_prefix = R.string.countdown_prefix;
    public static final int countdown_finished = R.string.countdown_finished;
}
