/*
 * A singleton that asks the server for an invite's web address. It reduces the answer to a code
 * and a string: 200 with the "url" field on success, or the failure code and message.
 */
package model;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;

import app.network.SimpleResultCallback;

/**
 * Group invites: the web address of an invite.
 */
public class GroupInviteModel extends WKBaseModel {
    private static final GroupInviteModel INSTANCE = new GroupInviteModel();

    public interface IInviteUrl {
        /** 200 with the url, or the error code with its message. */
        void onResult(int code, String data);
    }

    public static GroupInviteModel getInstance() {
        return INSTANCE;
    }

    public void fetchInviteUrl(String channelId, String inviteNo, IInviteUrl callback) {
        request(createService(GroupApi.class).getInviteUrl(channelId, inviteNo), new SimpleResultCallback() {
            @Override
            public void onSuccess(Object data) {
                // The cast matches getInviteUrl's Observable<JSONObject>. If the "url" key is
                // absent, getString returns null, which is still reported with code 200.
                callback.onResult(200, ((JSONObject) data).getString("url"));
            }

            @Override
            public void onFail(int code, String msg) {
                callback.onResult(code, msg);
            }
        });
    }
}
