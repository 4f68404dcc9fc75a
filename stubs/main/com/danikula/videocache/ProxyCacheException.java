// Stand-in for the video-cache library's exception (the library is not served): a failure of a
// proxy cache source.
package com.danikula.videocache;

public class ProxyCacheException extends Exception {
    public ProxyCacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
