/*
 * Plain data holders: Request carries key, etag and size, and Response carries hash, size, key and
 * preview_url.
 */
package com.chat.base.net.entity;

public class DirectUploadComplete {

    public static class Request {
        public String key;
        public String etag;
        public long size;
    }

    public static class Response {
        public String hash;
        public long size;
        public String key;
        public String preview_url;
    }
}
