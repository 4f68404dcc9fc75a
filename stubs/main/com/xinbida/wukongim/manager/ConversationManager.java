// Stand-in for the IM SDK's conversation store: one conversation per channel with messages, in
// memory.
package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.entity.WKUIConversationMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationManager {
    private final Map<String, WKUIConversationMsg> conversations = new ConcurrentHashMap<>();

    /** A stored message moves its channel's conversation to it and counts as unread. */
    synchronized void onMessage(WKMsg msg) {
        WKUIConversationMsg conversation = conversations.computeIfAbsent(msg.channelType + "/" + msg.channelID,
                key -> new WKUIConversationMsg(msg.channelID, msg.channelType));
        conversation.lastMsgOrderSeq = Math.max(conversation.lastMsgOrderSeq, msg.orderSeq);
        conversation.unreadCount++;
    }

    /** The conversations, latest message first. */
    public List<WKUIConversationMsg> getAll() {
        List<WKUIConversationMsg> list = new ArrayList<>(conversations.values());
        list.sort((a, b) -> Long.compare(b.lastMsgOrderSeq, a.lastMsgOrderSeq));
        return list;
    }

    void clear() {
        conversations.clear();
    }

    public void clearUnread(String channelID, byte channelType) {
        WKUIConversationMsg conversation = conversations.get(channelType + "/" + channelID);
        if (conversation != null) {
            conversation.unreadCount = 0;
        }
    }
}
