/*
 * Exercises the wallet screens end to end under Robolectric against an in-process test server.
 * setUp starts the server, installs a WorkManager running on its own executor and signs in a fresh
 * user. Helpers fund the wallet the way a user would: recharge, voucher upload, submit, then
 * approval on the server. They also set the payment password, walk view trees to find widgets by
 * text or hint, and type the PIN into the latest dialog. Tests drive real screens — wallet home,
 * password, payout cards, recharge, withdrawal, records, and red packets and transfers from chat —
 * and compare what they show with the server's available and frozen balances in cents.
 */
package com.galbedex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.MainLooper.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.chat.ChatActivity;
import com.chat.uikit.chat.ChatActivityTest;
import com.chat.uikit.chat.ChooseChatActivity;
import com.chat.uikit.group.GroupScanConfirmActivity;
import com.galbedex.app.R;
import com.xinbida.wukongim.WKIM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.network.BaseObserver;
import server.ApiServer;
import testing.Session;

@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {
    /**
     * Six-digit payment password set by setUpPayments and typed by pay; wrong-password checks use
     * other six-digit values.
     */
    private static final String PASSWORD = "246810";
    private ApiServer server;
    private Context context;
    private String me;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        context = RuntimeEnvironment.getApplication();
        // WorkManager is replaced by an instance on a single-thread executor so that work the
        // screens enqueue can run during the test.
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // Balance checks against the server below are made for this uid.
        me = Session.signIn(server, UUID.randomUUID().toString());
    }

    /** Runs a facade call; gives {data, failure message}. */
    private static Object[] call(Consumer<WalletApi.Callback> request) throws InterruptedException {
        // Slot 0 holds the data, slot 1 the failure message, and slot 2 becomes true once either
        // callback runs; waiting only on slot 2 lets a success with null data still end the wait.
        Object[] result = new Object[3];
        request.accept(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                result[0] = data;
                result[2] = true;
            }

            @Override
            public void onFailure(String message) {
                result[1] = message;
                result[2] = true;
            }
        });
        await(() -> result[2] != null);
        return result;
    }

    private static Object ok(Consumer<WalletApi.Callback> request) throws InterruptedException {
        // Any failure message fails the test; the data may still be null.
        Object[] result = call(request);
        assertNull(result[1]);
        return result[0];
    }

    private File voucher() throws Exception {
        // A random name keeps vouchers from separate calls apart in the cache directory.
        File file = new File(context.getCacheDir(), UUID.randomUUID() + ".jpg");
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5});
        return file;
    }

    /** Money in the signed-in wallet the way users get it: a recharge with its voucher, approved by the reviewer. */
    private void fund(long cents) throws Exception {
        // Order matters: the recharge needs a method id, the voucher needs the recharge id, and
        // only a submitted recharge is then approved directly on the server.
        String method = ((List<WalletPaymentMethod>) ok(cb -> WalletApi.getInstance().listPaymentMethods(cb))).get(0).id;
        String id = ((WalletRecharge) ok(cb -> WalletApi.getInstance().createRecharge(cents, method, cb))).id;
        String path = voucher().getPath();
        ok(cb -> WalletApi.getInstance().uploadVoucher(id, path, null, cb));
        ok(cb -> WalletApi.getInstance().submitRecharge(id, cb));
        server.wallet.approveRecharge(id);
    }

    private void setUpPayments(long cents) throws Exception {
        fund(cents);
        // Null old password, since this sets the password for the first time.
        ok(cb -> WalletApi.getInstance().setPaymentPassword(null, PASSWORD, cb));
    }

    /** The first view of the type whose text or hint holds the text (any, when null). */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // With text null, any view of the type matches; otherwise the view must be a TextView
        // whose text or hint contains it. A missing hint becomes "null" through String.valueOf, so
        // a search for "null" would match it.
        if (type.isInstance(root) && (text == null || root instanceof TextView
                && (((TextView) root).getText().toString().contains(text) || String.valueOf(((TextView) root).getHint()).contains(text)))) {
            return type.cast(root);
        }
        // Depth-first in child order, so the first match found wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that has been dismissed counts as no dialog.
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent is retargeted to the screen class, then the activity is run through setup
        // before being returned.
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Pays in the open PIN dialog. */
    private static void pay(String password) throws InterruptedException {
        // Waits until the newest showing dialog holds the six-digit PIN field, since the dialog
        // opens only after the screen's own request completes.
        await(() -> latestDialog() != null && find(latestDialog(), EditText.class, "6位支付密码") != null);
        find(latestDialog(), EditText.class, "6位支付密码").setText(password);
        find(latestDialog(), Button.class, "确认").performClick();
    }

    @Test
    public void chatPanelSendsARedPacketToAnyChatAndATransferToAOneToOneChat() {
        String channel = UUID.randomUUID().toString();
        ChatActivity group = ChatActivityTest.openPanel(channel, (byte) 2);
        // Group chats (type 2) offer red packets but no transfer; one-to-one chats (type 1) offer
        // transfers.
        assertNull(ChatActivityTest.panelEntry(group, "转账"));
        ChatActivityTest.panelEntry(group, "红包").performClick();
        assertSend(shadowOf(group).getNextStartedActivity(), "red_packet", channel, 2);
        ChatActivity single = ChatActivityTest.openPanel(channel, (byte) 1);
        ChatActivityTest.panelEntry(single, "转账").performClick();
        assertSend(shadowOf(single).getNextStartedActivity(), "transfer", channel, 1);
    }

    private static void assertSend(Intent started, String kind, String channel, int channelType) {
        assertEquals(WalletP2PSendActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(kind, started.getStringExtra("kind"));
        assertEquals(channel, started.getStringExtra("channel_id"));
        // Default 0 means a missing or non-int extra fails, matching parseChannelType's demand for
        // an int of 1 or 2.
        assertEquals(channelType, started.getIntExtra("channel_type", 0));
    }

    @Test
    public void homeEntryOpensTheWalletWhoseWithdrawGoesToPasswordSetUpFirst() throws Exception {
        app.HomeActivity home = Robolectric.buildActivity(app.HomeActivity.class).setup().get();
        find(content(home), Button.class, "钱包").performClick();
        assertEquals(WalletActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // 12345 cents is shown as 123.45.
        fund(12345);
        WalletActivity wallet = open(WalletActivity.class, new Intent());
        // Waits for both the balance and the password status before checking; total equals
        // available plus frozen, 123.45 + 0.00.
        await(() -> text(wallet, ViewIds.availableBalance).equals("123.45") && text(wallet, ViewIds.paymentPasswordStatus).startsWith("未设置"));
        assertEquals("¥ 0.00", text(wallet, ViewIds.frozenBalance));
        assertEquals("¥ 123.45", text(wallet, ViewIds.totalBalance));
        // The newest ledger line is the recharge credit with its signed amount.
        assertTrue(text(wallet, ViewIds.recentLedger).startsWith("充值到账"));
        assertTrue(text(wallet, ViewIds.recentLedger).endsWith("+¥ 123.45"));

        wallet.findViewById(ViewIds.withdrawButton).performClick();
        await(() -> "请先设置支付密码".equals(ShadowToast.getTextOfLatestToast()));
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(PaymentPasswordActivity.class.getName(), next.getComponent().getClassName());
        // configured=false tells the password screen to ask for a new password rather than a
        // change.
        assertFalse(next.getBooleanExtra("configured", true));
    }

    @Test
    public void passwordScreenSetsThePasswordAndFiveWrongTriesLockWithdrawals() throws Exception {
        PaymentPasswordActivity screen = open(PaymentPasswordActivity.class, new Intent().putExtra("configured", false));
        find(content(screen), EditText.class, "新的6位支付密码").setText(PASSWORD);
        find(content(screen), EditText.class, "再次输入").setText(PASSWORD);
        find(content(screen), Button.class, "确定").performClick();
        await(screen::isFinishing);
        assertTrue(((WalletPaymentPasswordStatus) ok(cb -> WalletApi.getInstance().getPaymentPasswordStatus(cb))).configured);

        ok(cb -> WalletApi.getInstance().addPayoutAccount("招商银行", "张三", "6225880112345678", cb));
        String account = ((List<WalletPayoutAccount>) ok(cb -> WalletApi.getInstance().listPayoutAccounts(cb))).get(0).id;
        // i runs from 1 to 4, so the message counts down 4, 3, 2, 1 remaining tries; the fifth
        // wrong try locks for 15 minutes.
        for (int i = 1; i < 5; i++) {
            assertEquals("支付密码错误，还可尝试" + (5 - i) + "次", call(cb -> WalletApi.getInstance().withdraw(1, account, "000000", cb))[1]);
        }
        assertEquals("支付密码错误次数过多，已锁定15分钟", call(cb -> WalletApi.getInstance().withdraw(1, account, "000000", cb))[1]);
        // While locked, even the right password is refused with the locked message.
        assertTrue(String.valueOf(call(cb -> WalletApi.getInstance().withdraw(1, account, PASSWORD, cb))[1]).startsWith("支付密码已锁定"));

        WalletActivity wallet = open(WalletActivity.class, new Intent());
        // The wallet screen reads the lock from the server; withdraw then only toasts and starts
        // nothing.
        await(() -> text(wallet, ViewIds.paymentPasswordStatus).startsWith("已锁定"));
        wallet.findViewById(ViewIds.withdrawButton).performClick();
        await(() -> "支付密码已锁定，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    @Test
    public void payoutAccountsScreenAddsListsAndRemovesACard() throws Exception {
        PayoutAccountsActivity screen = open(PayoutAccountsActivity.class, new Intent());
        // The empty-state text is present before the first card is added.
        await(() -> find(content(screen), TextView.class, "还没有添加银行卡") != null);
        find(content(screen), EditText.class, "开户银行").setText("招商银行");
        find(content(screen), EditText.class, "持卡人姓名").setText("张三");
        find(content(screen), EditText.class, "银行卡号").setText("6225880112345678");
        find(content(screen), Button.class, "添加银行卡").performClick();
        // The row shows bank, default mark, the number masked to its last four digits (5678) and
        // the holder name masked after the first character.
        await(() -> find(content(screen), TextView.class, "招商银行  ·  默认\n**** **** **** 5678  ·  张**") != null);
        find(content(screen), TextView.class, "删除").performClick();
        // Deleting the only card returns the empty state, and the server list confirms it.
        await(() -> find(content(screen), TextView.class, "还没有添加银行卡") != null);
        assertTrue(((List<?>) ok(cb -> WalletApi.getInstance().listPayoutAccounts(cb))).isEmpty());
    }

    @Test
    public void rechargeUploadsItsVoucherAndWaitsForTheReviewer() throws Exception {
        WalletRechargeActivity screen = open(WalletRechargeActivity.class, new Intent());
        // The default method's name appears once the methods have loaded.
        await(() -> text(screen, ViewIds.method_name).equals("公司对公账户"));
        ((EditText) screen.findViewById(ViewIds.amount_input)).setText("50");
        // The pick button starts a picker for result; the test answers it with ClipData holding
        // the voucher file's uri.
        screen.findViewById(ViewIds.pick_button).performClick();
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(voucher())));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        // Dropping the picker's queued start lets the later getNextStartedActivity return the
        // records screen.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(ViewIds.submit_button).performClick();
        // Submitting ends in an appcompat alert dialog, not a framework one.
        await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        JSONObject recharge = server.wallet.recharges(me).get(0);
        // The server holds one voucher reference and a pending status; nothing is credited until
        // approval, then 50 yuan becomes 5000 cents.
        assertEquals("pending_review", recharge.getString("status"));
        assertEquals(1, recharge.getJSONArray("voucher_refs").size());
        assertEquals(0, server.wallet.available(me));
        server.wallet.approveRecharge(recharge.getString("id"));
        assertEquals(5000, server.wallet.available(me));

        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog button's handler, which starts the records screen in recharge
        // mode.
        shadowOf(Looper.getMainLooper()).idle();
        Intent records = shadowOf(screen).getNextStartedActivity();
        assertEquals("recharge", records.getStringExtra("mode"));
        WalletRecordsActivity list = open(WalletRecordsActivity.class, records);
        await(() -> find(content(list), TextView.class, "¥ 50.00  ·  已通过") != null);
    }

    @Test
    public void rechargeShowsTheCodeOfTheMethodPickedLastWhenAnEarlierCodeComesLate() throws Exception {
        // Two extra methods, each with a QR reference; the server assigns their ids when they are
        // added.
        JSONObject alipay = new JSONObject();
        alipay.put("name", "支付宝收款");
        alipay.put("method_type", "alipay");
        alipay.put("qr_code_ref", "https://api.galbedex.test/v1/qr/alipay.png");
        server.wallet.addPaymentMethod(alipay);
        JSONObject wechat = new JSONObject();
        wechat.put("name", "微信收款");
        wechat.put("method_type", "wechat");
        wechat.put("qr_code_ref", "https://api.galbedex.test/v1/qr/wechat.png");
        server.wallet.addPaymentMethod(wechat);
        // The alipay code is answered only after the wechat code is shown.
        CountDownLatch late = new CountDownLatch(1);
        // The first method's code request is held on the latch (up to 15 seconds) so that its
        // answer arrives after the second method's.
        server.route("GET", "wallet/payment-methods/" + alipay.getString("id") + "/qr-code", (request, uid) -> {
            late.await(15, TimeUnit.SECONDS);
            JSONObject body = new JSONObject();
            body.put("url", alipay.getString("qr_code_ref"));
            return ApiServer.json(body);
        });
        // Each method name sits two levels inside its clickable row, so the clicks go to the
        // name's grandparent: first method, then second.
        WalletRechargeActivity screen = open(WalletRechargeActivity.class, new Intent());
        View methods = screen.findViewById(ViewIds.method_list);
        await(() -> find(methods, TextView.class, "微信收款") != null);
        ((View) find(methods, TextView.class, "支付宝收款").getParent().getParent()).performClick();
        ((View) find(methods, TextView.class, "微信收款").getParent().getParent()).performClick();
        View qr = screen.findViewById(ViewIds.qr_image);
        // The Glide target tag on the image view is read as text; once it mentions the second
        // image, the second code is on screen.
        await(() -> String.valueOf(qr.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).contains("wechat.png"));

        late.countDown();
        // A later request for the alipay code is answered after the late one.
        ok(cb -> WalletApi.getInstance().getPaymentCodeUrl(alipay.getString("id"), cb));
        // The late answer for the first method has now arrived too, yet the last pick must stay
        // selected and keep its image.
        assertEquals("微信收款", text(screen, ViewIds.method_name));
        assertTrue(String.valueOf(qr.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)).contains("wechat.png"));
    }

    @Test
    public void withdrawalFreezesItsAmountAndAWrongPasswordIsRefused() throws Exception {
        // 10000 cents funded, that is 100.00 on screen.
        setUpPayments(10000);
        ok(cb -> WalletApi.getInstance().addPayoutAccount("招商银行", "张三", "6225880112345678", cb));
        WalletWithdrawalActivity screen = open(WalletWithdrawalActivity.class, new Intent());
        // Waits for the balance and the default card before typing 30.
        await(() -> text(screen, ViewIds.tv_withdrawal_balance).equals("100.00") && text(screen, ViewIds.tv_selected_bank_name).equals("招商银行  ·  默认"));
        ((EditText) screen.findViewById(ViewIds.et_withdrawal_amount)).setText("30");
        screen.findViewById(ViewIds.btn_confirm_withdrawal).performClick();

        // A wrong PIN leaves four tries and moves no money: available stays 10000.
        pay("135790");
        await(() -> "支付密码错误，还可尝试4次".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10000, server.wallet.available(me));
        pay(PASSWORD);
        await(() -> latestDialog() != null && find(latestDialog(), TextView.class, "提现申请已提交") != null);
        // The right PIN freezes the 30 yuan: 10000 − 3000 leaves 7000 available and 3000 frozen.
        assertEquals(7000, server.wallet.available(me));
        assertEquals(3000, server.wallet.frozen(me));

        // The success dialog's button starts the records screen, where the withdrawal is listed as
        // under review.
        find(latestDialog(), Button.class, "查看提现记录").performClick();
        WalletRecordsActivity list = open(WalletRecordsActivity.class, shadowOf(screen).getNextStartedActivity());
        await(() -> find(content(list), TextView.class, "¥ 30.00  ·  审核中") != null);
    }

    /** Sends from the chat's function panel entry: fills the send screen, pays and waits for it to close. */
    private static void sendFromPanel(ChatActivity chat, String entry, String amount, String count, String remark) throws InterruptedException {
        // Waits for the submit button to be enabled before filling fields; count is filled only
        // when given, which this file does for group red packets, and remark only when given.
        ChatActivityTest.panelEntry(chat, entry).performClick();
        WalletP2PSendActivity send = open(WalletP2PSendActivity.class, shadowOf(chat).getNextStartedActivity());
        await(() -> send.findViewById(ViewIds.submitButton).isEnabled());
        if (count != null) {
            ((EditText) send.findViewById(ViewIds.countInput)).setText(count);
        }
        ((EditText) send.findViewById(ViewIds.amountInput)).setText(amount);
        if (remark != null) {
            ((EditText) send.findViewById(ViewIds.remarkInput)).setText(remark);
        }
        send.findViewById(ViewIds.submitButton).performClick();
        pay(PASSWORD);
        await(send::isFinishing);
    }

    /** The detail screen that the chat's card at that position opens. */
    private static <T extends Activity> T openCard(ChatActivity chat, int position, Class<T> screen) {
        // The row's wallet card starts the detail screen, which is then built from the chat's
        // queued intent.
        ChatActivityTest.row(chat, position).findViewById(R.id.wallet_card).performClick();
        return open(screen, shadowOf(chat).getNextStartedActivity());
    }

    @Test
    public void groupRedPacketOfAMemberJoinedByQrIsClaimedOncePerMember() throws Exception {
        // 1000 cents funded; the group is created with the friend and another member, and this
        // user joins by scanning.
        setUpPayments(1000);
        String group = "g-" + me;
        String friend = server.login.addUser("135" + me.hashCode(), "小李");
        server.chat.createGroup(group, "读书会", friend, "third");
        long expiresAt = System.currentTimeMillis() / 1000 + 300;
        GroupScanConfirmActivity scan = Robolectric.buildActivity(GroupScanConfirmActivity.class, new Intent(context, GroupScanConfirmActivity.class)
                .putExtra("auth_code", server.chat.issueScanCode(group, me, expiresAt)).putExtra("group_no", group)
                .putExtra("scanner_uid", me).putExtra("scanner_name", "我").putExtra("expires_at", expiresAt)).setup().get();
        // Confirming the scan closes that screen and queues the group chat, which is built from
        // it.
        scan.findViewById(R.id.confirmBtn).performClick();
        await(scan::isFinishing);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        // Opens the chat's more panel so that panel entries exist to click.
        chat.findViewById(R.id.chat_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 3 yuan in 3 parts: 300 cents move from available to frozen, leaving 700 and 300.
        sendFromPanel(chat, "红包", "3", "3", null);
        assertEquals(700, server.wallet.available(me));
        assertEquals(300, server.wallet.frozen(me));
        await(() -> ChatActivityTest.items(chat) == 1);

        // Switches to the friend and waits until the group message has reached the local IM store
        // before opening the chat.
        BaseObserver.endSession();
        Session.signIn(server, friend);
        await(() -> !WKIM.getInstance().getMsgManager().getChannelMessages(group, (byte) 2).isEmpty());
        WalletRedPacketDetailActivity packet = openCard(ChatActivityTest.open(group, 0), 0, WalletRedPacketDetailActivity.class);
        await(() -> packet.findViewById(ViewIds.claimButton).getVisibility() == View.VISIBLE);
        packet.findViewById(ViewIds.claimButton).performClick();
        // The friend gets 1.00 of the 3 yuan and the count reads 1/3; the sender's frozen 300
        // drops to 200, and the claim button hides.
        await(() -> text(packet, ViewIds.viewerAmount).equals("¥ 1.00") && text(packet, ViewIds.claimCount).equals("1/3"));
        assertEquals(View.GONE, packet.findViewById(ViewIds.claimButton).getVisibility());
        assertEquals("小李", text(packet, ViewIds.claimName));
        assertEquals(100, server.wallet.available(friend));
        assertEquals(200, server.wallet.frozen(me));

        String id = packet.getIntent().getStringExtra("business_id");
        // A second claim goes through the repository, bridged to the facade callback so call() can
        // be reused; it must be refused with the already-claimed message.
        assertEquals("你已领取过这个红包", call(cb -> WalletRepository.getInstance().claimRedPacket(id, UUID.randomUUID().toString(),
                new WalletRepository.WalletResultCallback() {
                    @Override
                    public void onSuccess(Object value) {
                        cb.onSuccess(value);
                    }

                    @Override
                    public void onFailure(String message) {
                        cb.onFailure(message);
                    }
                }))[1]);
        // The refused claim leaves the friend's balance at 100.
        assertEquals(100, server.wallet.available(friend));
    }

    @Test
    public void oneToOneCardsReachBothChatsAndTheReceiverSettlesFromThem() throws Exception {
        String sender = server.login.addUser("139" + me.hashCode(), "阿明");
        String receiver = server.login.addUser("137" + me.hashCode(), "小红");
        // The test continues as a newly created sender instead of the user signed in by setUp.
        me = Session.signIn(server, sender);
        setUpPayments(5000);
        ChatActivity mine = ChatActivityTest.openPanel(receiver, (byte) 1);
        sendFromPanel(mine, "转账", "20", null, "午饭");
        sendFromPanel(mine, "红包", "5", null, null);
        await(() -> ChatActivityTest.items(mine) == 2);
        // 5000 − 2000 for the transfer − 500 for the red packet leaves 2500 available.
        assertEquals(2500, server.wallet.available(sender));
        WalletTransferDetailActivity own = openCard(mine, 0, WalletTransferDetailActivity.class);
        await(() -> text(own, ViewIds.transferStatus).equals("待收款"));
        // The sender sees the transfer as pending but gets no accept button on their own transfer.
        assertEquals(View.GONE, own.findViewById(ViewIds.transferAccept).getVisibility());

        BaseObserver.endSession();
        Session.signIn(server, receiver);
        // Waits for a conversation to sync for the receiver before opening the chat list.
        await(() -> !WKIM.getInstance().getConversationManager().getAll().isEmpty());
        // The conversation's row asks the server for the sender's name and shows it when it comes.
        ActivityController<ChooseChatActivity> chats = Robolectric.buildActivity(ChooseChatActivity.class).setup();
        RecyclerView list = chats.get().findViewById(R.id.choose_chat_list);
        // The row's name is fetched from the server, so the wait is for the sender's name to
        // replace whatever is shown first.
        await(() -> "阿明".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nameTextView)).getText().toString()));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.performClick();
        ChatActivity theirs = Robolectric.buildActivity(ChatActivity.class, shadowOf(chats.get()).getNextStartedActivity()).setup().get();
        // The chat opened from the row is titled with the sender's name and holds both cards.
        assertEquals("阿明", text(theirs, R.id.chat_title));
        assertEquals(2, ChatActivityTest.items(theirs));

        WalletTransferDetailActivity transfer = openCard(theirs, 0, WalletTransferDetailActivity.class);
        await(() -> transfer.findViewById(ViewIds.transferAccept).getVisibility() == View.VISIBLE);
        assertEquals("午饭", text(transfer, ViewIds.transferNote));
        transfer.findViewById(ViewIds.transferAccept).performClick();
        // Accepting first asks for confirmation; the positive button settles the transfer.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> text(transfer, ViewIds.transferStatus).equals("已收款"));
        WalletRedPacketDetailActivity packet = openCard(theirs, 1, WalletRedPacketDetailActivity.class);
        await(() -> packet.findViewById(ViewIds.claimButton).getVisibility() == View.VISIBLE);
        packet.findViewById(ViewIds.claimButton).performClick();
        await(() -> text(packet, ViewIds.viewerAmount).equals("¥ 5.00"));
        // The receiver ends with 2000 + 500 = 2500, and nothing stays frozen on the sender.
        assertEquals(2500, server.wallet.available(receiver));
        assertEquals(0, server.wallet.frozen(sender));
    }
}
