package com.galbedex.wallet;

/**
 * Payment instruction with a title, content text, an enabled value and a QR code reference.
 */
class WalletPaymentInstruction {

    public String title;
    public String content;
    public int enabled;
    public String qr_code_ref;

}
