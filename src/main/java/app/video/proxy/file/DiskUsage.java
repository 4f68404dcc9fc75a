package app.video.proxy.file;

/**
 * The proxy's cache size policy.
 */
public interface DiskUsage {
}
