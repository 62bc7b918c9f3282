/*
 * Receives correction data over NTRIP and relays it, along with connection status, to the shared
 * callback. doStart closes any earlier client, builds a new NtripClient from the NTRIP settings
 * with this object as listener, and connects. The client then calls onDataReceived and onStatus,
 * and sendGGA writes position sentences back through the same client.
 */
package cn.rensator.rtklib.receiver;

import android.util.Log;

import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.bean.StateSelfInspection;
import cn.rensator.rtklib.ntrip.NtripClient;
import cn.rensator.rtklib.ntrip.NtripClientListener;

public class NtripRtkReceiver extends RtkReceiver implements NtripClientListener {

    private static final String TAG = "cn.rensator.rtklib.receiver.NtripRtkReceiver";

    /**
     * volatile, together with the double check in getInstance, makes the lazily built instance
     * visible fully constructed to other threads.
     */
    private static volatile NtripRtkReceiver instance;
    private NtripClient ntripClient;

    private NtripRtkReceiver() {
    }

    public static NtripRtkReceiver getInstance() {
        if (instance == null) {
            synchronized (NtripRtkReceiver.class) {
                if (instance == null) {
                    instance = new NtripRtkReceiver();
                }
            }
        }
        return instance;
    }

    @Override
    protected void doStart() {
        // Stopping first means a restart never leaves the previous client open.
        doStop();
        RtkConfigInfo.NtripConfigInfo ntripConfigInfo = mRtkConfigInfo.getNtripConfigInfo();
        ntripClient = new NtripClient.Builder().setnServer(ntripConfigInfo.serverHost)
                .setnPort(ntripConfigInfo.serverPort).setnMountpoint(ntripConfigInfo.mountPoint)
                .setnUsername(ntripConfigInfo.userName).setnPassword(ntripConfigInfo.password)
                .setListener(this).build();
        ntripClient.connect();
    }

    @Override
    protected void doStop() {
        Log.d(TAG, "doStop");
        // ntripClient is closed but kept, so later sendGGA calls still reach the closed client.
        if (ntripClient != null) ntripClient.close();
    }

    @Override
    public void sendGGA(String gga) {
        // Before the first doStart there is no client and the GGA is dropped.
        if (ntripClient != null) {
            ntripClient.writeGGA(gga);
        }
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        if (bytes != null && bytes.length >= 0) {
            closeReConnect();
            reConnect();
            if (mCallback != null) {
                mCallback.onData(RtkType.NTRIP, bytes);
            }
            StateSelfInspection.INSTANCE.setRtcmByte(bytes);
        }
    }

    @Override
    public void onStatus(int status) {
        if (mCallback != null) {
            mCallback.onStatus(status);
        }
        // Every status goes to the callback and to self-inspection; only NTRIP_CONNECT_SUCCESS also
        // caches NTRIP as the active type.
        StateSelfInspection.INSTANCE.offerState(status);
        Log.e(TAG, " ntrip status" + status);
        if (RtkConstance.NTRIP_CONNECT_SUCCESS == status) {
            putRTKCache(RtkType.NTRIP);
        }
    }
}
