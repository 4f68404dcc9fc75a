// Stand-in for com.qiniu.android.storage.UpProgressHandler of the Qiniu upload SDK 8.x (only 7.5.2
// is served): the share of the file sent so far, 0..1.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
