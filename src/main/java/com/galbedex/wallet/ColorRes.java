/*
 * Maps the wallet's colour names to colour resource ids, which callers resolve with getColor.
 * Several names point to the same resource, so they share a colour.
 */
package com.galbedex.wallet;

import com.galbedex.app.R;

/**
 * The wallet's colours.
 */
public abstract class ColorRes {
    public static final int bodyText = R.color.wallet_text_secondary;
    public static final int border = R.color.wallet_border;
    public static final int divider = R.color.wallet_divider;
    /**
     * Shares its resource with wallet_error below.
     */
    public static final int highlightText = R.color.wallet_error;
    public static final int hintText = R.color.wallet_text_hint;
    public static final int incomeText = R.color.wallet_income;
    /**
     * hintText, subtleText, text_hint and text_tertiary all name the same colour resource.
     */
    public static final int subtleText = R.color.wallet_text_hint;
    public static final int tab_selected_text = R.color.wallet_tab_selected_text;
    /**
     * Unselected tabs share their colour with text_secondary and bodyText.
     */
    public static final int tab_unselected_text = R.color.wallet_text_secondary;
    public static final int text_hint = R.color.wallet_text_hint;
    public static final int text_primary = R.color.wallet_text_primary;
    public static final int text_secondary = R.color.wallet_text_secondary;
    public static final int text_tertiary = R.color.wallet_text_hint;
    public static final int titleText = R.color.wallet_text_primary;
    public static final int walletBackground = R.color.wallet_background;
    public static final int wallet_error = R.color.wallet_error;
}
