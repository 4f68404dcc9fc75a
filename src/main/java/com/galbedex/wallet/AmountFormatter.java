package com.galbedex.wallet;

import java.math.BigDecimal;

/** Money in cents (fen) to and from yuan text. */
final class AmountFormatter {
    private AmountFormatter() {
    }

    /** 1234 gives "12.34", 5 gives "0.05". */
    static String formatAmount(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /** Yuan text with at most two decimals, such as "12.3", to cents; other text throws with a message to show. */
    static long parseAmount(String yuanText) {
        String text = yuanText == null ? "" : yuanText.trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException("请输入金额");
        }
        if (!text.matches("\\d{1,10}(\\.\\d{0,2})?")) {
            throw new IllegalArgumentException("金额格式不正确，最多两位小数");
        }
        return new BigDecimal(text).movePointRight(2).longValueExact();
    }
}
