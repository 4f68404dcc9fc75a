/*
 * Builds the list of accounts and an add form in code. loadAccounts fetches the accounts and
 * showAccounts rebuilds the rows. An add or delete that succeeds calls loadAccounts again, so the
 * list always shows what the server returned, never a local edit. Each request reports through
 * WalletApi.Callback, and failures appear as a label in the list or as a toast.
 */
package com.galbedex.wallet;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import app.util.ToastHelper;

/** The payout (bank) accounts that withdrawals go to: the list, adding one and removing one. */
public class PayoutAccountsActivity extends BaseToolbarActivity {
    private LinearLayout listView;
    private EditText bankInput;
    private EditText nameInput;
    private EditText numberInput;
    private MaterialButton addButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = buildToolbar("收款银行卡");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(16));
        // A plain LinearLayout that each showAccounts or load failure empties and fills again.
        listView = new LinearLayout(this);
        listView.setOrientation(LinearLayout.VERTICAL);
        content.addView(listView);
        TextView addTitle = createLabel("添加本人银行卡", 16, getColor(ColorRes.text_primary));
        addTitle.setTypeface(null, Typeface.BOLD);
        addTitle.setPadding(0, dp(16), 0, dp(4));
        content.addView(addTitle);
        bankInput = addInput(content, "开户银行");
        nameInput = addInput(content, "持卡人姓名");
        numberInput = addInput(content, "银行卡号");
        // Shows a numeric keypad. addAccount still checks that the number has only digits.
        numberInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        addButton = new MaterialButton(this);
        addButton.setText("添加银行卡");
        addButton.setOnClickListener(v -> addAccount());
        content.addView(addButton, new LinearLayout.LayoutParams(-1, dp(52)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // Height 0 with weight 1 makes the scroll area fill the space below the toolbar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        loadAccounts();
    }

    private EditText addInput(LinearLayout content, String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        content.addView(input, new LinearLayout.LayoutParams(-1, dp(56)));
        return input;
    }

    private void loadAccounts() {
        WalletApi.getInstance().listPayoutAccounts(new WalletApi.Callback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object data) {
                showAccounts((List<WalletPayoutAccount>) data);
            }

            @Override
            public void onFailure(String message) {
                // A failed load replaces any rows shown before with the error text.
                listView.removeAllViews();
                listView.addView(createLabel(message == null ? "银行卡加载失败" : message, 14, getColor(ColorRes.wallet_error)));
            }
        });
    }

    private void showAccounts(List<WalletPayoutAccount> accounts) {
        // Clearing first keeps repeated loads from adding the same rows twice.
        listView.removeAllViews();
        // Both a null and an empty list show the empty-state hint.
        if (accounts == null || accounts.isEmpty()) {
            listView.addView(createLabel("还没有添加银行卡", 14, getColor(ColorRes.text_hint)));
            return;
        }
        for (WalletPayoutAccount account : accounts) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(14), dp(16), dp(14));
            row.setBackgroundResource(Drawables.bg_account_row);
            // Two lines, e.g. "ABC Bank  ·  默认" for the default account (is_default == 1), then
            // the masked number and masked name joined by "  ·  ".
            TextView info = createLabel(account.bank_name + (account.is_default == 1 ? "  ·  默认" : "") + "\n"
                    + account.account_no_masked + "  ·  " + account.account_name_masked, 15, getColor(ColorRes.text_primary));
            // Width 0 with weight 1 lets the info text take the spare width, which pushes the 删除
            // label to the right end.
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            TextView remove = createLabel("删除", 14, getColor(ColorRes.wallet_error));
            // Each lambda captures its own account, so a tap removes that row's account.
            remove.setOnClickListener(v -> removeAccount(account));
            row.addView(remove);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(10);
            listView.addView(row, params);
        }
    }

    private void addAccount() {
        String bank = bankInput.getText().toString().trim();
        String name = nameInput.getText().toString().trim();
        String number = numberInput.getText().toString().trim();
        // The bank and name must be non-empty after trimming, and the number must be 12 to 19
        // digits. For example, 11 digits, or a number with spaces inside, is rejected here before
        // any request.
        if (bank.isEmpty() || name.isEmpty() || !number.matches("\\d{12,19}")) {
            ToastHelper.getInstance().show("请填写开户银行、持卡人和12-19位银行卡号");
            return;
        }
        // Disabled while the request is pending, and both callbacks enable it again.
        addButton.setEnabled(false);
        WalletApi.getInstance().addPayoutAccount(bank, name, number, new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                addButton.setEnabled(true);
                // The inputs are cleared only on success, so after a failure the user can retry
                // with what they typed.
                bankInput.setText("");
                nameInput.setText("");
                numberInput.setText("");
                // Reloads from the server instead of adding the new account from the reply.
                loadAccounts();
            }

            @Override
            public void onFailure(String message) {
                addButton.setEnabled(true);
                ToastHelper.getInstance().show(message == null ? "添加失败" : message);
            }
        });
    }

    private void removeAccount(WalletPayoutAccount account) {
        // Deletes by the account's server id. A failure leaves the row in place and only shows a
        // toast.
        WalletApi.getInstance().deletePayoutAccount(account.id, new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                loadAccounts();
            }

            @Override
            public void onFailure(String message) {
                ToastHelper.getInstance().show(message == null ? "删除失败" : message);
            }
        });
    }
}
