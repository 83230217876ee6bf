/*
 * Keeps one process-wide connection to the ISharedRegion service in the com.caldanor.zsyw package
 * and passes its shared-variable and token calls through. getInstance builds the single instance
 * from the first Context it receives, and any later context is ignored. init() only sends the bind
 * request: the interface arrives later in onServiceConnected, and until then the accessors throw.
 * Each remote call names this app's own package as the caller, and a RemoteException is rethrown
 * as a plain Exception with a user-facing message. stop() ends the binding.
 */
package com.caldanor.zsyw.aidl.remoteservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

/** 
 * 封装共享区域的帮助类，以单例方式共享服务连接
 * 
 */
public class SharedRegionHelper {

	/**
	 * Held for the singleton's whole lifetime and used for both binding and unbinding.
	 */
	private Context mContext;
	
	/**
	 * Set once init()'s bind request is accepted or an interface arrives in onServiceConnected;
	 * stop() unbinds only while this is true.
	 */
	private boolean isBinded=false;
	//应用自身的包名
	private String mPackageNameBy;
	
	/**
	 * Null before the service connects and again after it disconnects; each accessor checks this
	 * before making a remote call.
	 */
	private ISharedRegion mISharedRegion = null;
	
	//禁止new调用
	private SharedRegionHelper() {
		
	}
	
	//私有构造函数，需要传递context变量
	private SharedRegionHelper(Context context) {
		mContext = context;
		mPackageNameBy = context.getPackageName();
	}
	
	
	//单例实例
	private static SharedRegionHelper single = null;
	//静态公有函数
	public static synchronized SharedRegionHelper getInstance(Context context) {
		// Because the method is synchronized, concurrent first calls still produce a single
		// instance.
		if (single == null)
			single = new SharedRegionHelper(context);
		return single;
	}
	
		
    /**
     * 共享区域服务连接
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	//获取接口
            mISharedRegion = ISharedRegion.Stub.asInterface(service);
            
            // Leaves the accessors throwing when the binder cannot be turned into an interface.
            if(mISharedRegion==null)
            {
            	return;
            }
            
            isBinded=true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // isBinded is left as it is, so stop() still unbinds after the service drops.
            mISharedRegion = null;
        }
    };
	
    /**
     * 初始化
     */
    public boolean init(){
    	if(mContext==null){
    		return false;
    	}
    	
    	Intent intent = new Intent("com.caldanor.zsyw.aidl.remoteservice.ISharedRegion");
    	// bindService rejects purely implicit service intents on current Android, so the target
    	// package is fixed here.
    	intent.setPackage("com.caldanor.zsyw");
    	// The result only says whether the request was accepted, not whether the interface is
    	// ready to use.
    	boolean accepted = mContext.bindService(intent,  mConnection, Context.BIND_AUTO_CREATE);
    	// The OR keeps an earlier success. For example, a failed second init() after a good first
    	// one leaves the flag true, so stop() still unbinds the first connection.
    	isBinded = isBinded || accepted;
    	return accepted;
    }
    
    /**
     * 关闭共享区域
     */
    public boolean stop(){
    	if(isBinded){
    		mContext.unbindService(mConnection);
    		isBinded=false;
    	}
    	// Returns true whether or not anything was unbound.
    	return true;
    }
    	
    /**
     * 获取共享变量
     * @param packageNameFrom 要访问共享区域的包名（不能为空）
     * @param varName 要获取的变量名（不能为空）
     * @return 获取的变量值
     * @throws Exception 抛出异常
     */
    public String getSharedVar(String packageNameFrom, String varName) throws Exception {
    	String varValue="";
    	if (packageNameFrom== null || "".equals(packageNameFrom) || varName == null || "".equals(varName)) {
    		throw new Exception("参数不能为空！");
    	}
    	
    	// Runs after argument validation, so empty arguments are reported first even when there is
    	// no connection.
    	if(mISharedRegion==null){
    		throw new Exception("无法获取共享区，请重启后再试！");
    	}
    	
    	try {
    		//访问共享区域的服务
    		varValue=mISharedRegion.getSharedVar(this.mPackageNameBy, packageNameFrom, varName);
    	}	catch (RemoteException e) {
    		e.printStackTrace();
    		// The RemoteException is only logged, and callers see this message instead of the
    		// cause.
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
    	// Only varName is checked; varValue is passed through as given, even when null or empty.
    	boolean result = false;
    	if (varName == null || "".equals(varName) || varName == null || "".equals(varName)) {
    		throw new Exception("参数不能为空！");
    	}
    	
    	if(mISharedRegion==null){
    		throw new Exception("无法获取共享区，请重启后再试！");
    	}
    	
    	try {
    		//访问共享区域的服务
    		result=mISharedRegion.setSharedVar(this.mPackageNameBy, varName, varValue);
    	}	catch (RemoteException e) {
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
    public String getToken() throws Exception{
    	String varValue="";
    	
    	if(mISharedRegion==null){
    		throw new Exception("无法获取共享区，请重启后再试！");
    	}
    	
    	try {
    		//访问共享区域的服务
    		varValue=mISharedRegion.getToken(this.mPackageNameBy);
    	}	catch (RemoteException e) {
    		e.printStackTrace();
    		throw new Exception("分组共享区已关闭,请重新打开分组！");
    	}
    	
    	return varValue;
    }

}
