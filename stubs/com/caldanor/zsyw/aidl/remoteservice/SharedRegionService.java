package com.caldanor.zsyw.aidl.remoteservice;

import com.caldanor.zsyw.share.ShareService;

/**
 * Stand-in for the shared-region service of the host app com.caldanor.zsyw, which can't be had
 * here. It serves the one shared region of the host, held by its share service stand-in.
 */
public class SharedRegionService extends ISharedRegion.Stub {

    private final ShareService region;

    public SharedRegionService(ShareService region) {
        this.region = region;
    }

    @Override
    public String getSharedVar(String packageNameBy, String packageNameFrom, String varName) {
        return region.getSharedVar(packageNameBy, packageNameFrom, varName);
    }

    @Override
    public boolean setSharedVar(String packageNameBy, String varName, String varValue) {
        return region.setSharedVar(packageNameBy, varName, varValue);
    }

    @Override
    public String getToken(String packageNameBy) {
        return region.getToken(packageNameBy);
    }
}
