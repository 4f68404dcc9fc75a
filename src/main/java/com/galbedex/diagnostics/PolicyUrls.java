/*
 * Reduces a policy link to a canonical https form so stored and incoming links can be compared as
 * plain strings. Both methods apply the same acceptance checks and return "" for anything rejected
 * or unparsable. They differ only in how they render the path.
 */
package com.galbedex.diagnostics;

import java.net.URI;
import java.util.Locale;

abstract class PolicyUrls {
    static String normalizePolicyUrlWithSlash(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        try {
            URI parsed = URI.create(value.trim());
            String scheme = parsed.getScheme() == null
                    ? ""
                    : parsed.getScheme().toLowerCase(Locale.US);
            String host = parsed.getHost() == null
                    ? ""
                    : parsed.getHost().toLowerCase(Locale.US);
            if (!"https".equals(scheme)
                    || host.isEmpty()
                    || parsed.getUserInfo() != null
                    || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null) {
                return "";
            }
            int port = parsed.getPort();
            if (port >= 0 && port != 443) {
                host = host + ":" + port;
            }
            String path = parsed.getPath() == null ? "/" : parsed.getPath();
            if (!path.endsWith("/")) {
                path += "/";
            }
            return scheme + "://" + host + path;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Keeps the raw, still-encoded path as given, including any trailing slash or lack of one. It
     * supplies "/" only when the path is absent or empty.
     */
    static String normalizePolicyUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        try {
            URI parsed = URI.create(value.trim());
            String scheme = parsed.getScheme() == null
                    ? ""
                    : parsed.getScheme().toLowerCase(Locale.US);
            String host = parsed.getHost() == null
                    ? ""
                    : parsed.getHost().toLowerCase(Locale.US);
            // Query, fragment and user info cause the whole link to be refused rather than
            // stripped, so two links differing only in those never produce equal non-empty
            // results.
            if (!"https".equals(scheme)
                    || host.isEmpty()
                    || parsed.getUserInfo() != null
                    || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null) {
                return "";
            }
            int port = parsed.getPort();
            String authority = host;
            if (port >= 0 && port != 443) {
                authority = authority + ":" + port;
            }
            String rawPath = parsed.getRawPath();
            return scheme + "://" + authority
                    + (rawPath == null || rawPath.isEmpty() ? "/" : rawPath);
        } catch (Exception ignored) {
            return "";
        }
    }

}
