/*
 * Follows a tap on a sender's name in a group chat into SearchWithMemberActivity, which lists that
 * member's messages from the server newest first, twenty per page. The test checks paging, a
 * failed page load while uid is out of the group, the retry after uid is added back, and that
 * tapping a result opens the chat at that message's order seq.
 */
package com.chat.uikit.chat.search.member;

import static testing.MainLooper.await;
import static com.chat.uikit.chat.ChatActivityTest.open;
import static com.chat.uikit.chat.ChatActivityTest.row;
import static com.chat.uikit.chat.ChatActivityTest.save;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.config.ConfigManager;
import com.chat.uikit.chat.ChatActivity;
import com.galbedex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SearchWithMemberActivityTest {
    @Test
    public void senderNameListsTheMembersMessagesPagedAndATapOpensTheChatThere() throws Exception {
        ApiServer server = ApiServer.start();
        String uid = UUID.randomUUID().toString();
        String group = UUID.randomUUID().toString();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
        String m1 = server.login.addUser("138" + uid.hashCode(), "小红");
        server.chat.createGroup(group, "读书会", uid, m1, "m2");
        for (int seq = 1; seq <= 28; seq++) {
            // Seqs 1 to 25 are from m1 and 26 to 28 from m2, so m1 has 25 messages on the server.
            String from = seq <= 25 ? m1 : "m2";
            String content = "{\"type\":1,\"content\":\"消息" + seq + "\"}";
            server.chat.addMessage(group, 2, from, seq, 1, content);
            // Local order seq is seq times 10 plus 1, so message 3 gets 31.
            save(group, seq, 1, from, content).orderSeq = seq * 10 + 1;
        }
        // Saved only locally, so it is row 28, the newest, in the chat but not a search result.
        save(group, 29, -14, m1, "{\"type\":-14,\"content\":\"最新\"}");

        ChatActivity chat = open(group, 0);
        // The group's members, with their names, come from the server.
        await(() -> ((TextView) row(chat, 28).findViewById(R.id.chat_from_name)).getText().toString().equals("小红"));
        row(chat, 28).findViewById(R.id.chat_from_name).performClick();
        Intent intent = shadowOf(chat).getNextStartedActivity();
        assertEquals(m1, intent.getStringExtra("fromUID"));

        SearchWithMemberActivity search = Robolectric.buildActivity(SearchWithMemberActivity.class, intent).setup().get();
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // The first page holds 20 of m1's 25 messages.
        await(() -> list.getAdapter().getItemCount() == 20);
        // Out of the group for a moment: loading the second page fails, and the next try loads it.
        server.chat.createGroup(group, "读书会", m1, "m2");
        list.scrollToPosition(19);
        await(() -> "不在该群聊中".equals(ShadowToast.getTextOfLatestToast()));
        server.chat.createGroup(group, "读书会", uid, m1, "m2");
        // Scrolling away and back makes position 19 come into view anew, which asks for the page
        // once more.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling to the end of the first page loads the second.
        list.scrollToPosition(19);
        // 25 is all of m1's messages, so the second page held the remaining 5.
        await(() -> list.getAdapter().getItemCount() == 25);

        // Newest first: position 22 is message 3.
        list.scrollToPosition(22);
        shadowOf(Looper.getMainLooper()).idle();
        TextView content = list.findViewHolderForAdapterPosition(22).itemView.findViewById(R.id.search_content);
        assertEquals("消息3", content.getText().toString());
        assertEquals("小红", ((TextView) list.findViewHolderForAdapterPosition(22).itemView.findViewById(R.id.nameTextView)).getText().toString());
        list.findViewHolderForAdapterPosition(22).itemView.performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(group, opened.getStringExtra("channel_id"));
        // Message 3's order seq is 3 × 10 + 1 = 31, as set by the save loop.
        assertEquals(31L, opened.getLongExtra("order_seq", 0));
    }
}
