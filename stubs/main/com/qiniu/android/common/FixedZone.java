// Stand-in for com.qiniu.android.common.FixedZone of the Qiniu upload SDK 8.x (only 7.5.2 is served,
// which lacks this constructor): a region given by its upload hosts.
package com.qiniu.android.common;

public final class FixedZone extends Zone {
    private final String[] upDomains;
    public final String regionId;

    public FixedZone(String[] upDomains, String regionId) {
        this.upDomains = upDomains.clone();
        this.regionId = regionId;
    }

    @Override
    public String[] upHosts() {
        return upDomains.clone();
    }
}
