package d5;

/**
 * Public constant aliases for the chat rows' layouts.
 * (The field R hides the class R, so R is named in full.)
 */
public abstract class LayoutRes {
    public static final int Z = com.galbedex.app.R.layout.chat_item_text;
    public static final int R = com.galbedex.app.R.layout.chat_item_empty;
    public static final int U = com.galbedex.app.R.layout.chat_item_loading;
    public static final int S = com.galbedex.app.R.layout.chat_item_wallet;
    public static final int a1 = com.galbedex.app.R.layout.chat_function_item;
    public static final int chat_item_video = com.galbedex.app.R.layout.chat_item_video;
    public static final int chat_item_base = com.galbedex.app.R.layout.chat_item_base;
}
