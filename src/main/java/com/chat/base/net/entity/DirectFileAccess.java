/*
 * Holds a URL for direct file access together with its expires_at timestamp.
 */
package com.chat.base.net.entity;

public class DirectFileAccess {
    public String url;
    public long expires_at;
}
