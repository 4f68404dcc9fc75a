// Stand-in for the IM SDK's channel (a user or a group), as the app reads it.
package com.xinbida.wukongim.entity;

public class WKChannel {
    public String channelID;
    public byte channelType;
    public String channelName;
    public String channelRemark;
    public String avatarCacheKey;

    public WKChannel(String channelID, byte channelType) {
        this.channelID = channelID;
        this.channelType = channelType;
    }
}
