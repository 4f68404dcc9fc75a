package res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the layouts of the ui.binding classes and the group invite row.
 */
public abstract class LayoutIds {
    public static final int avatarEdit = R.layout.avatar_edit;
    public static final int bottomAction = R.layout.bottom_action;
    public static final int contactList = R.layout.contact_list;
    public static final int dialogInput = R.layout.dialog_input;
    public static final int groupSettings = R.layout.group_settings;
    public static final int imageItem = R.layout.image_item;
    public static final int itemButton = R.layout.item_button;
    public static final int profileEdit = R.layout.profile_edit;
    public static final int chatItemInvite = R.layout.chat_item_invite;
}
