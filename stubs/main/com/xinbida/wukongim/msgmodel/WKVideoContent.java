// Stand-in for the IM SDK's video content (type 5).
package com.xinbida.wukongim.msgmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class WKVideoContent extends WKMessageContent {
    public int width;
    public int height;
    public long second;
    public String url;
    public String cover;
    public String coverLocalPath;
    public String localPath;

    public WKVideoContent() {
        type = 5;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject json = super.encodeMsg();
        try {
            json.put("width", width).put("height", height).put("second", second)
                    .put("url", url).put("cover", cover);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject json) {
        width = json.optInt("width");
        height = json.optInt("height");
        second = json.optLong("second");
        url = json.optString("url");
        cover = json.optString("cover");
        return this;
    }
}
