package chat;

import actions.ActionRunnable;

/**
 * One entry of a chat's function panel, as a handler of the registry category
 * "chat_function_panel" returns it for the chat (a ChatViewRequest) it is asked about; a handler
 * returns null when it has no entry for that chat.
 */
public class ChatFunctionEntry {
    public static final String CATEGORY = "chat_function_panel";

    public final int icon;
    public final String title;
    public final ActionRunnable action;

    public ChatFunctionEntry(int icon, String title, ActionRunnable action) {
        this.icon = icon;
        this.title = title;
        this.action = action;
    }
}
