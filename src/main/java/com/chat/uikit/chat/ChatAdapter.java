package com.chat.uikit.chat;

import com.chad.library.adapter.base.BaseProviderMultiAdapter;
import com.chat.base.msgitem.WKChatBaseProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import d4.ChatMsgItemEntity;
import endpoint.EndpointManager;

/**
 * The chat list: one row provider per message type, each from a handler of the registry category
 * PROVIDERS (a new provider each call); a message of a type with no row shows the placeholder row.
 */
public class ChatAdapter extends BaseProviderMultiAdapter<ChatMsgItemEntity> {
    public static final String PROVIDERS = "chat_msg_item_provider";
    static final int PLACEHOLDER_TYPE = -12;

    private final Set<Integer> types = new HashSet<>();

    public ChatAdapter() {
        for (Object provider : EndpointManager.getInstance().invokes(PROVIDERS, null)) {
            WKChatBaseProvider row = (WKChatBaseProvider) provider;
            addItemProvider(row);
            types.add(row.getItemViewType());
        }
    }

    @Override
    protected int getItemType(List<? extends ChatMsgItemEntity> data, int position) {
        int type = data.get(position).message.type;
        return types.contains(type) ? type : PLACEHOLDER_TYPE;
    }
}
