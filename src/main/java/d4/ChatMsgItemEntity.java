package d4;

import com.xinbida.wukongim.entity.WKMsg;

/**
 * One row of the chat list: the message it shows.
 */
public class ChatMsgItemEntity {
    public WKMsg message;

    public ChatMsgItemEntity(WKMsg message) {
        this.message = message;
    }
}
