package com.galbedex.wallet;

/**
 * Payment password state: whether one is set, whether it is locked, and the retry delay in
 * seconds.
 */
class WalletPaymentPasswordStatus {

    public boolean configured;
    public boolean locked;
    public long retry_after_seconds;
    
}
