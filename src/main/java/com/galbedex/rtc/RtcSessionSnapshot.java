package com.galbedex.rtc;

import com.chat.base.config.ConfigManager;

/**
 * Immutable view of the signed-in identity plus a generation counter. All static state is guarded
 * by LOCK.
 */
final class RtcSessionSnapshot {
    private static final Object LOCK = new Object();

    private static String cachedUid = "";
    private static String cachedDeviceId = "";
    private static String cachedFingerprint = "";
    private static String lastUid = "";
    private static String lastDeviceId = "";
    private static long currentGeneration = 1L;

    final String uid;
    final String deviceId;
    final String fingerprint;
    final long generation;

    private RtcSessionSnapshot(String uid, String deviceId, String fingerprint, long generation) {
        this.uid = nonNull(uid);
        this.deviceId = nonNull(deviceId);
        this.fingerprint = nonNull(fingerprint);
        this.generation = generation;
    }

    static void refresh() {
        synchronized (LOCK) {
            Identity identity = loadIdentity();
            if (identity == null) {
                return;
            }
            // An identity that was just invalidated is not restored
            if (identity.uid.equals(lastUid) && identity.deviceId.equals(lastDeviceId)) {
                return;
            }
            cachedUid = identity.uid;
            cachedDeviceId = identity.deviceId;
            cachedFingerprint = ClientIdentity.requireId();
            // The block on a just-invalidated identity lasts only until a different uid/device
            // pair is loaded.
            lastUid = "";
            lastDeviceId = "";
        }
    }

    static RtcSessionSnapshot current() {
        synchronized (LOCK) {
            Identity identity = loadIdentity();
            if (identity == null || isBlank(cachedUid) || isBlank(cachedDeviceId)
                    || !cachedUid.equals(identity.uid) || !cachedDeviceId.equals(identity.deviceId)) {
                // If the cache and the config disagree, this returns an empty, incomplete snapshot
                // rather than null. That snapshot still carries the current generation.
                return new RtcSessionSnapshot("", "", "", currentGeneration);
            }
            return new RtcSessionSnapshot(cachedUid, cachedDeviceId, cachedFingerprint, currentGeneration);
        }
    }

    /**
     * Remembers the cleared identity so refresh() cannot bring it straight back. Bumping the
     * generation makes every earlier snapshot stop being current.
     */
    static void invalidate() {
        synchronized (LOCK) {
            // A second call, with nothing cached, keeps the identity the first one remembered.
            if (!isBlank(cachedUid)) {
                lastUid = cachedUid;
                lastDeviceId = cachedDeviceId;
            }
            cachedUid = "";
            cachedDeviceId = "";
            cachedFingerprint = "";
            currentGeneration++;
        }
    }

    boolean isCurrent() {
        synchronized (LOCK) {
            return generation == currentGeneration;
        }
    }

    boolean isComplete() {
        return !isBlank(uid) && !isBlank(deviceId) && !isBlank(fingerprint);
    }

    /**
     * True only for a complete snapshot of the expected user, taken in the expected generation,
     * with no invalidation since.
     */
    boolean matches(String expectedUid, long expectedGeneration) {
        return isComplete()
                && this.uid.equals(nonNull(expectedUid))
                && this.generation == expectedGeneration
                && isCurrent();
    }

    // Reads the config twice and only accepts the identity if both reads agree
    private static Identity loadIdentity() {
        String firstUid = nonNull(ConfigManager.getInstance().getUid());
        String firstDeviceId = nonNull(ConfigManager.getInstance().getToken());
        String secondUid = nonNull(ConfigManager.getInstance().getUid());
        String secondDeviceId = nonNull(ConfigManager.getInstance().getToken());
        if (isBlank(firstUid) || isBlank(firstDeviceId)
                || !firstUid.equals(secondUid) || !firstDeviceId.equals(secondDeviceId)) {
            return null;
        }
        return new Identity(firstUid, firstDeviceId);
    }

    /**
     * Keeps snapshot fields non-null so that equals checks never throw.
     */
    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static final class Identity {
        final String uid;
        final String deviceId;

        Identity(String uid, String deviceId) {
            this.uid = uid;
            this.deviceId = deviceId;
        }
    }
}
