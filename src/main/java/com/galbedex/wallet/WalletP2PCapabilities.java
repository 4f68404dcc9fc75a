/*
 * Plain data holder for transfer and red packet settings: enable switches, amount caps, a count
 * cap, an expiry in seconds, and identity and password requirement flags.
 */
package com.galbedex.wallet;

// WalletP2PCapabilities 是钱包转账和红包的能力说明。
class WalletP2PCapabilities {
    public boolean transfer_enabled;
    public boolean red_packet_enabled;
    public long transfer_max_amount;
    public long transfer_daily_amount;
    public long red_packet_max_total;
    public int red_packet_max_count;
    public long red_packet_daily_amount;
    public int expires_seconds;
    public boolean requires_identity;
    public boolean requires_payment_password;
}
