/*
 * Carries the account balances and recent ledger entries the wallet page renders.
 */
package com.galbedex.wallet;

import java.util.List;

/** 钱包总览模型：账户金额和最近流水。 */
class WalletOverview {
    public WalletAccount account;
    public List<WalletLedger> recent_ledger;
}
