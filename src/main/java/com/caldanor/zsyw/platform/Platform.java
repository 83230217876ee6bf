/*
 * Binds to the IShareService in com.caldanor.zsyw and offers two styles of call. The get* queries
 * go through action(), which packs an action name and a package name into a JSON request. The
 * service answers such requests through mCallback, which hands the answer to the app's
 * PlatformCallback. getSharedVar, setSharedVar and getToken instead return their result directly,
 * and throw when there is no connection or the remote call fails. bindService must come first:
 * onServiceConnected stores the interface, registers mCallback and then calls
 * PlatformCallback.onServiceConnected. Only after that point are remote calls actually made.
 */
package com.caldanor.zsyw.platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.caldanor.zsyw.share.IShareCallback;
import com.caldanor.zsyw.share.IShareService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the binding to the IShareService in package com.caldanor.zsyw; the action-based queries
 * return their results through PlatformCallback, not as return values.
 */
public class Platform {
	
    /**
     * Assigned in the instance initializer below, so it already exists when bindService or
     * unbindService use it.
     */
    private ServiceConnection mConnection;
    /**
     * Set in onServiceConnected and cleared on disconnect or in unbindService; each remote call
     * checks it for null first.
     */
    private IShareService mService;
    private static Platform platform;
    private Context mContext;
    private String actionName = "com.caldanor.zsyw.share.ShareService";
    private static String packageName;
    private PlatformCallback platformCallback = null;
    private boolean isBinded = false;
    private String request = null;
    
    private Platform() {
    }
    
    public static Platform getInstance(Context context, PlatformCallback platformCallback) {
    	platform = null;
        packageName = context.getPackageName();
    	if(platform == null){
    		platform = new Platform();
    		platform.setContext(context);
            platform.setPlatformCallback(platformCallback);
    	}
    	return platform;
    }
    
    /**
     * 绑定服务Service
     */
    public boolean bindService() {
    	Intent intent = new Intent(actionName);
    	intent.setPackage("com.caldanor.zsyw");
    	// A true result only means the request was accepted. mService and isBinded stay unset
    	// until onServiceConnected runs, so calls made right after this one still see no
    	// connection.
    	return mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * 解绑
     */
    public void unbindService() {
    	Log.d("Platform", "unbindService");
    	// unbindService does not trigger onServiceDisconnected, so the state is cleared by hand
    	// here. Calling this without an active binding makes the platform throw
    	// IllegalArgumentException.
    	mContext.unbindService(mConnection);
    	isBinded = false;
    	mService = null;
    }

    /**
     * 获取ip
     * 
     * @param packageName
     *            请求方的包名
     */
    public void getIp(String packageName) {
    	// Returns nothing: the answer arrives later through PlatformCallback.onSuccess, or through
    	// onFailure if the request could not be sent.
    	action("getIp", packageName);
    }
    
    /**
     * 获取port
     */
    public void getPort(String packageName) {
    	action("getPort", packageName);
    }
    
    /**
     * Works like getIp, changing only the action name; the packageName argument is sent in the
     * request instead of this app's own name.
     */
    public void getServerType(String packageName) {
    	action("getServerType", packageName);
    }
    
    public void getUserName(String packageName) {
    	action("getUserName", packageName);
    }
    
    public void getPassword(String packageName) {
    	action("getPassword", packageName);
    }

    public void getCompany(String packageName) {
    	action("getCompany", packageName);
    }
    
    public void getUserInfo(String packageName) {
    	action("getUserInfo", packageName);
    }
    
    public void getBaseUrl(String packageName) {
    	action("getBaseUrl", packageName);
    }
    
    public void getUserId(String packageName) {
    	action("getUserId", packageName);
    }

    /**
     * 获取共享变量
     * @param packageNameFrom 要访问共享区域的包名（不能为空）
     * @param varName 要获取的变量名（不能为空）
     * @return 获取的变量值
     * @throws Exception 抛出异常
     */
    public String getSharedVar(String packageNameFrom, String varName) throws Exception {
        String varValue = "";
        if (packageNameFrom == null || "".equals(packageNameFrom) || varName == null || "".equals(varName)) {
            throw new Exception("参数不能为空！");
        }

        if (mService == null) {
            throw new Exception("无法获取共享区，请重启后再试！");
        }

        try {
            //访问共享区域的服务
            varValue = mService.getSharedVar(mContext.getApplicationContext().getPackageName(), packageNameFrom, varName);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new Exception("分组共享区已关闭,请重新打开分组！");
        }

        return varValue;
    }

    /**
     * 设置共享变量
     * @param varName 变量名（不能为空）
     * @param varValue 变量值
     * @return 是否设置成功
     * @throws Exception 抛出异常
     */
    public boolean setSharedVar(String varName, String varValue) throws Exception {
        // Only varName is checked; varValue goes to the service unchecked.
        boolean result = false;
        if (varName == null || "".equals(varName) || varName == null || "".equals(varName)) {
            throw new Exception("参数不能为空！");
        }

        if (mService == null) {
            throw new Exception("无法获取共享区，请重启后再试！");
        }

        try {
            //访问共享区域的服务
            result = mService.setSharedVar(mContext.getApplicationContext().getPackageName(), varName, varValue);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new Exception("分组共享区已关闭,请重新打开分组！");
        }

        return result;
    }

    /**
     * 获取分组登录生成的token
     * @return token
     * @throws Exception 抛出异常
     */
    public String getToken() throws Exception {
        String varValue = "";

        if (mService == null) {
            throw new Exception("无法获取共享区，请重启后再试！");
        }

        try {
            //访问共享区域的服务
            varValue = mService.getToken(mContext.getApplicationContext().getPackageName());
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new Exception("分组共享区已关闭,请重新打开分组！");
        }

        return varValue;
    }
    
    
    /**
     * Builds a request such as {"action":"getIp","packageName":<argument>}, which the service
     * answers through the callback registered when the connection was made.
     */
    private void action(String action, String packageName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("packageName", packageName);
            request = jsonObject.toString();
            // A missing connection is raised as a RemoteException, so it takes the same failure
            // path to the callback as a real remote error.
            if (mService == null)
                throw new RemoteException("无法获取共享区，请重启后再试！");
            mService.request(request);
            
        } catch (JSONException e) {
            // A JSON error is only logged, and the callback is never told about it.
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();

            // Only a remote failure or a missing connection is reported to the callback, with a
            // fixed message.
            if (platformCallback != null)
                platformCallback.onFailure("请求失败");
        }
    }

    /**
     * 上传日志相关信息
     */
    public void uploadLog(String namespace, String url, String methodName, String fileDir, String fileName) throws RemoteException {
        // Unlike the action queries, this reports a missing connection by throwing to the caller.
        if (mService == null)
            throw new RemoteException("无法获取共享区，请重启后再试！");
        PackageManager pm = mContext.getPackageManager();
        // The app label and versionName are read locally and sent with the log details. If the
        // package lookup fails, the version is sent as an empty string.
        String appName = mContext.getApplicationContext().getApplicationInfo().loadLabel(pm).toString();
        String appVersion = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(mContext.getApplicationContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mService.uploadLog(appName, appVersion, namespace, url, methodName, fileDir, fileName);
    }

    /**
     * 启动APP中心
     * @throws RemoteException
     */
    public void launchAppCenter(Context context) throws RemoteException {
        if (mService == null) {
            // Without a connection, this starts ZSYWMainAct in the platform app directly.
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
            Intent intent = new Intent("com.caldanor.zsyw.LAUNCH_APPCENTER");
            intent.setClassName("com.caldanor.zsyw", "com.caldanor.zsyw.ZSYWMainAct");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        // When connected, the service does the launch, using the caller's package name.
        mService.launchAppCenter(context.getPackageName());
    }

    /**
     * 记录应用使用
     */
    public void recordAppUse(String packageName) throws RemoteException {
        // Does nothing when there is no connection, unlike uploadLog, which throws.
        if (mService == null)
            return;
        
        mService.recordAppUse(packageName);
    }


    /**
     * The service calls into this stub, possibly on a binder thread, so PlatformCallback code
     * should not assume it runs on the main thread.
     */
    private IShareCallback mCallback = new IShareCallback.Stub() {

        @Override
        public void onSuccess(String response) throws RemoteException {
            if (platformCallback != null) {
                platformCallback.onSuccess(response);
            }
        }

        @Override
        public void onFailure(String response) throws RemoteException {
            if (platformCallback != null) {
                platformCallback.onFailure(response);
            }
        }

    };
    
    /**
     * Becomes true only in onServiceConnected; an accepted bindService does not set it by itself.
     */
    public boolean isBinded() {
    	return isBinded;
    }

    
    {
    	// This initializer block runs before any constructor body, so every instance gets its own
    	// connection object.
    	mConnection = new ServiceConnection() {

            public void onServiceConnected(ComponentName className, IBinder service) {
            	isBinded = true;
                mService = IShareService.Stub.asInterface(service);

                try {
                    // The callback is registered before the app is told it is connected, so
                    // answers to the app's first requests have somewhere to go.
                    mService.registerCallback(mCallback);
                    
					platformCallback.onServiceConnected();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
					e.printStackTrace();
				}
            }

            public void onServiceDisconnected(ComponentName className) {
                // The binding itself stays registered, so the platform can call onServiceConnected
                // again when the service returns, and mCallback is then registered again.
                mService = null;
                isBinded = false;
            }
        };
    }

    
    public void setContext(Context context) {
    	mContext = context;
    }
    
    public void setPlatformCallback(PlatformCallback platformCallback) {
    	this.platformCallback = platformCallback;
    }
    
    /**
     * onSuccess and onFailure carry answers to action queries; onServiceConnected marks the point
     * from which remote calls can be made.
     */
    public interface PlatformCallback {
    	void onSuccess(String response);
    	void onFailure(String response);
    	void onServiceConnected();
    }

    
    
}
