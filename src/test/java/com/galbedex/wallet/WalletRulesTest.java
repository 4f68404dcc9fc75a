/*
 * Checks the wallet's pure helpers without a server: parsing typed amounts into integer cents and
 * formatting cents back, status label lookups with their fallback label, the text shown for a
 * rejected withdrawal, and the send screen's check of its channel type extra.
 */
package com.galbedex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletRulesTest {
    @Test
    public void moneyIsParsedToCentsWithAtMostTwoDecimals() {
        // Surrounding spaces are trimmed: " 12.3 " is 12.30 yuan, so 1230 cents, and "5." counts
        // as 5.00, so 500.
        assertEquals(1230, AmountFormatter.parseAmount(" 12.3 "));
        assertEquals(1, AmountFormatter.parseAmount("0.01"));
        assertEquals(500, AmountFormatter.parseAmount("5."));
        // Empty input fails with the prompt asking for an amount rather than a format error.
        assertEquals("请输入金额", assertThrows(IllegalArgumentException.class, () -> AmountFormatter.parseAmount("")).getMessage());
        // Each must throw: three decimals, a sign, exponent form, letters and an eleven-digit
        // whole number.
        for (String bad : new String[]{"12.345", "-1", "1e3", "abc", "12345678901"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> AmountFormatter.parseAmount(bad));
        }
        // Output keeps two decimals and the sign: 5 gives 0.05, 123456 gives 1234.56 and -5 gives
        // -0.05.
        assertEquals("0.05", AmountFormatter.formatAmount(5));
        assertEquals("1234.56", AmountFormatter.formatAmount(123456));
        assertEquals("-0.05", AmountFormatter.formatAmount(-5));
    }

    @Test
    public void statusLabelsAndTheWithdrawalReasonLine() {
        assertEquals("待领取", WalletStatusLabels.redPacketStatusLabel("active"));
        assertEquals("已领完", WalletStatusLabels.redPacketStatusLabel("completed"));
        // Null, like the unknown withdrawal status below, falls back to the in-progress label.
        assertEquals("处理中", WalletStatusLabels.redPacketStatusLabel(null));
        assertEquals("待收款", WalletStatusLabels.statusLabel("pending_acceptance"));
        assertEquals("已过期退还", WalletStatusLabels.statusLabel("expired_refunded"));
        assertEquals("审核中", WithdrawalStatusLabels.withdrawalStatusLabel("pending_review"));
        assertEquals("处理中", WithdrawalStatusLabels.withdrawalStatusLabel("unknown"));

        WalletWithdrawal withdrawal = new WalletWithdrawal();
        withdrawal.status = "pending_review";
        assertFalse(WithdrawalStatusLabels.isRejected(withdrawal));
        // A withdrawal that is not rejected gets no description at all.
        assertEquals("", WithdrawalStatusLabels.describeWithdrawal(withdrawal));
        withdrawal.status = "rejected";
        withdrawal.review_note = "户名不符";
        assertTrue(WithdrawalStatusLabels.isRejected(withdrawal));
        // A rejection gives the review note on one line and then a second line that depends on
        // status: refunded, still frozen, or, once a release time and reason exist, the release
        // time rendered as date and time separated by a space, followed by the reason.
        assertEquals("驳回原因：户名不符\n金额已退回可用余额", WithdrawalStatusLabels.describeWithdrawal(withdrawal));
        withdrawal.status = "rejected_frozen";
        assertEquals("驳回原因：户名不符\n金额继续冻结，待核实后处理", WithdrawalStatusLabels.describeWithdrawal(withdrawal));
        withdrawal.freeze_released_at = "2026-03-05T10:30:00Z";
        withdrawal.freeze_release_reason = "核实无误";
        assertEquals("驳回原因：户名不符\n冻结金额已于 2026-03-05 10:30:00 解冻退回：核实无误",
                WithdrawalStatusLabels.describeWithdrawal(withdrawal));
    }

    @Test
    public void sendScreenTakesOnlyAnIntChannelTypeOfOneOrTwo() {
        assertEquals(1, WalletP2PSendActivity.parseChannelType(new Intent().putExtra("channel_type", 1)));
        assertEquals(2, WalletP2PSendActivity.parseChannelType(new Intent().putExtra("channel_type", 2)));
        // Only an int extra of 1 or 2 passes; a byte-typed 1, the value 3 and a null intent are
        // all refused.
        assertThrows(IllegalArgumentException.class, () -> WalletP2PSendActivity.parseChannelType(new Intent().putExtra("channel_type", (byte) 1)));
        assertThrows(IllegalArgumentException.class, () -> WalletP2PSendActivity.parseChannelType(new Intent().putExtra("channel_type", 3)));
        assertThrows(IllegalArgumentException.class, () -> WalletP2PSendActivity.parseChannelType(null));
    }
}
