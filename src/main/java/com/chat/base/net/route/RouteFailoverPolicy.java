/*
 * Turns a manifest's API failover config into an immutable policy and answers whether failover
 * applies to a call. fromConfig falls back to the disabled policy for a null config, a null mode,
 * either percent outside 0–100, or a mode name that is not recognised. Neither percent is read by
 * the query methods here.
 */
package com.chat.base.net.route;

import java.util.Locale;

public final class RouteFailoverPolicy {

    public enum Mode {
        OFF,
        CANARY,
        ON,
        KILL
    }

    public final boolean enabled;
    public final Mode mode;
    public final int rolloutPercent;
    public final boolean loginEnabled;
    public final int loginRolloutPercent;

    private RouteFailoverPolicy(boolean enabled, Mode mode, int rolloutPercent, boolean loginEnabled, int loginRolloutPercent) {
        this.enabled = enabled;
        this.mode = mode;
        this.rolloutPercent = rolloutPercent;
        this.loginEnabled = loginEnabled;
        this.loginRolloutPercent = loginRolloutPercent;
    }

    public static RouteFailoverPolicy disabled() {
        return new RouteFailoverPolicy(false, Mode.OFF, 0, false, 0);
    }

    public static RouteFailoverPolicy fromConfig(RouteManifest.ApiFailoverPolicy config) {
        if (config == null ||
                config.mode == null ||
                config.rolloutPercent < 0 ||
                config.rolloutPercent > 100 ||
                config.loginRolloutPercent < 0 ||
                config.loginRolloutPercent > 100) {
            return disabled();
        }
        try {
            // The mode is trimmed and upper-cased with Locale.US, so " canary " parses as CANARY.
            // An unknown name makes valueOf throw IllegalArgumentException, which is caught below.
            return new RouteFailoverPolicy(
                    config.enabled,
                    Mode.valueOf(config.mode.trim().toUpperCase(Locale.US)),
                    config.rolloutPercent,
                    config.loginEnabled,
                    config.loginRolloutPercent
            );
        } catch (IllegalArgumentException ignored) {
            // Unknown modes disable failover.
            return disabled();
        }
    }

    /**
     * OFF and KILL give false and ON gives true. CANARY returns the caller's useLoginRollout flag
     * unchanged, and a policy with enabled false always gives false.
     */
    public boolean isFailoverEnabled(boolean useLoginRollout) {
        if (!enabled || mode == Mode.OFF || mode == Mode.KILL) {
            return false;
        }
        if (mode == Mode.ON) {
            return true;
        }
        return useLoginRollout;
    }

    /**
     * This also requires loginEnabled, so it can be false even in ON mode.
     */
    public boolean isFailoverActive(boolean useLoginRollout) {
        return enabled && loginEnabled && isFailoverEnabled(useLoginRollout);
    }
}
