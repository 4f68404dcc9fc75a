package app.account;

import com.chat.base.config.ConfigManager;

/**
 * The signed-in account.
 */
public class UserAccountManager {
    private static final UserAccountManager INSTANCE = new UserAccountManager();

    public static UserAccountManager getInstance() {
        return INSTANCE;
    }

    /** Forgets the login: the session token and the IM token. */
    public void clearLoginInfo() {
        ConfigManager.getInstance().setToken("");
        ConfigManager.getInstance().setImToken("");
    }
}
