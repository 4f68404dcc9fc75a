/*
 * Maps the wallet's background names to drawable resource ids, for use with setBackgroundResource.
 */
package com.galbedex.wallet;

import com.galbedex.app.R;

/**
 * The wallet's backgrounds.
 */
public abstract class Drawables {
    /**
     * The four card-style names all point to wallet_card_bg, so the cards look alike.
     */
    public static final int bg_account_row = R.drawable.wallet_card_bg;
    public static final int bg_circle = R.drawable.wallet_circle;
    public static final int bg_input = R.drawable.wallet_input_bg;
    public static final int bg_summary_card = R.drawable.wallet_card_bg;
    public static final int placeholder_background = R.drawable.wallet_card_bg;
    public static final int recordCardBackground = R.drawable.wallet_card_bg;
    public static final int tab_selected_bg = R.drawable.wallet_tab_selected_bg;
    public static final int thumbnail_background = R.drawable.wallet_thumbnail_bg;
}
