/*
 * Declares the static JNI entry points through which the nav package reaches native code: getters
 * for connection settings, setters for server, account and mode settings, SDK start and stop, and
 * senders for GGA, ephemeris and ionosphere requests. Each method has no Java body, so calling one
 * before its native library is loaded and linked throws UnsatisfiedLinkError.
 */
package com.cmcc.sy.hap.nav;

import com.cmcc.sy.hap.sdk.ICallback;

import java.util.List;

/**
 * The class is final and its members protected static, so only classes in com.cmcc.sy.hap.nav can
 * call these. Unless bound through RegisterNatives, each method links to the symbol
 * Java_com_cmcc_sy_hap_nav_NativeJni_ followed by its name with every underscore written as _1, so
 * renaming a method or moving the class breaks linkage at call time.
 */
final class NativeJni {
	
	protected static native String native_GetFrequency();	
	protected static native String native_GetMountPoint();		
	protected static native String native_GetServerIP();		
	protected static native int native_GetServerPort();	
	protected static native String native_GetUID();		
	protected static native int native_GetEvn();	

	
	protected static native void native_SetStrEvn(String evn);  
	protected static native void native_SetRtcmFreq(int nFreq);
	protected static native int native_StartSdk(boolean needUrlogs);
	protected static native void native_stopSdk();
	/**
	 * The native side must build and return a java.util.List; element types are not checked at the
	 * JNI boundary, so callers depend on it returning strings.
	 */
	protected static native List<String> native_MFs();
	protected static native int native_SetGridNetMode(int type);
	protected static native int native_SetCoorTran(int coorCode);
	protected static native int native_SetMountPoint(String strMP);
	protected static native int native_SetRtcmUserEpoch(String epochString, String userEpoch);
	protected static native int native_SetServerIP(String strIP);
	protected static native int native_SetServerPort(int port);
	protected static native int native_SendGGA(String szBuffer);
	protected static native byte[] native_GetAnsBuf();
	protected static native int native_GetRtcmStatus();
	protected static native int native_GetRtcmLength();
	protected static native int native_SetRtcmUserInfo(String strUserID, String strPwd);
	protected static native int native_SetDeviceID(String deviceId);
//**************ephemeris**************************	
	protected static native int native_SendEphReq(String msg);
	protected static native int native_SetEphProto(int protoCode);
	protected static native void native_IsDefaultUser(boolean isDefaultUser);
	/**
	 * Passes a Java object to native code, which must hold a JNI global reference to call it after
	 * this method returns, because local references end then.
	 */
	protected static native void native_SetEphCallback(ICallback callback);
	
	protected static native String native_GetExpireDate();
	protected static native int native_SetSourceNode(int mode);			
//**************akas******************************		
	protected static native int native_SetAKASInfo(String clientId, String clientKey, String productKey);						
	protected static native int native_SendEphRequest(int scopeCode, int rtcmMntType);							
	protected static native int native_SetAutoID(String autoId);	
	protected static native void native_setFacDeviceID(String deviceId);
	protected static native int native_SetEtprUserInfo(String uid, String pwd, String connStr);
	protected static native void native_setEvn(int evn);
	protected static native void native_setMF(String strMF);
	protected static native void native_setMP(String strMP);
	protected static native void native_setBrd(String brand);
	protected static native void native_SetIncrementalService(int type);
	protected static native String native_xxxx();
	protected static native int native_gc();
	protected static native int native_gc_m();
	protected static native String native_getDbName();
	protected static native String native_getTableName();

	protected static native int native_sendIonoRquest(String regionCode);
	protected static native int native_SetTimeUserInfo(String userId, String userKey, String connStr);
	protected static native void native_SetPrdName(String prdName);
	protected static native List<String> native_MF_Prd();
	/**
	 * @description get sdk version 
	 */
	protected static native String native_getSdkVersion();
	/**
	 * @description support user to reset the log threadhold.
	 */
	protected static native void native_SetLogThreshold(int thresholdMs);
	/**
	 * the method to clear the account
	 */
	protected static native void native_ClearAccount();
	/**
	 * get the received count
	 */
	protected static native long native_GetRecvCnt();
}
