/*
 * Decides whether a failed request may be retried on a fallback route. Only GET requests whose
 * lower-cased path is on a fixed allow-list qualify, and inside /v1/user/ the account, login,
 * register, logout, password and security branches are carved back out.
 */
package com.chat.base.net.route;

import java.util.Locale;

/**
 * 路由 fallback 白名单判定（保守原则：仅对白名单内的 GET 路径放行，未列入路径一律拒绝）。
 *
 * 拒绝的典型场景：
 * - 非 GET 请求统一拒绝；
 * - /v1/user/ 下的账号、登录、注册、登出、密码与安全相关路径；
 * - 任何未在白名单列出的路径（保守优先）。
 */
abstract class RouteEligibilityPolicy {
    /**
     * A null method fails the equalsIgnoreCase check and returns false before the path is touched.
     * The path is lower-cased with Locale.US, so GET /V1/Friend/List matches the /v1/friend/
     * prefix.
     */
    static boolean isFallbackEligible(String method, String path) {
        if (!"GET".equalsIgnoreCase(method)) {
            return false;
        }
        String normalized = path.toLowerCase(Locale.US);
        return normalized.matches("/v1/common/appversion/android/[^/]+")
                || "/v1/common/appconfig".equals(normalized)
                || "/v1/common/appconfig/android".equals(normalized)
                || isUserPath(normalized)
                || normalized.startsWith("/v1/users/")
                || normalized.startsWith("/v1/friend/")
                || normalized.startsWith("/v1/group/")
                || normalized.startsWith("/v1/groups/")
                || normalized.startsWith("/v1/sensitive/")
                || normalized.startsWith("/v1/online/")
                || normalized.startsWith("/v1/device/")
                || normalized.startsWith("/v1/qrcode/");
    }

    private static boolean isUserPath(String path) {
        if (!path.startsWith("/v1/user/")) {
            return false;
        }
        // login, register, logout and password are matched without a trailing slash, so
        // /v1/user/loginlog is refused as well. account and security only block paths below them.
        return !path.startsWith("/v1/user/account/")
                && !path.startsWith("/v1/user/login")
                && !path.startsWith("/v1/user/register")
                && !path.startsWith("/v1/user/logout")
                && !path.startsWith("/v1/user/password")
                && !path.startsWith("/v1/user/security/");
    }

}
