/*
 * Serializes start, stop and reconnect of an RTK correction source on one HandlerThread per
 * instance. startReceive and stopReceive only post MSG_START or MSG_STOP; the handler then calls
 * the subclass doStart or doStop. After each start, a watchdog MSG_RECONNECT is queued for 15 s
 * later and triggers a full stop and restart unless closeReConnect cancels it first, as subclasses
 * do when data arrives. RADIO sources get no watchdog.
 */
package cn.rensator.rtklib.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.rensator.rtklib.IRtkCallback;
import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.RtkManager2;
import cn.rensator.rtklib.api.RtkType;

public abstract class RtkReceiver {
    private final static String TAG = RtkReceiver.class.getName();
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_RECONNECT = 3;
    private static final int MSG_INTERVAL_STATUS = 4;
    private static final long RTK_RECONNECT_TIME = 15000L;
    private static final long RTK_INTERVAL_TIME = 5000L;
    protected RtkConfigInfo mRtkConfigInfo;
    protected IRtkCallback mCallback;
    protected Context mContext;
    private boolean mStopped;

    protected RtkReceiver() {
        // Field initializers run before this body, so rtkThread exists; it must be started before
        // getLooper returns a usable looper.
        rtkThread.start();
        rtkHandler = new Handler(rtkThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                RtkReceiver.this.handleMessage(msg);
            }
        };
    }

    private HandlerThread rtkThread = new HandlerThread("RTK-Thread");
    protected final Handler rtkHandler;

    public RtkReceiver startReceive(Context context, RtkConfigInfo rtkConfigInfo, IRtkCallback mCallback) {
        // The same config again, unless stopReceive came in between, only refreshes the cache. The
        // callback and context are then left unchanged.
        if (mStopped || !rtkConfigInfo.equals(mRtkConfigInfo)) {
            mStopped = false;
            this.mRtkConfigInfo = rtkConfigInfo;
            this.mCallback = mCallback;
            this.mContext = context;
            rtkHandler.sendEmptyMessage(MSG_START);
        }
        putRTKCache(rtkConfigInfo.getRtkType());
        return RtkReceiver.this;
    }

    public void stopReceive() {
        mStopped = true;
        rtkHandler.sendEmptyMessage(MSG_STOP);
    }

    private void clear() {
        this.mCallback = null;
        this.mContext = null;
    }

    public void reConnect() {
        // Needs startReceive to have set mRtkConfigInfo first.
        RtkType rtkType = mRtkConfigInfo.getRtkType();
        if (rtkType != null) {
            if (rtkType.equals(RtkType.RADIO)) {
                return;
            }
        }
        // A delayed send does not replace one already queued, so callers clear the old message
        // with closeReConnect first.
        rtkHandler.sendEmptyMessageDelayed(MSG_RECONNECT, RTK_RECONNECT_TIME);
    }

    public void closeReConnect() {
        rtkHandler.removeMessages(MSG_INTERVAL_STATUS);
        rtkHandler.removeMessages(MSG_RECONNECT);
    }

    protected void putRTKCache(RtkType rtkType) {
        // In auto mode the config is cached under AUTO whatever its actual type.
        if (mRtkConfigInfo.isAutoMode()) {
            RtkManager2.getInstance().saveCache(RtkType.AUTO, mRtkConfigInfo);
        } else {
            RtkManager2.getInstance().saveCache(rtkType, mRtkConfigInfo);
        }
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START:
                doStart();
                reConnect();
                break;
            case MSG_STOP:
                doStop();
                closeReConnect();
                break;
            case MSG_RECONNECT:
                // The stop runs before the restart so the subclass releases its resources first,
                // and other pending reconnects are dropped. The MSG_START queued next arms a fresh
                // 15 s timer.
                doStop();
                closeReConnect();
                rtkHandler.sendEmptyMessage(MSG_START);
                break;
            case MSG_INTERVAL_STATUS:
                if (mCallback != null) {
                    mCallback.onStatus(RtkConstance.RTK_NO_RESPONSE_DATA);
                }
                break;
        }
    }

    protected abstract void doStart();

    protected abstract void doStop();

    public abstract void sendGGA(String nmeaContent);
}
