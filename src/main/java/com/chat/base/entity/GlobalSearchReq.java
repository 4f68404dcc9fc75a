package com.chat.base.entity;

import java.util.ArrayList;

/**
 * A message search: messages only (1), a keyword, the channel, the sender, a topic, the content
 * types, a 1-based page of limit messages, and a time span (0 for none).
 */
public class GlobalSearchReq {
    public int only_message;
    public String keyword;
    public String channel_id;
    public byte channel_type;
    public String from_uid;
    public String topic;
    public ArrayList<Integer> content_type;
    public int page;
    public int limit;
    public long start_at;
    public long end_at;

    public GlobalSearchReq(int onlyMessage, String keyword, String channelId, byte channelType, String fromUid, String topic,
                           ArrayList<Integer> contentTypes, int page, int limit, long startAt, long endAt) {
        this.only_message = onlyMessage;
        this.keyword = keyword;
        this.channel_id = channelId;
        this.channel_type = channelType;
        this.from_uid = fromUid;
        this.topic = topic;
        this.content_type = contentTypes;
        this.page = page;
        this.limit = limit;
        this.start_at = startAt;
        this.end_at = endAt;
    }
}
