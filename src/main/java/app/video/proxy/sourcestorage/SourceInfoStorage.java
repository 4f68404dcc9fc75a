package app.video.proxy.sourcestorage;

/**
 * Keeps what the proxy learnt of each source.
 */
public interface SourceInfoStorage {
}
