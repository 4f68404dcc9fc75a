/*
 * Strictly checks the structure of a route manifest JSON string and, only if every check passes,
 * binds it to RouteManifest with Gson. Checks run in a fixed order: size, root type, exact root
 * keys and scalar types, each api_routes and im_routes element, the signature object, then the
 * failover policy. The first failing step's code is returned in a ParseResult. Any exception while
 * parsing or binding is reported as INVALID_JSON.
 */
package com.chat.base.net.route;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 清单解析器。
 *
 * 解析流程（每一步任一失败立即返回 failure，禁止回落兼容解析）：
 *   1. payload 大小不超过 {@link #MAX_BYTES}；
 *   2. 合法 JSON，根对象；
 *   3. 顶层字段集合精确匹配、标量类型严格校验；
 *   4. api_failover_policy、signature 及各 route 的字段集合与类型逐一校验；
 *   5. 用 Gson 反序列化为 {@link RouteManifest}。
 *
 * 注意：本解析器只做「结构级别」校验，不做语义/安全校验（见 {@link RouteManifestValidator}）。
 */
public abstract class RouteManifestParser {

    /** payload 的最大字节数（UTF-8）。 */
    static final int MAX_BYTES = 262144;

    /**
     * One Gson instance is reused across calls and only sees trees that already passed the checks
     * below.
     */
    private static final Gson gson = new Gson();

    /**
     * The key sets must match exactly: a missing field or any extra field fails hasExactKeys. A
     * manifest that adds a new top-level key is therefore rejected until this set includes it.
     */
    private static final Set<String> rootKeys = new HashSet<>(Arrays.asList(
            "version",
            "issued_at",
            "expires_at",
            "min_app_version",
            "api_routes",
            "im_routes",
            "api_failover_policy",
            "key_id",
            "signature"
    ));
    private static final Set<String> routeKeys = new HashSet<>(Arrays.asList(
            "id",
            "url",
            "priority",
            "health_path"
    ));
    private static final Set<String> signatureKeys = new HashSet<>(Arrays.asList(
            "algorithm",
            "value"
    ));

    private static final Set<String> failoverPolicyKeys = new HashSet<>(Arrays.asList(
            "enabled",
            "mode",
            "rollout_percent",
            "login_failover_enabled",
            "login_rollout_percent"
    ));

    /**
     * 判断 JsonObject 的 key 集合是否与 expected 完全一致。
     */
    private static boolean hasExactKeys(JsonObject object, Set<String> expected) {
        // Set equality ignores key order only; a route with id, url and priority but no
        // health_path fails, as does one with an extra key.
        return object != null && object.keySet().equals(expected);
    }

    /**
     * 判断字段是否为合法 boolean 类型。
     *
     * 显式检查 JsonPrimitive 类型，拒绝非 boolean 值。
     */
    private static boolean isBooleanField(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // isJsonPrimitive already excludes JSON null. A quoted "true" is a string primitive and
        // fails here.
        return value != null && !value.isJsonNull() && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
    }

    /**
     * 判断字段是否为数值类型。
     */
    private static boolean isNumberField(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Any JSON number passes, including fractions and negatives such as 1.5 or -3. Ranges are
        // left to RouteManifestValidator and to Gson's binding.
        return value != null && !value.isJsonNull() && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber();
    }

    /**
     * 判断字段是否为字符串类型。
     */
    private static boolean isStringField(JsonObject object, String name) {
        JsonElement value = object.get(name);
        // Values are not coerced: a number such as 42 fails even though it could be read as a
        // string.
        return value != null && !value.isJsonNull() && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    /**
     * 解析清单内容。
     *
     * @param content 服务端返回的原始 JSON 字符串。
     * @return ParseResult 解析结果。
     */
    public static ParseResult parse(String content) {
        // Size is measured in UTF-8 bytes, not characters: 100,000 Chinese characters encode to
        // 300,000 bytes and exceed 262144. Null content is reported under the same
        // PAYLOAD_TOO_LARGE code.
        if (content == null || content.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            return ParseResult.failure("PAYLOAD_TOO_LARGE");
        }
        try {
            JsonElement element = JsonParser.parseString(content);
            if (!element.isJsonObject()) {
                return ParseResult.failure("ROOT_OBJECT_REQUIRED");
            }
            JsonObject root = element.getAsJsonObject();
            // hasExactKeys is checked first, so the root.get calls in this condition always find
            // their key. The condition stops at the first failed check.
            if (!hasExactKeys(root, rootKeys)
                    || !isNumberField(root, "version")
                    || !isStringField(root, "issued_at")
                    || !isStringField(root, "expires_at")
                    || !isNumberField(root, "min_app_version")
                    || !isStringField(root, "key_id")
                    || !root.get("api_routes").isJsonArray()
                    || !root.get("im_routes").isJsonArray()
                    || !root.get("api_failover_policy").isJsonObject()
                    || !root.get("signature").isJsonObject()) {
                return ParseResult.failure("ROOT_SCHEMA_INVALID");
            }
            // Each element must be an object with exactly id, url, priority and health_path. An
            // empty array passes here, and emptiness is judged later by the validator.
            if (!validateRoutes(root.getAsJsonArray("api_routes"))
                    || !validateRoutes(root.getAsJsonArray("im_routes"))) {
                return ParseResult.failure("ROUTE_SCHEMA_INVALID");
            }
            JsonObject signature = root.getAsJsonObject("signature");
            if (!hasExactKeys(signature, signatureKeys)
                    || !isStringField(signature, "algorithm")
                    || !isStringField(signature, "value")) {
                return ParseResult.failure("SIGNATURE_SCHEMA_INVALID");
            }
            JsonObject failoverPolicy = root.getAsJsonObject("api_failover_policy");
            if (!hasExactKeys(failoverPolicy, failoverPolicyKeys)
                    || !isBooleanField(failoverPolicy, "enabled")
                    || !isStringField(failoverPolicy, "mode")
                    || !isNumberField(failoverPolicy, "rollout_percent")
                    || !isBooleanField(failoverPolicy, "login_failover_enabled")
                    || !isNumberField(failoverPolicy, "login_rollout_percent")) {
                return ParseResult.failure("FAILOVER_POLICY_SCHEMA_INVALID");
            }
            // Reached only for a fully checked tree. A number that does not fit its target field,
            // such as a fractional priority, makes Gson throw, and the catch below reports it.
            RouteManifest manifest = gson.fromJson(root, RouteManifest.class);
            if (manifest == null) {
                return ParseResult.failure("DESERIALIZATION_FAILED");
            }
            return ParseResult.success(manifest);
        } catch (Exception ignored) {
            return ParseResult.failure("INVALID_JSON");
        }
    }

    /**
     * 校验路由数组的每一项字段集合与类型。
     */
    private static boolean validateRoutes(JsonArray routes) {
        // An empty array returns true. The first element that is not an object or has the wrong
        // keys or types stops the loop with false.
        for (JsonElement item : routes) {
            if (!item.isJsonObject()) {
                return false;
            }
            JsonObject route = item.getAsJsonObject();
            if (!hasExactKeys(route, routeKeys)
                    || !isStringField(route, "id")
                    || !isStringField(route, "url")
                    || !isNumberField(route, "priority")
                    || !isStringField(route, "health_path")) {
                return false;
            }
        }
        return true;
    }

    /**
     * A success carries a manifest and the error code NONE. A failure carries a null manifest and
     * one of the codes set in parse.
     */
    public static final class ParseResult {
        public final boolean valid;
        public final RouteManifest manifest;
        public final String error;

        private ParseResult(boolean valid, RouteManifest manifest, String error) {
            this.valid = valid;
            this.manifest = manifest;
            this.error = error;
        }

        static ParseResult success(RouteManifest manifest) {
            return new ParseResult(true, manifest, "NONE");
        }

        static ParseResult failure(String error) {
            return new ParseResult(false, null, error);
        }
    }

}
