/*
 * Names the read operations a migration policy can cover; there is currently one.
 */
package com.chat.base.net.route;

public enum RouteReadOperation {
    APP_VERSION_CHECK
}
