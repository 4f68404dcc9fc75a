/*
 * A singleton for two group requests. joinByScan posts the scanned group number and auth code,
 * then reports the status and message from the server's response, or the failure code.
 * getChannelInfo fetches a channel's details and writes its name, remark and logo into the IM
 * channel cache before calling back with 200. When the response lists members, they are also saved
 * to the member store. A failure calls back with null details.
 */
package model;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.base.entity.ChannelInfoEntity;
import com.chat.base.net.entity.CommonResponse;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKChannelMember;

import java.util.ArrayList;
import java.util.List;

import app.network.SimpleResultCallback;

/**
 * Groups: joining one from a scanned QR code, and a channel's details, which also go into the IM
 * channel cache (a group's members into the member store).
 */
public class GroupModel extends WKBaseModel {
    private static final GroupModel INSTANCE = new GroupModel();

    public interface IJoinResult {
        void onResult(int status, String msg);
    }

    public interface IChannelInfo {
        void onResult(int code, String msg, ChannelInfoEntity channelInfo);
    }

    public static GroupModel getInstance() {
        return INSTANCE;
    }

    public void joinByScan(String groupNo, String authCode, IJoinResult callback) {
        JSONObject body = new JSONObject();
        body.put("group_no", groupNo);
        body.put("auth_code", authCode);
        request(createService(GroupApi.class).joinByScan(body), new SimpleResultCallback() {
            @Override
            public void onSuccess(Object data) {
                CommonResponse response = (CommonResponse) data;
                // The status is taken from the response body, unlike getChannelInfo, which always
                // reports 200 on success.
                callback.onResult(response.status, response.msg);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onResult(code, msg);
            }
        });
    }

    /** The group's details. */
    public void getChannelInfo(String groupNo, IChannelInfo callback) {
        // The byte cast selects the three-argument overload below.
        getChannelInfo(groupNo, (byte) 2, callback);
    }

    public void getChannelInfo(String channelId, byte channelType, IChannelInfo callback) {
        request(createService(GroupApi.class).getChannelInfo(channelId, channelType), new SimpleResultCallback() {
            @Override
            public void onSuccess(Object data) {
                ChannelInfoEntity info = (ChannelInfoEntity) data;
                // The cached channel is keyed by the requested id and type, not by fields in the
                // response.
                WKChannel channel = new WKChannel(channelId, channelType);
                channel.channelName = info.name;
                channel.channelRemark = info.remark;
                channel.avatarCacheKey = info.logo;
                // A null member list leaves the member store untouched. An empty list is still
                // passed to save.
                if (info.members != null) {
                    List<WKChannelMember> members = new ArrayList<>();
                    for (ChannelInfoEntity.Member entity : info.members) {
                        WKChannelMember member = new WKChannelMember();
                        member.channelID = channelId;
                        member.channelType = channelType;
                        member.memberUID = entity.uid;
                        member.memberName = entity.name;
                        members.add(member);
                    }
                    WKIM.getInstance().getChannelMembersManager().save(members);
                }
                // Members are saved before the channel, and the callback runs only after both
                // saves.
                WKIM.getInstance().getChannelManager().saveOrUpdateChannel(channel);
                callback.onResult(200, "", info);
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onResult(code, msg, null);
            }
        });
    }
}
