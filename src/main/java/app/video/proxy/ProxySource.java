/*
 * Byte store operations for the proxy: read at an offset, write, available size, open state,
 * complete and close. Every method except isOpen may throw ProxyCacheException.
 */
package app.video.proxy;

import com.danikula.videocache.ProxyCacheException;

public interface ProxySource {
    long available() throws ProxyCacheException;

    void close() throws ProxyCacheException;

    void complete() throws ProxyCacheException;

    boolean isOpen();

    int read(byte[] buffer, long offset, int length) throws ProxyCacheException;

    void write(byte[] data, int length) throws ProxyCacheException;
}
