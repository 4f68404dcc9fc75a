package com.chat.uikit.im;

import com.chat.base.config.ConfigManager;
import com.galbedex.app.R;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.manager.ConnectionManager;

import core.AccountManager;

/**
 * Keeps the IM SDK connected as the signed-in user: connects with the session's uid and IM token,
 * logs each status change, and on an auth failure has TokenRefreshController fetch a new IM token,
 * which it applies to the session before reconnecting.
 */
public final class ImConnectionManager implements TokenRefreshController.RefreshHost {
    private static final ImConnectionManager INSTANCE = new ImConnectionManager();

    private final TokenRefreshController refresh =
            new TokenRefreshController(new ImTokenModel(), this, ImConnectionDiagnosticLog::log);
    /** The refresh generation whose token the connection is trying, or 0 when none is. */
    private volatile long submitted;

    public static ImConnectionManager getInstance() {
        return INSTANCE;
    }

    private ImConnectionManager() {
        WKIM.getInstance().getConnectionManager().addOnConnectionStatusListener("im_connection", this::onStatus);
    }

    /** Connects a session that has just signed in, with no refresh left from an earlier one. */
    public void connectNewSession() {
        submitted = 0;
        refresh.resetAll();
        connect();
    }

    /** Connects with the session's uid and IM token; without an IM token it only logs that. */
    public void connect() {
        ConfigManager config = ConfigManager.getInstance();
        if (!ImConnectionStatePolicy.isNotBlank(config.getImToken())) {
            ImConnectionDiagnosticLog.log(ImConnectionDiagnosticLog.Event.TOKEN_MISSING);
            return;
        }
        ConnectionManager connection = WKIM.getInstance().getConnectionManager();
        connection.setConnectInfo(AccountManager.getInstance().getContext().getString(R.string.im_server_url),
                config.getUid(), config.getImToken());
        ImConnectionDiagnosticLog.log(ImConnectionDiagnosticLog.Event.IM_INITIALIZED);
        ImConnectionDiagnosticLog.log(ImConnectionDiagnosticLog.Event.CONNECT_REQUESTED);
        connection.connection();
    }

    private void onStatus(int status, String reason) {
        ImConnectionDiagnosticLog.logState(status, reason);
        ImConnectionStatePolicy.State state = ImConnectionStatePolicy.stateOf(status, reason);
        long generation = submitted;
        if (state == ImConnectionStatePolicy.State.CONNECTED) {
            submitted = 0;
            refresh.clearIfIdle();
        } else if (ImConnectionStatePolicy.isAuthFailed(state)) {
            submitted = 0;
            if (generation != 0) {
                refresh.onSubmitFailed(generation);
            } else {
                refresh.requestRefresh();
            }
        }
    }

    @Override
    public void onRefreshBegin() {
        // The connection is already down; nothing to hold back while the token is fetched.
    }

    @Override
    public boolean tryApplyToken(String token, Object previousToken, long expectedGeneration) {
        ConfigManager config = ConfigManager.getInstance();
        // A session that ended, or whose IM token changed meanwhile, keeps what it has.
        if (config.getToken().isEmpty() || !config.getImToken().equals(previousToken)) {
            return false;
        }
        config.setImToken(token);
        submitted = expectedGeneration;
        connect();
        return true;
    }

    @Override
    public void onFailed() {
        // Refused for good (401/403): the connection stays down until the next sign-in.
    }

    @Override
    public void onGiveUp() {
        // Third failure: the connection stays down until the next sign-in.
    }

    @Override
    public void scheduleRetryTask(long expectedGeneration, long delayMs, Runnable task) {
        AccountManager.handler.postDelayed(task, delayMs);
    }

    @Override
    public Object getCurrentToken() {
        return ConfigManager.getInstance().getImToken();
    }
}
