/*
 * Holds one claim of a red packet, shown as a row on the detail screen.
 */
package com.galbedex.wallet;

class WalletRedPacketClaim {
    public String id;
    public String red_packet_id;
    public String claimant_uid;
    public String claimant_name;
    public long amount;
    public String created_at;
}
