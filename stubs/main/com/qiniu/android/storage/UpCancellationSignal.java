// Stand-in for com.qiniu.android.storage.UpCancellationSignal of the Qiniu upload SDK 8.x (only 7.5.2
// is served): asked while an upload runs; true stops it.
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
