package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the view ids of the chat rows and the function panel.
 */
public abstract class ResIds {
    public static final int J2 = R.id.chat_from_name;
    public static final int U = R.id.chat_bubble;
    public static final int T3 = R.id.chat_content;
    public static final int Q1 = R.id.chat_min_width;
    public static final int T = R.id.chat_text;
    public static final int S = R.id.chat_text_layout;
    public static final int y2 = R.id.chat_progress;
    public static final int z1 = R.id.function_item;
    public static final int r1 = R.id.function_icon;
    public static final int h4 = R.id.function_title;
    public static final int v0 = R.id.wallet_card;
    public static final int w0 = R.id.wallet_desc;
    public static final int x0 = R.id.wallet_action;
    public static final int y0 = R.id.wallet_icon;
    public static final int z0 = R.id.wallet_title;
    public static final int imageView = R.id.imageView;
    public static final int imageLayout = R.id.imageLayout;
    public static final int contentLayout = R.id.contentLayout;
    public static final int durationTv = R.id.durationTv;
    public static final int progressView = R.id.progressView;
}
