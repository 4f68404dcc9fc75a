package com.chat.base.config;

import com.galbedex.app.R;

import core.AccountManager;

/**
 * The API server, from the settings resource.
 */
public abstract class ApiConfig {
    /** The API base; it ends with "/". */
    public static String BASE_URL = AccountManager.getInstance().getContext().getString(R.string.api_base_url);
    public static String serverUrl = BASE_URL;

    /** A server-relative file path as an absolute URL; absolute URLs pass through. */
    public static String getShowUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return BASE_URL + (path.startsWith("/") ? path.substring(1) : path);
    }
}
