/*
 * Immutable policy stating whether routed reads are enabled, in which mode and at what percentage,
 * for a set of operations. Invalid input returns the shared DISABLED instance instead of throwing:
 * a null mode or set, a percent outside 0–100, or an unrecognised mode string.
 */
package com.chat.base.net.route;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public final class RouteReadMigrationPolicy {

    public enum Mode {
        OFF,
        CANARY,
        ON,
        KILL
    }

    private static final RouteReadMigrationPolicy DISABLED = new RouteReadMigrationPolicy(
            false, Mode.OFF, Collections.<RouteReadOperation>emptySet(), 0);

    public final boolean enabled;
    public final Mode mode;
    public final int percent;
    private final Set<RouteReadOperation> operations;

    private RouteReadMigrationPolicy(boolean enabled, Mode mode,
            Set<RouteReadOperation> operations, int percent) {
        this.enabled = enabled;
        this.mode = mode;
        // The empty case is handled apart because EnumSet.copyOf throws IllegalArgumentException
        // on an empty collection that is not an EnumSet. A non-empty set is copied and wrapped, so
        // later changes to the caller's set do not reach this policy.
        this.operations = operations.isEmpty()
                ? Collections.<RouteReadOperation>emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(operations));
        this.percent = percent;
    }

    /** 构造一份显式、不可变的操作级迁移策略。 */
    public static RouteReadMigrationPolicy create(boolean enabled, Mode mode,
            Set<RouteReadOperation> operations, int percent) {
        if (mode == null || operations == null || percent < 0 || percent > 100) {
            return disabled();
        }
        // The set is copied here and again in the constructor, so the stored set never aliases the
        // caller's.
        return new RouteReadMigrationPolicy(
                enabled, mode, operations.isEmpty()
                ? Collections.<RouteReadOperation>emptySet()
                : EnumSet.copyOf(operations), percent);
    }

    /** 返回禁用的默认策略。 */
    public static RouteReadMigrationPolicy disabled() {
        return DISABLED;
    }

    /**
     * 为版本检查操作构造策略；mode 或百分比无效时返回 {@link #disabled()}。
     */
    public static RouteReadMigrationPolicy createForAppVersionCheck(boolean enabled,
            String mode, int percent) {
        // Example: mode " canary " with percent 10 gives CANARY at 10 for APP_VERSION_CHECK only,
        // while mode "beta" or percent 101 gives disabled(). The enabled flag is passed through as
        // given.
        Mode parsedMode = parseMode(mode);
        if (parsedMode == null || percent < 0 || percent > 100) {
            return disabled();
        }
        return create(enabled, parsedMode, EnumSet.of(RouteReadOperation.APP_VERSION_CHECK), percent);
    }

    private static Mode parseMode(String mode) {
        if (mode == null) {
            return null;
        }
        try {
            return Mode.valueOf(mode.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException ignored) {
            // 无法识别的 mode 视为无效。
            return null;
        }
    }

}
