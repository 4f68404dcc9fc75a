// Stand-in for com.qiniu.android.storage.KeyGenerator of the Qiniu upload SDK 8.x (only 7.5.2 is
// served, which lacks gen(String, String)): names the resume record of an upload.
package com.qiniu.android.storage;

public interface KeyGenerator {
    /** key is the object key, sourceId names the file being sent. */
    String gen(String key, String sourceId);
}
