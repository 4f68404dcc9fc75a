package com.chat.base.entity;

import java.util.List;

/**
 * A channel's details from the server.
 */
public class ChannelInfoEntity {
    public String channel_id;
    public int channel_type;
    public String name;
    public String remark;
    public String logo;
    /** A group's members. */
    public List<Member> members;

    public static class Member {
        public String uid;
        public String name;
    }
}
