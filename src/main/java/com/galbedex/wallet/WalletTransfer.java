/*
 * Plain holder for one transfer: sender and receiver ids, amount, note, status, delivery status
 * and timestamps.
 */
package com.galbedex.wallet;

class WalletTransfer {
    public String id;
    public String sender_uid;
    public String receiver_uid;
    public long amount;
    public String note;
    public String status;
    public String delivery_status;
    public String created_at;
    public String expires_at;
    public String settled_at;
    public String refunded_at;
}
