// Stand-in for the IM SDK's message: its JSON content and the decoded content object.
package com.xinbida.wukongim.entity;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

public class WKMsg {
    public String channelID;
    public byte channelType;
    public String fromUID;
    public long clientSeq;
    public String clientMsgNO;
    public String messageID;
    public long messageSeq;
    public long orderSeq;
    public int type;
    public String content;
    public WKMessageContent baseContentMsgModel;
}
