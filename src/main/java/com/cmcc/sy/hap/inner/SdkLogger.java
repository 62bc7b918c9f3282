/*
 * Static, level-filtered wrapper over Android's Log: print drops a message unless its level code
 * is at or below the configured level's code and its trimmed text is non-empty, then writes it
 * under the default tag when none is given.
 */
package com.cmcc.sy.hap.inner;

import android.util.Log;

import org.apache.commons.lang3.StringUtils;
import com.cmcc.sy.hap.sdk.SdkLogType;

public class SdkLogger{

	private static String defaultTag = "CmccASdkLog";
	
	/**
	 * Starts at WARNING, so debug messages print only once setLogLevel sets a level whose code is
	 * not below DEBUG's.
	 */
	private static SdkLogType logLevel = SdkLogType.WARNING;
	
	public static void setLogLevel(SdkLogType logLevel) {
		// A null level is ignored and the previous level stays in force.
		if(logLevel == null) {
			return;
		}
		SdkLogger.logLevel = logLevel;
	}
	
	
	public static void debug(String msg) {
		print (SdkLogType.DEBUG, null, msg);
	}
	
	static boolean shouldLog(SdkLogType sdkLogType, String msg) {
		// A null type falls back to the configured level, which always passes the code comparison.
		SdkLogType curLogLevel = sdkLogType != null ? sdkLogType : logLevel;
		if(curLogLevel.getCode() > logLevel.getCode()) {
			return false;
		}
		msg = StringUtils.trim(msg);
		return !StringUtils.isEmpty(msg);
	}
	
	
	static String tagOf(String tag) {
		if(StringUtils.isEmpty(tag)) {
			return defaultTag;
		}
		return tag;
	}

	private static void print (SdkLogType sdkLogType, String tag, String log) {
		if(!shouldLog(sdkLogType, log)) return;

		if(sdkLogType == SdkLogType.ERROR) {
			Log.e(tagOf(tag), log);
		}else if(sdkLogType == SdkLogType.WARNING) {
			Log.w(tagOf(tag), log);
		}else if(sdkLogType == SdkLogType.INFO) {
			Log.i(tagOf(tag), log);
		}else if(sdkLogType == SdkLogType.DEBUG) {
			Log.d(tagOf(tag), log);
		}
	}

	
}
