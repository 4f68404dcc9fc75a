// Stand-in for the IM SDK's message store: messages in memory, content types by number. A message
// that arrives (receive: from the connection's poll of the IM server, as from the socket) is stored
// when it has a channel and given to the new-message listeners on the main thread; a signalling
// message has no channel and only goes to the listeners. Video content is built in; each stored
// message updates its channel's conversation.
package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKMsg;
import com.xinbida.wukongim.msgmodel.WKMessageContent;
import com.xinbida.wukongim.msgmodel.WKVideoContent;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MsgManager {
    public interface INewMsgListener {
        void newMsg(List<WKMsg> list);
    }

    private final Map<String, INewMsgListener> newMsgListeners = new ConcurrentHashMap<>();
    private final Map<Integer, Class<? extends WKMessageContent>> contentTypes = new ConcurrentHashMap<>();
    private final List<WKMsg> messages = new CopyOnWriteArrayList<>();
    private final ConversationManager conversations;

    public MsgManager(ConversationManager conversations) {
        this.conversations = conversations;
        registerContentMsg(WKVideoContent.class);
    }

    /** Registers a content class; its no-argument constructor sets its type. */
    public void registerContentMsg(Class<? extends WKMessageContent> contentClass) {
        contentTypes.put(newContent(contentClass).type, contentClass);
    }

    /**
     * Stores a message, decoding its JSON content with the class registered for its type unless
     * it already holds its content object.
     */
    public void saveMsg(WKMsg msg) {
        Class<? extends WKMessageContent> contentClass = contentTypes.get(msg.type);
        if (msg.baseContentMsgModel == null && contentClass != null && msg.content != null) {
            try {
                msg.baseContentMsgModel = newContent(contentClass).decodeMsg(new JSONObject(msg.content));
            } catch (JSONException ignored) {
            }
        }
        if (msg.orderSeq == 0) {
            msg.orderSeq = msg.messageSeq * 1000;
        }
        messages.add(msg);
        conversations.onMessage(msg);
    }

    /** The channel's messages, oldest first by order seq. */
    public List<WKMsg> getChannelMessages(String channelID, byte channelType) {
        List<WKMsg> list = new ArrayList<>();
        for (WKMsg msg : messages) {
            if (msg.channelType == channelType && channelID.equals(msg.channelID)) {
                list.add(msg);
            }
        }
        list.sort(Comparator.comparingLong(msg -> msg.orderSeq));
        return list;
    }

    public void addOnNewMsgListener(String key, INewMsgListener listener) {
        newMsgListeners.put(key, listener);
    }

    /** A message that arrived from the IM server, or one made on this device. */
    public void receive(WKMsg msg) {
        if (msg.channelID != null) {
            saveMsg(msg);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (INewMsgListener listener : newMsgListeners.values()) {
                listener.newMsg(Collections.singletonList(msg));
            }
        });
    }

    /** Empties the store and its conversations (another account signs in). */
    public void clear() {
        messages.clear();
        conversations.clear();
    }

    /** The local order of the message with that server seq; an unknown one gets seq * 1000. */
    public long getMessageOrderSeq(long messageSeq, String channelID, byte channelType) {
        for (WKMsg msg : messages) {
            if (msg.messageSeq == messageSeq && msg.channelType == channelType && channelID.equals(msg.channelID)) {
                return msg.orderSeq;
            }
        }
        return messageSeq * 1000;
    }

    private static WKMessageContent newContent(Class<? extends WKMessageContent> contentClass) {
        try {
            return contentClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(contentClass.getName(), e);
        }
    }
}
