/*
 * Holds an account's available and frozen amounts as whole cents.
 */
package com.galbedex.wallet;

/** 钱包账户余额（分）。 */
class WalletAccount {
    public long available_balance;
    public long frozen_balance;
}
