package com.galbedex.wallet;

import java.util.List;

/**
 * Recharge record: its amount, status, payment method id, voucher references, review note and
 * creation and update times.
 */
class WalletRecharge {

    public String id;
    public long amount;
    public String status;
    public String payment_method_id;
    public List<String> voucher_refs;
    public String review_note;
    public String created_at;
    public String updated_at;
    
}
