/*
 * Runs the identity verification screen. It loads the current application from IdentityRepository,
 * and renderState picks a screen (none, draft, pending, approved or rejected) from
 * application.status; loading and load-failed screens cover the fetch. Tapping a slot or the
 * primary button with no draft yet first saves a draft with the typed name and ID number, then
 * opens the system image picker. A picked image is compressed to a temporary file, uploaded for
 * its side, deleted, and the whole application is reloaded. The shared application field and the
 * uploadInProgress and refreshPending flags decide what each tap does.
 */
package com.galbedex.identity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.ToastHelper;
import theme.Palette;

import java.io.File;
import java.util.Locale;

public class IdentityActivity extends AppCompatActivity {
    private View rootView;
    private LinearLayout headerLayout;
    private ImageView statusIcon;
    private TextView statusTitle;
    private TextView statusSubtitle;
    private TextView statusDescription;
    private LinearLayout rejectionPanel;
    private TextView reviewNoteText;
    private LinearLayout personalInfoLayout;
    private TextView realNameText;
    private TextView idNumberText;
    private TextView timestampText;
    private LinearLayout nameRow;
    private LinearLayout idRow;
    private EditText nameInput;
    private EditText idNumberInput;
    private LinearLayout frontUploadButton;
    private LinearLayout backUploadButton;
    private LinearLayout handheldUploadButton;
    private View handheldDivider;
    private TextView frontStatusText;
    private TextView backStatusText;
    private TextView handheldStatusText;
    private LinearLayout actionPanel;
    private TextView hintText;
    private Button submitButton;

    /**
     * Latest application from the repository, or null when none exists or the load returned none;
     * its id, status and documents drive every screen and upload.
     */
    private IdentityApplication application;
    /**
     * True while a draft is being saved or a photo compressed or uploaded. requestDocument ignores
     * taps while it is set, and renderState clears it.
     */
    private boolean uploadInProgress;
    // Set when loading failed; the primary button then reloads the current state.
    private boolean refreshPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the window secure, so the ID fields and document photos shown here stay out of
        // screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        applyLightStatusBar();
        setContentView(R.layout.fragment_identity);
        bindViews();
        // Runs after bindViews because it reads rootView's padding; the load comes last so every
        // view is bound before renderState touches it.
        applyWindowInsets();
        loadCurrentApplication();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Drops cancelled picks and results that arrive with no application loaded, because the
        // upload needs application.id.
        if (resultCode != RESULT_OK || data == null || data.getData() == null || application == null) return;
        String side = documentSideName(requestCode);
        try {
            // Compression runs on this thread before the uploading UI appears; if it throws, the
            // catch below restores the screen.
            final File imageFile = IdentityImageCompressor.compressToFile(this, data.getData());
            showUploadingState(requestCode);
            // The side name comes from the request code, and any code other than front or back
            // maps to handheld. On success the whole application is reloaded, so the slot labels
            // come from the server's documents list. The temporary file is deleted in both
            // callbacks.
            IdentityRepository.getInstance().uploadDocument(application.id, side,
                    imageFile.getAbsolutePath(), this, new IdentityRepository.IdentityCallback<String>() {
                @Override public void onSuccess(String fileRef) {
                    deleteFileQuietly(imageFile);
                    loadCurrentApplication();
                }
                @Override public void onError(String message) {
                    deleteFileQuietly(imageFile);
                    uploadInProgress = false;
                    showErrorMessage(message);
                    renderState();
                }
            });
        } catch (Exception e) {
            uploadInProgress = false;
            showErrorMessage("证件图片处理失败，请换一张清晰照片");
            renderState();
        }
    }

    private void bindViews() {
        rootView = findViewById(R.id.identity_root);
        ImageButton back = findViewById(R.id.identity_back_button);
        back.setOnClickListener(this::onBackClicked);

        headerLayout = findViewById(R.id.identity_status_header);
        statusIcon = findViewById(R.id.identity_status_icon);
        statusTitle = findViewById(R.id.identity_status_title);
        statusSubtitle = findViewById(R.id.identity_status_subtitle);
        statusDescription = findViewById(R.id.identity_status_description);
        rejectionPanel = findViewById(R.id.identity_rejection_panel);
        reviewNoteText = findViewById(R.id.identity_rejection_note);

        personalInfoLayout = findViewById(R.id.identity_existing_info);
        realNameText = findViewById(R.id.identity_real_name_text);
        idNumberText = findViewById(R.id.identity_id_number_text);
        timestampText = findViewById(R.id.identity_timestamp_text);
        nameRow = findViewById(R.id.identity_name_row);
        idRow = findViewById(R.id.identity_id_row);
        nameInput = findViewById(R.id.identity_name_input);
        idNumberInput = findViewById(R.id.identity_id_number_input);
        // Letters are typed as capitals; requestDocument also uppercases with Locale.ROOT before
        // saving.
        idNumberInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        frontUploadButton = findViewById(R.id.identity_front_upload);
        backUploadButton = findViewById(R.id.identity_back_upload);
        handheldUploadButton = findViewById(R.id.identity_handheld_upload);
        handheldDivider = findViewById(R.id.identity_handheld_divider);
        frontStatusText = findViewById(R.id.identity_front_status);
        backStatusText = findViewById(R.id.identity_back_status);
        handheldStatusText = findViewById(R.id.identity_handheld_status);
        actionPanel = findViewById(R.id.identity_action_panel);
        hintText = findViewById(R.id.identity_hint_text);
        submitButton = findViewById(R.id.identity_submit_button);

        frontUploadButton.setOnClickListener(this::onFrontClicked);
        backUploadButton.setOnClickListener(this::onBackSideClicked);
        handheldUploadButton.setOnClickListener(this::onHandheldClicked);
        submitButton.setOnClickListener(this::onPrimaryButtonClicked);
        // Removes the button's default press elevation animation so only the flat rounded
        // background from setSubmitButton shows.
        submitButton.setStateListAnimator(null);
    }

    /**
     * White system bars with the light flags, so the bar icons are drawn dark and stay visible.
     */
    private void applyLightStatusBar() {
        Window window = getWindow();
        window.setStatusBarColor(Color.WHITE);
        window.setNavigationBarColor(Color.WHITE);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * The layout's padding is captured once, so each insets pass adds the bar sizes to the
     * original values instead of stacking. For example, a top padding of 16px with a 24px status
     * bar always gives 40px, not 64px on a second pass.
     */
    private void applyWindowInsets() {
        final int left = rootView.getPaddingLeft();
        final int top = rootView.getPaddingTop();
        final int right = rootView.getPaddingRight();
        final int bottom = rootView.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Only top and bottom grow; left and right keep the layout's padding, and display
            // cutout insets are folded into the same top and bottom values.
            view.setPadding(left, top + systemBars.top, right, bottom + systemBars.bottom);
            return insets;
        });
        // Asks for a new insets dispatch, so the listener runs even if insets were already
        // delivered before it was set.
        ViewCompat.requestApplyInsets(rootView);
    }

    @SuppressWarnings("unused")
    private void onBackClicked(View view) { finish(); }

    @SuppressWarnings("unused")
    private void onFrontClicked(View view) { requestDocument(REQUEST_FRONT); }

    /**
     * Opens the slot for the back of the card; onBackClicked, by contrast, closes the screen.
     */
    @SuppressWarnings("unused")
    private void onBackSideClicked(View view) { requestDocument(REQUEST_BACK); }

    @SuppressWarnings("unused")
    private void onHandheldClicked(View view) { requestDocument(REQUEST_HANDHELD); }

    @SuppressWarnings("unused")
    private void onPrimaryButtonClicked(View view) { onSubmitClicked(); }

    /**
     * Clears refreshPending and shows the loading screen before the asynchronous call.
     */
    private void loadCurrentApplication() {
        refreshPending = false;
        showLoadingState();
        IdentityRepository.getInstance().loadCurrent(new IdentityRepository.IdentityCallback<IdentityCurrent>() {
            @Override public void onSuccess(IdentityCurrent current) {
                // A null IdentityCurrent leaves application null, which renders the
                // unauthenticated screen.
                application = current == null ? null : current.application;
                renderState();
            }
            @Override public void onError(String message) {
                refreshPending = true;
                // With refreshPending set, the enabled primary button reloads through
                // onSubmitClicked instead of submitting.
                showLoadFailedState();
                showErrorMessage(message);
            }
        });
    }

    /**
     * Resets both flags, the three slot labels and the optional panels first, so each show method
     * only has to turn on what its state needs.
     */
    private void renderState() {
        refreshPending = false;
        uploadInProgress = false;
        resetUploadSlots();
        rejectionPanel.setVisibility(View.GONE);
        personalInfoLayout.setVisibility(View.GONE);
        // A null application or status becomes the empty string, and any unlisted status, such as
        // "purged", falls to the unauthenticated screen.
        String status = application == null || application.status == null ? "" : application.status;
        switch (status) {
            case "approved": showApprovedState(); break;
            case "pending": showPendingState(); break;
            case "draft": showDraftState(); break;
            case "rejected": showRejectedState(); break;
            default: showUnauthenticatedState(); break;
        }
    }

    /**
     * Hides the input rows and disables the primary button, so nothing can be tapped until the
     * load finishes.
     */
    private void showLoadingState() {
        applyStatusHeader("正在加载", "正在读取认证状态", "请稍候",
                primaryColor(), getColor(R.color.identity_surface),
                getColor(R.color.identity_border));
        nameRow.setVisibility(View.GONE);
        idRow.setVisibility(View.GONE);
        personalInfoLayout.setVisibility(View.GONE);
        rejectionPanel.setVisibility(View.GONE);
        actionPanel.setVisibility(View.VISIBLE);
        hintText.setText("正在加载…");
        setSubmitButton("请稍候", false);
    }

    /**
     * The primary button stays enabled with a reload label; onSubmitClicked sees refreshPending
     * and calls loadCurrentApplication.
     */
    private void showLoadFailedState() {
        applyStatusHeader("加载失败", "暂时无法读取", "请检查网络后重试",
                getColor(R.color.identity_danger),
                getColor(R.color.identity_danger_soft),
                getColor(R.color.identity_danger));
        nameRow.setVisibility(View.GONE);
        idRow.setVisibility(View.GONE);
        personalInfoLayout.setVisibility(View.GONE);
        rejectionPanel.setVisibility(View.GONE);
        actionPanel.setVisibility(View.VISIBLE);
        hintText.setText("网络恢复后可重新加载");
        setSubmitButton("重新加载", true);
    }

    /**
     * Fields are editable and the handheld slot is hidden. The primary button goes through
     * onSubmitClicked to requestDocument(REQUEST_FRONT), which saves a draft first.
     */
    private void showUnauthenticatedState() {
        applyStatusHeader("未认证", "认证本人身份", "填写身份信息并上传证件照片",
                primaryColor(), getColor(R.color.identity_surface),
                getColor(R.color.identity_border));
        setInputsEnabled(true);
        setHandheldVisible(false);
        actionPanel.setVisibility(View.VISIBLE);
        hintText.setText("请填写信息并上传证件照片");
        setSubmitButton("下一步", true);
    }

    /**
     * Name and ID fields are locked, and the slots are marked from the stored documents. For
     * example, with handheld_required 1 and only front and back uploaded, the hint reads 2/3 and
     * submit stays disabled.
     */
    private void showDraftState() {
        applyStatusHeader("待提交", "完成证件上传", "确认照片清晰后提交审核",
                getColor(R.color.identity_warning_text),
                getColor(R.color.identity_warning_soft),
                getColor(R.color.identity_border));
        setInputsEnabled(false);
        // Only empty fields receive the masked values, so text typed before the draft was saved
        // stays visible.
        fillMaskedInputs();
        // Only the value 1 shows the handheld slot and raises the required count to 3; any other
        // value needs 2.
        setHandheldVisible(application.handheld_required == 1);
        markDocumentUploaded(frontStatusText, "front");
        markDocumentUploaded(backStatusText, "back");
        markDocumentUploaded(handheldStatusText, "handheld");
        int required = application.handheld_required == 1 ? 3 : 2;
        int uploaded = countUploadedDocuments();
        boolean allUploaded = uploaded >= required;
        actionPanel.setVisibility(View.VISIBLE);
        hintText.setText(allUploaded
                ? "资料已完整，可以提交审核"
                : String.format(Locale.CHINA, "已上传 %d/%d 项", uploaded, required));
        setSubmitButton("提交审核", allUploaded && !uploadInProgress);
    }

    /**
     * Pending and approved hide the input rows and action panel and show the masked name, masked
     * ID and a timestamp instead.
     */
    private void showPendingState() {
        applyStatusHeader("审核中", "资料已提交", "审核结果将在这里更新",
                getColor(R.color.identity_warning_text),
                getColor(R.color.identity_warning_soft),
                getColor(R.color.identity_border));
        showPersonalInfo("提交时间", application.submitted_at);
        nameRow.setVisibility(View.GONE);
        idRow.setVisibility(View.GONE);
        actionPanel.setVisibility(View.GONE);
    }

    private void showApprovedState() {
        applyStatusHeader("已认证", "认证已完成", "你的身份信息已通过审核",
                getColor(R.color.identity_success),
                getColor(R.color.identity_success_soft),
                getColor(R.color.identity_border));
        showPersonalInfo("通过时间", application.reviewed_at);
        nameRow.setVisibility(View.GONE);
        idRow.setVisibility(View.GONE);
        actionPanel.setVisibility(View.GONE);
    }

    /**
     * Shows the review note in a bordered panel and clears both fields, so a new name and ID must
     * be entered to start a fresh draft.
     */
    private void showRejectedState() {
        applyStatusHeader("未通过", "请重新提交", "按照下面的说明修改资料即可",
                getColor(R.color.identity_danger),
                getColor(R.color.identity_danger_soft),
                getColor(R.color.identity_danger));
        rejectionPanel.setVisibility(View.VISIBLE);
        rejectionPanel.setBackground(createRoundedBackground(
                getColor(R.color.identity_danger_soft),
                getColor(R.color.identity_danger), 8));
        // A null or whitespace-only note falls back to a generic instruction.
        reviewNoteText.setText(isBlank(application.review_note)
                ? "请核对身份信息和证件照片后重新提交。"
                : application.review_note);
        setInputsEnabled(true);
        setHandheldVisible(false);
        nameInput.setText("");
        idNumberInput.setText("");
        actionPanel.setVisibility(View.VISIBLE);
        hintText.setText("修改后可重新提交");
        setSubmitButton("重新认证", true);
    }

    /**
     * The badge and icon share the foreground colour and get rounded fills without a stroke,
     * because a stroke colour of 0 is skipped in createRoundedBackground.
     */
    private void applyStatusHeader(String badge, String title, String description,
                                   int foreground, int background, int border) {
        statusTitle.setText(badge);
        statusTitle.setTextColor(foreground);
        statusTitle.setBackground(createRoundedBackground(background, 0, 14));
        statusSubtitle.setText(title);
        statusDescription.setText(description);
        statusIcon.setColorFilter(foreground);
        statusIcon.setBackground(createRoundedBackground(background, 0, 10));
        headerLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    private void showPersonalInfo(String timeLabel, String time) {
        personalInfoLayout.setVisibility(View.VISIBLE);
        realNameText.setText("姓名　" + maskedOrDash(application.real_name_masked));
        idNumberText.setText("证件　" + maskedOrDash(application.id_number_masked));
        timestampText.setText(timeLabel + "　" + formatDate(time));
    }

    /**
     * Always shows both input rows. The flag governs only the two text fields, drawn at 0.72 alpha
     * when disabled, while all three upload buttons are enabled either way.
     */
    private void setInputsEnabled(boolean enabled) {
        nameRow.setVisibility(View.VISIBLE);
        idRow.setVisibility(View.VISIBLE);
        nameInput.setEnabled(enabled);
        idNumberInput.setEnabled(enabled);
        nameInput.setAlpha(enabled ? 1f : 0.72f);
        idNumberInput.setAlpha(enabled ? 1f : 0.72f);
        frontUploadButton.setEnabled(true);
        backUploadButton.setEnabled(true);
        handheldUploadButton.setEnabled(true);
    }

    /**
     * Trimmed emptiness is the test, so a field holding only spaces is replaced too; a blank
     * masked value shows as a dash.
     */
    private void fillMaskedInputs() {
        if (nameInput.getText().toString().trim().isEmpty()) {
            nameInput.setText(maskedOrDash(application.real_name_masked));
        }
        if (idNumberInput.getText().toString().trim().isEmpty()) {
            idNumberInput.setText(maskedOrDash(application.id_number_masked));
        }
    }

    private void setHandheldVisible(boolean visible) {
        handheldUploadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        handheldDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores the default label in the primary colour and re-enables the buttons that
     * showUploadingState may have disabled.
     */
    private void resetUploadSlots() {
        setSlotStatus(frontStatusText, "选择照片", false);
        setSlotStatus(backStatusText, "选择照片", false);
        setSlotStatus(handheldStatusText, "选择照片", false);
        frontUploadButton.setEnabled(true);
        backUploadButton.setEnabled(true);
        handheldUploadButton.setEnabled(true);
    }

    /**
     * Leaves the label untouched when the side is missing, so it relies on resetUploadSlots having
     * run first, as renderState does.
     */
    private void markDocumentUploaded(TextView status, String side) {
        if (hasDocument(side)) setSlotStatus(status, "已上传  ✓", true);
    }

    /**
     * Disables only the chosen slot and the primary button; the other slots stay enabled, but
     * requestDocument ignores taps while uploadInProgress is set.
     */
    private void showUploadingState(int requestCode) {
        uploadInProgress = true;
        LinearLayout button = uploadButtonFor(requestCode);
        TextView status = slotStatusText(requestCode);
        button.setEnabled(false);
        status.setText("安全处理中…");
        status.setTextColor(getColor(R.color.identity_disabled));
        setSubmitButton("正在上传证件照片", false);
        hintText.setText("请保持网络畅通，不要退出当前页面");
    }

    /**
     * Any code other than front or back falls to handheld, the same mapping documentSideName uses.
     */
    private LinearLayout uploadButtonFor(int requestCode) {
        if (requestCode == REQUEST_FRONT) return frontUploadButton;
        if (requestCode == REQUEST_BACK) return backUploadButton;
        return handheldUploadButton;
    }

    private TextView slotStatusText(int requestCode) {
        if (requestCode == REQUEST_FRONT) return frontStatusText;
        if (requestCode == REQUEST_BACK) return backStatusText;
        return handheldStatusText;
    }

    private void setSlotStatus(TextView status, String text, boolean uploaded) {
        status.setText(text);
        status.setTextColor(uploaded
                ? getColor(R.color.identity_success)
                : primaryColor());
    }

    /**
     * Checks run in order: reload after a failed load, then start a new application, then submit a
     * draft. Pending and approved do nothing here, and their action panel is hidden anyway.
     */
    private void onSubmitClicked() {
        if (refreshPending) {
            loadCurrentApplication();
            return;
        }
        // No application, rejected or purged all begin with the front slot, and requestDocument
        // saves a draft before the picker opens.
        if (application == null || "rejected".equals(application.status)
                || "purged".equals(application.status)) {
            requestDocument(REQUEST_FRONT);
            return;
        }
        if ("draft".equals(application.status)) submitApplication();
    }

    /**
     * While an upload or draft save is running the tap is ignored; an existing draft opens the
     * picker directly.
     */
    private void requestDocument(int requestCode) {
        if (uploadInProgress) return;
        // A draft already holds the name and ID, so the fields, which show masked values in this
        // state, are not read again.
        if (application != null && "draft".equals(application.status)) {
            openImagePicker(requestCode);
            return;
        }
        String realName = nameInput.getText().toString().trim();
        String idNumber = idNumberInput.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (!validateInputs(realName, idNumber)) return;
        setSubmitButton("正在创建安全申请", false);
        // Set before the asynchronous save so repeated taps cannot create a second draft;
        // renderState clears it in both callbacks.
        uploadInProgress = true;
        IdentityRepository.getInstance().saveDraft(realName, idNumber,
                new IdentityRepository.IdentityCallback<IdentityApplication>() {
            @Override public void onSuccess(IdentityApplication current) {
                application = current;
                // Renders the draft screen before opening the picker for the same slot the user
                // tapped.
                renderState();
                openImagePicker(requestCode);
            }
            @Override public void onError(String message) {
                showErrorMessage(message);
                // With application unchanged, the screen returns to whatever state matched before
                // the save.
                renderState();
                // The rejected state clears the fields; what was typed stays for the next try.
                nameInput.setText(realName);
                idNumberInput.setText(idNumber);
            }
        });
    }

    /**
     * Clears earlier errors, then stops at the first failing field and focuses it.
     */
    private boolean validateInputs(String realName, String idNumber) {
        nameInput.setError(null);
        idNumberInput.setError(null);
        if (realName.isEmpty()) {
            nameInput.setError("请输入本人真实姓名");
            nameInput.requestFocus();
            return false;
        }
        // Only the length is checked: after trimming, exactly 18 characters pass, so a
        // 17-character entry fails, whatever the characters are.
        if (idNumber.length() != 18) {
            idNumberInput.setError("请输入18位身份证号码");
            idNumberInput.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * The request code comes back in onActivityResult and tells which slot the chosen image
     * belongs to.
     */
    private void openImagePicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Repeats the status and document checks before calling the server, then disables the primary
     * button while the call runs.
     */
    private void submitApplication() {
        if (application == null || !"draft".equals(application.status)) {
            showErrorMessage("请先填写资料并上传证件照片");
            return;
        }
        // For example, handheld_required 0 needs front and back, and 1 also needs handheld.
        int required = application.handheld_required == 1 ? 3 : 2;
        if (countUploadedDocuments() < required) {
            showErrorMessage("请上传完整的证件照片");
            return;
        }
        setSubmitButton("正在提交审核", false);
        hintText.setText("正在安全提交，请勿重复操作");
        IdentityRepository.getInstance().submitApplication(application.id,
                new IdentityRepository.IdentityCallback<IdentityApplication>() {
            @Override public void onSuccess(IdentityApplication current) {
                application = current;
                renderState();
                // The success notice uses the same toast helper as errors.
                showErrorMessage("资料已提交，请等待审核结果");
            }
            @Override public void onError(String message) {
                showErrorMessage(message);
                renderState();
            }
        });
    }

    /**
     * Handheld counts only when it is required, so an extra handheld photo cannot satisfy a
     * two-document requirement.
     */
    private int countUploadedDocuments() {
        int count = 0;
        if (hasDocument("front")) count++;
        if (hasDocument("back")) count++;
        if (application != null && application.handheld_required == 1
                && hasDocument("handheld")) count++;
        return count;
    }

    /**
     * A side counts when any document of that type has a non-blank file_ref; a null list or null
     * application counts as none.
     */
    private boolean hasDocument(String side) {
        if (application == null || application.documents == null) return false;
        for (IdentityDocument document : application.documents) {
            if (side.equals(document.document_type) && !isBlank(document.file_ref)) {
                return true;
            }
        }
        return false;
    }

    private String documentSideName(int requestCode) {
        if (requestCode == REQUEST_FRONT) return "front";
        if (requestCode == REQUEST_BACK) return "back";
        return "handheld";
    }

    /**
     * Background drawable and tint use the same colour, and a disabled button is drawn at 0.65
     * alpha in the disabled colour.
     */
    private void setSubmitButton(String text, boolean enabled) {
        submitButton.setText(text);
        submitButton.setEnabled(enabled);
        submitButton.setAlpha(enabled ? 1f : 0.65f);
        int color = enabled
                ? primaryColor()
                : getColor(R.color.identity_disabled);
        submitButton.setBackground(createRoundedBackground(color, 0, 8));
        submitButton.setBackgroundTintList(ColorStateList.valueOf(color));
        submitButton.setTextColor(Color.WHITE);
    }

    /**
     * A Palette value of 0 is treated as unset and falls back to the resource colour.
     */
    private int primaryColor() {
        int color = Palette.primaryColor;
        return color == 0 ? getColor(R.color.identity_primary) : color;
    }

    /**
     * Corner radius and the 1dp stroke are converted to pixels; a stroke colour of 0 gives no
     * border.
     */
    private GradientDrawable createRoundedBackground(int fillColor, int strokeColor, int cornerDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(dpToPx(cornerDp));
        if (strokeColor != 0) drawable.setStroke(dpToPx(1), strokeColor);
        return drawable;
    }

    /**
     * The cast truncates: for example, 14dp at density 2.75 is 38.5 and becomes 38px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) (dp * metrics.density);
    }

    /**
     * A null or empty message falls back to a generic failure text.
     */
    private void showErrorMessage(String message) {
        ToastHelper.getInstance().show(message == null || message.isEmpty()
                ? "操作失败，请稍后重试" : message);
    }

    /**
     * If the delete fails, the file is scheduled for deletion when the process's JVM exits.
     */
    private void deleteFileQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) file.deleteOnExit();
    }

    /**
     * Turns an ISO-style timestamp shaped like yyyy-MM-ddTHH:mm:ss.SSSZ into yyyy-MM-dd HH:mm; a
     * blank value gives a dash.
     */
    private String formatDate(String value) {
        if (isBlank(value)) return "—";
        String cleaned = value.replace('T', ' ').replace("Z", "");
        int pointIndex = cleaned.indexOf('.');
        // Fractional seconds are cut at the first dot, but only when it is not the first
        // character.
        if (pointIndex > 0) cleaned = cleaned.substring(0, pointIndex);
        // Keeps at most 16 characters, which drops the seconds; shorter values pass through
        // unchanged.
        return cleaned.length() > 16 ? cleaned.substring(0, 16) : cleaned;
    }

    private String maskedOrDash(String value) {
        return isBlank(value) ? "—" : value;
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Request codes tie a picker result to its slot; they only need to be distinct from each
     * other.
     */
    private static final int REQUEST_FRONT = 3101;
    private static final int REQUEST_BACK = 3102;
    private static final int REQUEST_HANDHELD = 3103;
}
