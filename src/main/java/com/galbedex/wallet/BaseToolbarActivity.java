/*
 * Holds the shared helpers of wallet screens that build their views in code. Subclasses call
 * buildToolbar for the root, fill it with their own views, and pass it to setContentView. The dp
 * and createLabel helpers size and style those views.
 */
package com.galbedex.wallet;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the wallet screens that build their views in code under a plain toolbar. */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    /** A vertical root holding a toolbar with a back arrow and the title; content goes below it. */
    protected ViewGroup buildToolbar(String title) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // ColorRes holds colour resource ids, not colour values, so getColor resolves them against
        // the current theme.
        root.setBackgroundColor(getColor(ColorRes.walletBackground));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The "‹" glyph is the back button; finish closes only this screen.
        TextView back = createLabel("‹", 28, getColor(ColorRes.text_primary));
        back.setGravity(Gravity.CENTER);
        back.setOnClickListener(v -> finish());
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView titleView = createLabel(title, 18, getColor(ColorRes.text_primary));
        titleView.setTypeface(null, Typeface.BOLD);
        bar.addView(titleView);
        // -1 is MATCH_PARENT, so the bar spans the full width at a fixed 52dp height.
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(52)));
        return root;
    }

    protected int dp(int value) {
        // Converts dp to whole pixels at the screen density, e.g. dp(48) on a density of 2.0 gives
        // 96.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    protected TextView createLabel(String text, float sizeSp, int color) {
        TextView label = new TextView(this);
        label.setText(text);
        // The size is read as sp, so it follows the user's font scale.
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        return label;
    }
}
