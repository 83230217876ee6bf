package com.caldanor.zsyw.share;

import com.caldanor.zsyw.share.IShareCallback;

// The share service of the host app com.caldanor.zsyw, as Platform calls it.
interface IShareService {
    void registerCallback(IShareCallback callback);
    void request(String request);
    String getSharedVar(String packageNameBy, String packageNameFrom, String varName);
    boolean setSharedVar(String packageNameBy, String varName, String varValue);
    String getToken(String packageNameBy);
    void uploadLog(String appName, String appVersion, String namespace, String url, String methodName, String fileDir, String fileName);
    void launchAppCenter(String packageName);
    void recordAppUse(String packageName);
}
