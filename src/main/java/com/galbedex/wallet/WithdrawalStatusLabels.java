/*
 * Turns withdrawal review statuses into display text. isRejected treats both "rejected" and
 * "rejected_frozen" as rejections, describeWithdrawal builds a multi-line reason only for those,
 * and withdrawalStatusLabel maps each known status to a label. Unknown or null statuses get the
 * "处理中" fallback.
 */
package com.galbedex.wallet;

/** Labels of withdrawal (and recharge) review statuses, and the reason line of a withdrawal. */
final class WithdrawalStatusLabels {
    private WithdrawalStatusLabels() {
    }

    static boolean isRejected(WalletWithdrawal withdrawal) {
        return "rejected".equals(withdrawal.status) || "rejected_frozen".equals(withdrawal.status);
    }

    /** The review note of a rejection, and whether its amount stays frozen or was released; else "". */
    static String describeWithdrawal(WalletWithdrawal withdrawal) {
        if (!isRejected(withdrawal)) {
            return "";
        }
        // A blank or null note gets the placeholder reason; any other note is trimmed.
        String reason = isBlank(withdrawal.review_note) ? "驳回原因：未说明" : "驳回原因：" + withdrawal.review_note.trim();
        // Plain "rejected" always means the amount went back to the available balance.
        if (!"rejected_frozen".equals(withdrawal.status)) {
            return reason + "\n金额已退回可用余额";
        }
        // Frozen with no release time yet: the amount is still held.
        if (isBlank(withdrawal.freeze_released_at)) {
            return reason + "\n金额继续冻结，待核实后处理";
        }
        // The ISO time is made readable: 'T' becomes a space and 'Z' is dropped. A release reason,
        // if present, is appended after a colon.
        return reason + "\n冻结金额已于 " + withdrawal.freeze_released_at.replace('T', ' ').replace("Z", "") + " 解冻退回"
                + (isBlank(withdrawal.freeze_release_reason) ? "" : "：" + withdrawal.freeze_release_reason.trim());
    }

    static String withdrawalStatusLabel(String status) {
        if ("pending".equals(status)) {
            return "待提交";
        }
        if ("pending_review".equals(status)) {
            return "审核中";
        }
        if ("approved".equals(status)) {
            return "已通过";
        }
        if ("paid".equals(status)) {
            return "已打款";
        }
        if ("rejected".equals(status)) {
            return "已驳回";
        }
        if ("rejected_frozen".equals(status)) {
            return "已驳回（冻结）";
        }
        // Null and unknown statuses fall through to here.
        return "处理中";
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
