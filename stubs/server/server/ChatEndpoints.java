// Stand-in server's chat endpoints: groups and their members, QR join codes (one use, an expiry,
// bound to the account that scanned), group invites and their web page, channel info (a group's
// with its members' names, or a user's for a one-to-one chat), the messages sent in chats, which go
// to every member through the IM host, and the message search over the messages the server holds.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;

public final class ChatEndpoints {
    private static final class Group {
        final String name;
        final Set<String> members = ConcurrentHashMap.newKeySet();

        Group(String name) {
            this.name = name;
        }
    }

    private static final class ScanCode {
        final String groupNo;
        final String uid;
        final long expiresAt;

        ScanCode(String groupNo, String uid, long expiresAt) {
            this.groupNo = groupNo;
            this.uid = uid;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, ScanCode> scanCodes = new ConcurrentHashMap<>();
    /** Invite number to group number. */
    private final Map<String, String> invites = new ConcurrentHashMap<>();
    private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** Each chat's last message seq. */
    private final Map<String, Long> seqs = new ConcurrentHashMap<>();
    private final ApiServer api;

    ChatEndpoints(ApiServer api) {
        this.api = api;
        api.route("POST", "group/scanjoin", (request, uid) -> {
            JSONObject body = JSON.parseObject(request.getBody().readUtf8());
            ScanCode code = scanCodes.get(String.valueOf(body.getString("auth_code")));
            if (code == null || !code.groupNo.equals(body.getString("group_no"))) {
                return ApiServer.error(404, 404, "二维码无效");
            }
            if (System.currentTimeMillis() / 1000 >= code.expiresAt) {
                return ApiServer.error(400, 400, "二维码已过期");
            }
            if (!code.uid.equals(uid)) {
                return ApiServer.error(403, 403, "二维码不属于当前账号");
            }
            scanCodes.remove(body.getString("auth_code"));
            groups.get(code.groupNo).members.add(uid);
            return ApiServer.ok("已加入群聊");
        });
        api.route("GET", "channel/info", (request, uid) -> {
            String id = request.getRequestUrl().queryParameter("channel_id");
            boolean person = "1".equals(request.getRequestUrl().queryParameter("channel_type"));
            Group group = person ? null : groups.get(id);
            String name = person ? api.login.nameOf(id) : group != null && group.members.contains(uid) ? group.name : null;
            if (name == null) {
                return ApiServer.error(404, 404, "频道不存在");
            }
            JSONObject body = new JSONObject();
            body.put("channel_id", id);
            body.put("channel_type", person ? 1 : 2);
            body.put("name", name);
            String avatar = person ? api.login.avatarOf(id) : null;
            body.put("logo", avatar == null ? "" : avatar);
            if (group != null) {
                // The members that have an account, each with the name it registered.
                JSONArray members = new JSONArray();
                for (String member : group.members) {
                    String memberName = api.login.nameOf(member);
                    if (memberName != null) {
                        members.add(new JSONObject().fluentPut("uid", member).fluentPut("name", memberName));
                    }
                }
                body.put("members", members);
            }
            return ApiServer.json(body);
        });
        api.route("GET", "group/invite/url", (request, uid) -> {
            String groupNo = request.getRequestUrl().queryParameter("channel_id");
            String inviteNo = request.getRequestUrl().queryParameter("invite_no");
            Group group = groups.get(String.valueOf(groupNo));
            if (group == null || !group.members.contains(uid) || !groupNo.equals(invites.get(String.valueOf(inviteNo)))) {
                return ApiServer.error(404, 404, "邀请不存在");
            }
            JSONObject body = new JSONObject();
            String host = request.getHeader("Host") != null ? request.getHeader("Host") : request.getHeader(":authority");
            body.put("url", "https://" + host + "/v1/group/invite/page?invite_no=" + inviteNo);
            return ApiServer.json(body);
        });
        api.publicRoute("GET", "group/invite/page", (request, uid) -> {
            String groupNo = invites.get(String.valueOf(request.getRequestUrl().queryParameter("invite_no")));
            return groupNo == null ? ApiServer.error(404, 404, "邀请不存在")
                    : new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body><h3>邀请你加入群聊「" + groups.get(groupNo).name + "」</h3></body></html>");
        });
        api.route("POST", "search/global", (request, uid) -> search(JSON.parseObject(request.getBody().readUtf8()), uid));
    }

    /** A group with its members. */
    public void createGroup(String groupNo, String name, String... members) {
        Group group = new Group(name);
        group.members.addAll(List.of(members));
        groups.put(groupNo, group);
    }

    public boolean isMember(String groupNo, String uid) {
        Group group = groups.get(groupNo);
        return group != null && group.members.contains(uid);
    }

    /** The group's members now, or null when there is no such group. */
    public Set<String> members(String groupNo) {
        Group group = groups.get(groupNo);
        return group == null ? null : new HashSet<>(group.members);
    }

    /** What the server answers a scan of the group's QR code by uid: the join code, good until expiresAt (epoch seconds). */
    public String issueScanCode(String groupNo, String uid, long expiresAt) {
        String code = UUID.randomUUID().toString();
        scanCodes.put(code, new ScanCode(groupNo, uid, expiresAt));
        return code;
    }

    /** A member's invite to the group: its invite number. */
    public String createInvite(String groupNo) {
        String inviteNo = UUID.randomUUID().toString();
        invites.put(inviteNo, groupNo);
        return inviteNo;
    }

    /** A new message in the chat from fromUid (a one-to-one chat's channel is the other person's uid), under the chat's next seq. */
    public void send(String channelId, int channelType, String fromUid, int contentType, String content) {
        String chat = channelType == 2 ? channelId : String.join("|", new TreeSet<>(List.of(channelId, fromUid)));
        addMessage(channelId, channelType, fromUid, seqs.merge(channelType + "/" + chat, 1L, Long::sum), contentType, content);
    }

    /**
     * A message the server holds (content is the message's JSON), sent through the IM host to every
     * member of the group, or to both people of a one-to-one chat, each seeing the other's uid as
     * the channel.
     */
    public void addMessage(String channelId, int channelType, String fromUid, long seq, int contentType, String content) {
        JSONObject message = new JSONObject();
        message.put("message_id", channelId + "-" + seq);
        message.put("message_seq", seq);
        message.put("from_uid", fromUid);
        message.put("channel", channel(channelId, channelType));
        message.put("content_type", contentType);
        message.put("payload", JSON.parseObject(content));
        message.put("timestamp", System.currentTimeMillis() / 1000);
        messages.add(message);
        if (channelType != 2) {
            JSONObject theirs = (JSONObject) message.clone();
            theirs.put("channel", channel(fromUid, channelType));
            api.im.send(channelId, theirs);
            api.im.send(fromUid, message);
        } else if (groups.containsKey(channelId)) {
            for (String member : groups.get(channelId).members) {
                api.im.send(member, message);
            }
        }
    }

    private static JSONObject channel(String channelId, int channelType) {
        JSONObject channel = new JSONObject();
        channel.put("channel_id", channelId);
        channel.put("channel_type", channelType);
        return channel;
    }

    /** The messages of a channel the caller is in that match the request, newest first, one page. */
    private MockResponse search(JSONObject req, String uid) {
        String channelId = req.getString("channel_id");
        if (req.getIntValue("channel_type") == 2 && !isMember(channelId, uid)) {
            return ApiServer.error(403, 403, "不在该群聊中");
        }
        String fromUid = req.getString("from_uid");
        String keyword = req.getString("keyword");
        JSONArray contentTypes = req.getJSONArray("content_type");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject message : messages) {
            JSONObject channel = message.getJSONObject("channel");
            if (channel.getString("channel_id").equals(channelId)
                    && channel.getIntValue("channel_type") == req.getIntValue("channel_type")
                    && (fromUid == null || fromUid.isEmpty() || fromUid.equals(message.getString("from_uid")))
                    && (contentTypes == null || contentTypes.isEmpty() || contentTypes.contains(message.getIntValue("content_type")))
                    && (keyword == null || keyword.isEmpty() || String.valueOf(message.getJSONObject("payload").getString("content")).contains(keyword))) {
                found.add(message);
            }
        }
        found.sort(Comparator.comparingLong((JSONObject message) -> message.getLongValue("message_seq")).reversed());
        int limit = Math.max(1, req.getIntValue("limit"));
        int from = (Math.max(1, req.getIntValue("page")) - 1) * limit;
        JSONObject body = new JSONObject();
        body.put("messages", found.subList(Math.min(from, found.size()), Math.min(from + limit, found.size())));
        return ApiServer.json(body);
    }
}
