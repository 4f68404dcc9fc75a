package res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the texts of the member messages and QR group join screens.
 */
public abstract class UiStrings {
    public static final int search_member_messages_title = R.string.search_member_messages_title;
}
