/*
 * Singleton receiver that configures NavSdk from the shared RtkConfigInfo and passes on its
 * correction stream. doStart picks the server port from the coordinate system, the source node
 * from the mount point and the credential call from the auth type, and only then calls startSdk
 * with a callback. doStop stops the SDK only when its reported status is non-zero, and sendGGA
 * hands position text straight to NavSdk.
 */
package cn.rensator.rtklib.receiver;

import android.util.Log;

import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.RtkCoordSysEnum;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.StateSelfInspection;

import com.blankj.utilcode.util.LogUtils;
import com.cmcc.sy.hap.inner.ApplicationProvider;
import com.cmcc.sy.hap.nav.NavConfig;
import com.cmcc.sy.hap.nav.NavSdk;
import com.cmcc.sy.hap.sdk.ServerPortEnum;
import com.cmcc.sy.hap.sdk.SourceNodeEnum;

/**
 * Receiver backed by NavSdk. doStart sets server port, source node and account before startSdk,
 * and the callback forwards status and data.
 */
public class CmccRtkReceiver extends RtkReceiver {

    private static final String TAG = CmccRtkReceiver.class.getName();

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile CmccRtkReceiver instance;

    public static CmccRtkReceiver getInstance() {
        if (instance == null) {
            synchronized (CmccRtkReceiver.class) {
                if (instance == null) {
                    instance = new CmccRtkReceiver();
                }
            }
        }
        return instance;
    }

    /**
     * Runs once, on the first getInstance call, and initializes NavConfig with the application's
     * ContentResolver.
     */
    private CmccRtkReceiver() {
        Log.d(TAG, "CmccRtkReceiver: init");
        NavConfig.init(ApplicationProvider.getApplication().getContentResolver());
    }

    @Override
    protected void doStart() {
        // A non-empty value here overrides the mount point, which is written into the cmccInfo
        // object returned by getCmccConfigInfo.
        String mountPoint = mRtkConfigInfo.getExceptMountPoint();
        RtkConfigInfo.CmccConfigInfo cmccInfo = mRtkConfigInfo.getCmccConfigInfo();
        // Only WGS84 selects CMCC_PORT_B; every other coordinate system, including null, uses
        // CMCC_PORT_A.
        if (cmccInfo.coordSysEnum == RtkCoordSysEnum.WGS84) {
            NavSdk.setServerPort(ServerPortEnum.CMCC_PORT_B);
        } else {
            NavSdk.setServerPort(ServerPortEnum.CMCC_PORT_A);
        }
        Log.d(TAG, "###cmcc mountPoint: mountPoint " + mountPoint + " cmccInfo.mountPoint " + cmccInfo.mountPoint);
        if (!mountPoint.isEmpty()) {
            cmccInfo.mountPoint = mountPoint;
        }
        // Matched case-insensitively, so "node5" selects NODE5; any other value, including an
        // empty one, falls back to NODE1.
        switch (cmccInfo.mountPoint.toUpperCase()) {
            case "NODE3":
                LogUtils.d(TAG, "###cmcc mountPoint: NODE3 ret:" + NavSdk.setSourceNode(SourceNodeEnum.NODE3));
                break;
            case "NODE5":
                LogUtils.d(TAG, "###cmcc mountPoint: NODE5 ret:" + NavSdk.setSourceNode(SourceNodeEnum.NODE5));
                break;
            case "NODE6":
                LogUtils.d(TAG, "###cmcc mountPoint: NODE6 ret:" + NavSdk.setSourceNode(SourceNodeEnum.NODE6));
                break;
            case "NODE9":
                LogUtils.d(TAG, "###cmcc mountPoint: NODE9 ret:" + NavSdk.setSourceNode(SourceNodeEnum.NODE9));
                break;
            case "NODE11":
                LogUtils.d(TAG, "###cmcc mountPoint: NODE11 ret:" + NavSdk.setSourceNode(SourceNodeEnum.NODE11));
                break;
            default:
                LogUtils.d(TAG, "###cmcc mountPoint: NODE1 ret:" + NavSdk.setSourceNode(SourceNodeEnum.NODE1));
                break;
        }
        // authType is matched exactly and case-sensitively, and any unrecognized value uses
        // setTimeUserInfo.
        switch (cmccInfo.authType) {
            case "cmcc_rtcm_ap":
                // RTCM 鉴权
                NavSdk.setRtcmUserInfo(cmccInfo.userName, cmccInfo.password);
                break;
            case "cmcc_etpr":
                // 设置账号参数
                Log.d(TAG, "cmcc 设置账号池账号: " + cmccInfo.userName + "   " + cmccInfo.deviceId);
                NavSdk.setEtprUserInfo(cmccInfo.userName, cmccInfo.password, cmccInfo.deviceId);
                break;
            case "cmcc_device_id":
                NavSdk.setDeviceID(cmccInfo.deviceId);
                break;
            default:
                Log.d(TAG, "else 设置时间池账号: " + cmccInfo.userName + "   " + cmccInfo.deviceId);
                NavSdk.setTimeUserInfo(cmccInfo.userName, cmccInfo.password, cmccInfo.deviceId);
                break;
        }

        // On each callback the code is reported first. With non-null data, the bytes are
        // forwarded, closeReConnect and reConnect are called in that order, and the bytes and code
        // are recorded in StateSelfInspection.
        NavSdk.startSdk((data, dataType, code) -> {
            Log.d(TAG, "cmcc ondata: " + Thread.currentThread().getName());
            if (mCallback != null) {
                mCallback.onStatus(code);
            }
            // Null data ends the call after the status is reported, skipping the data forwarding,
            // the reconnect calls, the cache and StateSelfInspection.
            if (data == null || data.length < 0) {
                return;
            }
            if (mCallback != null) {
                mCallback.onData(RtkType.CMCC, data);
            }
            closeReConnect();
            reConnect();
            Log.d(TAG, "onStatus: " + code + "," + data.length);
            // Only CMCC_SDK_SUCCESS puts the CMCC type into the RTK cache.
            if (RtkConstance.CMCC_SDK_SUCCESS == code) {
                putRTKCache(RtkType.CMCC);
            }
            StateSelfInspection.INSTANCE.setRtcmByte(data);
            StateSelfInspection.INSTANCE.offerState(code);
        });
    }

    @Override
    protected void doStop() {
        Log.d(TAG, "###doStop: " + NavSdk.getRtcmStatus());
        // A zero status skips stopSdk.
        if (NavSdk.getRtcmStatus() != 0) {
            NavSdk.stopSdk();
        }
    }

    @Override
    public void sendGGA(String enc) {
        NavSdk.sendGGA(enc);
    }
}
