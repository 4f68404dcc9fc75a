/*
 * Checks the conversation picker reached from the home screen: one channel is named locally, the
 * other only on the server, and each gets an unread message. The row for the named channel must
 * show its name and unread badge, tapping it must start ChatActivity for that channel, and the
 * other channel's name must be fetched into the channel cache while rows bind. The last step
 * rebinds a row to an unknown, read conversation and checks the old name and badge are cleared.
 */
package com.chat.uikit.chat;

import static testing.MainLooper.await;
import static com.chat.uikit.chat.ChatActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.config.ConfigManager;
import com.galbedex.app.R;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKUIConversationMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import app.HomeActivity;
import app.ui.choose.ChooseChatAdapter;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseChatActivityTest {
    @Test
    public void homeEntryListsTheConversationsAndATapOpensTheChat() throws Exception {
        ApiServer server = ApiServer.start();
        String uid = UUID.randomUUID().toString();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
        String named = UUID.randomUUID().toString();
        String unnamed = UUID.randomUUID().toString();
        // Saved in the local channel cache with a name, so its row needs no server call.
        WKChannel channel = new WKChannel(named, (byte) 2);
        channel.channelName = "读书会";
        WKIM.getInstance().getChannelManager().saveOrUpdateChannel(channel);
        // Exists only on the server, so its name can reach the cache only by a fetch.
        server.chat.createGroup(unnamed, "跑步群", uid);
        save(named, 1, -14, "friend", "{\"type\":-14,\"content\":\"在吗\"}");
        save(unnamed, 1, -14, "friend", "{\"type\":-14,\"content\":\"早\"}");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup entries = home.findViewById(R.id.home_entries);
        // Every home entry whose text is the conversations label is clicked.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if ("会话".contentEquals(((TextView) entries.getChildAt(i)).getText())) {
                entries.getChildAt(i).performClick();
            }
        }
        // The intent HomeActivity started is the one used to build the picker.
        Intent choose = shadowOf(home).getNextStartedActivity();
        ChooseChatActivity activity = Robolectric.buildActivity(ChooseChatActivity.class, choose).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The unnamed channel's row fetched its name from the server into the channel cache.
        await(() -> WKIM.getInstance().getChannelManager().getChannel(unnamed, (byte) 2) != null);
        assertEquals("跑步群", WKIM.getInstance().getChannelManager().getChannel(unnamed, (byte) 2).channelName);

        RecyclerView list = activity.findViewById(R.id.choose_chat_list);
        List<ChooseChatActivity.ChatItem> items = ((ChooseChatAdapter) list.getAdapter()).getData();
        // Stays -1 if the channel is missing, which would make the scroll and holder lookup fail;
        // with duplicates the last match wins.
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uiConversationMsg.channelID.equals(named)) {
                position = i;
            }
        }
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        assertEquals("读书会", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        // The message from friend was never read, so the badge shows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.unreadTv).getVisibility());
        row.performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(named, chat.getStringExtra("channel_id"));

        // The row bound again to a read conversation whose channel is not loaded yet keeps
        // neither the name nor the badge.
        items.set(position, new ChooseChatActivity.ChatItem(new WKUIConversationMsg(UUID.randomUUID().toString(), (byte) 2)));
        // Binding the same holder again reuses row, so the asserts below read the rebound views.
        list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(position), position);
        assertEquals("", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.unreadTv).getVisibility());
    }
}
