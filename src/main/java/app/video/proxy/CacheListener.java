/*
 * Callback that reports a cache file, its url and the percentage of it that is available.
 */
package app.video.proxy;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
