/*
 * Re-exposes R.id values as public constants: the chat row's name, bubble, content and text views;
 * the function panel item's container, icon and title; the wallet card's views; and the image and
 * video row views. Each field equals the R id of the same name, so a lookup through either gives
 * the same view.
 */
package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the view ids of the chat rows and the function panel.
 */
public abstract class ResIds {
    public static final int chat_from_name = R.id.chat_from_name;
    public static final int chat_bubble = R.id.chat_bubble;
    public static final int chat_content = R.id.chat_content;
    public static final int chat_min_width = R.id.chat_min_width;
    public static final int chat_text = R.id.chat_text;
    public static final int chat_text_layout = R.id.chat_text_layout;
    public static final int chat_progress = R.id.chat_progress;
    public static final int function_item = R.id.function_item;
    public static final int function_icon = R.id.function_icon;
    public static final int function_title = R.id.function_title;
    public static final int wallet_card = R.id.wallet_card;
    public static final int wallet_desc = R.id.wallet_desc;
    public static final int wallet_action = R.id.wallet_action;
    public static final int wallet_icon = R.id.wallet_icon;
    public static final int wallet_title = R.id.wallet_title;
    /**
     * The last five ids keep their resources' camel-case names.
     */
    public static final int imageView = R.id.imageView;
    public static final int imageLayout = R.id.imageLayout;
    public static final int contentLayout = R.id.contentLayout;
    public static final int durationTv = R.id.durationTv;
    public static final int progressView = R.id.progressView;
}
