package com.galbedex.wallet;

/**
 * Payment method record: its name, type, bank and account details, description, contact text, QR
 * code reference, enabled value and sort order.
 */
class WalletPaymentMethod {

    public String id;
    public String name;
    public String method_type;
    public String bank_name;
    public String account_name;
    public String account_no;
    public String account_no_last4;
    public String description;
    public String contact_text;
    public String qr_code_ref;
    public int enabled;
    public int sort_order;

}
