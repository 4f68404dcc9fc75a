package helper;

import chat.ChatViewRequest;
import endpoint.EndpointManager;

/**
 * Opens chats through the registry's "chat_show_chat_view".
 */
public class AmountFormatter {
    private static final AmountFormatter INSTANCE = new AmountFormatter();

    public static AmountFormatter getInstance() {
        return INSTANCE;
    }

    public void startChat(ChatViewRequest request) {
        EndpointManager.getInstance().invoke("chat_show_chat_view", request);
    }
}
