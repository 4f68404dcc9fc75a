/*
 * Wraps the wallet's HTTP endpoints behind one shared instance. Each method builds a fastjson body
 * where the endpoint takes one, gets a Retrofit proxy of Service through createService, and passes
 * the Observable to execute. execute runs it through the base model's request and adapts
 * SimpleResultCallback to this file's two-method Callback. Success data arrives as Object, so
 * callers cast it to the model type declared on the matching Service method. Voucher upload is the
 * one method that goes through the file uploader instead of Service.
 */
package com.galbedex.wallet;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.net.ud.FileUploader;

import java.util.List;

import app.network.SimpleResultCallback;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The wallet's requests. Amounts are in cents; callbacks arrive on the main thread with the
 * server's model, or its message on failure.
 */
final class WalletApi extends WKBaseModel {
    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static final WalletApi INSTANCE = new WalletApi();

    static WalletApi getInstance() {
        return INSTANCE;
    }

    /**
     * Untyped on purpose of the adapter: onSuccess gets whatever the Observable emitted, for
     * example a List<WalletPaymentMethod> from listPaymentMethods.
     */
    interface Callback {
        void onSuccess(Object data);

        void onFailure(String message);
    }

    /** The wallet endpoints, relative to the API base URL. */
    interface Service {
        @GET("wallet/overview")
        Observable<WalletOverview> overview();

        @GET("wallet/payment-password/status")
        Observable<WalletPaymentPasswordStatus> paymentPasswordStatus();

        @POST("wallet/payment-password")
        Observable<WalletPaymentPasswordStatus> setPaymentPassword(@Body JSONObject body);

        @GET("wallet/payment-methods")
        Observable<List<WalletPaymentMethod>> paymentMethods();

        @GET("wallet/payment-instruction")
        Observable<WalletPaymentInstruction> paymentInstruction();

        @GET("wallet/payment-methods/{id}/qr-code")
        Observable<WalletAccessURL> paymentCode(@Path("id") String methodId);

        @POST("wallet/recharges")
        Observable<WalletRecharge> createRecharge(@Body JSONObject body);

        @POST("wallet/recharges/{id}/submit")
        Observable<WalletRecharge> submitRecharge(@Path("id") String rechargeId);

        /**
         * Paged lists send page and page_size as query parameters, for example
         * page=1&page_size=50.
         */
        @GET("wallet/recharges")
        Observable<WalletPage<WalletRecharge>> recharges(@Query("page") int page, @Query("page_size") int pageSize);

        @GET("wallet/withdrawals")
        Observable<WalletPage<WalletWithdrawal>> withdrawals(@Query("page") int page, @Query("page_size") int pageSize);

        @GET("wallet/ledger")
        Observable<WalletPage<WalletLedger>> ledger(@Query("page") int page, @Query("page_size") int pageSize);

        @GET("wallet/payout-accounts")
        Observable<List<WalletPayoutAccount>> payoutAccounts();

        @POST("wallet/payout-accounts")
        Observable<WalletPayoutAccount> addPayoutAccount(@Body JSONObject body);

        /**
         * Typed as Object because no response model is mapped for a delete.
         */
        @DELETE("wallet/payout-accounts/{id}")
        Observable<Object> deletePayoutAccount(@Path("id") String accountId);

        @POST("wallet/withdrawals")
        Observable<WalletWithdrawal> withdraw(@Body JSONObject body);

        @GET("wallet/p2p/capabilities")
        Observable<WalletP2PCapabilities> p2pCapabilities();

        @POST("wallet/transfers")
        Observable<WalletTransfer> createTransfer(@Body JSONObject body);

        @GET("wallet/transfers/{id}")
        Observable<WalletTransfer> transfer(@Path("id") String transferId);

        /**
         * The action becomes a path segment, so "accept" posts to wallet/transfers/{id}/accept.
         */
        @POST("wallet/transfers/{id}/{action}")
        Observable<WalletTransfer> respondTransfer(@Path("id") String transferId, @Path("action") String action, @Body JSONObject body);

        @POST("wallet/red-packets")
        Observable<WalletRedPacket> sendRedPacket(@Body JSONObject body);

        @GET("wallet/red-packets/{id}")
        Observable<WalletRedPacket> redPacket(@Path("id") String redPacketId);

        @POST("wallet/red-packets/{id}/claim")
        Observable<WalletRedPacketClaim> claimRedPacket(@Path("id") String redPacketId, @Body JSONObject body);
    }

    void getOverview(Callback callback) {
        execute(service().overview(), callback);
    }

    void getPaymentPasswordStatus(Callback callback) {
        execute(service().paymentPasswordStatus(), callback);
    }

    /** Sets the 6-digit payment password; changing one needs the current one (else null). */
    void setPaymentPassword(String currentPassword, String password, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("old_password", currentPassword);
        body.put("password", password);
        execute(service().setPaymentPassword(body), callback);
    }

    void listPaymentMethods(Callback callback) {
        execute(service().paymentMethods(), callback);
    }

    void getPaymentInstruction(Callback callback) {
        execute(service().paymentInstruction(), callback);
    }

    void getPaymentCodeUrl(String methodId, Callback callback) {
        execute(service().paymentCode(methodId), callback);
    }

    void createRecharge(long amountCents, String paymentMethodId, Callback callback) {
        JSONObject body = new JSONObject();
        // The caller must already have converted to cents, for example 1250 for 12.50.
        body.put("amount", amountCents);
        body.put("payment_method_id", paymentMethodId);
        execute(service().createRecharge(body), callback);
    }

    /**
     * Uploads one voucher image of the recharge through the file uploader; the callback comes once
     * the upload has finished, so the file may be deleted then; a failure has no message of its own.
     */
    void uploadVoucher(String rechargeId, String localFilePath, Object owner, Callback callback) {
        FileUploader.getInstance().uploadRechargeVoucher(rechargeId, localFilePath, owner, new FileUploader.UploadCallback() {
            @Override
            public void onUploaded(String url) {
                // The uploaded file's URL is passed on as the success data.
                callback.onSuccess(url);
            }

            @Override
            public void onFailed() {
                // Null message: the caller needs its own text for a failed upload.
                callback.onFailure(null);
            }
        });
    }

    void submitRecharge(String rechargeId, Callback callback) {
        execute(service().submitRecharge(rechargeId), callback);
    }

    void listPayoutAccounts(Callback callback) {
        execute(service().payoutAccounts(), callback);
    }

    void addPayoutAccount(String bankName, String accountName, String accountNo, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("bank_name", bankName);
        body.put("account_name", accountName);
        body.put("account_no", accountNo);
        execute(service().addPayoutAccount(body), callback);
    }

    void deletePayoutAccount(String accountId, Callback callback) {
        execute(service().deletePayoutAccount(accountId), callback);
    }

    void withdraw(long amountCents, String payoutAccountId, String paymentPassword, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("amount", amountCents);
        body.put("payout_account_id", payoutAccountId);
        // The payment password travels in the body of each withdrawal request.
        body.put("payment_password", paymentPassword);
        execute(service().withdraw(body), callback);
    }

    void getP2PCapabilities(Callback callback) {
        execute(service().p2pCapabilities(), callback);
    }

    /** A transfer to the friend of the private chat receiverChannelId; requestKey makes a retry the same request. */
    void createTransfer(String requestKey, String receiverChannelId, long amountCents, String note, String paymentPassword, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("request_key", requestKey);
        // The private chat's channel id is sent as the receiver's uid.
        body.put("receiver_uid", receiverChannelId);
        body.put("amount", amountCents);
        body.put("note", note);
        body.put("payment_password", paymentPassword);
        execute(service().createTransfer(body), callback);
    }

    void sendRedPacket(String requestKey, String channelId, int channelType, String packetType, long totalAmountCents, int count,
                       String greeting, String paymentPassword, Callback callback) {
        JSONObject body = new JSONObject();
        body.put("request_key", requestKey);
        body.put("channel_id", channelId);
        body.put("channel_type", channelType);
        body.put("packet_type", packetType);
        body.put("total_amount", totalAmountCents);
        // The number of packets goes out as total_count alongside total_amount in cents.
        body.put("total_count", count);
        body.put("greeting", greeting);
        body.put("payment_password", paymentPassword);
        execute(service().sendRedPacket(body), callback);
    }

    /**
     * Returns a Service proxy from the base model's createService; the repository class also
     * builds its requests through it.
     */
    static Service service() {
        return createService(Service.class);
    }

    /** The HTTP code is dropped; callers see the message only. */
    void execute(Observable<?> observable, Callback callback) {
        // request runs the Observable and reports to a SimpleResultCallback, which this adapter
        // forwards.
        request(observable, new SimpleResultCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(int code, String message) {
                // Only the message reaches the caller; code is not forwarded.
                callback.onFailure(message);
            }
        });
    }
}
