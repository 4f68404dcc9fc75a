package com.galbedex.wallet;

import com.xinbida.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat message of a wallet record (a red packet or a transfer): its note and the record's id.
 */
public abstract class WalletMessageContent extends WKMessageContent {
    public String content = "";
    public String businessId = "";

    /** Whether the message points at a wallet record. */
    public boolean isValidPointer() {
        return businessId != null && !businessId.trim().isEmpty();
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject json = super.encodeMsg();
        try {
            json.put("content", content).put("business_id", businessId);
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject json) {
        content = json.optString("content");
        businessId = json.optString("business_id");
        return this;
    }
}
