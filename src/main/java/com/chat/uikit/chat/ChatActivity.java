/*
 * Shows one channel's messages. onCreate reads the channel id, type and order seq from the intent
 * that start builds, and titles the screen from the channel. It loads the stored messages into a
 * ChatAdapter and scrolls to the wanted one. It then listens under the key "chat_screen" for new
 * messages and for refreshed info about this channel, and for channel type 2 it asks for fresh
 * info. Last, it builds the function panel from the registry's answers.
 */
package com.chat.uikit.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.uikit.chat.search.member.SearchWithMemberActivity;
import com.galbedex.app.R;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKMsg;

import java.util.ArrayList;
import java.util.List;

import app.chat.ui.PairListAdapter;
import chat.ChatFunctionEntry;
import chat.ChatViewRequest;
import d4.ChatMsgItemEntity;
import endpoint.EndpointManager;

/**
 * One channel's messages from the IM store, scrolled to the message of the order seq asked for
 * (the latest for 0), with the function panel that other areas fill through the registry. A
 * sender's name opens that member's messages in the group.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * These two identify the open channel; they are set in onCreate and read by the listeners and
     * onPause.
     */
    private String channelId;
    private byte channelType;

    /** Opens the chat that request names ("chat_show_chat_view"). */
    public static void start(ChatViewRequest request) {
        // The extra keys must match the ones onCreate reads.
        Intent intent = new Intent(request.activity, ChatActivity.class)
                .putExtra("channel_id", request.channelId)
                .putExtra("channel_type", request.channelType)
                .putExtra("order_seq", request.orderSeq);
        if (request.isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        request.activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        channelId = getIntent().getStringExtra("channel_id");
        // A missing channel type is read as 1.
        channelType = getIntent().getByteExtra("channel_type", (byte) 1);
        long orderSeq = getIntent().getLongExtra("order_seq", 0L);

        WKChannel channel = WKIM.getInstance().getChannelManager().getChannel(channelId, channelType);
        // The remark is preferred over the name. With no stored channel, or neither value set, the
        // title falls back to the channel id.
        String title = channel == null ? null : TextUtils.isEmpty(channel.channelRemark) ? channel.channelName : channel.channelRemark;
        ((TextView) findViewById(R.id.chat_title)).setText(TextUtils.isEmpty(title) ? channelId : title);
        WKIM.getInstance().getConversationManager().clearUnread(channelId, channelType);

        List<ChatMsgItemEntity> items = new ArrayList<>();
        // -1 means no message has matched yet. In list order, the first message whose order seq is
        // at least the one asked for is picked: with seqs 10, 20 and 30 and 15 asked for, index 1
        // is picked. An asked seq of 0 never matches.
        int shown = -1;
        for (WKMsg msg : WKIM.getInstance().getMsgManager().getChannelMessages(channelId, channelType)) {
            if (shown < 0 && orderSeq > 0 && msg.orderSeq >= orderSeq) {
                shown = items.size();
            }
            items.add(new ChatMsgItemEntity(msg));
        }
        ChatAdapter adapter = new ChatAdapter();
        adapter.setList(items);
        // A sender's name lists that member's messages in the group.
        adapter.addChildClickViewIds(R.id.chat_from_name);
        // The position indexes the adapter's data, so the tapped row's own message gives the
        // channel and the sender.
        adapter.setOnItemChildClickListener((baseQuickAdapter, view, position) -> {
            WKMsg msg = adapter.getData().get(position).message;
            startActivity(new Intent(this, SearchWithMemberActivity.class)
                    .putExtra("channelID", msg.channelID).putExtra("fromUID", msg.fromUID));
        });
        RecyclerView messages = findViewById(R.id.chat_messages);
        messages.setLayoutManager(new LinearLayoutManager(this));
        messages.setAdapter(adapter);
        // With no match, the list scrolls to the last message; an empty list scrolls to 0.
        messages.scrollToPosition(shown >= 0 ? shown : Math.max(0, items.size() - 1));
        // A message of this channel that arrives or is made here while the chat is open joins the list.
        WKIM.getInstance().getMsgManager().addOnNewMsgListener("chat_screen", list -> {
            for (WKMsg msg : list) {
                // Messages from other channels are dropped; each one kept is appended and scrolled
                // into view.
                if (msg.channelType == channelType && channelId.equals(msg.channelID)) {
                    adapter.addData(new ChatMsgItemEntity(msg));
                    messages.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });

        // The group's details and members, asked of the server, redraw the rows (senders' names).
        WKIM.getInstance().getChannelManager().addOnRefreshChannelInfo("chat_screen", (refreshed, isEnd) -> {
            if (refreshed.channelType == channelType && channelId.equals(refreshed.channelID)) {
                // The whole list is redrawn, because any row may show a sender whose details
                // changed.
                adapter.notifyDataSetChanged();
            }
        });
        // The refresh listener is already registered by this point, so a refresh that follows this
        // fetch reaches it.
        if (channelType == 2) {
            WKIM.getInstance().getChannelManager().fetchChannelInfo(channelId, channelType);
        }

        setupFunctionPanel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The messages that arrived while the chat was open have been read.
        WKIM.getInstance().getConversationManager().clearUnread(channelId, channelType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This removes the channel-info listener added under "chat_screen".
        WKIM.getInstance().getChannelManager().removeRefreshChannelInfo("chat_screen");
    }

    private void setupFunctionPanel() {
        List<ChatFunctionEntry> entries = new ArrayList<>();
        List<Pair<Integer, String>> pairs = new ArrayList<>();
        // Every handler of the category gets the same request: this chat, with order seq 0 and no
        // new task.
        ChatViewRequest chat = new ChatViewRequest(this, channelId, channelType, 0L, false);
        for (Object answer : EndpointManager.getInstance().invokes(ChatFunctionEntry.CATEGORY, chat)) {
            // Answers of any other type are skipped.
            if (answer instanceof ChatFunctionEntry) {
                ChatFunctionEntry entry = (ChatFunctionEntry) answer;
                entries.add(entry);
                // pairs and entries are filled in step, so a position in the panel indexes the
                // same entry.
                pairs.add(new Pair<>(entry.icon, entry.title));
            }
        }
        View more = findViewById(R.id.chat_more);
        RecyclerView panel = findViewById(R.id.chat_panel);
        // The "more" button is hidden when no area offers a function.
        more.setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        PairListAdapter adapter = new PairListAdapter(this, pairs);
        adapter.setClickListener(position -> entries.get(position).action.run());
        panel.setLayoutManager(new GridLayoutManager(this, 4));
        panel.setAdapter(adapter);
        // Each tap on "more" shows or hides the panel.
        more.setOnClickListener(v -> panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }
}
