/*
 * Enumerates five states of a routed read: legacy only, route ready, succeeded, failed and
 * cancelled.
 */
package com.chat.base.net.route;

public enum RouteReadExecutionState {
        LEGACY_ONLY,
        ROUTE_READY,
        SUCCEEDED,
        FAILED,
        CANCELLED
    }
