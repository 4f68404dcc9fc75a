/*
 * Builds the payment-password bottom sheet in code: a title, a subtitle, an amount, a numeric
 * field capped at six characters, an error line and a confirm button. The button is enabled only
 * while the field holds exactly six digits. A click clears the error line and passes the typed
 * text to the listener, and the sheet stays open. The caller reports a failure back through
 * showError, which shows the message and empties the field; the text watcher then turns the button
 * off again.
 */
package com.galbedex.wallet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import theme.Palette;

/**
 * Takes the 6-digit payment password for one payment. It stays open after confirm: the caller
 * dismisses it on success, or shows the error and lets the user try again.
 */
final class PinDialog extends BottomSheetDialog {
    interface Listener {
        void onPassword(String password);
    }

    private final EditText input;
    private final TextView error;

    PinDialog(Context context, String title, String subtitle, String amountText, Listener listener) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 20dp to pixels for the sheet's padding; at density 3.0 this is 60 px.
        int pad = Math.round(20 * density);
        LinearLayout sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setGravity(Gravity.CENTER_HORIZONTAL);
        sheet.setBackgroundColor(Color.WHITE);
        sheet.setPadding(pad, pad, pad, pad);
        TextView titleView = label(context, title, 18, ColorRes.text_primary);
        titleView.setTypeface(null, Typeface.BOLD);
        sheet.addView(titleView);
        sheet.addView(label(context, subtitle, 14, ColorRes.text_secondary));
        sheet.addView(label(context, amountText, 30, ColorRes.text_primary));
        input = new EditText(context);
        input.setHint("请输入6位支付密码");
        input.setGravity(Gravity.CENTER);
        // The number class with the password variation brings up a digit keyboard and masks what
        // is typed.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter stops input after six characters, so the regex check below only has to
        // reject text that is too short or has non-digits.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        sheet.addView(input, new LinearLayout.LayoutParams(-1, -2));
        error = label(context, "", 13, ColorRes.wallet_error);
        sheet.addView(error);
        MaterialButton confirm = new MaterialButton(context);
        confirm.setText("确认支付");
        // Starts disabled because the field starts empty.
        confirm.setEnabled(false);
        confirm.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Palette.primaryColor));
        sheet.addView(confirm, new LinearLayout.LayoutParams(-1, Math.round(52 * density)));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, including the setText in showError: "12345" leaves the
                // button off and "123456" turns it on.
                confirm.setEnabled(s.toString().matches("\\d{6}"));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        confirm.setOnClickListener(v -> {
            error.setText("");
            // Does not dismiss the sheet; the listener decides whether to close it or call
            // showError.
            listener.onPassword(input.getText().toString());
        });
        setContentView(sheet);
    }

    /** Shows the failure and clears the password for another try. */
    void showError(String message) {
        error.setText(message);
        // Emptying the field fires the watcher, so confirm stays off until six digits are typed
        // again.
        input.setText("");
    }

    private static TextView label(Context context, String text, float sizeSp, int colorRes) {
        TextView label = new TextView(context);
        label.setText(text);
        // The one-argument setTextSize reads the size as sp.
        label.setTextSize(sizeSp);
        label.setTextColor(context.getColor(colorRes));
        label.setGravity(Gravity.CENTER);
        // These 8s are raw pixels and are not scaled by density, unlike pad.
        label.setPadding(0, 8, 0, 8);
        return label;
    }
}
