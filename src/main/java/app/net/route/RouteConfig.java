/*
 * Parses two comma-separated configuration strings, one of bootstrap URLs and one of
 * keyId:publicKey pairs, into a read-only config with an error code. Each parser rejects the whole
 * value on its first bad item by returning an empty collection. parse then turns empty results
 * into an error code, and isValid is true only when no code was set.
 */
package app.net.route;

import com.chat.base.net.route.RouteManifestValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class RouteConfig {

    private final List<String> bootstrapUrls;
    private final Map<String, String> publicKeys;
    private final String errorCode;

    private RouteConfig(List<String> bootstrapUrls, Map<String, String> publicKeys, String errorCode) {
        // Both collections are copied and wrapped, so later changes to the parser's collections do
        // not reach the config.
        this.bootstrapUrls = Collections.unmodifiableList(new ArrayList<>(bootstrapUrls));
        this.publicKeys = Collections.unmodifiableMap(new LinkedHashMap<>(publicKeys));
        this.errorCode = errorCode;
    }

    /**
     * Only the first problem is reported. Both values blank gives NOT_CONFIGURED. Otherwise, fewer
     * than two distinct valid bootstrap URLs gives BOOTSTRAP_CONFIGURATION_INVALID, even when only
     * the URLs are blank. Only after that does an empty key map give
     * PUBLIC_KEY_CONFIGURATION_INVALID. An invalid config is still returned.
     */
    public static RouteConfig parse(String bootstrapUrlsValue, String publicKeysValue) {
        List<String> parsedBootstrapUrls = parseBootstrapUrls(bootstrapUrlsValue);
        Map<String, String> parsedPublicKeys = parsePublicKeys(publicKeysValue);
        String errorCode = null;
        if (isBlank(bootstrapUrlsValue) && isBlank(publicKeysValue)) {
            errorCode = "NOT_CONFIGURED";
        } else if (parsedBootstrapUrls.size() < 2) {
            errorCode = "BOOTSTRAP_CONFIGURATION_INVALID";
        } else if (parsedPublicKeys.isEmpty()) {
            errorCode = "PUBLIC_KEY_CONFIGURATION_INVALID";
        }
        return new RouteConfig(parsedBootstrapUrls, parsedPublicKeys, errorCode);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static List<String> parseBootstrapUrls(String value) {
        if (isBlank(value)) {
            return Collections.emptyList();
        }
        // split drops trailing empty items, so a trailing comma is ignored. An empty item between
        // commas rejects the whole list.
        String[] parts = value.split(",");
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (String part : parts) {
            String url = part == null ? "" : part.trim();
            if (url.isEmpty() || RouteManifestValidator.validateBootstrapUrl(url) != null) {
                return Collections.emptyList();
            }
            // Duplicates after normalization count once, so "a,a/" yields one URL and then fails
            // the two-URL rule.
            seen.add(normalizeUrl(url));
        }
        return new ArrayList<>(seen);
    }

    private static Map<String, String> parsePublicKeys(String value) {
        if (isBlank(value)) {
            return Collections.emptyMap();
        }
        String[] parts = value.split(",");
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (String part : parts) {
            String item = part == null ? "" : part.trim();
            int separator = item.indexOf(':');
            // Rejects an item with no colon, with the colon first as in ":abc", or with the colon
            // last as in "k1:". Only the first colon splits, so the key text may itself contain
            // colons.
            if (separator <= 0 || separator == item.length() - 1) {
                return Collections.emptyMap();
            }
            // Ids are lowercased with Locale.US, so "K1" and "k1" collide and the duplicate
            // rejects the whole map.
            String keyId = item.substring(0, separator).trim().toLowerCase(Locale.US);
            String publicKey = item.substring(separator + 1).trim();
            // An id is 1 to 64 characters and starts with a letter or digit.
            if (!keyId.matches("[a-z0-9][a-z0-9_-]{0,63}")
                    || publicKey.isEmpty()
                    || result.containsKey(keyId)) {
                return Collections.emptyMap();
            }
            result.put(keyId, publicKey);
        }
        return result;
    }

    /**
     * Removes only one trailing slash, so "x//" becomes "x/".
     */
    private static String normalizeUrl(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public List<String> getBootstrapUrls() {
        return bootstrapUrls;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * The lookup matches the stored lowercase ids exactly, so passing "K1" returns null.
     */
    public String getPublicKey(String keyId) {
        return keyId == null ? null : publicKeys.get(keyId);
    }

    public boolean isValid() {
        return errorCode == null;
    }
}
