/*
 * A plain holder for one withdrawal record: the amount is a long, the status and timestamps are
 * strings, and the field names are snake_case.
 */
package com.galbedex.wallet;

class WalletWithdrawal {
    public String id;
    public long amount;
    public String status;
    public String payout_account_id;
    public String review_note;
    public String freeze_released_at;
    public String freeze_released_by;
    public String freeze_release_reason;
    public String created_at;
    public String updated_at;
}
