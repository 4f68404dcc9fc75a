/*
 * Checks a parsed RouteManifest against semantic and security rules and verifies its ECDSA
 * signature over the manifest's canonical string. verifyManifest and verifyManifestWithGrace first
 * run validateManifestCore, which checks versions, key id, signature presence, failover policy,
 * the issued/expires window and every API (https) and IM (tcp) route. They then load a Base64
 * X.509 EC public key and verify the Base64 signature. Each check returns a readable reason, or
 * null for pass, and the first failure wins. validateApiUrl and validateBootstrapUrl apply the URL
 * rules to single addresses.
 */
package com.chat.base.net.route;

import android.net.Uri;
import android.util.Base64;

import java.net.IDN;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * 清单语义与安全校验器。
 *
 * 校验项（任一不通过即拒绝）：
 * - version / minAppVersion / keyId / signature / apiFailover / 时间窗口；
 * - 路由 ID、URL 安全字符、权威校验、主机非私有；
 * - api host 必须是标准 https 权威，且必须满足公网 host 分类；
 * - tcp backup route 必须保留合法端口，并满足公网 host 分类；
 * - bootstrap 只允许 https 源站；
 * - API 接入前必须完成 ECDSA 验签。
 */
public abstract class RouteManifestValidator {

    /** 清单有效期（expires_at - issued_at）上限：31 天。 */
    private static final long MAX_LIFETIME_MILLIS = 2678400000L;

    /** issued_at 允许超前当前时间的上限：5 分钟。 */
    private static final long MAX_CLOCK_SKEW_MILLIS = 300000L;

    /** healthPath 为空，或以 `/` 开头且不含 scheme、query、fragment 与不安全字符。 */
    private static boolean isValidHealthPath(String healthPath) {
        if (healthPath == null || healthPath.isEmpty()) {
            return true; // 空 healthPath 视为可接受
        }
        // For example, /healthz passes, while /health?x=1, health without a leading slash and /a=b
        // are rejected.
        return healthPath.startsWith("/")
                && !healthPath.contains("://")
                && !healthPath.contains("?")
                && !healthPath.contains("#")
                && !hasUnsafeChars(healthPath);
    }

    /** 含换行、回车、"|" 或 "=" 的值视为不安全，一律拒绝。 */
    private static boolean hasUnsafeChars(String rawUrl) {
        return rawUrl != null && (rawUrl.contains("\n")
                || rawUrl.contains("\r")
                || rawUrl.contains("|")
                || rawUrl.contains("="));
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** the manifest expiry time has arrived. */
    static boolean isExpired(String expiresAt, long nowMillis) {
        // An unparsable expiresAt gives 0, so this returns true for any positive nowMillis.
        return parseTimeMillis(expiresAt) <= nowMillis;
    }

    /**
     * 判定 IPv4 地址是否属于保留/私有/回环/链路本地/组播/广播。
     */
    private static boolean isReservedIpv4(String host) {
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        int first;
        int second;
        try {
            first = Integer.parseInt(parts[0]);
            second = Integer.parseInt(parts[1]);
            for (String part : parts) {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return true; // 违反 IPv4 规范直接拒绝
                }
            }
        } catch (NumberFormatException ignored) {
            return false;
        }
        return first == 0 || first == 10 || first == 127
                || (first == 169 && second == 254)
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168)
                || (first == 100 && second >= 64 && second <= 127)
                || first >= 224;
    }

    /** host 必须通过公网分类：非 localhost/保留 IPv4/保留 IPv6，且满足域名或公网 IPv4 格式。 */
    private static boolean isPublicHost(String host) {
        // The host is converted to ASCII (punycode) and lower-cased before any check, so an
        // internationalized name is tested in its DNS form; a conversion error rejects it.
        // localhost and reserved addresses are refused before the domain pattern, which matters
        // because x.localhost would otherwise match hostPattern. An IPv6 literal that is not
        // reserved still ends as false, since it matches neither hostPattern nor dotted IPv4.
        String value;
        try {
            value = IDN.toASCII(host).toLowerCase(Locale.US);
        } catch (Exception ignored) {
            return false;
        }
        if ("localhost".equals(value) || value.endsWith(".localhost")) {
            return false;
        }
        if (isReservedIpv4(value) || isReservedIpv6(value)) {
            return false;
        }
        if (hostPattern.matcher(value).matches()) {
            return true; // 合法域名格式
        }
        // IPv4 需逐段范围检查（不接受 999 这类越界段）
        return isPublicIpv4(value);
    }

    private static boolean isPublicIpv4(String host) {
        String[] parts = host.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            try {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255) {
                    return false;
                }
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return !isReservedIpv4(host);
    }

    /**
     * 判定 IPv6 地址是否属于回环（::1）、链路本地（fe80: 开头）或唯一本地（fc/fd 开头）。
     */
    private static boolean isReservedIpv6(String host) {
        // Brackets are stripped and a colon is required, so a hostname like fd.example is not
        // treated as IPv6. The fc and fd prefixes cover fc00::/7.
        String stripped = host.replace("[", "").replace("]", "").toLowerCase(Locale.US);
        if (!stripped.contains(":")) {
            return false;
        }
        return "::1".equals(stripped)
                || stripped.startsWith("fe80:")
                || stripped.startsWith("fc")
                || stripped.startsWith("fd");
    }

    /** routeId 仅允许小写字母数字开头，小写字母数字下划线/连字符，长度 1~64。 */
    private static boolean isValidRouteId(String id) {
        // For example, cn-east_1 passes, while Cn1, -a and any id longer than 64 characters fail.
        return id != null && routeIdPattern.matcher(id).matches() && !hasUnsafeChars(id);
    }

    private static String toLowerOrEmpty(String value) {
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * Only the exact UTC form yyyy-MM-ddTHH:mm:ssZ parses; fractional seconds, or an offset such
     * as +08:00 in place of Z, give null. A new formatter is made on each call, so no
     * SimpleDateFormat instance is shared between threads.
     */
    private static Date parseDate(String value) {
        if (isBlank(value)) {
            return null;
        }
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setLenient(false);            // 严格日期，拒绝 2024-02-30T00:00:00Z
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return formatter.parse(value);
        } catch (ParseException ignored) {
            return null;
        }
    }

    /** 把任意时间串解析为毫秒时间戳；非法输入返回 0（等同于最早时间）。 */
    static long parseTimeMillis(String value) {
        Date date = parseDate(value);
        if (date == null) {
            return 0L;
        }
        return date.getTime();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static final Pattern routeIdPattern = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");

    private static final Pattern hostPattern = Pattern.compile(
            "(?i)([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}");

    /**
     * 校验标准 HTTPS API route：https 权威、合法 host、公网 host、无 credential、无 query/fragment、路径为空或 "/"，
     * 端口仅允许 443 或省略形式（Java Uri/HttpUrl 省略端口会表现为 -1）。
     */
    public static String validateApiUrl(String url) {
        // Returns null when valid, otherwise the reason; it is the api=true branch of
        // validateRouteUrl.
        return validateRouteUrl(url, true);
    }

    /**
     * bootstrap origin 只允许 https 源站形态：无 credential、无 query/fragment、路径为空或 "/"，端口省略或为 443。
     * bootstrap 一旦离开该形态即拒绝。
     */
    public static String validateBootstrapUrl(String url) {
        if (isBlank(url) || hasUnsafeChars(url)) {
            return "bootstrap url is invalid";
        }
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            if (!"https".equals(toLowerOrEmpty(uri.getScheme()))
                    || isBlank(uri.getHost())
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null
                    || (uri.getPort() > 0 && uri.getPort() != 443)
                    || !(isBlank(path) || "/".equals(path))) {
                return "bootstrap url violates the https origin policy";
            }
            return isPublicHost(uri.getHost()) ? null : "bootstrap host is not public";
        } catch (Exception ignored) {
            return "bootstrap url cannot be parsed";
        }
    }

    private static String validateFailoverPolicy(RouteManifest.ApiFailoverPolicy policy) {
        // The mode is trimmed and lower-cased, so " Canary " is accepted. Both rollout percentages
        // must lie in 0..100 inclusive; the two boolean flags are not checked here.
        if (policy == null || policy.mode == null) {
            return "route manifest failover policy is missing";
        }
        String mode = policy.mode.trim().toLowerCase(Locale.US);
        if (!"off".equals(mode) && !"canary".equals(mode)
                && !"on".equals(mode) && !"kill".equals(mode)) {
            return "route manifest failover policy mode is invalid";
        }
        if (policy.rolloutPercent < 0 || policy.rolloutPercent > 100
                || policy.loginRolloutPercent < 0 || policy.loginRolloutPercent > 100) {
            return "route manifest failover policy rollout is invalid";
        }
        return null;
    }

    /**
     * 对清单执行整体语义校验（keyId / signature / apiFailover / 路由 / 有效期 / 生效时间）。
     *
     * @param manifest   解析后的清单。
     * @param appVersion 当前包版本。
     * @param nowMillis  当前时间戳（毫秒）。
     * @return null 表示通过；非 null 为拒绝原因。
     */
    public static String validateManifest(
            RouteManifest manifest,
            long appVersion,
            long nowMillis) {
        // Zero grace makes the window strict: expires_at must be later than nowMillis.
        return validateManifestCore(manifest, appVersion, nowMillis, 0L);
    }

    /**
     * recovery grace：允许 expires_at 向过去延伸至多 {@code graceMillis} 的清单通过。
     * 其余校验照常执行；issued_at 仍不得晚于当前时间 5 分钟。graceMillis 必须大于 0。
     */
    private static String validateManifestWithGrace(
            RouteManifest manifest,
            long appVersion,
            long nowMillis,
            long graceMillis) {
        // A zero or negative grace is refused rather than being treated as the strict check.
        if (graceMillis <= 0L) {
            return "route manifest recovery grace is invalid";
        }
        return validateManifestCore(manifest, appVersion, nowMillis, graceMillis);
    }

    private static String validateManifestCore(
            RouteManifest manifest,
            long appVersion,
            long nowMillis,
            long expiryGraceMillis) {
        // Checks return at the first failure. The signature is only checked for presence here; the
        // cryptographic check happens in the verify methods afterwards.
        if (manifest == null || manifest.version <= 0 || manifest.minAppVersion <= 0) {
            return "route manifest version is invalid";
        }
        // For example, minAppVersion 120 with appVersion 118 is rejected, while with appVersion
        // 120 it passes.
        if (manifest.minAppVersion > appVersion) {
            return "route manifest requires a newer app version";
        }
        if (!isValidRouteId(manifest.keyId)) {
            return "route manifest key id is invalid";
        }
        if (manifest.signature == null || isBlank(manifest.signature.value)
                || isBlank(manifest.signature.algorithm)) {
            return "route manifest signature is missing";
        }
        String failoverPolicyError = validateFailoverPolicy(manifest.apiFailover);
        if (failoverPolicyError != null) {
            return failoverPolicyError;
        }
        // 时间窗口校验（issued_at ≤ now + 5min，且 expires_at > now - grace）
        Date issuedAt = parseDate(manifest.issuedAt);
        Date expiresAt = parseDate(manifest.expiresAt);
        // Both times must parse and expires_at must be strictly later, so equal timestamps are
        // rejected.
        if (issuedAt == null || expiresAt == null || !expiresAt.after(issuedAt)) {
            return "route manifest lifetime is invalid";
        }
        // A lifetime of exactly 31 days is accepted; one millisecond more is rejected.
        if (expiresAt.getTime() - issuedAt.getTime() > MAX_LIFETIME_MILLIS) {
            return "route manifest lifetime is too long";
        }
        // issued_at may lead nowMillis by at most 5 minutes. With grace G, expires_at must be
        // later than now − G. For example, with now=1,000,000 and G=600,000, an expiry of 400,001
        // passes and 400,000 fails.
        if (issuedAt.getTime() - nowMillis > MAX_CLOCK_SKEW_MILLIS
                || expiresAt.getTime() <= nowMillis - expiryGraceMillis) {
            return "route manifest is not currently valid";
        }
        // 路由校验
        String apiRouteError = validateRouteList(
                manifest.apiRoutes,
                true,
                true);
        if (apiRouteError != null) {
            return apiRouteError;
        }
        String imRouteError = validateRouteList(
                manifest.imRoutes,
                false,
                true);
        if (imRouteError != null) {
            return imRouteError;
        }
        // Either list may be empty, but not both at once.
        if ((manifest.apiRoutes == null || manifest.apiRoutes.isEmpty())
                && (manifest.imRoutes == null || manifest.imRoutes.isEmpty())) {
            return "route manifest has no enabled routes";
        }
        return null;
    }

    /**
     * 解析 URL 的通用校验，api 为 true 时要求 https scheme，否则要求 tcp scheme。
     */
    private static String validateRouteUrl(String url, boolean api) {
        if (isBlank(url) || hasUnsafeChars(url)) {
            return "route manifest url is invalid";
        }
        try {
            Uri uri = Uri.parse(url);
            String scheme = toLowerOrEmpty(uri.getScheme());
            boolean validScheme = api ? "https".equals(scheme) : "tcp".equals(scheme);
            if (!validScheme || isBlank(uri.getHost())
                    || uri.getUserInfo() != null
                    || uri.getQuery() != null
                    || uri.getFragment() != null) {
                return "route manifest url violates the scheme or credential policy";
            }
            if (api && uri.getPort() > 0 && uri.getPort() != 443) {
                return "route manifest api route uses a non-standard https port";
            }
            if (!api && (uri.getPort() <= 0 || uri.getPort() > 65535)) {
                return "route manifest tcp backup route must include a valid port";
            }
            String path = uri.getPath();
            if (api && !isBlank(path) && !"/".equals(path)) {
                return "route manifest api route must be an https origin";
            }
            return isPublicHost(uri.getHost()) ? null : "route manifest route host is not public";
        } catch (Exception ignored) {
            return "route manifest url cannot be parsed";
        }
    }

    /**
     * Each route needs a pattern-valid id, a priority of at least 1, and an id not seen earlier in
     * the same list. Ids are not compared between the api and im lists. Checking stops at the
     * first bad route and returns its reason.
     */
    private static String validateRouteList(List<RouteEntry> routes, boolean api, boolean allowEmpty) {
        if (routes == null || routes.isEmpty()) {
            if (allowEmpty) {
                return null;
            }
            return api ? "route manifest has no api routes" : "route manifest has no im routes";
        }
        Set<String> seenIds = new HashSet<>();
        for (RouteEntry route : routes) {
            if (route == null || !routeIdPattern.matcher(nullToEmpty(route.id)).matches() || route.priority <= 0) {
                return "route manifest route metadata is invalid";
            }
            if (!seenIds.add(route.id)) {
                return "route manifest route ids must be unique";
            }
            String urlError = validateRouteUrl(route.url, api);
            if (urlError != null) {
                return urlError;
            }
            if (!isValidHealthPath(route.healthPath)) {
                return "route manifest health path is invalid";
            }
            if (hasUnsafeChars(route.id) || hasUnsafeChars(route.url) || hasUnsafeChars(route.healthPath)) {
                return "route manifest contains an invalid canonical payload character";
            }
        }
        return null;
    }

    /**
     * 完整清单验签。
     */
    public static VerificationResult verifyManifest(
            RouteManifest manifest,
            String publicKeyB64,
            long appVersion,
            long nowMillis) {
        // Semantic validation runs before any crypto, so a manifest that fails it never reaches
        // key parsing.
        String error = validateManifest(manifest, appVersion, nowMillis);
        if (error != null) {
            return VerificationResult.failure(error);
        }
        if (publicKeyB64 == null || publicKeyB64.trim().isEmpty()) {
            return VerificationResult.failure("route manifest public key is unavailable");
        }
        // The algorithm name is compared case-sensitively; only the exact string SHA256withECDSA
        // is accepted.
        if (!"SHA256withECDSA".equals(manifest.signature.algorithm)) {
            return VerificationResult.failure("unsupported route manifest signature algorithm");
        }
        try {
            // The key must be Base64 of an X.509 SubjectPublicKeyInfo EC key. Any decoding, key or
            // verifier exception returns the generic verification error rather than the
            // signature-failed message.
            byte[] keyBytes = Base64.decode(publicKeyB64, Base64.DEFAULT);
            // 严格使用 X509EncodedKeySpec 加载公钥，不存在降级解析路径。
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            // The signed bytes are the UTF-8 encoding of manifest.toCanonicalString(), so signer
            // and verifier must produce the identical canonical string.
            verifier.update(manifest.toCanonicalString().getBytes("UTF-8"));
            // Java's SHA256withECDSA verifier expects a DER-encoded signature. A well-formed
            // signature that does not match returns the verification-failed message.
            if (!verifier.verify(Base64.decode(manifest.signature.value, Base64.DEFAULT))) {
                return VerificationResult.failure("route manifest signature verification failed");
            }
        } catch (Exception ignored) {
            return VerificationResult.failure("route manifest verification error");
        }
        return VerificationResult.success();
    }

    /**
     * recovery grace（见 {@link #validateManifestWithGrace}）：
     * expires_at 仅可向过去延伸至多 {@code graceMillis}，其余校验与正常流程一致。
     */
    public static VerificationResult verifyManifestWithGrace(
            RouteManifest manifest,
            String publicKeyB64,
            long appVersion,
            long nowMillis,
            long graceMillis) {
        // Same steps as verifyManifest, except the time window admits a manifest that expired less
        // than graceMillis ago. A non-positive grace fails before any crypto.
        String error = validateManifestWithGrace(
                manifest, appVersion, nowMillis, graceMillis);
        if (error != null) {
            return VerificationResult.failure(error);
        }
        if (publicKeyB64 == null || publicKeyB64.trim().isEmpty()) {
            return VerificationResult.failure("route manifest public key is unavailable");
        }
        if (!"SHA256withECDSA".equals(manifest.signature.algorithm)) {
            return VerificationResult.failure("unsupported route manifest signature algorithm");
        }
        try {
            byte[] keyBytes = Base64.decode(publicKeyB64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(manifest.toCanonicalString().getBytes("UTF-8"));
            if (!verifier.verify(Base64.decode(manifest.signature.value, Base64.DEFAULT))) {
                return VerificationResult.failure("route manifest signature verification failed");
            }
        } catch (Exception ignored) {
            return VerificationResult.failure("route manifest verification error");
        }
        return VerificationResult.success();
    }

    /**
     * A valid result always has a null error; a failure carries the first reason found.
     */
    public static final class VerificationResult {
        public final boolean valid;
        public final String error;

        private VerificationResult(boolean valid, String error) {
            this.valid = valid;
            this.error = error;
        }

        static VerificationResult success() {
            return new VerificationResult(true, null);
        }

        static VerificationResult failure(String error) {
            return new VerificationResult(false, error);
        }
    }
}
