package app.video.proxy.file;

/**
 * Names the cache file of a URL.
 */
public interface FileNameGenerator {
    String generate(String url);
}
