// Stand-in server's wallet endpoints: balances in cents with a ledger entry for every movement;
// recharges that take 1-3 vouchers and wait for a reviewer (approveRecharge is the reviewer's
// call, never the server's own); withdrawals that freeze their amount; a payment password that
// locks after repeated failures; payout accounts; transfers and red packets (fixed, equal, lucky)
// with their states, limits, feature switches and idempotency keys; each transfer and red packet
// sends its card into its chat (ChatEndpoints.send), whose group members are the ones who may claim.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public final class WalletEndpoints {
    static final int MAX_PASSWORD_FAILURES = 5;
    static final long LOCK_SECONDS = 15 * 60;
    static final long EXPIRES_SECONDS = 24 * 3600;
    private static final int RECENT_LEDGER = 5;

    /** The server's settings: feature switches and limits (cents; a maximum of 0 is no cap). */
    public volatile boolean transferEnabled = true;
    public volatile boolean redPacketEnabled = true;
    public volatile long transferMaxAmount = 2_000_000;
    public volatile long transferDailyAmount = 5_000_000;
    public volatile long redPacketMaxTotal = 20_000;
    public volatile int redPacketMaxCount = 100;
    public volatile long redPacketDailyAmount = 100_000;
    /** The instruction shown when no payment method is enabled. */
    public volatile JSONObject paymentInstruction;

    private final ApiServer api;
    private final UploadEndpoints uploads;
    private final List<JSONObject> paymentMethods = new CopyOnWriteArrayList<>();
    private final Map<String, Wallet> wallets = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> recharges = new ConcurrentHashMap<>();
    /** Transfers and red packets by id. */
    private final Map<String, JSONObject> payments = new ConcurrentHashMap<>();
    /** Each user's idempotency keys: the request they were first used for, and its result's id. */
    private final Map<String, String[]> requests = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final Random random = new Random();

    /** One user's wallet. */
    private static final class Wallet {
        long available;
        long frozen;
        final List<JSONObject> ledger = new ArrayList<>();
        final List<JSONObject> recharges = new ArrayList<>();
        final List<JSONObject> withdrawals = new ArrayList<>();
        final List<JSONObject> accounts = new ArrayList<>();
        String password;
        int failures;
        long lockedUntil;
    }

    WalletEndpoints(ApiServer api, UploadEndpoints uploads) {
        this.api = api;
        this.uploads = uploads;
        JSONObject bank = new JSONObject();
        bank.put("name", "公司对公账户");
        bank.put("method_type", "bank");
        bank.put("bank_name", "示例银行上海分行");
        bank.put("account_name", "上海示例科技有限公司");
        bank.put("account_no", "6214830100012345");
        addPaymentMethod(bank);
        api.route("GET", "wallet/overview", (request, uid) -> {
            Wallet w = wallet(uid);
            synchronized (this) {
                JSONObject account = new JSONObject();
                account.put("available_balance", w.available);
                account.put("frozen_balance", w.frozen);
                JSONObject body = new JSONObject();
                body.put("account", account);
                body.put("recent_ledger", newestFirst(w.ledger).subList(0, Math.min(RECENT_LEDGER, w.ledger.size())));
                return ApiServer.json(body);
            }
        });
        api.route("GET", "wallet/payment-password/status", (request, uid) -> ApiServer.json(passwordStatus(wallet(uid))));
        api.route("POST", "wallet/payment-password", (request, uid) -> {
            JSONObject body = ApiServer.body(request);
            String password = body.getString("password");
            Wallet w = wallet(uid);
            synchronized (this) {
                if (password == null || !password.matches("\\d{6}")) {
                    return ApiServer.error(400, 400, "支付密码须为6位数字");
                }
                if (w.password != null) {
                    MockResponse refused = checkPassword(w, body.getString("old_password"));
                    if (refused != null) {
                        return refused;
                    }
                }
                w.password = password;
                return ApiServer.json(passwordStatus(w));
            }
        });
        api.route("GET", "wallet/payment-methods", (request, uid) -> ApiServer.json(paymentMethods));
        api.route("GET", "wallet/payment-instruction", (request, uid) -> paymentInstruction == null
                ? ApiServer.error(404, 404, "暂未开放充值") : ApiServer.json(paymentInstruction));
        api.route("POST", "wallet/recharges", (request, uid) -> createRecharge(ApiServer.body(request), uid));
        api.route("GET", "wallet/recharges", (request, uid) -> page(request, wallet(uid).recharges));
        api.route("GET", "wallet/withdrawals", (request, uid) -> page(request, wallet(uid).withdrawals));
        api.route("GET", "wallet/ledger", (request, uid) -> page(request, wallet(uid).ledger));
        api.route("GET", "wallet/payout-accounts", (request, uid) -> {
            synchronized (this) {
                return ApiServer.json(new ArrayList<>(wallet(uid).accounts));
            }
        });
        api.route("POST", "wallet/payout-accounts", (request, uid) -> addPayoutAccount(ApiServer.body(request), uid));
        api.route("POST", "wallet/withdrawals", (request, uid) -> withdraw(ApiServer.body(request), uid));
        api.route("GET", "wallet/p2p/capabilities", (request, uid) -> {
            JSONObject body = new JSONObject();
            body.put("transfer_enabled", transferEnabled);
            body.put("red_packet_enabled", redPacketEnabled);
            body.put("transfer_max_amount", transferMaxAmount);
            body.put("transfer_daily_amount", transferDailyAmount);
            body.put("red_packet_max_total", redPacketMaxTotal);
            body.put("red_packet_max_count", redPacketMaxCount);
            body.put("red_packet_daily_amount", redPacketDailyAmount);
            body.put("expires_seconds", EXPIRES_SECONDS);
            body.put("requires_identity", false);
            body.put("requires_payment_password", true);
            return ApiServer.json(body);
        });
        api.route("POST", "wallet/transfers", (request, uid) -> createTransfer(ApiServer.body(request), uid));
        api.route("POST", "wallet/red-packets", (request, uid) -> sendRedPacket(ApiServer.body(request), uid));
    }

    /** Adds a payment method (bank, alipay, wechat or customer_service; alipay and wechat with a qr_code_ref URL). */
    public void addPaymentMethod(JSONObject method) {
        String id = "pm" + ids.incrementAndGet();
        method.put("id", id);
        method.putIfAbsent("enabled", 1);
        method.put("sort_order", paymentMethods.size());
        paymentMethods.add(method);
        api.route("GET", "wallet/payment-methods/" + id + "/qr-code", (request, uid) -> {
            String ref = method.getString("qr_code_ref");
            if (method.getIntValue("enabled") != 1 || ref == null || ref.isEmpty()) {
                return ApiServer.error(404, 404, "该付款方式没有收款码");
            }
            JSONObject body = new JSONObject();
            body.put("url", ref);
            body.put("expires_at", Instant.now().getEpochSecond() + 3600);
            return ApiServer.json(body);
        });
    }

    /** The reviewer approves a recharge that waits for review: its amount becomes available. */
    public synchronized void approveRecharge(String rechargeId) {
        JSONObject recharge = recharges.get(rechargeId);
        if (recharge == null || !"pending_review".equals(recharge.getString("status"))) {
            throw new IllegalStateException("no recharge waits for review under " + rechargeId);
        }
        recharge.put("status", "approved");
        recharge.put("updated_at", now());
        Wallet w = wallet(recharge.getString("uid"));
        move(w, "recharge_credit", rechargeId, recharge.getLongValue("amount"), 0);
    }

    /** The user's recharges, oldest first. */
    public synchronized List<JSONObject> recharges(String uid) {
        return new ArrayList<>(wallet(uid).recharges);
    }

    public synchronized long available(String uid) {
        return wallet(uid).available;
    }

    public synchronized long frozen(String uid) {
        return wallet(uid).frozen;
    }

    private Wallet wallet(String uid) {
        return wallets.computeIfAbsent(uid, key -> new Wallet());
    }

    /** Moves money in the wallet and writes the ledger entry for it. */
    private void move(Wallet w, String type, String businessId, long availableDelta, long frozenDelta) {
        w.available += availableDelta;
        w.frozen += frozenDelta;
        JSONObject entry = new JSONObject();
        entry.put("id", "l" + ids.incrementAndGet());
        entry.put("type", type);
        entry.put("business_id", businessId);
        entry.put("available_delta", availableDelta);
        entry.put("frozen_delta", frozenDelta);
        entry.put("total_delta", availableDelta + frozenDelta);
        entry.put("created_at", now());
        w.ledger.add(entry);
    }

    private static JSONObject passwordStatus(Wallet w) {
        long wait = Math.max(0, w.lockedUntil - Instant.now().getEpochSecond());
        JSONObject body = new JSONObject();
        body.put("configured", w.password != null);
        body.put("locked", wait > 0);
        body.put("retry_after_seconds", wait);
        return body;
    }

    /** Null when the password is right; else the refusal, counting the failure towards the lock. */
    private static MockResponse checkPassword(Wallet w, String password) {
        long now = Instant.now().getEpochSecond();
        if (w.password == null) {
            return ApiServer.error(403, 403, "请先设置支付密码");
        }
        if (now < w.lockedUntil) {
            return ApiServer.error(423, 423, "支付密码已锁定，请" + ((w.lockedUntil - now + 59) / 60) + "分钟后再试");
        }
        if (w.password.equals(password)) {
            w.failures = 0;
            return null;
        }
        if (++w.failures >= MAX_PASSWORD_FAILURES) {
            w.failures = 0;
            w.lockedUntil = now + LOCK_SECONDS;
            return ApiServer.error(423, 423, "支付密码错误次数过多，已锁定" + LOCK_SECONDS / 60 + "分钟");
        }
        return ApiServer.error(400, 400, "支付密码错误，还可尝试" + (MAX_PASSWORD_FAILURES - w.failures) + "次");
    }

    private synchronized MockResponse createRecharge(JSONObject body, String uid) {
        long amount = body.getLongValue("amount");
        String methodId = body.getString("payment_method_id");
        if (amount <= 0) {
            return ApiServer.error(400, 400, "充值金额须大于0");
        }
        boolean anyMethod = false;
        boolean known = false;
        for (JSONObject method : paymentMethods) {
            boolean enabled = method.getIntValue("enabled") == 1;
            anyMethod |= enabled;
            known |= enabled && method.getString("id").equals(methodId);
        }
        // Without an enabled method the payment instruction stands in, and no method id is sent.
        if (methodId == null || methodId.isEmpty() ? anyMethod || paymentInstruction == null : !known) {
            return ApiServer.error(400, 400, "付款方式不可用，请重新选择");
        }
        JSONObject recharge = new JSONObject();
        String id = "r" + ids.incrementAndGet();
        recharge.put("id", id);
        recharge.put("uid", uid);
        recharge.put("amount", amount);
        recharge.put("status", "pending");
        recharge.put("payment_method_id", methodId);
        recharge.put("voucher_refs", new ArrayList<String>());
        recharge.put("created_at", now());
        recharge.put("updated_at", now());
        recharges.put(id, recharge);
        wallet(uid).recharges.add(recharge);
        uploads.acceptVouchers(id, uid);
        api.route("POST", "wallet/recharges/" + id + "/submit", (request, caller) -> {
            synchronized (this) {
                if (!uid.equals(caller)) {
                    return ApiServer.error(404, 404, "充值单不存在");
                }
                if ("pending_review".equals(recharge.getString("status"))) {
                    return ApiServer.json(recharge);
                }
                if (!"pending".equals(recharge.getString("status"))) {
                    return ApiServer.error(409, 409, "充值单已处理");
                }
                List<String> vouchers = uploads.vouchers.getOrDefault(id, Collections.emptyList());
                if (vouchers.isEmpty() || vouchers.size() > 3) {
                    return ApiServer.error(400, 400, vouchers.isEmpty() ? "请先上传付款截图" : "付款截图最多3张");
                }
                recharge.put("voucher_refs", new ArrayList<>(vouchers));
                recharge.put("status", "pending_review");
                recharge.put("updated_at", now());
                return ApiServer.json(recharge);
            }
        });
        return ApiServer.json(recharge);
    }

    private synchronized MockResponse addPayoutAccount(JSONObject body, String uid) {
        String bank = body.getString("bank_name");
        String name = body.getString("account_name");
        String number = body.getString("account_no");
        if (bank == null || bank.trim().isEmpty() || name == null || name.trim().isEmpty()
                || number == null || !number.matches("\\d{12,19}")) {
            return ApiServer.error(400, 400, "请填写开户银行、持卡人和12-19位银行卡号");
        }
        List<JSONObject> accounts = wallet(uid).accounts;
        String last4 = number.substring(number.length() - 4);
        JSONObject account = new JSONObject();
        String id = "pa" + ids.incrementAndGet();
        account.put("id", id);
        account.put("bank_name", bank.trim());
        account.put("account_name_masked", name.trim().charAt(0) + "**");
        account.put("account_no_masked", "**** **** **** " + last4);
        account.put("account_no_last4", last4);
        account.put("account_type", "bank_card");
        account.put("is_default", accounts.isEmpty() ? 1 : 0);
        account.put("status", "active");
        account.put("created_at", now());
        accounts.add(account);
        api.route("DELETE", "wallet/payout-accounts/" + id, (request, caller) -> {
            synchronized (this) {
                List<JSONObject> mine = wallet(caller).accounts;
                if (!mine.remove(account)) {
                    return ApiServer.error(404, 404, "银行卡不存在");
                }
                if (account.getIntValue("is_default") == 1 && !mine.isEmpty()) {
                    mine.get(0).put("is_default", 1);
                }
                return ApiServer.json(new JSONObject());
            }
        });
        return ApiServer.json(account);
    }

    private synchronized MockResponse withdraw(JSONObject body, String uid) {
        Wallet w = wallet(uid);
        long amount = body.getLongValue("amount");
        String accountId = body.getString("payout_account_id");
        if (amount <= 0) {
            return ApiServer.error(400, 400, "提现金额须大于0");
        }
        if (w.accounts.stream().noneMatch(account -> account.getString("id").equals(accountId))) {
            return ApiServer.error(400, 400, "请选择本人的收款银行卡");
        }
        MockResponse refused = checkPassword(w, body.getString("payment_password"));
        if (refused != null) {
            return refused;
        }
        if (amount > w.available) {
            return ApiServer.error(400, 400, "可提现余额不足");
        }
        JSONObject withdrawal = new JSONObject();
        String id = "w" + ids.incrementAndGet();
        withdrawal.put("id", id);
        withdrawal.put("amount", amount);
        withdrawal.put("status", "pending_review");
        withdrawal.put("payout_account_id", accountId);
        withdrawal.put("created_at", now());
        withdrawal.put("updated_at", now());
        w.withdrawals.add(withdrawal);
        move(w, "withdraw_freeze", id, -amount, amount);
        return ApiServer.json(withdrawal);
    }

    /**
     * The checks every payment runs, in order: the idempotency key (a repeat returns the first
     * result, another request under it is refused), then the request's own checks, the daily
     * limit, the payment password and the balance. Null means the payment may go ahead.
     */
    private MockResponse checkPayment(Wallet w, String uid, JSONObject body, String kind, String refusal, long daily, long amount) {
        String key = body.getString("request_key");
        if (key == null || key.isEmpty()) {
            return ApiServer.error(400, 400, "缺少请求标识");
        }
        String[] earlier = requests.get(uid + "|" + kind + "|" + key);
        if (earlier != null) {
            return earlier[0].equals(fingerprint(body)) ? ApiServer.json(view(earlier[1], uid))
                    : ApiServer.error(409, 409, "请求标识已用于其他请求");
        }
        if (refusal != null) {
            return ApiServer.error(400, 400, refusal);
        }
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        // A transfer's amount or a red packet's total, sent today.
        long spent = payments.values().stream().filter(p -> kind.equals(p.getString("kind")) && uid.equals(p.getString("sender_uid"))
                && p.getString("created_at").startsWith(today)).mapToLong(p -> p.getLongValue("amount") + p.getLongValue("total_amount")).sum();
        if (daily > 0 && spent + amount > daily) {
            return ApiServer.error(400, 400, "已超过今日限额");
        }
        MockResponse refused = checkPassword(w, body.getString("payment_password"));
        if (refused != null) {
            return refused;
        }
        return amount > w.available ? ApiServer.error(400, 400, "余额不足") : null;
    }

    /** A payment request without its password, to tell a retry from another request under the same key. */
    private static String fingerprint(JSONObject body) {
        Map<String, Object> request = new TreeMap<>(body);
        request.remove("payment_password");
        return JSON.toJSONString(request);
    }

    private synchronized MockResponse createTransfer(JSONObject body, String uid) {
        Wallet w = wallet(uid);
        String receiver = body.getString("receiver_uid");
        long amount = body.getLongValue("amount");
        String note = body.getString("note");
        String refusal = !transferEnabled ? "转账功能未开放"
                : receiver == null || receiver.isEmpty() || receiver.equals(uid) ? "请选择转账对象"
                : amount < 1 || transferMaxAmount > 0 && amount > transferMaxAmount ? "转账金额超出单笔限额"
                : note != null && note.length() > 50 ? "备注最多50字" : null;
        MockResponse refused = checkPayment(w, uid, body, "transfer", refusal, transferDailyAmount, amount);
        if (refused != null) {
            return refused;
        }
        JSONObject transfer = new JSONObject();
        String id = "t" + ids.incrementAndGet();
        transfer.put("id", id);
        transfer.put("kind", "transfer");
        transfer.put("sender_uid", uid);
        transfer.put("receiver_uid", receiver);
        transfer.put("amount", amount);
        transfer.put("note", note);
        transfer.put("status", "pending_acceptance");
        transfer.put("created_at", now());
        transfer.put("expires_at", Instant.now().plusSeconds(EXPIRES_SECONDS).truncatedTo(ChronoUnit.SECONDS).toString());
        paid(uid, body, "transfer", transfer);
        move(w, "transfer_reserve", id, -amount, amount);
        api.chat.send(receiver, 1, uid, 22, card(22, note, id));
        api.route("GET", "wallet/transfers/" + id, (request, caller) -> {
            synchronized (this) {
                settle(transfer);
                return caller.equals(uid) || caller.equals(receiver) ? ApiServer.json(transfer) : ApiServer.error(404, 404, "转账不存在");
            }
        });
        for (String action : new String[]{"accept", "return"}) {
            api.route("POST", "wallet/transfers/" + id + "/" + action, (request, caller) -> respond(transfer, action, ApiServer.body(request), caller));
        }
        return ApiServer.json(transfer);
    }

    /** Only the receiver accepts or returns a transfer that waits for acceptance. */
    private synchronized MockResponse respond(JSONObject transfer, String action, JSONObject body, String caller) {
        settle(transfer);
        String id = transfer.getString("id");
        if (!caller.equals(transfer.getString("receiver_uid"))) {
            return caller.equals(transfer.getString("sender_uid")) ? ApiServer.error(403, 403, "仅收款人可以收款或退还")
                    : ApiServer.error(404, 404, "转账不存在");
        }
        if (body.getString("request_key") == null) {
            return ApiServer.error(400, 400, "缺少请求标识");
        }
        String key = caller + "|respond|" + body.getString("request_key");
        String[] earlier = requests.get(key);
        if (earlier != null) {
            return earlier[0].equals(id + action) ? ApiServer.json(transfer) : ApiServer.error(409, 409, "请求标识已用于其他请求");
        }
        if (!"pending_acceptance".equals(transfer.getString("status"))) {
            return ApiServer.error(409, 409, "该转账已处理");
        }
        long amount = transfer.getLongValue("amount");
        Wallet sender = wallet(transfer.getString("sender_uid"));
        if ("accept".equals(action)) {
            move(sender, "transfer_accept_debit", id, 0, -amount);
            move(wallet(caller), "transfer_accept_credit", id, amount, 0);
            transfer.put("status", "accepted");
            transfer.put("settled_at", now());
        } else {
            move(sender, "transfer_return", id, amount, -amount);
            transfer.put("status", "returned");
            transfer.put("refunded_at", now());
        }
        requests.put(key, new String[]{id + action, id});
        return ApiServer.json(transfer);
    }

    private synchronized MockResponse sendRedPacket(JSONObject body, String uid) {
        Wallet w = wallet(uid);
        String channelId = body.getString("channel_id");
        int channelType = body.getIntValue("channel_type");
        String type = body.getString("packet_type");
        long total = body.getLongValue("total_amount");
        int count = body.getIntValue("total_count");
        String greeting = body.getString("greeting");
        Set<String> members = channelType == 2 ? api.chat.members(channelId) : null;
        String refusal = !redPacketEnabled ? "红包功能未开放"
                : channelId == null || channelId.isEmpty() || channelType == 1 && channelId.equals(uid) ? "会话无效"
                : channelType == 1 ? ("private_fixed".equals(type) && count == 1 ? null : "单聊只能发普通红包")
                : channelType != 2 ? "会话类型无效"
                : members == null || !members.contains(uid) ? "你不在该群聊中"
                : !"group_equal".equals(type) && !"group_lucky".equals(type) ? "红包类型无效" : null;
        if (refusal == null) {
            refusal = count < 1 || redPacketMaxCount > 0 && count > redPacketMaxCount ? "红包个数超过当前上限"
                    : total < count ? "每个红包金额不能低于 ¥0.01"
                    : redPacketMaxTotal > 0 && total > redPacketMaxTotal ? "金额超过单个红包上限"
                    : greeting != null && greeting.length() > 50 ? "祝福语最多50字" : null;
        }
        MockResponse refused = checkPayment(w, uid, body, "red_packet", refusal, redPacketDailyAmount, total);
        if (refused != null) {
            return refused;
        }
        JSONObject packet = new JSONObject();
        String id = "rp" + ids.incrementAndGet();
        packet.put("id", id);
        packet.put("kind", "red_packet");
        packet.put("sender_uid", uid);
        packet.put("packet_type", type);
        packet.put("channel_id", channelId);
        packet.put("channel_type", channelType);
        packet.put("total_amount", total);
        packet.put("total_count", count);
        packet.put("claimed_amount", 0L);
        packet.put("remaining_amount", total);
        packet.put("claimed_count", 0);
        packet.put("status", "active");
        packet.put("greeting", greeting);
        packet.put("created_at", now());
        packet.put("expires_at", Instant.now().plusSeconds(EXPIRES_SECONDS).truncatedTo(ChronoUnit.SECONDS).toString());
        packet.put("claims", new ArrayList<JSONObject>());
        // Who may claim: the friend of a private chat, or the group's members when it was sent.
        Set<String> claimants = channelType == 1 ? Collections.singleton(channelId) : new HashSet<>(members);
        paid(uid, body, "red_packet", packet);
        move(w, "red_packet_reserve", id, -total, total);
        api.chat.send(channelId, channelType, uid, 21, card(21, greeting, id));
        api.route("GET", "wallet/red-packets/" + id, (request, caller) -> {
            synchronized (this) {
                settle(packet);
                return caller.equals(uid) || claimants.contains(caller) ? ApiServer.json(view(id, caller))
                        : ApiServer.error(404, 404, "红包不存在");
            }
        });
        api.route("POST", "wallet/red-packets/" + id + "/claim", (request, caller) -> claim(packet, claimants, ApiServer.body(request), caller));
        return ApiServer.json(view(id, uid));
    }

    /** One claim per user; equal packets split what is left evenly, lucky ones at random, the last claim takes the rest. */
    private synchronized MockResponse claim(JSONObject packet, Set<String> claimants, JSONObject body, String caller) {
        settle(packet);
        String id = packet.getString("id");
        if (!claimants.contains(caller)) {
            return ApiServer.error(403, 403, "你不能领取这个红包");
        }
        if (body.getString("request_key") == null) {
            return ApiServer.error(400, 400, "缺少请求标识");
        }
        JSONObject mine = claimOf(packet, caller);
        if (mine != null) {
            return mine.getString("request_key").equals(body.getString("request_key")) ? ApiServer.json(mine)
                    : ApiServer.error(409, 409, "你已领取过这个红包");
        }
        if (!"active".equals(packet.getString("status"))) {
            return ApiServer.error(409, 409, "completed".equals(packet.getString("status")) ? "红包已领完" : "红包已过期");
        }
        long remaining = packet.getLongValue("remaining_amount");
        int left = packet.getIntValue("total_count") - packet.getIntValue("claimed_count");
        long share = remaining / left;
        if (left == 1) {
            share = remaining;
        } else if ("group_lucky".equals(packet.getString("packet_type"))) {
            long bound = Math.max(1, Math.min(remaining - (left - 1), 2 * remaining / left));
            share = 1 + (long) (random.nextDouble() * bound);
            share = Math.min(share, bound);
        }
        JSONObject claim = new JSONObject();
        claim.put("id", "c" + ids.incrementAndGet());
        claim.put("red_packet_id", id);
        claim.put("claimant_uid", caller);
        claim.put("claimant_name", api.login.nameOf(caller));
        claim.put("amount", share);
        claim.put("request_key", body.getString("request_key"));
        claim.put("created_at", now());
        packet.getJSONArray("claims").add(claim);
        Wallet sender = wallet(packet.getString("sender_uid"));
        if (caller.equals(packet.getString("sender_uid"))) {
            move(sender, "red_packet_self_claim", id, share, -share);
        } else {
            move(sender, "red_packet_claim_debit", id, 0, -share);
            move(wallet(caller), "red_packet_claim_credit", id, share, 0);
        }
        packet.put("claimed_amount", packet.getLongValue("claimed_amount") + share);
        packet.put("remaining_amount", remaining - share);
        packet.put("claimed_count", packet.getIntValue("claimed_count") + 1);
        if (left == 1) {
            packet.put("status", "completed");
            packet.put("completed_at", now());
        }
        return ApiServer.json(claim);
    }

    /** Refunds a transfer or red packet whose time ran out before it was settled. */
    private void settle(JSONObject item) {
        String status = item.getString("status");
        if (!("pending_acceptance".equals(status) || "active".equals(status))
                || Instant.now().isBefore(Instant.parse(item.getString("expires_at")))) {
            return;
        }
        boolean transfer = "transfer".equals(item.getString("kind"));
        long refund = transfer ? item.getLongValue("amount") : item.getLongValue("remaining_amount");
        move(wallet(item.getString("sender_uid")), transfer ? "transfer_expire" : "red_packet_expire", item.getString("id"), refund, -refund);
        item.put("status", "expired_refunded");
        item.put("refunded_at", now());
    }

    /** The chat card of a red packet (21) or transfer (22): its note and the payment's id. */
    private static String card(int type, String note, String id) {
        JSONObject card = new JSONObject();
        card.put("type", type);
        card.put("content", note == null ? "" : note);
        card.put("business_id", id);
        return card.toJSONString();
    }

    /** Records a payment under its idempotency key. */
    private void paid(String uid, JSONObject body, String kind, JSONObject payment) {
        payments.put(payment.getString("id"), payment);
        requests.put(uid + "|" + kind + "|" + body.getString("request_key"), new String[]{fingerprint(body), payment.getString("id")});
    }

    /** A transfer, or a red packet with the viewer's own claim. */
    private JSONObject view(String id, String viewer) {
        JSONObject payment = payments.get(id);
        if (!"red_packet".equals(payment.getString("kind"))) {
            return payment;
        }
        JSONObject view = new JSONObject(new HashMap<>(payment));
        view.put("viewer_claim", claimOf(payment, viewer));
        return view;
    }

    private static JSONObject claimOf(JSONObject packet, String uid) {
        for (Object claim : packet.getJSONArray("claims")) {
            if (uid.equals(((JSONObject) claim).getString("claimant_uid"))) {
                return (JSONObject) claim;
            }
        }
        return null;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> items) {
        List<JSONObject> copy = new ArrayList<>(items);
        Collections.reverse(copy);
        return copy;
    }

    private synchronized MockResponse page(RecordedRequest request, List<JSONObject> items) {
        int page = Math.max(1, Integer.parseInt(request.getRequestUrl().queryParameter("page")));
        int size = Math.max(1, Integer.parseInt(request.getRequestUrl().queryParameter("page_size")));
        List<JSONObject> all = newestFirst(items);
        JSONObject body = new JSONObject();
        body.put("items", all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)));
        body.put("total", all.size());
        body.put("page", page);
        body.put("page_size", size);
        return ApiServer.json(body);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
