package com.chat.base.entity;

/**
 * A channel's details from the server.
 */
public class ChannelInfoEntity {
    public String channel_id;
    public int channel_type;
    public String name;
    public String remark;
    public String logo;
}
