package app.video.proxy.headers;

/**
 * Adds headers to the proxy's requests to the origin.
 */
public interface HeaderInjector {
}
