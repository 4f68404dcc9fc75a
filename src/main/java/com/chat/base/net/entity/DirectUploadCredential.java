/*
 * Request describes a file to upload: channel, name, size, MIME type, purpose and resource id.
 * purpose defaults to "chat" unless the caller overwrites it. The outer object returns upload and
 * file ids, a preview URL and a Credential with provider, upload URL, form fields and expiry.
 */
package com.chat.base.net.entity;

import java.util.Map;

public class DirectUploadCredential {

    public static class Request {
        public String channel_id;
        public byte channel_type;
        public String filename;
        public long size;
        public String mime_type;
        public String purpose = "chat";
        public String resource_id;
    }

    public String upload_id;
    public String file_id;
    public String preview_url;
    public Credential credential;

    public static class Credential {
        public String provider;
        public String upload_url;
        public Map<String, String> form;
        public long expires_at;
    }
}
