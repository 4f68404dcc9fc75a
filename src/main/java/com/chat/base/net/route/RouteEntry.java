package com.chat.base.net.route;

import com.google.gson.annotations.SerializedName;

/**
 * One route of a manifest: an API origin (https) or an IM address (tcp), with its priority (a
 * lower number is preferred).
 */
public final class RouteEntry {
    public final String id;
    public final String url;
    public final int priority;
    @SerializedName("health_path")
    public final String healthPath;

    public RouteEntry(String id, String url, int priority, String healthPath) {
        this.id = id;
        this.url = url;
        this.priority = priority;
        this.healthPath = healthPath;
    }
}
