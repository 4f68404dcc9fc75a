// Stand-in for com.qiniu.android.storage.Recorder of the Qiniu upload SDK 8.x (only 7.5.2 is served):
// where resumable uploads keep their progress between runs.
package com.qiniu.android.storage;

public interface Recorder {
    void set(String key, byte[] data);

    /** The data set under key, or null. */
    byte[] get(String key);

    void del(String key);
}
