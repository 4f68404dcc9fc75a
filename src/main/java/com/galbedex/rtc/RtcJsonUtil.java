/*
 * Reads server JSON leniently. Lookups take several alternative keys and return the first usable
 * value. Missing, null or unparsable values become "", 0 or null instead of throwing.
 */
package com.galbedex.rtc;

import com.alibaba.fastjson.JSONObject;

import java.util.Locale;
import java.util.Map;

abstract class RtcJsonUtil {
    /**
     * Example: "ACCEPT" becomes "accepted", and "Ringing " becomes "ringing".
     */
    static String normalizeStatus(String status) {
        if (isBlank(status)) {
            return "";
        }
        String normalized = status.trim().toLowerCase(Locale.ROOT);
        if ("accept".equals(normalized) || "answered".equals(normalized)) {
            return "accepted";
        }
        return normalized;
    }

    /**
     * Skips null values, blank text and the literal text "null", then tries the next key.
     * Non-string values are turned into text, so {"id": 42} with keys call_id and id gives "42".
     */
    static String getString(JSONObject object, String... keys) {
        if (object == null) {
            return "";
        }
        for (String key : keys) {
            Object value = object.get(key);
            if (value == null) {
                continue;
            }
            String text = String.valueOf(value).trim();
            if (!text.isEmpty() && !"null".equalsIgnoreCase(text)) {
                return text;
            }
        }
        return "";
    }

    /**
     * A value of zero is treated as absent, so the next key is tried.
     * {"version":0,"event_seq":"9"} gives 9.
     */
    static long getLong(JSONObject object, String... keys) {
        if (object == null) {
            return 0L;
        }
        for (String key : keys) {
            if (!object.containsKey(key)) {
                continue;
            }
            long value = toLong(object.get(key));
            if (value != 0L) {
                return value;
            }
        }
        return 0L;
    }

    /**
     * A plain Map is wrapped in a new JSONObject. Any other type, or a missing key, gives null.
     */
    static JSONObject getJSONObject(JSONObject object, String key) {
        if (object == null) {
            return null;
        }
        Object value = object.get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        return null;
    }

    /**
     * Unwraps "data" only when it is an object. Otherwise the response itself is returned, so flat
     * and wrapped payloads read the same.
     */
    static JSONObject unwrapData(JSONObject response) {
        if (response == null) {
            return null;
        }
        Object data = response.get("data");
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        return response;
    }

    static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Numbers are truncated by longValue, so 3.9 becomes 3. Text must be a plain integer: "12"
     * becomes 12, but "12.0" or any other text becomes 0.
     */
    static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
