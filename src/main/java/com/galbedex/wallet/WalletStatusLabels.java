/*
 * Maps the server's red-packet and transfer status strings to display labels. Each method compares
 * the status against fixed strings and falls back to the "处理中" label for null or any status it
 * does not know.
 */
package com.galbedex.wallet;

/** Labels of red-packet and transfer statuses. */
final class WalletStatusLabels {
    private WalletStatusLabels() {
    }

    static String redPacketStatusLabel(String status) {
        if ("active".equals(status)) {
            return "待领取";
        }
        if ("completed".equals(status)) {
            return "已领完";
        }
        if ("expired_refunded".equals(status)) {
            return "已过期，未领金额已退回";
        }
        if ("delivery_failed_refunded".equals(status)) {
            return "发送失败，已退回";
        }
        // Calling equals on the literal means a null status reaches this fallback and does not
        // throw.
        return "处理中";
    }

    static String statusLabel(String transferStatus) {
        if ("pending_acceptance".equals(transferStatus)) {
            return "待收款";
        }
        if ("accepted".equals(transferStatus)) {
            return "已收款";
        }
        if ("returned".equals(transferStatus)) {
            return "已退还";
        }
        if ("expired_refunded".equals(transferStatus)) {
            return "已过期退还";
        }
        if ("delivery_failed_refunded".equals(transferStatus)) {
            return "发送失败，已退还";
        }
        return "处理中";
    }
}
