/*
 * A process-wide singleton that forwards chat-opening requests to the endpoint registry.
 */
package helper;

import chat.ChatViewRequest;
import endpoint.EndpointManager;

/**
 * Opens chats through the registry's "chat_show_chat_view".
 */
public class ChatLauncher {
    private static final ChatLauncher INSTANCE = new ChatLauncher();

    public static ChatLauncher getInstance() {
        return INSTANCE;
    }

    public void startChat(ChatViewRequest request) {
        // If no handler is registered under this name, invoke returns null and no chat opens.
        EndpointManager.getInstance().invoke("chat_show_chat_view", request);
    }
}
