/*
 * Re-exports forty-nine view ids from the app's R class as public int constants with matching
 * names, so classes outside the app package can pass them to findViewById. Each constant's name
 * matches its R.id field exactly. Renaming or removing a view id in the layouts therefore needs
 * the same change here, or this class no longer compiles.
 */
package res;

import com.galbedex.app.R;

/**
 * Public constant aliases for the view ids that the ui.binding classes and the group invite row look up.
 */
public abstract class ViewIds {
    /**
     * An R.id value names a view id, not a layout. Several layouts may use the same id, so
     * findViewById with one of these constants finds whichever matching view is in the inflated
     * tree, and returns null when that layout has none.
     */
    public static final int avatarView = R.id.avatarView;
    public static final int avatarIcon = R.id.avatarIcon;
    public static final int nameEdit = R.id.nameEdit;
    public static final int cancelButton = R.id.cancelButton;
    public static final int confirmButton = R.id.confirmButton;
    public static final int messageText = R.id.messageText;
    public static final int inputEdit = R.id.inputEdit;
    public static final int tipsView = R.id.tipsView;
    public static final int sideBar = R.id.sideBar;
    public static final int recyclerView = R.id.recyclerView;
    public static final int searchInput = R.id.searchInput;
    public static final int imageView = R.id.imageView;
    public static final int checkBox = R.id.checkBox;
    public static final int bodyLayout = R.id.bodyLayout;
    public static final int titleText = R.id.titleText;
    public static final int positiveButton = R.id.positiveButton;
    public static final int valueEdit = R.id.valueEdit;
    public static final int hintView = R.id.hintView;
    public static final int footerView = R.id.footerView;
    public static final int selectCheckBox = R.id.selectCheckBox;
    public static final int iconImage = R.id.iconImage;
    public static final int textEdit = R.id.textEdit;
    public static final int actionButton = R.id.actionButton;
    public static final int secondEdit = R.id.secondEdit;
    public static final int listLayout = R.id.listLayout;
    public static final int divider = R.id.divider;
    public static final int contentTitle = R.id.contentTitle;
    public static final int hintText = R.id.hintText;
    public static final int valueText = R.id.valueText;
    public static final int submitButton = R.id.submitButton;
    public static final int bottomLayout = R.id.bottomLayout;
    public static final int bottomDivider = R.id.bottomDivider;
    public static final int footerText = R.id.footerText;
    public static final int iconView = R.id.iconView;
    public static final int badgeIcon = R.id.badgeIcon;
    public static final int label = R.id.label;
    public static final int arrowIcon = R.id.arrowIcon;
    public static final int itemButton = R.id.itemButton;
    public static final int itemTitle = R.id.itemTitle;
    public static final int itemSubtitle = R.id.itemSubtitle;
    public static final int headerText = R.id.headerText;
    public static final int switchBox = R.id.switchBox;
    public static final int subtitleText = R.id.subtitleText;
    public static final int primaryButton = R.id.primaryButton;
    public static final int footerLayout = R.id.footerLayout;
    public static final int captionText = R.id.captionText;
    public static final int summaryText = R.id.summaryText;
    public static final int detailsLayout = R.id.detailsLayout;
    public static final int contentTv = R.id.contentTv;
}
