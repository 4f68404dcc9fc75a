/*
 * Registers two entries in the chat function category when the component is created: a red-packet
 * entry for every chat, and a transfer entry only when the chat's channel type is 1. Both open
 * WalletP2PSendActivity with the kind, the channel id and the channel type as extras. It declares
 * no dependencies, and create returns null.
 */
package com.galbedex.wallet;

import android.content.Context;
import android.content.Intent;

import com.galbedex.app.R;

import java.util.Collections;
import java.util.List;

import actions.ActionRunnable;
import app.module.ComponentInitializer;
import chat.ChatFunctionEntry;
import chat.ChatViewRequest;
import endpoint.EndpointManager;

/**
 * Starts the wallet's chat entries: a red packet into any chat and a transfer into a one-to-one
 * chat (the send screen takes no transfer into a group), both through WalletP2PSendActivity.
 */
public final class WalletInitializer implements ComponentInitializer {
    @Override
    public List<Class<? extends ComponentInitializer>> dependencies() {
        return Collections.emptyList();
    }

    @Override
    public Object create(Context context) {
        EndpointManager.getInstance().registerInCategory("wallet_red_packet", ChatFunctionEntry.CATEGORY, 20,
                param -> entry((ChatViewRequest) param, R.drawable.wallet_card_red_packet, "红包", "red_packet"));
        EndpointManager.getInstance().registerInCategory("wallet_transfer", ChatFunctionEntry.CATEGORY, 21, param -> {
            ChatViewRequest chat = (ChatViewRequest) param;
            // Returning null for any other channel type leaves the transfer entry out of that
            // chat.
            return chat.channelType == 1 ? entry(chat, R.drawable.wallet_card_transfer, "转账", "transfer") : null;
        });
        return null;
    }

    private static ChatFunctionEntry entry(ChatViewRequest chat, int icon, String title, String kind) {
        return new ChatFunctionEntry(icon, title, new ActionRunnable(() -> chat.activity.startActivity(
                new Intent(chat.activity, WalletP2PSendActivity.class).putExtra("kind", kind)
                        .putExtra("channel_id", chat.channelId).putExtra("channel_type", (int) chat.channelType))));
    }
}
