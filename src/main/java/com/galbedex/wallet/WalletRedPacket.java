/*
 * Plain holder for one red packet, cast from the repository's getRedPacket result and read by the
 * detail screen for status, counts, amounts, the claimants list and the viewer's own claim.
 */
package com.galbedex.wallet;

import java.util.List;

class WalletRedPacket {
    public String id;
    public String sender_uid;
    public String packet_type;
    public String channel_id;
    public int channel_type;
    public long total_amount;
    public int total_count;
    public long claimed_amount;
    public long remaining_amount;
    public int claimed_count;
    public String status;
    public String delivery_status;
    public String greeting;
    public String created_at;
    public String expires_at;
    public String completed_at;
    public String refunded_at;
    public List<WalletRedPacketClaim> claims;
    public WalletRedPacketClaim viewer_claim;
}
