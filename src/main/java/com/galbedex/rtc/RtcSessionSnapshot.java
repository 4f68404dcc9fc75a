/*
 * Keeps the logged-in uid, token and client instance id in a process-wide cache guarded by one
 * lock, and hands out immutable snapshots tagged with a generation number. refresh fills the cache
 * from ConfigManager. current returns the cached values only while they still match the config;
 * otherwise it returns an empty snapshot. invalidate clears the cache, bumps the generation and
 * blocks refresh from restoring the same uid/token pair. Snapshots taken before an invalidate then
 * fail isCurrent and matches, so callers can ignore late results.
 */
package com.galbedex.rtc;

import com.chat.base.config.ConfigManager;

final class RtcSessionSnapshot {
    private static final Object LOCK = new Object();

    private static String cachedUid = "";
    private static String cachedToken = "";
    private static String cachedClientInstanceId = "";
    private static String lastUid = "";
    private static String lastToken = "";
    /**
     * Starts at 1 and changes only in invalidate, where it is incremented.
     */
    private static long currentGeneration = 1L;

    final String uid;
    final String token;
    final String clientInstanceId;
    final long generation;

    private RtcSessionSnapshot(String uid, String token, String clientInstanceId, long generation) {
        this.uid = nonNull(uid);
        this.token = nonNull(token);
        this.clientInstanceId = nonNull(clientInstanceId);
        this.generation = generation;
    }

    /**
     * Does nothing when the config has no stable, non-blank identity.
     */
    static void refresh() {
        synchronized (LOCK) {
            Identity identity = loadIdentity();
            if (identity == null) {
                return;
            }
            // An identity that was just invalidated is not restored
            if (identity.uid.equals(lastUid) && identity.token.equals(lastToken)) {
                return;
            }
            cachedUid = identity.uid;
            cachedToken = identity.token;
            // A new client instance id is fetched whenever a new identity is cached.
            cachedClientInstanceId = ClientIdentity.requireId();
            // The block on a just-invalidated identity lasts only until a different uid/token
            // pair is loaded.
            lastUid = "";
            lastToken = "";
        }
    }

    /**
     * Returns a snapshot with blank fields when nothing is cached or the config now holds a
     * different uid or token. Such a snapshot fails isComplete, and RtcCallApi reports it as 401.
     * The generation is the current one in either case.
     */
    static RtcSessionSnapshot current() {
        synchronized (LOCK) {
            Identity identity = loadIdentity();
            if (identity == null || isBlank(cachedUid) || isBlank(cachedToken)
                    || !cachedUid.equals(identity.uid) || !cachedToken.equals(identity.token)) {
                return new RtcSessionSnapshot("", "", "", currentGeneration);
            }
            return new RtcSessionSnapshot(cachedUid, cachedToken, cachedClientInstanceId, currentGeneration);
        }
    }

    static void invalidate() {
        synchronized (LOCK) {
            // A second call, with nothing cached, keeps the identity the first one remembered.
            if (!isBlank(cachedUid)) {
                lastUid = cachedUid;
                lastToken = cachedToken;
            }
            cachedUid = "";
            cachedToken = "";
            cachedClientInstanceId = "";
            // Makes every snapshot taken before this point fail isCurrent.
            currentGeneration++;
        }
    }

    boolean isCurrent() {
        synchronized (LOCK) {
            return generation == currentGeneration;
        }
    }

    boolean isComplete() {
        return !isBlank(uid) && !isBlank(token) && !isBlank(clientInstanceId);
    }

    /**
     * The snapshot must be complete, belong to expectedUid, carry expectedGeneration and still be
     * the current generation. A null expectedUid matches only an empty uid, and an empty uid
     * already fails isComplete.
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
        String firstToken = nonNull(ConfigManager.getInstance().getToken());
        String secondUid = nonNull(ConfigManager.getInstance().getUid());
        String secondToken = nonNull(ConfigManager.getInstance().getToken());
        if (isBlank(firstUid) || isBlank(firstToken)
                || !firstUid.equals(secondUid) || !firstToken.equals(secondToken)) {
            return null;
        }
        return new Identity(firstUid, firstToken);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static final class Identity {
        final String uid;
        final String token;

        Identity(String uid, String token) {
            this.uid = uid;
            this.token = token;
        }
    }
}
