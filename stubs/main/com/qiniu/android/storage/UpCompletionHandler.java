// Stand-in for com.qiniu.android.storage.UpCompletionHandler of the Qiniu upload SDK 8.x (only 7.5.2
// is served): told once when an upload ends, with the storage's JSON reply or null.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

public interface UpCompletionHandler {
    void complete(String key, ResponseInfo info, JSONObject response);
}
