/*
 * Groups the settings a caching proxy needs into final fields: the cache directory, file naming,
 * disk usage handling, source info storage, header injection, and hostname and trust verification.
 * cacheFileFor maps a url to its file inside cacheDir through the name generator.
 */
package app.video.proxy;

import app.video.proxy.file.DiskUsage;
import app.video.proxy.file.FileNameGenerator;
import app.video.proxy.headers.HeaderInjector;
import app.video.proxy.sourcestorage.SourceInfoStorage;

import java.io.File;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

class ProxyConfig {
    public final File cacheDir;
    public final FileNameGenerator nameGenerator;
    public final DiskUsage diskUsage;
    public final SourceInfoStorage sourceInfoStorage;
    public final HeaderInjector headerInjector;
    public final HostnameVerifier hostnameVerifier;
    public final TrustManager[] trustManagers;

    ProxyConfig(File cacheDir, FileNameGenerator nameGenerator, DiskUsage diskUsage,
                SourceInfoStorage sourceInfoStorage, HeaderInjector headerInjector,
                HostnameVerifier hostnameVerifier, TrustManager[] trustManagers) {
        this.cacheDir = cacheDir;
        this.nameGenerator = nameGenerator;
        this.diskUsage = diskUsage;
        this.sourceInfoStorage = sourceInfoStorage;
        this.headerInjector = headerInjector;
        this.hostnameVerifier = hostnameVerifier;
        this.trustManagers = trustManagers;
    }

    /**
     * Only the path is built here; the file is neither created nor checked.
     */
    File cacheFileFor(String url) {
        String name = nameGenerator.generate(url);
        return new File(cacheDir, name);
    }
}
