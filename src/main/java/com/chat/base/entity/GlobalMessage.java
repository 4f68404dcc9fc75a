package com.chat.base.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * A message found by a search: its seq, sender, channel and JSON content (payload).
 */
public class GlobalMessage {
    public static class Channel {
        public String channel_id;
        public byte channel_type;

        public String getChannel_id() {
            return channel_id;
        }

        public byte getChannel_type() {
            return channel_type;
        }
    }

    public String message_id;
    public long message_seq;
    public String from_uid;
    public Channel channel;
    public JSONObject payload;

    public long getMessage_seq() {
        return message_seq;
    }

    public Channel getChannel() {
        return channel;
    }
}
