/*
 * Registers what the chat needs at start-up and declares no initializer that must run first. It
 * adds the two wallet content types to the IM message manager, and one row provider per message
 * type under ChatAdapter.PROVIDERS. It also adds the two endpoints and a channel-info listener.
 */
package com.chat.uikit.chat;

import android.content.Context;
import android.content.Intent;

import com.chat.base.act.VideoPlayActivity;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.galbedex.wallet.RedPacketContent;
import com.galbedex.wallet.RedPacketMessageProvider;
import com.galbedex.wallet.TransferContent;
import com.galbedex.wallet.TransferMessageProvider;
import com.xinbida.wukongim.WKIM;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import app.chat.ui.EmojiTextProvider;
import app.chat.ui.EmptyMsgProvider;
import app.chat.ui.ProgressMsgProvider;
import app.chat.ui.VideoMsgProvider;
import app.module.ComponentInitializer;
import chat.ChatViewRequest;
import endpoint.EndpointManager;
import group.invite.InviteMessageProvider;
import model.GroupModel;
import z3.VideoPlayEvent;

/**
 * Starts the chat: the wallet message contents, the chat rows, "chat_show_chat_view" (opens a
 * chat), "play_video" (plays a video from a chat row), and the IM channel fetch, which asks the
 * server and caches the answer.
 */
public final class ChatInitializer implements ComponentInitializer {
    @Override
    public List<Class<? extends ComponentInitializer>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        WKIM.getInstance().getMsgManager().registerContentMsg(RedPacketContent.class);
        WKIM.getInstance().getMsgManager().registerContentMsg(TransferContent.class);
        row(-14, EmojiTextProvider::new);
        // Type -12 equals ChatAdapter.PLACEHOLDER_TYPE, so a message of a type with no row of its
        // own is drawn by EmptyMsgProvider.
        row(-12, EmptyMsgProvider::new);
        row(-6, ProgressMsgProvider::new);
        row(5, VideoMsgProvider::new);
        row(1009, InviteMessageProvider::new);
        row(21, RedPacketMessageProvider::new);
        row(22, TransferMessageProvider::new);
        EndpointManager endpoints = EndpointManager.getInstance();
        // The request must be a ChatViewRequest; the handler returns null.
        endpoints.register("chat_show_chat_view", request -> {
            ChatActivity.start((ChatViewRequest) request);
            return null;
        });
        // The param must be a VideoPlayEvent, whose url is passed to the player as the "url"
        // extra.
        endpoints.register("play_video", param -> {
            VideoPlayEvent event = (VideoPlayEvent) param;
            event.activity.startActivity(new Intent(event.activity, VideoPlayActivity.class).putExtra("url", event.url));
            return null;
        });
        WKIM.getInstance().getChannelManager().addOnGetChannelInfoListener((channelId, channelType) -> {
            GroupModel.getInstance().getChannelInfo(channelId, channelType, (code, msg, info) -> {
            });
            // The listener returns null without waiting for GroupModel's answer.
            return null;
        });
        return null;
    }

    /**
     * Each type gets the key "chat_msg_item_" plus the type. The supplier runs on each invoke, so
     * each ChatAdapter gets its own provider instances.
     */
    private static void row(int type, Supplier<WKChatBaseProvider> provider) {
        EndpointManager.getInstance().registerInCategory("chat_msg_item_" + type, ChatAdapter.PROVIDERS, type,
                param -> provider.get());
    }
}
