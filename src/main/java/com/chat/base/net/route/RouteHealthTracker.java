/*
 * Process-wide singleton that holds the verified route manifest and the chosen API route, and
 * publishes its state as an immutable RouteStatusSnapshot. initialize must run first: it records
 * the config and, on a single daemon thread, loads the cached manifest and then fetches from every
 * bootstrap URL, activating the newest compatible manifest that is not a rollback. Callers read
 * getRouteHandle and report outcomes through onRouteFailed and clearRouteFailure, which move the
 * active route and persist the selection. Retry backoff is tracked per manifest version and route
 * id. Manifest, route and snapshot are volatile fields replaced whole rather than guarded by a
 * lock.
 */
package com.chat.base.net.route;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.net.route.RetryBackoffTracker;
import app.net.route.RouteConfig;

public final class RouteHealthTracker {

    public interface SnapshotListener {
        void onSnapshot(RouteStatusSnapshot snapshot);
    }

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, and JVM class
     * initialisation ensures it is built once.
     */
    private abstract static class InstanceHolder {
        private static final RouteHealthTracker INSTANCE = new RouteHealthTracker();
    }

    /**
     * Pairs the raw manifest text with its parsed form so that both are swapped in by one volatile
     * write.
     */
    private static final class CachedManifest {
        final String raw;
        final RouteManifest manifest;

        CachedManifest(String raw, RouteManifest manifest) {
            this.raw = raw;
            this.manifest = manifest;
        }
    }

    /**
     * A single daemon thread runs the startup load and every delayed reevaluation one after
     * another, so they never overlap and never keep the process alive.
     */
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "galbedex-route-manifest");
                    thread.setDaemon(true);
                    return thread;
                }
            });
    /**
     * Set by the first initialize call only. Later calls return at once, and scheduleReevaluation
     * does nothing until this is set.
     */
    private final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * True while the startup task runs refreshManifest. The task's finally block resets it even if
     * loading throws.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean(false);
    private final RouteFetcher fetcher = new RouteFetcher();
    private final RetryBackoffTracker backoff = new RetryBackoffTracker();

    /**
     * Assigned once in initialize before the startup task is submitted; submitting to the executor
     * makes these writes visible to that thread.
     */
    private Context appContext;
    private RouteManifestCache cacheStore;
    private RouteConfig config;

    private volatile CachedManifest cachedManifest;
    private volatile RouteEntry activeRoute;
    /**
     * Starts as DISABLED with reason NOT_INITIALIZED, so any reader before initialize gets a
     * snapshot that is not usable.
     */
    private volatile RouteStatusSnapshot snapshot =
            new RouteStatusSnapshot(RouteStatusSnapshot.Status.DISABLED, 0, null, null, "NOT_INITIALIZED");

    public static RouteHealthTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private RouteHealthTracker() {
    }

    /**
     * Only the first call has any effect, even if it returns early, and context must be non-null.
     * An invalid config publishes DISABLED with the config's error code, or NOT_CONFIGURED when it
     * has none, and starts no background work.
     */
    public void initialize(Context context, RouteConfig config) {
        if (!initStarted.compareAndSet(false, true)) {
            return;
        }
        appContext = context.getApplicationContext();
        cacheStore = new RouteManifestCache(appContext);
        this.config = config;
        if (!config.isValid()) {
            updateSnapshot(
                    RouteStatusSnapshot.Status.DISABLED,
                    null,
                    null,
                    config.getErrorCode() == null ? "NOT_CONFIGURED" : config.getErrorCode()
            );
            return;
        }
        // INITIALIZING stays visible until the background task publishes a result.
        updateSnapshot(RouteStatusSnapshot.Status.INITIALIZING, null, null, "NONE");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cache loads first, so a verified cached manifest becomes usable, and
                    // serves as the previous version for rollback checks, before any network
                    // fetch.
                    loadCachedRoute();
                    refreshManifest(null);
                } finally {
                    refreshing.set(false);
                }
            }
        });
    }

    /**
     * Returns null unless a manifest is held and the snapshot is usable right now. Manifest and
     * snapshot are each read once into locals, and activeRoute is read separately, so the three
     * values may come from different updates.
     */
    public RouteSnapshot getRouteHandle() {
        CachedManifest cached = cachedManifest;
        RouteStatusSnapshot current = snapshot;
        if (cached == null || !current.isUsableAt(System.currentTimeMillis())) {
            return null;
        }
        return new RouteSnapshot(cached.manifest.version, cached.manifest.apiRoutes, activeRoute);
    }

    RouteManifest getCachedRouteManifest() {
        CachedManifest cached = cachedManifest;
        return cached == null ? null : cached.manifest;
    }

    // 过期后 24 小时内仍返回缓存的 manifest。
    RouteManifest getManifestWithinGrace(long nowMs) {
        // Example: with expiresAt at T, a call at T plus 23 hours returns the manifest and one at
        // T plus 25 hours returns null. If parseTimeMillis gives a non-positive value, the result
        // is null.
        CachedManifest cached = cachedManifest;
        if (cached == null) {
            return null;
        }
        long expiresAtMs = RouteManifestValidator.parseTimeMillis(cached.manifest.expiresAt);
        return expiresAtMs > 0 && nowMs <= expiresAtMs + 24L * 60L * 60L * 1000L
                ? cached.manifest
                : null;
    }

    RouteManifestCache cacheStore() {
        return cacheStore;
    }

    /**
     * Ignores a null id or one not in the held manifest. The method records the failure for this
     * version and switches to the first other route, in sortedByPriority order, whose backoff
     * allows a retry. If none qualifies, the active route and snapshot stay as they were. The
     * snapshot is then published as USING_VERIFIED_CACHE even when the manifest was freshly
     * fetched.
     */
    public void onRouteFailed(String routeId) {
        CachedManifest cached = cachedManifest;
        if (cached == null || routeId == null ||
                RouteListUtils.findById(cached.manifest.apiRoutes, routeId) == null) {
            return;
        }
        long now = System.currentTimeMillis();
        backoff.recordFailure(cached.manifest.version, routeId, now);
        RouteEntry replacement = findAlternativeRoute(cached.manifest, routeId, now);
        if (replacement == null) {
            return;
        }
        activeRoute = replacement;
        RouteManifestCache cache = cacheStore;
        if (cache != null) {
            cache.saveSelectedApiRoute(cached.manifest.version, replacement.id);
        }
        updateSnapshot(
                RouteStatusSnapshot.Status.USING_VERIFIED_CACHE,
                cached.manifest,
                replacement,
                "ROUTE_COOLDOWN"
        );
    }

    /**
     * 清除当前版本中指定路由的失败记录，并重新选择当前路由。
     */
    public void clearRouteFailure(String routeId) {
        CachedManifest cached = cachedManifest;
        RouteManifestCache cache = cacheStore;
        if (cached == null || cache == null ||
                RouteListUtils.findById(cached.manifest.apiRoutes, routeId) == null) {
            return;
        }
        // Unlike onRouteFailed, this also writes through saveApiRoute and clears backoff for this
        // one route and version. The clearing happens before the route is re-picked. If pickRoute
        // returns null, a null selection is saved and published.
        cache.saveApiRoute(cached.manifest.version, routeId);
        backoff.clear(cached.manifest.version, routeId);
        RouteEntry current = RouteListUtils.pickRoute(
                cached.manifest.apiRoutes,
                routeId
        );
        activeRoute = current;
        cache.saveSelectedApiRoute(cached.manifest.version, current == null ? null : current.id);
        updateSnapshot(
                RouteStatusSnapshot.Status.USING_VERIFIED_CACHE,
                cached.manifest,
                current,
                "NONE"
        );
    }

    /**
     * usedSnapshot.version is the version key for retry checks, and a non-positive value returns
     * null. excludedRouteId must not be null.
     */
    public RouteEntry findFallbackRoute(RouteSnapshot usedSnapshot, String excludedRouteId) {
        // Works on the caller's snapshot rather than the tracker's current manifest, so the
        // fallback comes from the routes the failed call used. The method returns a copy of the
        // first route in priority order that is not excluded and whose backoff allows a retry. It
        // never changes activeRoute, and a null usedSnapshot throws NullPointerException.
        long expectedVersion = usedSnapshot.version;
        if (expectedVersion <= 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (RouteEntry entry : RouteListUtils.sortedByPriority(usedSnapshot.routes)) {
            if (!excludedRouteId.equals(entry.id) &&
                    backoff.isRetryAllowed(expectedVersion, entry.id, now)) {
                return RouteListUtils.copyRoute(entry);
            }
        }
        return null;
    }

    /**
     * After a 2-second delay, and only if the snapshot is still usable then, this drops all
     * backoff for the current version. It re-picks the route from the id stored for that version
     * and publishes reason NETWORK_REEVALUATED. Each call queues its own run.
     */
    public void scheduleReevaluation() {
        if (!initStarted.get()) {
            return;
        }
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                CachedManifest cached = cachedManifest;
                if (cached == null || !snapshot.isUsableAt(System.currentTimeMillis())) {
                    return;
                }
                backoff.clearVersion(cached.manifest.version);
                RouteManifestCache cache = cacheStore;
                String selectedId = cache == null
                        ? null
                        : cacheStore.getApiRouteId(cached.manifest.version);
                RouteEntry selected = RouteListUtils.pickRoute(
                        cached.manifest.apiRoutes,
                        selectedId
                );
                activeRoute = selected;
                if (cacheStore != null) {
                    cacheStore.saveSelectedApiRoute(cached.manifest.version,
                            selected == null ? null : selected.id);
                }
                updateSnapshot(
                        RouteStatusSnapshot.Status.USING_VERIFIED_CACHE,
                        cached.manifest,
                        selected,
                        "NETWORK_REEVALUATED"
                );
            }
        }, 2, TimeUnit.SECONDS);
    }

    /**
     * A missing cache, a missing entry or content that fails parsing leaves state untouched. A
     * manifest passing full verification is activated. One passing only the 24-hour grace check is
     * kept with no active route and an UNAVAILABLE snapshot, so getRouteHandle returns null while
     * getCachedRouteManifest still returns it.
     */
    private void loadCachedRoute() {
        RouteManifestCache cache = cacheStore;
        if (cache == null) {
            return;
        }
        RouteManifestCache.CachedManifest cachedSource = cache.loadManifest();
        if (cachedSource == null) {
            return;
        }
        RouteManifestParser.ParseResult parsed = RouteManifestParser.parse(cachedSource.raw);
        if (!parsed.valid || parsed.manifest == null) {
            return;
        }
        if (isAppCompatible(parsed.manifest)) {
            activateManifest(cachedSource.raw, parsed.manifest, RouteStatusSnapshot.Status.USING_VERIFIED_CACHE);
        } else if (isWithinRecoveryGrace(parsed.manifest)) {
            cachedManifest = new CachedManifest(cachedSource.raw, parsed.manifest);
            activeRoute = null;
            updateSnapshot(
                    RouteStatusSnapshot.Status.UNAVAILABLE,
                    parsed.manifest,
                    null,
                    "IM_RECOVERY_GRACE_ONLY"
            );
        }
    }

    /**
     * Tries every bootstrap URL rather than stopping at the first success. It keeps the
     * highest-version manifest that verifies and is not older than the held one, and lastError
     * ends as the error from the last URL that failed or was rejected. The listener always
     * receives the final snapshot.
     */
    private void refreshManifest(SnapshotListener listener) {
        if (config == null || !config.isValid()) {
            notifyListener(listener);
            return;
        }
        if (!refreshing.get()) {
            refreshing.set(true);
        }
        CachedManifest previous = cachedManifest;
        RouteManifest selected = null;
        String selectedRaw = null;
        String lastError = "NETWORK_ERROR";
        for (String bootstrapUrl : config.getBootstrapUrls()) {
            RouteFetcher.FetchResult fetched = fetcher.fetch(bootstrapUrl);
            if (!fetched.ok) {
                lastError = fetched.error;
                continue;
            }
            RouteManifestParser.ParseResult parsed = RouteManifestParser.parse(fetched.routesJson);
            if (parsed.valid && parsed.manifest != null) {
                if (!isAppCompatible(parsed.manifest)) {
                    lastError = "SIGNATURE_OR_POLICY_REJECTED";
                } else if (previous != null && parsed.manifest.version < previous.manifest.version) {
                    lastError = "VERSION_ROLLBACK_REJECTED";
                } else if (selected == null || parsed.manifest.version > selected.version) {
                    selected = parsed.manifest;
                    selectedRaw = fetched.routesJson;
                }
            } else {
                lastError = parsed.error;
            }
        }
        if (selected != null && selectedRaw != null) {
            boolean hasUsableServiceCache = previous != null
                    && !RouteManifestValidator.isExpired(previous.manifest.expiresAt, System.currentTimeMillis());
            // 新版本或旧缓存不再有效时写入并激活；同版本且旧缓存有效时跳过。
            if (previous == null || selected.version > previous.manifest.version || !hasUsableServiceCache) {
                RouteManifestCache cache = cacheStore;
                // Activation depends on the cache write succeeding. A failed write keeps the
                // previous manifest and route and reports CACHE_WRITE_FAILED.
                if (cache == null || !cache.saveManifest(selectedRaw, selected, System.currentTimeMillis())) {
                    lastError = "CACHE_WRITE_FAILED";
                } else {
                    activateManifest(selectedRaw, selected, RouteStatusSnapshot.Status.USING_FRESH_MANIFEST);
                }
            } else {
                lastError = "NONE";
            }
        }
        // With nothing held, the snapshot becomes UNAVAILABLE with the last error. If nothing was
        // selected, the write failed, or the selected version equals the previous one, the held
        // manifest is re-published. An unexpired manifest gets verified cache with the current
        // route; an expired one gets no route and reason IM_RECOVERY_GRACE_ONLY. A newer
        // activation already set its own snapshot, so neither branch runs.
        CachedManifest active = cachedManifest;
        if (active == null) {
            updateSnapshot(RouteStatusSnapshot.Status.UNAVAILABLE, null, null, lastError);
        } else if (selected == null || "CACHE_WRITE_FAILED".equals(lastError)
                || previous != null && selected.version == previous.manifest.version) {
            if (!RouteManifestValidator.isExpired(active.manifest.expiresAt, System.currentTimeMillis())) {
                updateSnapshot(
                        RouteStatusSnapshot.Status.USING_VERIFIED_CACHE,
                        active.manifest,
                        activeRoute,
                        lastError
                );
            } else {
                activeRoute = null;
                updateSnapshot(
                        RouteStatusSnapshot.Status.UNAVAILABLE,
                        active.manifest,
                        null,
                        "IM_RECOVERY_GRACE_ONLY"
                );
            }
        }
        notifyListener(listener);
    }

    /**
     * Picks the route from the id stored for this version and installs the manifest. It clears all
     * backoff for the version, then persists the pick and publishes it with reason NONE.
     */
    private void activateManifest(
            String raw,
            RouteManifest manifest,
            RouteStatusSnapshot.Status status
    ) {
        RouteManifestCache cache = cacheStore;
        String selectedId = cache == null ? null : cache.getApiRouteId(manifest.version);
        RouteEntry selected = RouteListUtils.pickRoute(
                manifest.apiRoutes,
                selectedId
        );
        cachedManifest = new CachedManifest(raw, manifest);
        backoff.clearVersion(manifest.version);
        activeRoute = selected;
        if (cache != null) {
            cache.saveSelectedApiRoute(manifest.version, selected == null ? null : selected.id);
        }
        updateSnapshot(status, manifest, selected, "NONE");
    }

    private RouteEntry findAlternativeRoute(RouteManifest manifest, String excludedId, long now) {
        for (RouteEntry entry : RouteListUtils.sortedByPriority(manifest.apiRoutes)) {
            if ((excludedId == null || !excludedId.equals(entry.id)) &&
                    backoff.isRetryAllowed(manifest.version, entry.id, now)) {
                return RouteListUtils.copyRoute(entry);
            }
        }
        return null;
    }

    /**
     * Passes the manifest, the public key for its keyId, the installed version code and the
     * current time to verifyManifest and returns its valid flag. Before initialize has set config
     * and context, the result is false.
     */
    private boolean isAppCompatible(RouteManifest manifest) {
        RouteConfig current = config;
        Context context = appContext;
        if (current == null || context == null) {
            return false;
        }
        String publicKey = current.getPublicKey(manifest.keyId);
        return RouteManifestValidator.verifyManifest(
                manifest,
                publicKey,
                getAppVersionCode(context),
                System.currentTimeMillis()
        ).valid;
    }

    /**
     * Uses the same inputs as isAppCompatible plus a grace window of 86,400,000 ms (24 hours), and
     * gives false before initialize.
     */
    private boolean isWithinRecoveryGrace(RouteManifest manifest) {
        RouteConfig current = config;
        Context context = appContext;
        return current != null && context != null &&
                RouteManifestValidator.verifyManifestWithGrace(
                        manifest,
                        current.getPublicKey(manifest.keyId),
                        getAppVersionCode(context),
                        System.currentTimeMillis(),
                        24L * 60L * 60L * 1000L
                ).valid;
    }

    @SuppressWarnings("deprecation")
    private static long getAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
            return 1;
        }
    }

    /**
     * Each update replaces the immutable snapshot in one volatile write, so readers see the old or
     * the new one whole. A null manifest yields version 0 and a null expiry.
     */
    private void updateSnapshot(
            RouteStatusSnapshot.Status status,
            RouteManifest manifest,
            RouteEntry route,
            String reason
    ) {
        snapshot = new RouteStatusSnapshot(
                status,
                manifest == null ? 0 : manifest.version,
                manifest == null ? null : manifest.expiresAt,
                route == null ? null : route.id,
                reason
        );
    }

    private void notifyListener(SnapshotListener listener) {
        if (listener != null) {
            listener.onSnapshot(snapshot);
        }
    }
}
