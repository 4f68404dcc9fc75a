/*
 * Runs the wallet top-up screen: it lists the enabled payment methods from WalletApi, shows the
 * chosen method's details and, for scan-to-pay types, a payment code image, then takes an amount
 * and up to three payment screenshots. If no method is enabled or the list fails to load, it falls
 * back to a server instruction text, or blocks submission when that also fails. Submitting works
 * as a chain of callbacks: create a recharge, copy and upload each screenshot in turn, then submit
 * it for review. The fields selectedMethod, paymentInfo, rechargeId, voucherIndex and submitting
 * carry state across these callbacks and decide which inputs may still change.
 */
package com.galbedex.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import contract.PickImagesContract;
import theme.Palette;
import app.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WalletRechargeActivity extends BaseToolbarActivity {

    private EditText amountInput;
    private TextView errorText;
    private LinearLayout methodList;
    private View voucherSection;
    private TextView methodName;
    private TextView methodDesc;
    private ImageView qrImage;
    private TextView copyButton;
    private LinearLayout voucherList;
    private MaterialButton pickButton;
    private MaterialButton submitButton;

    /**
     * Holds only non-null methods whose enabled flag is 1. The list is refilled on each successful
     * load, and renderMethods builds one row per entry.
     */
    private final List<WalletPaymentMethod> paymentMethods = new ArrayList<>();
    /**
     * Picked screenshot URIs, kept in pick order with no duplicates and at most three. The upload
     * order follows this list.
     */
    private final List<Uri> selectedVouchers = new ArrayList<>();
    /**
     * Null when the instruction fallback is shown. It is compared by reference in renderMethods,
     * so it must be an element of paymentMethods.
     */
    private WalletPaymentMethod selectedMethod;
    /**
     * Text the copy button puts on the clipboard. Submission is refused while this is empty, which
     * happens before a method loads and after the instruction fallback fails.
     */
    private String paymentInfo = "";
    /**
     * Null until createRecharge succeeds. Once it is set, the method, the screenshots and picking
     * more are locked, and a later submit resumes uploading instead of creating a second recharge.
     */
    private String rechargeId;
    /**
     * Index of the next screenshot to upload. It advances only after a successful upload, so a
     * retry starts again at the one that failed.
     */
    private int voucherIndex;
    private boolean submitting;

    /**
     * Registered in a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires. The picked URIs go to addVouchers.
     */
    private final ActivityResultLauncher<String> pickImageLauncher = registerForActivityResult(
            new PickImagesContract(),
            this::addVouchers
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = buildToolbar("充值");
        // Inflated against root only for its layout params, then added by hand with height 0 and
        // weight 1 so it fills the height left under the toolbar.
        View content = LayoutInflater.from(this).inflate(LayoutIds.activity_wallet_recharge, root, false);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        bindViews(content);
        // Loading methods starts only after bindViews, because every callback path writes to the
        // bound views.
        loadPaymentMethods();
    }

    private void bindViews(View root) {
        amountInput = root.findViewById(ViewIds.amount_input);
        errorText = root.findViewById(ViewIds.amount_error);
        methodList = root.findViewById(ViewIds.method_list);
        voucherSection = root.findViewById(ViewIds.voucher_section);
        methodName = root.findViewById(ViewIds.method_name);
        methodDesc = root.findViewById(ViewIds.method_desc);
        qrImage = root.findViewById(ViewIds.qr_image);
        copyButton = root.findViewById(ViewIds.copy_button);
        voucherList = root.findViewById(ViewIds.voucher_list);
        pickButton = root.findViewById(ViewIds.pick_button);
        submitButton = root.findViewById(ViewIds.submit_button);

        submitButton.setBackgroundTintList(ColorStateList.valueOf(Palette.primaryColor));
        pickButton.setTextColor(Palette.primaryColor);
        pickButton.setStrokeColor(ColorStateList.valueOf(Palette.primaryColor));
        pickButton.setOnClickListener(this::onPickImageClick);
        submitButton.setOnClickListener(this::onSubmitClick);
        copyButton.setOnClickListener(this::onCopyClick);
        amountInput.setOnFocusChangeListener(this::onFocusChanged);
        // Called here so the empty-state label shows before anything is picked. It needs
        // pickButton already bound.
        renderVouchers();

    }

    private void loadPaymentInstruction() {
        WalletApi.getInstance().getPaymentInstruction(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                WalletPaymentInstruction instruction = (WalletPaymentInstruction) data;
                // cleanValue turns blank or flag-like server values into the fallback texts. The
                // content text is also replaced when it merely repeats the title.
                String title = cleanValue(instruction == null ? null : instruction.title, "联系客服充值");
                String content = cleanValue(instruction == null ? null : instruction.content, "请联系客服获取当前可用的充值方式。");
                if (title.equals(content)) {
                    content = "请联系客服获取当前可用的充值方式。";
                }
                // Cleared before showMethodInfo, which reads selectedMethod to pick the copy
                // button label. As a result createRecharge later receives an empty method id on
                // this path.
                selectedMethod = null;
                paymentInfo = joinLines(title, content);
                // The method list shows only the title as a plain placeholder, so there is no row
                // to select.
                showPlaceholder(title);
                showMethodInfo(title, content, false);
            }

            @Override
            public void onFailure(String message) {
                selectedMethod = null;
                paymentInfo = "";
                showPlaceholder("暂未开放充值");
                showMethodInfo(
                        "暂未开放充值",
                        "请稍后再试，或联系客服了解充值方式。",
                        false
                );
                // The submit button is disabled only here. paymentInfo is also emptied, so submit
                // would refuse anyway.
                submitButton.setEnabled(false);
                submitButton.setAlpha(0.5f);
            }
        });
    }

    private void loadPaymentMethods() {
        showPlaceholder("正在加载付款方式…");
        WalletApi.getInstance().listPaymentMethods(new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                paymentMethods.clear();
                List<WalletPaymentMethod> methods = (List<WalletPaymentMethod>) data;
                if (methods != null) {
                    for (WalletPaymentMethod method : methods) {
                        // Disabled and null entries are dropped. For example, a response of
                        // [A(enabled 1), null, B(enabled 0)] leaves only A.
                        if (method != null && method.enabled == 1) {
                            paymentMethods.add(method);
                        }
                    }
                }
                if (paymentMethods.isEmpty()) {
                    loadPaymentInstruction();
                    return;
                }
                // The first enabled method is preselected before the rows are built, so
                // renderMethods can mark it as chosen.
                selectMethod(paymentMethods.get(0));
                renderMethods();
            }

            @Override
            public void onFailure(String message) {
                loadPaymentInstruction();
            }
        });
    }

    private void loadQrCode(String methodId) {
        // Clears the previous code at once, so an image from the last method never stays on screen
        // while the new URL loads.
        qrImage.setImageDrawable(null);
        WalletApi.getInstance().getPaymentCodeUrl(methodId, new WalletApi.Callback() {
            /** False once another method has been selected: its answer no longer shows. */
            private boolean stillSelected() {
                // Compares the captured methodId with the current selection. A response that
                // arrives after the user switches methods is therefore ignored.
                return selectedMethod != null && methodId.equals(selectedMethod.id);
            }

            @Override
            public void onSuccess(Object data) {
                // Skip the Glide load if the activity is already finishing when the response
                // arrives, or if another method was selected meanwhile.
                if (isFinishing() || !stillSelected()) {
                    return;
                }
                WalletAccessURL access = (WalletAccessURL) data;
                // A missing URL leaves the image empty without a message. Only onFailure warns the
                // user.
                if (access == null || access.url == null) {
                    return;
                }
                Glide.with(WalletRechargeActivity.this)
                        .load(access.url)
                        .into(qrImage);
            }

            @Override
            public void onFailure(String message) {
                if (stillSelected()) {
                    showToast("收款码暂时无法显示，请稍后重试");
                }
            }
        });
    }

    private void renderMethods() {
        methodList.removeAllViews();
        for (WalletPaymentMethod method : paymentMethods) {
            // Reference equality: the row is highlighted only if selectedMethod is this exact
            // object from paymentMethods.
            boolean selected = method == selectedMethod;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(14), dp(14), dp(14));
            row.setBackground(buildMethodBackground(selected));
            // Each row's listener captures its own method. onMethodClick rebuilds every row so
            // only one shows as selected.
            row.setOnClickListener(v -> onMethodClick(method, v));

            LinearLayout textColumn = new LinearLayout(this);
            textColumn.setOrientation(LinearLayout.VERTICAL);

            // A blank name falls back to the label of the method type.
            TextView title = createLabel(nonBlankOr(method.name, methodTypeLabel(method.method_type)), 16, getColor(ColorRes.text_primary));
            title.setTypeface(null, Typeface.BOLD);
            textColumn.addView(title);

            String description = describeMethod(method);
            // describeMethod can return an empty string for a bank method with no description and
            // no bank name. In that case no second line is added.
            if (!description.isEmpty()) {
                TextView desc = createLabel(description, 13, getColor(ColorRes.text_secondary));
                LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                descParams.topMargin = dp(5);
                textColumn.addView(desc, descParams);
            }

            row.addView(textColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView action = createLabel(selected ? "已选择" : "选择", 13, selected ? Palette.primaryColor : getColor(ColorRes.text_hint));
            action.setGravity(Gravity.CENTER);
            row.addView(action, new LinearLayout.LayoutParams(dp(58), dp(36)));

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dp(10);
            methodList.addView(row, rowParams);
        }
    }

    private void showPlaceholder(String text) {
        // Replaces every method row, so any selection highlight disappears while the placeholder
        // shows.
        methodList.removeAllViews();
        TextView placeholder = createLabel(text, 14, getColor(ColorRes.text_secondary));
        placeholder.setGravity(Gravity.CENTER_VERTICAL);
        placeholder.setPadding(dp(16), dp(16), dp(16), dp(16));
        placeholder.setBackgroundResource(Drawables.placeholder_background);
        methodList.addView(placeholder, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void renderVouchers() {
        voucherList.removeAllViews();
        // The early return leaves the pick button's enabled state as it was, which is fine because
        // the list is empty only before a recharge exists.
        if (selectedVouchers.isEmpty()) {
            TextView empty = createLabel("还没有选择付款截图", 13, getColor(ColorRes.text_hint));
            empty.setGravity(Gravity.CENTER_VERTICAL);
            voucherList.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
            pickButton.setText("选择付款截图");
            return;
        }

        int thumbSize = dp(86);
        for (int i = 0; i < selectedVouchers.size(); i++) {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);

            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackgroundResource(Drawables.thumbnail_background);
            Glide.with(this).load(selectedVouchers.get(i)).into(image);
            item.addView(image, new LinearLayout.LayoutParams(thumbSize, thumbSize));

            TextView remove = createLabel("移除", 12, getColor(ColorRes.text_secondary));
            remove.setGravity(Gravity.CENTER);
            final int index = i;
            // The captured index is valid only for this render. Every removal re-renders, so
            // indices never go stale.
            remove.setOnClickListener(v -> onVoucherRemove(index, v));
            item.addView(remove, new LinearLayout.LayoutParams(thumbSize, dp(32)));

            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                    thumbSize, ViewGroup.LayoutParams.WRAP_CONTENT);
            itemParams.rightMargin = dp(10);
            voucherList.addView(item, itemParams);
        }

        pickButton.setText(selectedVouchers.size() >= 3 ? "已选 3 张付款截图" : "继续添加付款截图");
        // Picking is allowed only below three screenshots and before a recharge exists.
        // disableInputs relies on this line to keep the button off after creation.
        pickButton.setEnabled(selectedVouchers.size() < 3 && rechargeId == null);
    }

    private void selectMethod(WalletPaymentMethod method) {
        selectedMethod = method;
        // Only the alipay and wechat types get a payment code image. Bank, customer service and
        // unknown types show text only.
        boolean isQrMethod = "alipay".equals(method.method_type)
                || "wechat".equals(method.method_type);
        // Set before showMethodInfo so the copy button's visibility is based on the same text that
        // will be copied.
        paymentInfo = buildMethodDetail(method);
        showMethodInfo(nonBlankOr(method.name, methodTypeLabel(method.method_type)), paymentInfo, isQrMethod);
        if (isQrMethod) {
            loadQrCode(method.id);
        }
    }

    private void showMethodInfo(String name, String details, boolean isQrMethod) {
        voucherSection.setVisibility(View.VISIBLE);
        methodName.setText(name);
        methodDesc.setText(details);
        qrImage.setVisibility(isQrMethod ? View.VISIBLE : View.GONE);
        if (!isQrMethod) {
            Glide.with(this).clear(qrImage);
        }
        // The copy button is hidden when there is nothing to copy, such as a customer service
        // method with no description and no contact text.
        copyButton.setVisibility(details == null || details.trim().isEmpty() ? View.GONE : View.VISIBLE);
        // Depends on selectedMethod already being updated by the caller.
        copyButton.setText("customer_service".equals(selectedMethod == null ? "" : selectedMethod.method_type)
                ? "复制联系信息"
                : "复制收款信息");
    }

    private String buildMethodDetail(WalletPaymentMethod method) {
        if ("bank".equals(method.method_type)) {
            // joinLines drops a blank description. The bank lines always appear, even with empty
            // values after their labels.
            return joinLines(
                    method.description,
                    "开户银行：" + trimOrEmpty(method.bank_name),
                    "收款人：" + trimOrEmpty(method.account_name),
                    "收款账号：" + trimOrEmpty(method.account_no),
                    "请确保转账金额与充值金额一致。"
            );
        }
        if ("customer_service".equals(method.method_type)) {
            return joinLines(method.description, method.contact_text);
        }
        // Any type other than bank or customer service, including unknown ones, gets the
        // scan-to-pay text.
        return joinLines(
                method.description,
                "请使用对应应用扫描收款码完成付款，再上传付款截图。",
                "请确保付款金额与充值金额一致。"
        );
    }

    private String describeMethod(WalletPaymentMethod method) {
        if (method.description != null && !method.description.trim().isEmpty()) {
            String text = method.description.trim().replace('\n', ' ');
            // Short preview for the row. For example, a 40-character description becomes its first
            // 34 characters plus an ellipsis, 35 in all.
            return text.length() > 34 ? text.substring(0, 34) + "…" : text;
        }
        if ("bank".equals(method.method_type)) {
            return trimOrEmpty(method.bank_name);
        }
        if ("customer_service".equals(method.method_type)) {
            return "联系平台客服获取充值方式";
        }
        return "扫码付款后上传付款截图";
    }

    private String methodTypeLabel(String methodType) {
        if ("bank".equals(methodType)) {
            return "公司银行卡";
        }
        if ("alipay".equals(methodType)) {
            return "支付宝收款码";
        }
        if ("wechat".equals(methodType)) {
            return "微信收款码";
        }
        if ("customer_service".equals(methodType)) {
            return "联系客服";
        }
        return "付款方式";
    }

    private void addVouchers(List<Uri> uris) {
        // Ignores a cancelled or empty pick, and any pick after the recharge is created, when the
        // screenshots are already being uploaded.
        if (uris == null || uris.isEmpty() || rechargeId != null) {
            return;
        }
        for (Uri uri : uris) {
            // Uri equality drops repeats of an already chosen image. For example, picking the same
            // screenshot twice keeps one copy.
            if (uri == null || selectedVouchers.contains(uri)) {
                continue;
            }
            if (selectedVouchers.size() >= 3) {
                break;
            }
            selectedVouchers.add(uri);
        }
        // The notice depends only on how many URIs the picker returned. For example, 2 kept plus 2
        // new adds one and shows no notice, since the new list has only 2.
        if (uris.size() > 3) {
            showToast("最多可选择 3 张付款截图");
        }
        renderVouchers();
    }

    private void submit() {
        // This guards against repeated taps while a create, upload or review call is in flight. It
        // is cleared only through setSubmitState(false, …).
        if (submitting) {
            return;
        }
        // For example, "12.5" gives 1250, while "abc", "0" and "-3" give 0 or less and are
        // rejected.
        long cents = parseAmountCents(amountInput.getText().toString().trim());
        if (cents <= 0) {
            showErrorText("请输入正确的充值金额");
            amountInput.requestFocus();
            return;
        }
        // Checks are ordered amount, then payment info, then screenshots. Only the first failing
        // one is reported.
        if (paymentInfo.isEmpty()) {
            showToast("请选择付款方式");
            return;
        }
        if (selectedVouchers.isEmpty()) {
            showToast("请上传付款截图");
            return;
        }
        // A second submit after a failed upload skips creation and resumes at voucherIndex.
        setSubmitState(true, rechargeId == null ? "正在创建充值…" : "继续上传…");
        if (rechargeId == null) {
            WalletApi.getInstance().createRecharge(
                    cents,
                    selectedMethod == null ? "" : trimOrEmpty(selectedMethod.id),
                    new WalletApi.Callback() {
                        @Override
                        public void onSuccess(Object data) {
                            WalletRecharge recharge = (WalletRecharge) data;
                            // A response without an id counts as a failure, so rechargeId stays
                            // null and the next submit tries creating again.
                            if (recharge == null || recharge.id == null || recharge.id.isEmpty()) {
                                onSubmitFailed("充值创建失败，请稍后重试");
                                return;
                            }
                            rechargeId = recharge.id;
                            // Resets upload progress, then locks the inputs before the first
                            // upload. rechargeId must be set before disableInputs so that
                            // renderVouchers keeps picking disabled.
                            voucherIndex = 0;
                            disableInputs();
                            uploadNextVoucher();
                        }

                        @Override
                        public void onFailure(String message) {
                            onSubmitFailed(message);
                        }
                    }
            );
            return;
        }
        uploadNextVoucher();
    }

    private void uploadNextVoucher() {
        // All screenshots are uploaded, so the chain moves on to review. With three screenshots
        // this runs after uploads 1/3, 2/3 and 3/3.
        if (voucherIndex >= selectedVouchers.size()) {
            submitForReview();
            return;
        }
        // Shows 1-based progress. For example, voucherIndex 1 of 3 shows 2/3.
        submitButton.setText(String.format(Locale.CHINA, "正在上传 %d/%d…", voucherIndex + 1, selectedVouchers.size()));
        File voucherFile;
        try {
            // The image is copied to a cache file first, because the upload call takes a file path
            // rather than a content URI.
            voucherFile = saveVoucherToCache(selectedVouchers.get(voucherIndex), voucherIndex);
        } catch (Exception e) {
            onSubmitFailed("读取付款截图失败，请重新选择");
            return;
        }
        WalletApi.getInstance().uploadVoucher(rechargeId, voucherFile.getAbsolutePath(), this, new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                // The cache copy is deleted after either result. The next upload starts only after
                // this one succeeds, so uploads never overlap.
                voucherFile.delete();
                voucherIndex++;
                uploadNextVoucher();
            }

            @Override
            public void onFailure(String message) {
                voucherFile.delete();
                // voucherIndex is not advanced here, so a retry uploads this same screenshot
                // again.
                onSubmitFailed(message == null || message.isEmpty() ? "付款截图上传失败，请重试" : message);
            }
        });
    }

    private void submitForReview() {
        submitButton.setText("正在提交审核…");
        WalletApi.getInstance().submitRecharge(rechargeId, new WalletApi.Callback() {
            @Override
            public void onSuccess(Object data) {
                // Clears the in-flight flag before the dialog. The dialog cannot be cancelled, and
                // both of its buttons finish the activity.
                setSubmitState(false, "提交充值");
                new AlertDialog.Builder(WalletRechargeActivity.this)
                        .setTitle("已提交审核")
                        .setMessage("我们会尽快核对付款信息，审核结果可在充值记录中查看。")
                        .setNegativeButton("完成", (dialog, which) -> finish())
                        .setPositiveButton("查看充值记录", (dialog, which) -> {
                            Intent intent = new Intent(WalletRechargeActivity.this, WalletRecordsActivity.class);
                            // Tells the records screen which list to open.
                            intent.putExtra("mode", "recharge");
                            startActivity(intent);
                            finish();
                        })
                        .setCancelable(false)
                        .show();
            }

            @Override
            public void onFailure(String message) {
                onSubmitFailed(message);
            }
        });
    }

    private File saveVoucherToCache(Uri uri, int index) throws IOException {
        String contentType = getContentResolver().getType(uri);
        // The extension comes from the MIME type. For example, "image/png" gives .png,
        // "image/webp" gives .webp, and anything else, including an unknown type, gives .jpg.
        String suffix = contentType != null && contentType.contains("png")
                ? ".png"
                : contentType != null && contentType.contains("webp") ? ".webp" : ".jpg";
        // Time plus index keeps names distinct between screenshots of one submit and across
        // retries.
        File output = new File(getCacheDir(), "wallet-voucher-" + System.currentTimeMillis() + "-" + index + suffix);
        try (InputStream input = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(output)) {
            // openInputStream can return null. Throwing here makes uploadNextVoucher report a read
            // failure.
            if (input == null) {
                throw new IllegalStateException("empty voucher");
            }
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
        return output;
    }

    private void onSubmitFailed(String message) {
        // After a recharge exists the label changes to retry, since the next submit resumes the
        // upload rather than creating anew.
        setSubmitState(false, rechargeId == null ? "提交充值" : "重试提交");
        showToast(message == null || message.isEmpty() ? "提交失败，请稍后重试" : message);
    }

    // Values that look like switch flags are treated as not configured.
    private String cleanValue(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String text = value.trim();
        if (text.isEmpty()) {
            return fallback;
        }
        // The lowercase copy makes true and false match in any case, for example " TRUE " becomes
        // the fallback. Text that is not a flag is returned trimmed.
        String lower = text.toLowerCase(Locale.ROOT);
        if ("开启".equals(text)
                || "关闭".equals(text)
                || "启用".equals(text)
                || "停用".equals(text)
                || "true".equals(lower)
                || "false".equals(lower)
                || "1".equals(text)
                || "0".equals(text)) {
            return fallback;
        }
        return text;
    }

    private String joinLines(String... items) {
        StringBuilder result = new StringBuilder();
        for (String item : items) {
            // Null and blank items are skipped and the rest are trimmed. For example, (null, " a
            // ", "", "b") gives "a\nb".
            if (item == null || item.trim().isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(item.trim());
        }
        return result.toString();
    }

    private String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private String nonBlankOr(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    private void copyPaymentInfo() {
        // Nothing is copied when the fallback left paymentInfo empty, although the copy button is
        // hidden then anyway.
        if (paymentInfo == null || paymentInfo.trim().isEmpty()) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("充值收款信息", paymentInfo));
        showToast("收款信息已复制");
    }

    private void setSubmitState(boolean isSubmitting, String text) {
        submitting = isSubmitting;
        // The only place the submitting flag changes. Enabling the button here also undoes the
        // disabled state set by the instruction failure path.
        submitButton.setEnabled(!isSubmitting);
        submitButton.setText(text);
        submitButton.setAlpha(isSubmitting ? 0.72f : 1f);
    }

    private void showToast(String message) {
        ToastHelper.getInstance().show(message == null || message.isEmpty() ? "操作失败，请稍后重试" : message);
    }

    private void showErrorText(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorText.setVisibility(View.GONE);
    }

    private void disableInputs() {
        amountInput.setEnabled(false);
        pickButton.setEnabled(false);
        // This only greys out the list. Row clicks are actually blocked by the rechargeId check in
        // onMethodClick.
        methodList.setEnabled(false);
        methodList.setAlpha(0.72f);
        // Re-renders so the pick button is re-evaluated with rechargeId now set and ends up
        // disabled.
        renderVouchers();
    }

    private GradientDrawable buildMethodBackground(boolean selected) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(selected ? Color.rgb(239, 246, 255) : Color.WHITE);
        drawable.setCornerRadius(dp(10));
        drawable.setStroke(dp(1), selected ? Palette.primaryColor : getColor(ColorRes.border));
        return drawable;
    }

    // Amount in cents; unparsable input yields 0.
    private long parseAmountCents(String amountText) {
        try {
            // Rounds to the nearest cent. For example, "0.1" gives 10, not 9.999… truncated.
            return Math.round(Double.parseDouble(amountText) * 100);
        } catch (Exception e) {
            return 0;
        }
    }

    private void onPickImageClick(View v) {
        pickImageLauncher.launch("image/*");
    }

    private void onSubmitClick(View v) {
        submit();
    }

    private void onCopyClick(View v) {
        copyPaymentInfo();
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            hideError();
        }
    }

    private void onMethodClick(WalletPaymentMethod method, View v) {
        // Method changes are refused during a submit and after creation, because the recharge was
        // created with the method chosen then.
        if (rechargeId != null || submitting) {
            return;
        }
        selectMethod(method);
        renderMethods();
    }

    private void onVoucherRemove(int index, View v) {
        // Removal is locked once uploads may have started, since voucherIndex indexes into this
        // list.
        if (rechargeId != null || submitting) {
            return;
        }
        selectedVouchers.remove(index);
        renderVouchers();
    }

}
