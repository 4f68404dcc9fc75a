/*
 * Re-exports eight string resource ids from the app's R class as public constants under the same
 * names. This lets callers outside the app package reach the member-messages title and the
 * group-scan texts.
 */
package res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the texts of the member messages and QR group join screens.
 */
public abstract class UiStrings {
    public static final int search_member_messages_title = R.string.search_member_messages_title;
    public static final int group_scan_confirm_title = R.string.group_scan_confirm_title;
    public static final int group_scan_confirm_scanner = R.string.group_scan_confirm_scanner;
    public static final int group_scan_unknown_group = R.string.group_scan_unknown_group;
    public static final int group_scan_account_mismatch = R.string.group_scan_account_mismatch;
    public static final int group_scan_expired = R.string.group_scan_expired;
    public static final int group_scan_submitting = R.string.group_scan_submitting;
    public static final int group_scan_invalid = R.string.group_scan_invalid;
}
