/*
 * Re-exposes the app's R.layout ids for the chat text, empty, loading, wallet, function-panel,
 * video and base rows as public constants under stable names.
 */
package d5;

import com.galbedex.app.R;

/**
 * Public constant aliases for the chat rows' layouts.
 */
public abstract class LayoutRes {
    public static final int chat_item_text = R.layout.chat_item_text;
    public static final int chat_item_empty = R.layout.chat_item_empty;
    public static final int chat_item_loading = R.layout.chat_item_loading;
    public static final int chat_item_wallet = R.layout.chat_item_wallet;
    public static final int chat_function_item = R.layout.chat_function_item;
    public static final int chat_item_video = R.layout.chat_item_video;
    public static final int chat_item_base = R.layout.chat_item_base;
}
