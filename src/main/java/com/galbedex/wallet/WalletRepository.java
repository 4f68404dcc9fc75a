package com.galbedex.wallet;

import com.alibaba.fastjson.JSONObject;

/** The wallet's record lists and the red-packet and transfer details, over WalletApi's requests. */
final class WalletRepository {
    private static final WalletRepository INSTANCE = new WalletRepository();
    /** The records screens show the first page only. */
    private static final int PAGE_SIZE = 50;

    static WalletRepository getInstance() {
        return INSTANCE;
    }

    interface WalletResultCallback<T> {
        void onSuccess(T value);

        void onFailure(String message);
    }

    void listRecharges(WalletResultCallback callback) {
        execute(WalletApi.service().recharges(1, PAGE_SIZE), callback);
    }

    void listWithdrawals(WalletResultCallback callback) {
        execute(WalletApi.service().withdrawals(1, PAGE_SIZE), callback);
    }

    void listLedger(WalletResultCallback callback) {
        execute(WalletApi.service().ledger(1, PAGE_SIZE), callback);
    }

    /** Loads the red packet's detail (as its viewer sees it); claiming is claimRedPacket. */
    void getRedPacket(String businessId, WalletResultCallback callback) {
        execute(WalletApi.service().redPacket(businessId), callback);
    }

    /** Claims the red packet; claimKey makes a retry the same claim. */
    void claimRedPacket(String redPacketId, String claimKey, WalletResultCallback callback) {
        execute(WalletApi.service().claimRedPacket(redPacketId, requestKey(claimKey)), callback);
    }

    void getTransfer(String businessId, WalletResultCallback<WalletTransfer> callback) {
        execute(WalletApi.service().transfer(businessId), callback);
    }

    /** action is "accept" or "return"; idempotencyKey makes a retry the same request. */
    void respondTransfer(String transferId, String action, String idempotencyKey, WalletResultCallback<WalletTransfer> callback) {
        execute(WalletApi.service().respondTransfer(transferId, action, requestKey(idempotencyKey)), callback);
    }

    private static JSONObject requestKey(String key) {
        JSONObject body = new JSONObject();
        body.put("request_key", key);
        return body;
    }

    @SuppressWarnings("unchecked")
    private static void execute(io.reactivex.rxjava3.core.Observable<?> observable, WalletResultCallback callback) {
        WalletApi.getInstance().execute(observable, new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        });
    }
}
