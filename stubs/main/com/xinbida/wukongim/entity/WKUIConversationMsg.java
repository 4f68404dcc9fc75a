// Stand-in for the IM SDK's conversation list item: one channel, its last message and unread count.
package com.xinbida.wukongim.entity;

import com.xinbida.wukongim.WKIM;

public class WKUIConversationMsg {
    public String channelID;
    public byte channelType;
    public long lastMsgOrderSeq;
    public int unreadCount;

    public WKUIConversationMsg(String channelID, byte channelType) {
        this.channelID = channelID;
        this.channelType = channelType;
    }

    /** The channel from the channel cache, or null while it is not cached. */
    public WKChannel getWkChannel() {
        return WKIM.getInstance().getChannelManager().getChannel(channelID, channelType);
    }
}
