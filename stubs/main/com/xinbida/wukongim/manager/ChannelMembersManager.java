// Stand-in for the IM SDK's channel member store, in memory.
package com.xinbida.wukongim.manager;

import com.xinbida.wukongim.entity.WKChannelMember;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelMembersManager {
    private final Map<String, WKChannelMember> members = new ConcurrentHashMap<>();

    public void save(List<WKChannelMember> list) {
        for (WKChannelMember member : list) {
            members.put(member.channelType + "/" + member.channelID + "/" + member.memberUID, member);
        }
    }

    /** The member, or null when it is not stored. */
    public WKChannelMember getMember(String channelID, byte channelType, String uid) {
        return members.get(channelType + "/" + channelID + "/" + uid);
    }
}
