// Stand-in for the IM SDK (com.xinbida.wukongim), which no registry serves: the members that
// this app calls, over in-memory state; no server is contacted.
package com.xinbida.wukongim;

import com.xinbida.wukongim.manager.ConnectionManager;

public class WKIM {
    private static final WKIM INSTANCE = new WKIM();

    private final ConnectionManager connectionManager = new ConnectionManager();

    public static WKIM getInstance() {
        return INSTANCE;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
