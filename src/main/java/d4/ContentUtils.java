package d4;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a message's JSON content.
 */
public abstract class ContentUtils {
    /** The "content" text, or null when the content is not JSON or has none. */
    public static String extractText(String content) {
        JSONObject json = parse(content);
        return json == null || !json.has("content") ? null : json.optString("content");
    }

    /** Whether the content carries a set "flag" (true or non-zero). */
    public static boolean isFlagged(String content) {
        JSONObject json = parse(content);
        return json != null && (json.optBoolean("flag") || json.optInt("flag") != 0);
    }

    private static JSONObject parse(String content) {
        if (content == null) {
            return null;
        }
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            return null;
        }
    }
}
