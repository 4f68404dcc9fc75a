// Stand-in for com.qiniu.android.common.Zone of the Qiniu upload SDK 8.x (only 7.5.2 is served): the
// region type that Configuration.Builder.zone takes; here it only names the upload hosts.
package com.qiniu.android.common;

public abstract class Zone {
    /** The upload hosts, the first preferred. */
    public abstract String[] upHosts();
}
