// Stand-in for the IM SDK's connection manager: tells the status listeners of each change.
package com.xinbida.wukongim.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionManager {
    /** The raw status of a closed or failed connection. */
    public static final int FAIL = 0;

    public interface IConnectionStatus {
        void onStatus(int status, String reason);
    }

    private final Map<String, IConnectionStatus> listeners = new ConcurrentHashMap<>();

    public void addOnConnectionStatusListener(String key, IConnectionStatus listener) {
        listeners.put(key, listener);
    }

    /** Closes the connection; with isLogout the user signed out. */
    public void disconnect(boolean isLogout) {
        for (IConnectionStatus listener : listeners.values()) {
            listener.onStatus(FAIL, isLogout ? "Logout" : "Disconnect");
        }
    }
}
