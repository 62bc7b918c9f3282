/*
 * Connects to the RtcmSDKManager correction service as a singleton receiver, and the SDK's
 * callbacks drive most of the work. doStart inits and auths the SDK. onAuth starts the NOSR
 * capability through startServer. onStart either retries that start or begins setting the
 * coordinate system. onData forwards RTCM bytes and re-arms the base class reconnect timer. The
 * methods share these fields: mAccountInfo (non-null once the SDK was set up with those
 * credentials), lastReceiveTime, retryCount and mCoordSysEnum. doStop stops and cleans up the SDK
 * and drops the retries posted with this receiver as the token.
 */
package cn.rensator.rtklib.receiver;

import android.os.SystemClock;
import android.util.Log;

import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.RtkCoordSysEnum;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.StateSelfInspection;
import cn.rensator.rtklib.utils.ThreadPoolUtil;

import com.qxwz.sdk.configs.AccountInfo;
import com.qxwz.sdk.configs.SDKConfig;
import com.qxwz.sdk.core.CapInfo;
import com.qxwz.sdk.core.IRtcmSDKCallback;
import com.qxwz.sdk.core.IRtcmSDKSetCoordCallback;
import com.qxwz.sdk.core.RtcmSDKManager;
import com.qxwz.sdk.types.KeyType;

import java.util.List;

public class QxRtkReceiver extends RtkReceiver implements IRtcmSDKCallback {
    private final static String TAG = QxRtkReceiver.class.getName();
    /**
     * Uptime in ms of the last packet or the last capability start call; doStart treats more than
     * 5000 ms since then as a stale link.
     */
    private long lastReceiveTime = 0;
    private static volatile QxRtkReceiver instance;
    private AccountInfo mAccountInfo;
    private RtkCoordSysEnum mCoordSysEnum;
    /**
     * Coordinate-system retries left: -1 means no countdown, onStart sets 10, each failed result
     * takes one, and success sets it back to -1.
     */
    private int retryCount = -1;

    private QxRtkReceiver() {

    }

    @Override
    protected void doStart() {
        try {
            RtkConfigInfo.QxConfigInfo qxConfigInfo = mRtkConfigInfo.getQxConfigInfo();
            KeyType keyType;
            // Only the exact, case-sensitive string "DSK" selects DSK; any other value selects AK,
            // and a null keyType throws and is swallowed at the catch, so nothing starts.
            if (qxConfigInfo.keyType.equals("DSK")) {
                keyType = KeyType.QXWZ_SDK_KEY_TYPE_DSK;
            } else {
                keyType = KeyType.QXWZ_SDK_KEY_TYPE_AK;
            }
            if (mAccountInfo != null) {
                // Any changed credential or a stale link forces a rebuild. For example,
                // lastReceiveTime 10000 and uptime 15001 give 5001 > 5000. Otherwise only a
                // changed coordinate system is applied, without a new auth.
                if (mAccountInfo.getKeyType() != keyType || !mAccountInfo.getDeviceId().equals(qxConfigInfo.deviceId) || !mAccountInfo
                        .getDeviceType()
                        .equals(qxConfigInfo.deviceType) || !mAccountInfo.getSecret().equals(qxConfigInfo.secret) || !mAccountInfo
                        .getKey()
                        .equals(qxConfigInfo.key) || SystemClock.uptimeMillis() - lastReceiveTime > 5000L) {
                    Log.d(TAG, "doStop and reConnect");
                    // doStop nulls mAccountInfo, so execution falls through to the full init and
                    // auth below.
                    doStop();
                } else {
                    Log.d(TAG, "参数无变化，return");
                    if (mCoordSysEnum != qxConfigInfo.coordSysEnum) {
                        setCoordSys();
                    }
                    return;
                }
            }

            mAccountInfo = AccountInfo.builder()
                    .setKeyType(keyType)             //key类型  AK或者DSK
                    .setKey(qxConfigInfo.key) //用户分配的key
                    .setSecret(qxConfigInfo.secret)     //用户分配的secret
                    .setDeviceId(qxConfigInfo.deviceId)   //设备ID
                    .setDeviceType(qxConfigInfo.deviceType) //设备类型
                    .build();

            SDKConfig config = SDKConfig.builder()
                    .setAccountInfo(mAccountInfo)   //设置账号信息
                    .setRtcmSDKCallback(QxRtkReceiver.this)  //设置回调
                    .build();
            //对SDK进行初始化
            int init = RtcmSDKManager.getInstance(mContext).init(config);
            Log.d(TAG, "qx-init: " + init);
            //对初始化后的SDK进行鉴权
            int auth = RtcmSDKManager.getInstance(mContext).auth();
            Log.d(TAG, "qx-auth: " + auth);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void doStop() {
        try {
            if (mContext != null) {
                // The NOSR capability is stopped before cleanup, the same id used by start and
                // checked in onStart and onCapStatus.
                RtcmSDKManager.getInstance(mContext).stop(RtkConstance.QXWZ_SDK_CAP_ID_NOSR);
                RtcmSDKManager.getInstance(mContext).cleanup();
            }
            // The SDK is cleaned up, so the next doStart must init and auth again.
            mAccountInfo = null;
            // Only posts whose token is this receiver are removed, which are the reStart and
            // startServer retries; the base class MSG_ messages carry no token and stay queued.
            rtkHandler.removeCallbacksAndMessages(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendGGA(String gga) {
        try {
            // Errors are only logged, so a failed GGA upload does not reach the callback.
            RtcmSDKManager.getInstance(mContext).sendGga(gga);
        } catch (Exception e) {
            Log.e(TAG, "QX data err " + e);
        }
    }

    /**
     * Double-checked locking on the volatile field. The constructor starts the base class
     * HandlerThread, so a second instance would also start a second thread.
     */
    public static QxRtkReceiver getInstance() {
        if (instance == null) {
            synchronized (QxRtkReceiver.class) {
                if (instance == null) {
                    instance = new QxRtkReceiver();
                }
            }
        }
        return instance;
    }

    @Override
    public void onData(final int dataType, final byte[] data) {
        Log.d(TAG, "qx onData: " + Thread.currentThread().getName());
        // Each packet cancels the pending MSG_RECONNECT and MSG_INTERVAL_STATUS and schedules a
        // fresh reconnect, so the base class restarts only after 15 s with no data.
        lastReceiveTime = SystemClock.uptimeMillis();
        closeReConnect();
        reConnect();
        // Only null data is dropped, so empty arrays are still forwarded. QXWZ_SDK_STAT_OK is
        // reported with every packet.
        if (data != null && data.length >= 0) {
            if (mCallback != null) {
                mCallback.onData(RtkType.QX, data);
                mCallback.onStatus(RtkConstance.QXWZ_SDK_STAT_OK);
            }
            // Self-inspection gets the bytes even when no callback is set.
            StateSelfInspection.INSTANCE.setRtcmByte(data);
        }
    }

    @Override
    public void onStatus(int statusCode) {
        if (mCallback != null) {
            mCallback.onStatus(statusCode);
        }
        StateSelfInspection.INSTANCE.offerState(statusCode);
        Log.d(TAG, "onStatus " + statusCode);
    }

    @Override
    public void onAuth(int statusCode, List<CapInfo> capInfos) {
        // Auth success and already-authed both start the NOSR capability. For a network failure,
        // 1 s later the account is cleared so doStart runs a full init and auth again. Other codes
        // go to the callback.
        switch (statusCode) {
            case RtkConstance.QXWZ_SDK_STAT_AUTH_SUCC:
                startServer();
                break;
            case RtkConstance.QXWZ_SDK_ERR_ALREADY_AUTHED:
                startServer();
                break;
            case RtkConstance.QXWZ_SDK_ERR_NETWORK_UNAVAILABLE:
                Log.e(TAG, "鉴权失败，1s后重试");
                // The retry is posted with this as the token so doStop can cancel it; reStart runs
                // on the RTK handler thread.
                rtkHandler.postAtTime(this::reStart, this, SystemClock.uptimeMillis() + 1000L);
                break;
            default:
                Log.e(TAG, "鉴权失败，请联系工作人员！ 错误编码：" + statusCode);
                if (mCallback != null) {
                    mCallback.onStatus(statusCode);
                }
                break;
        }
    }

    /**
     * Called from onAuth and from the retries posted by onStart. Resetting lastReceiveTime makes
     * the 5 s staleness check in doStart count from the start call.
     */
    private void startServer() {
        try {
            RtcmSDKManager.getInstance(mContext).start(RtkConstance.QXWZ_SDK_CAP_ID_NOSR);
            lastReceiveTime = SystemClock.uptimeMillis();
        } catch (Exception e) {
            Log.d(TAG, "start err " + e);
        }
    }

    @Override
    public void onStart(int statusCode, int capId) {
        Log.d(TAG, "onStart, code=" + statusCode + ",capId=" + capId);
        // Any other result than QXWZ_SDK_STAT_CAP_START_SUCC for the NOSR capability calls start
        // again 1 s later, until doStop. On success, the coordinate system is set only when no
        // request is still counting down.
        if (capId == RtkConstance.QXWZ_SDK_CAP_ID_NOSR) {
            if (statusCode == RtkConstance.QXWZ_SDK_STAT_CAP_START_SUCC) {
                Log.d(TAG, "onStart success, code=" + statusCode + ",capId=" + capId);
                // A value above 0 means a setCoordSys chain is already retrying, so it only gets
                // its budget refilled. A value of -1 (or below, after a failed call from doStart)
                // starts a new chain with 10 retries.
                if (retryCount > 0) {
                    retryCount = 10;
                } else {
                    retryCount = 10;
                    setCoordSys();
                }
            } else {
                // Posted with this as the token so that doStop's removeCallbacksAndMessages(this)
                // ends the retry loop.
                rtkHandler.postAtTime(this::startServer, this, SystemClock.uptimeMillis() + 1000L);
            }
        }
        if (mCallback != null) {
            mCallback.onStatus(statusCode);
        }
    }

    /**
     * Runs the request on a pool thread. Starting from 10, a series of failures gives 10 retries,
     * 11 calls in all, and leaves retryCount at -1. A call from doStart while retryCount is -1
     * gets no retry.
     */
    private void setCoordSys() {
        ThreadPoolUtil.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // 2: WGS84, 3: other coordinate systems
                RtcmSDKManager.getInstance(mContext).setCoordSys(mRtkConfigInfo.getQxConfigInfo().coordSysEnum
                                                                         == RtkCoordSysEnum.WGS84 ? 2
                                                                         : 3, new IRtcmSDKSetCoordCallback() {
                    @Override
                    public void onResult(int code) {
                        if (code != RtkConstance.QXWZ_SDK_STAT_OK) {
                            Log.i(TAG, "setCoordSys err： " + code);
                            try {
                                // Blocks whatever thread delivers the result for 500 ms before the
                                // next attempt.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (retryCount-- > 0) {
                                setCoordSys();
                            }
                        } else {
                            retryCount = -1;
                            // Recording the confirmed system only on success lets doStart see a
                            // still-pending change and call setCoordSys again.
                            mCoordSysEnum = mRtkConfigInfo.getQxConfigInfo().coordSysEnum;
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCapStatus(int capId, int code) {
        // Code -221 on the NOSR capability forces a full stop and re-auth.
        if (capId == RtkConstance.QXWZ_SDK_CAP_ID_NOSR && code == -221) {
            doStop();
            reStart();
        }
    }

    /**
     * mAccountInfo is cleared so that doStart skips its unchanged-parameters shortcut and always
     * runs init and auth.
     */
    private void reStart() {
        mAccountInfo = null;
        doStart();
    }
}
