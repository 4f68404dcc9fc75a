// Stand-in for the IM SDK (com.xinbida.wukongim), which no registry serves: the members that
// this app calls, over in-memory state; only the connection talks to the IM server, and receives
// its messages (see ConnectionManager).
package com.xinbida.wukongim;

import com.xinbida.wukongim.manager.ChannelManager;
import com.xinbida.wukongim.manager.ChannelMembersManager;
import com.xinbida.wukongim.manager.ConnectionManager;
import com.xinbida.wukongim.manager.ConversationManager;
import com.xinbida.wukongim.manager.MsgManager;

public class WKIM {
    private static final WKIM INSTANCE = new WKIM();

    private final ConnectionManager connectionManager = new ConnectionManager();
    private final ChannelManager channelManager = new ChannelManager();
    private final ChannelMembersManager channelMembersManager = new ChannelMembersManager();
    private final ConversationManager conversationManager = new ConversationManager();
    private final MsgManager msgManager = new MsgManager(conversationManager);

    public static WKIM getInstance() {
        return INSTANCE;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public ChannelMembersManager getChannelMembersManager() {
        return channelMembersManager;
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public MsgManager getMsgManager() {
        return msgManager;
    }
}
