/*
 * Lists every conversation the IM SDK's conversation manager returns, one row each, and opens the
 * tapped chat through the endpoint registry. onResume rebuilds the rows from the SDK and registers
 * a channel-info listener under the key "choose_chat" that redraws matching rows. onPause removes
 * that listener, so the two calls must stay paired.
 */
package com.chat.uikit.chat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galbedex.app.R;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKUIConversationMsg;

import java.util.ArrayList;
import java.util.List;

import app.ui.choose.ChooseChatAdapter;
import chat.ChatViewRequest;
import endpoint.EndpointManager;

/**
 * The conversations, latest first, each marked when it has unread messages; a tap opens that chat.
 */
public class ChooseChatActivity extends AppCompatActivity {
    /** One conversation of the list. */
    public static class ChatItem {
        public boolean isChecked;
        public boolean showUnread;
        public boolean disableEdit;
        public WKUIConversationMsg uiConversationMsg;

        public ChatItem(WKUIConversationMsg uiConversationMsg) {
            this.uiConversationMsg = uiConversationMsg;
            // Fixed when the item is built: a conversation with unreadCount 3 shows the mark, one
            // with 0 does not. A later change to the count shows only after the next resume
            // rebuilds the list.
            this.showUnread = uiConversationMsg.unreadCount > 0;
        }
    }

    private ChooseChatAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_chat);
        adapter = new ChooseChatAdapter(new ArrayList<>());
        adapter.setOnItemClickListener((baseQuickAdapter, view, position) -> {
            // The position indexes the adapter's current data, which onResume replaces as a whole,
            // so the tapped row and the conversation read here come from the same list.
            WKUIConversationMsg conversation = adapter.getData().get(position).uiConversationMsg;
            EndpointManager.getInstance().invoke("chat_show_chat_view",
                    new ChatViewRequest(this, conversation.channelID, conversation.channelType, 0L, false));
        });
        RecyclerView list = findViewById(R.id.choose_chat_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<ChatItem> items = new ArrayList<>();
        for (WKUIConversationMsg conversation : WKIM.getInstance().getConversationManager().getAll()) {
            items.add(new ChatItem(conversation));
        }
        // Building a fresh list on each resume picks up conversations and unread counts that
        // changed while the screen was away.
        adapter.setList(items);
        // A channel's details that arrive while the list is shown redraw its row.
        WKIM.getInstance().getChannelManager().addOnRefreshChannelInfo("choose_chat", (channel, isEnd) -> {
            // Every row is scanned rather than stopping at the first hit, so each row whose
            // channel has the same ID and type is redrawn.
            for (int i = 0; i < adapter.getData().size(); i++) {
                WKUIConversationMsg conversation = adapter.getData().get(i).uiConversationMsg;
                if (conversation.channelType == channel.channelType && conversation.channelID.equals(channel.channelID)) {
                    adapter.notifyItemChanged(i);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing under the same key used in onResume stops row redraws while the screen is not
        // resumed; the next resume registers the listener again.
        WKIM.getInstance().getChannelManager().removeRefreshChannelInfo("choose_chat");
    }
}
