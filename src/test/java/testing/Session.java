package testing;

import com.chat.base.config.ConfigManager;

import actions.ActionRunnable;
import endpoint.EndpointManager;
import server.ApiServer;

/** A signed-in user, as the login screen leaves one. */
public final class Session {
    private Session() {
    }

    /** Stores uid's session and IM tokens, then runs the after-login actions (the IM connects). */
    public static String signIn(ApiServer server, String uid) {
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setImToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
        for (Object action : EndpointManager.getInstance().invokes("login_menus", null)) {
            ((ActionRunnable) action).run();
        }
        return uid;
    }
}
