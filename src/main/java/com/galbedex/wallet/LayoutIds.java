/*
 * Maps the wallet screens' names to layout resource ids. The names pass to setContentView or a
 * LayoutInflater.
 */
package com.galbedex.wallet;

import com.galbedex.app.R;

/**
 * The wallet screens' layouts.
 */
public abstract class LayoutIds {
    public static final int activityWallet = R.layout.activity_wallet;
    public static final int activity_wallet_recharge = R.layout.activity_wallet_recharge;
    public static final int activity_wallet_withdrawal = R.layout.activity_wallet_withdrawal;
    public static final int redPacketClaimItem = R.layout.wallet_red_packet_claim_item;
    public static final int redPacketDetail = R.layout.wallet_red_packet_detail;
    public static final int walletP2PSend = R.layout.wallet_p2p_send;
    public static final int walletTransferDetail = R.layout.wallet_transfer_detail;
}
