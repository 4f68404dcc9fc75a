/*
 * Holds a MigrationSource and lists Reason values, which run from ALLOWED through policy,
 * operation, manifest, route and cohort refusals. The public constructor uses a shared empty
 * default source, and the package-private one accepts any source, including null.
 */
package com.chat.base.net.route;

public final class RouteReadMigrationGate {

    public enum Reason {
        ALLOWED,
        POLICY_DISABLED,
        POLICY_KILLED,
        OPERATION_NOT_ALLOWED,
        MANIFEST_UNTRUSTED,
        ROUTE_UNAVAILABLE,
        ROUTE_INVALID,
        COHORT_UNAVAILABLE,
        COHORT_NOT_SELECTED
    }

    /**
     * 迁移信号来源；默认来源为空实现。
     */
    public interface MigrationSource {}

    private static final MigrationSource DEFAULT_SOURCE = new MigrationSource() {};

    private final MigrationSource source;

    public RouteReadMigrationGate() {
        this(DEFAULT_SOURCE);
    }

    RouteReadMigrationGate(MigrationSource source) {
        this.source = source;
    }
}
