package com.galbedex.wallet;

/**
 * Payout account with a masked name and number, last four digits, bank, type, default marker,
 * status and creation time.
 */
class WalletPayoutAccount {

    public String id;
    public String account_name_masked;
    public String account_no_masked;
    public String account_no_last4;
    public String bank_name;
    public String account_type;
    public int is_default;
    public String status;
    public String created_at;

}
