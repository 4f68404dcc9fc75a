/*
 * Drives ChatActivity under Robolectric against a local ApiServer: each test signs a fresh user
 * in, stores messages locally with save or lets the server send them, opens the chat the way other
 * screens do, and checks rows, taps and started activities. The static helpers open, row and save
 * are also used by other screens' tests, so changing them changes those tests too. Opening first
 * builds a WKWebViewActivity only so there is an activity to start the chat from; the intent it
 * started is then fed to a new ChatActivity.
 */
package com.chat.uikit.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.act.VideoPlayActivity;
import com.chat.base.act.WKWebViewActivity;
import com.chat.base.config.ConfigManager;
import com.chat.base.net.route.RouteHealthTracker;
import com.chat.base.ui.components.NormalClickableSpan;
import com.galbedex.app.R;
import com.galbedex.wallet.WalletRedPacketDetailActivity;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import actions.ActionRunnable;
import app.chat.ui.PairListAdapter;
import app.ui.choose.ChooseChatAdapter;
import app.util.ViewUtils;
import chat.ChatFunctionEntry;
import chat.ChatViewRequest;
import endpoint.EndpointManager;
import server.ApiServer;
import testing.Session;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private ApiServer server;
    /**
     * JUnit makes a new instance for every test method, so each test gets its own user and channel
     * ids and does not share stored messages with other tests.
     */
    private final String uid = UUID.randomUUID().toString();
    private final String group = UUID.randomUUID().toString();

    @Before
    public void signIn() throws Exception {
        // A new server per test; the session token it opens for uid becomes the app's token.
        server = ApiServer.start();
        ConfigManager.getInstance().setToken(server.openSession(uid));
        ConfigManager.getInstance().setUid(uid);
    }

    /**
     * Stores one message in channel type 2 with seq used as message seq, client seq and message
     * id, and channel-seq as client number, so seq 3 in channel g gives client number g-3 and ids
     * stay distinct per seq. The message is returned so a caller can set further fields on it.
     */
    public static WKMsg save(String channel, long seq, int type, String from, String content) {
        WKMsg msg = new WKMsg();
        msg.channelID = channel;
        msg.channelType = 2;
        msg.messageSeq = seq;
        msg.clientSeq = seq;
        msg.clientMsgNO = channel + "-" + seq;
        msg.messageID = String.valueOf(seq);
        msg.type = type;
        msg.fromUID = from;
        msg.content = content;
        WKIM.getInstance().getMsgManager().saveMsg(msg);
        return msg;
    }

    /** The chat that "chat_show_chat_view" opens from another screen. */
    public static ChatActivity open(String channel, long orderSeq) {
        ChatActivity chat = openController(channel, orderSeq).get();
        // Idling the main looper runs what opening posted, so the rows are bound before the caller
        // inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /**
     * Returns the controller rather than the activity so a test can drive later lifecycle steps
     * such as pause and stop.
     */
    private static ActivityController<ChatActivity> openController(String channel, long orderSeq) {
        Activity from = Robolectric.buildActivity(WKWebViewActivity.class).setup().get();
        // Goes through the endpoint that other screens call, so the test covers that route as well
        // as the chat.
        EndpointManager.getInstance().invoke("chat_show_chat_view", new ChatViewRequest(from, channel, (byte) 2, orderSeq, false));
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** The chat of that channel and type, with its function panel shown. */
    public static ChatActivity openPanel(String channel, byte type) {
        Activity from = Robolectric.buildActivity(WKWebViewActivity.class).setup().get();
        // Unlike open, this starts the chat through ChatActivity.start directly, then taps
        // chat_more so the panel is shown.
        ChatActivity.start(new ChatViewRequest(from, channel, type, 0, false));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        chat.findViewById(R.id.chat_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** The shown panel's entry of that title, or null. */
    public static View panelEntry(ChatActivity chat, String title) {
        RecyclerView panel = chat.findViewById(R.id.chat_panel);
        // Only attached child views are searched, so an entry not laid out yet is reported as
        // null.
        for (int i = 0; i < panel.getChildCount(); i++) {
            View entry = panel.getChildAt(i);
            if (title.equals(((TextView) entry.findViewById(R.id.function_title)).getText().toString())) {
                return entry.findViewById(R.id.function_item);
            }
        }
        return null;
    }

    public static View row(ChatActivity chat, int position) {
        RecyclerView list = chat.findViewById(R.id.chat_messages);
        // Scrolling then idling lays the row out; findViewHolderForAdapterPosition yields null for
        // a position that is not laid out, which would end in a NullPointerException here.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The number of messages the chat shows. */
    public static int items(ChatActivity chat) {
        // Counts adapter items, not only the rows on screen.
        return ((RecyclerView) chat.findViewById(R.id.chat_messages)).getAdapter().getItemCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheChannelMessagesThroughTheirRows() throws Exception {
        // The sender's name comes with the group's members from the server.
        String friend = server.login.addUser("136" + uid.hashCode(), "小明");
        server.chat.createGroup(group, "读书会", uid, friend);
        // Seqs 1 to 5 become adapter positions 0 to 4, which the asserts below read by position.
        save(group, 1, -14, friend, "{\"type\":-14,\"content\":\"你好\"}");
        save(group, 2, 1, friend, "{\"type\":1,\"content\":\"没有自己的行\"}");
        save(group, 3, -6, uid, "{}");
        save(group, 4, 21, friend, "{\"type\":21,\"content\":\"\",\"business_id\":\"rp1\"}");
        save(group, 5, 22, friend, "{\"type\":22,\"content\":\"饭钱\",\"business_id\":\"\"}");

        ChatActivity chat = open(group, 0);
        assertEquals(5, items(chat));
        // The name is filled in only once the member list arrives, so the test waits for it before
        // checking row 0.
        await(() -> text(row(chat, 0), R.id.chat_from_name).equals("小明"));
        View textRow = row(chat, 0);
        assertEquals("你好", text(textRow, R.id.chat_text));
        assertEquals(chat.getColor(R.color.chat_received_text), ((TextView) textRow.findViewById(R.id.chat_text)).getCurrentTextColor());
        // A type 1 message has no row layout of its own: row 1 is itself a TextView holding the
        // unsupported-message string.
        assertEquals(chat.getString(R.string.chat_msg_unsupported), ((TextView) row(chat, 1)).getText().toString());
        // The type -6 row sent by uid has a progress view measured at 50 dp, rounded up to pixels.
        assertEquals(ViewUtils.dpToPxCeil(50), row(chat, 2).findViewById(R.id.chat_progress).getMeasuredWidth());

        View redPacket = row(chat, 3);
        assertEquals("福", text(redPacket, R.id.wallet_icon));
        assertEquals("恭喜发财，大吉大利", text(redPacket, R.id.wallet_desc));
        assertEquals("领取红包", text(redPacket, R.id.wallet_action));
        // Row 4 has an empty business_id, so it shows the invalid title and tapping its card
        // starts nothing.
        View invalid = row(chat, 4);
        assertEquals("资金消息格式无效", text(invalid, R.id.wallet_title));
        invalid.findViewById(R.id.wallet_card).performClick();
        assertNull(shadowOf(chat).getNextStartedActivity());
        // The valid card opens the red packet detail with its business_id passed on.
        redPacket.findViewById(R.id.wallet_card).performClick();
        Intent detail = shadowOf(chat).getNextStartedActivity();
        assertEquals(WalletRedPacketDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("rp1", detail.getStringExtra("business_id"));
    }

    @Test
    public void aMessageTheServerSendsAppearsInTheOpenChatAndInTheConversationsAsRead() throws Exception {
        Session.signIn(server, uid);
        server.chat.createGroup(group, "读书会", uid, "friend");
        // The controller is kept so the chat can be paused and stopped after the message arrives.
        ActivityController<ChatActivity> reading = openController(group, 0);
        ChatActivity chat = reading.get();
        server.chat.send(group, 2, "friend", -14, "{\"type\":-14,\"content\":\"新消息\"}");
        // The message comes from the server, not from save, so the list fills only after it is
        // delivered.
        await(() -> items(chat) == 1);
        assertEquals("新消息", text(row(chat, 0), R.id.chat_text));
        // Leaving the chat: what arrived while it was open has been read.
        reading.pause().stop();
        // A new ChooseChatActivity lists the conversations; the test expects this group first and
        // without the unread mark.
        RecyclerView list = Robolectric.buildActivity(ChooseChatActivity.class).setup().get().findViewById(R.id.choose_chat_list);
        ChooseChatActivity.ChatItem item = ((ChooseChatAdapter) list.getAdapter()).getData().get(0);
        assertEquals(group, item.uiConversationMsg.channelID);
        assertFalse(item.showUnread);
    }

    @Test
    public void videoRowShowsDurationAndUploadAndItsTapPlaysTheVideo() {
        save(group, 1, 5, "friend", "{\"type\":5,\"url\":\"videos/a.mp4\",\"cover\":\"\",\"second\":125,\"width\":320,\"height\":240}");
        // uid's own video with an empty url is row 1; row 0 is the friend's 125-second video.
        save(group, 2, 5, uid, "{\"type\":5,\"url\":\"\",\"second\":3}");
        ChatActivity chat = open(group, 0);
        // Still uploading: the progress shows.
        assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.progressView).getVisibility());
        View video = row(chat, 0);
        // 125 seconds shows as 2 minutes and 5 seconds, each zero-padded to two digits.
        assertEquals("02:05", text(video, R.id.durationTv));
        assertEquals(View.GONE, video.findViewById(R.id.progressView).getVisibility());
        video.findViewById(R.id.imageView).performClick();
        Intent play = shadowOf(chat).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
        // The relative url from the message content is expected back prefixed with the API base.
        assertEquals("https://api.galbedex.test/v1/videos/a.mp4", play.getStringExtra("url"));
    }

    @Test
    public void inviteRowOpensTheUrlTheServerGivesThroughTheOtherRouteWhenItsRouteFails() throws Exception {
        server.chat.createGroup(group, "读书会", uid);
        String inviteNo = server.chat.createInvite(group);
        save(group, 1, 1009, "friend", "{\"type\":1009,\"content\":\"小明邀请你加入群聊\",\"invite_no\":\"" + inviteNo + "\"}");
        ChatActivity chat = open(group, 0);
        TextView content = row(chat, 0).findViewById(R.id.contentTv);
        Spanned text = (Spanned) content.getText();
        // The invite link text follows the message content, and the text holds the
        // NormalClickableSpan tapped below.
        assertEquals("小明邀请你加入群聊" + chat.getString(R.string.invite_link_text), text.toString());
        // The start's route manifest is in, with both routes healthy (earlier tests failed some) and
        // api-a selected; from now on api-a answers 502.
        RouteHealthTracker routes = RouteHealthTracker.getInstance();
        await(() -> routes.getRouteHandle() != null);
        routes.clearRouteFailure("api-b");
        routes.clearRouteFailure("api-a");
        server.routeHosts.outages.put("api-a.galbedex.test", 502);
        try {
            text.getSpans(0, text.length(), NormalClickableSpan.class)[0].onClick(content);
            // peek leaves the started intent in place, so getNextStartedActivity below still
            // returns it.
            await(() -> shadowOf(chat).peekNextStartedActivity() != null);
        } finally {
            // The outage is removed in finally so later tests start with api-a answering again.
            server.routeHosts.outages.remove("api-a.galbedex.test");
        }
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(WKWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The expected host is api-b, the route left after api-a failed.
        assertEquals("https://api-b.galbedex.test/v1/group/invite/page?invite_no=" + inviteNo, web.getStringExtra("url"));
    }

    @Test
    public void opensAtTheMessageOfTheOrderSeqAskedFor() {
        // Forty messages, so the list has to scroll to reach the one asked for.
        for (int seq = 1; seq <= 40; seq++) {
            save(group, seq, -14, "friend", "{\"type\":-14,\"content\":\"第" + seq + "条\"}");
        }
        // The order seq of message 31, which save placed at adapter position 30.
        long orderSeq = WKIM.getInstance().getMsgManager().getMessageOrderSeq(31, group, (byte) 2);
        ChatActivity chat = open(group, orderSeq);
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) chat.findViewById(R.id.chat_messages)).getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() <= 30 && 30 <= layout.findLastVisibleItemPosition());
        // A first visible position above 0 shows the list actually scrolled rather than staying at
        // the top.
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void functionPanelHoldsTheEntriesOtherAreasRegister() {
        // A one-element array so the lambda can record the channel id of the request it was built
        // for.
        String[] ranIn = new String[1];
        // The factory gets the ChatViewRequest of the opened chat and returns the entry the panel
        // shows.
        EndpointManager.getInstance().registerInCategory("test_panel_entry", ChatFunctionEntry.CATEGORY, 0, param -> {
            ChatViewRequest request = (ChatViewRequest) param;
            return new ChatFunctionEntry(R.drawable.default_cover, "测试", new ActionRunnable(() -> ranIn[0] = request.channelId));
        });
        ChatActivity chat = open(group, 0);
        View more = chat.findViewById(R.id.chat_more);
        RecyclerView panel = chat.findViewById(R.id.chat_panel);
        // The panel stays hidden until chat_more is tapped.
        assertFalse(panel.isShown());
        more.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View entry = panel.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("测试", ((TextView) entry.findViewById(R.id.function_title)).getText().toString());
        entry.findViewById(R.id.function_item).performClick();
        // The entry's action ran with the request of this chat, so the channel id matches.
        assertEquals(group, ranIn[0]);
        // With its listener cleared, a tap does nothing.
        ((PairListAdapter) panel.getAdapter()).setClickListener(null);
        entry.findViewById(R.id.function_item).performClick();
    }
}
