/*
 * Checks that ProxyConfig names a URL's cache file with the generator it was given, directly under
 * the cache directory.
 */
package app.video.proxy;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;

public class ProxyConfigTest {
    @Test
    public void cacheFileIsNamedByTheGenerator() {
        File dir = new File("cache");
        // Only the directory and the name generator are given; the other five arguments are null.
        ProxyConfig config = new ProxyConfig(dir, url -> Integer.toHexString(url.hashCode()) + ".mp4",
                null, null, null, null, null);
        String url = "https://api.galbedex.test/v1/file/a.mp4";
        assertEquals(new File(dir, Integer.toHexString(url.hashCode()) + ".mp4"), config.cacheFileFor(url));
    }
}
