// Stand-in for the IM SDK's message content base: a type number and its JSON form.
package com.xinbida.wukongim.msgmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class WKMessageContent {
    public int type;

    /** The content as JSON; the base writes only the type. */
    public JSONObject encodeMsg() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /** Fills this content from its JSON; the base reads nothing more. */
    public WKMessageContent decodeMsg(JSONObject json) {
        return this;
    }
}
