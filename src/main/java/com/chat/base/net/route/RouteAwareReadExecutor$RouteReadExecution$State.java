package com.chat.base.net.route;

/**
 * Possible states of a route read execution.
 */
public enum RouteAwareReadExecutor$RouteReadExecution$State {
        LEGACY_ONLY,
        ROUTE_READY,
        SUCCEEDED,
        FAILED,
        CANCELLED
    }
