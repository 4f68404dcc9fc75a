/*
 * Holds one ledger entry's balance changes in cents, its type code and creation time.
 */
package com.galbedex.wallet;

/** 钱包账务流水模型。 */
class WalletLedger {
    public long available_delta;
    public long frozen_delta;
    public long total_delta;
    public String type;
    public String business_id;
    public String created_at;
}
