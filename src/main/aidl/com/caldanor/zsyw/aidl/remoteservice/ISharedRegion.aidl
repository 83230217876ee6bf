package com.caldanor.zsyw.aidl.remoteservice;

// The shared-region service of the host app com.caldanor.zsyw, as SharedRegionHelper calls it.
interface ISharedRegion {
    String getSharedVar(String packageNameBy, String packageNameFrom, String varName);
    boolean setSharedVar(String packageNameBy, String varName, String varValue);
    String getToken(String packageNameBy);
}
