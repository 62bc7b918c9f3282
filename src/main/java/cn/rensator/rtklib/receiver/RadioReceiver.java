/*
 * Base for receivers that read corrections from a radio over a serial port. Subclasses supply the
 * switches between config mode and receive mode, and these are triggered by three message codes
 * handled on the shared RTK handler thread. ReceiveThread polls the port and hands each chunk it
 * reads to an OnReceiveListener. Radio sources take no GGA, and doStop tears down the port, the
 * thread and every queued message.
 */
package cn.rensator.rtklib.receiver;

import android.os.Message;
import android.util.Log;

import cn.rensator.rtklib.RtcmStationInfo;
import cn.rensator.rtklib.RtkConfigInfo;
import cn.rensator.rtklib.receiver.MAVLink2.Parser;
import cn.rensator.rtklib.serialport.SerialPort;

import java.io.IOException;
import java.util.Arrays;

public abstract class RadioReceiver extends RtkReceiver {
    protected String TAG = getClass().getSimpleName();
    /**
     * Codes 16–18 stay clear of the base codes 1–4, because super.handleMessage sees every message
     * first on the same handler.
     */
    protected static final int MSG_CHANGE_CONFIG_MODE = 16;
    protected static final int MSG_CONFIG = 17;
    protected static final int MSG_CHANGE_RECEIVE_MODE = 18;
    protected SerialPort mSerialPort;
    protected ReceiveThread receiveThread;
    protected boolean isInConfigMode;
    protected RtcmStationInfo rtcmStationInfo;
    protected RtkConfigInfo.RadioConfigInfo radioConfigInfo;
    protected boolean isUseRadio;
    protected Parser mMavlink2Parse = new Parser();

    @Override
    public void sendGGA(String gga) {

    }

    @Override
    protected void doStop() {
        Log.d(TAG, "doStop");
        // A null token removes every queued message and runnable, including base start and
        // reconnect messages and any pending mode switch.
        rtkHandler.removeCallbacksAndMessages(null);
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
        if (receiveThread != null) {
            receiveThread.cancel();
            receiveThread = null;
        }
        isUseRadio = false;
    }

    @Override
    protected void handleMessage(Message msg) {
        // The base class handles 1–4 first; a code matching neither switch is ignored.
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_CHANGE_CONFIG_MODE:
                changeToConfigMode();
                break;
            case MSG_CONFIG:
                config();
                break;
            case MSG_CHANGE_RECEIVE_MODE:
                changeToReceiveMode();
                break;
        }
    }

    protected abstract void changeToConfigMode();

    protected abstract void changeToReceiveMode();

    protected abstract void config();


    /**
     * Reader thread for one serial port. It owns closing that port's streams when it exits, and it
     * stops on interrupt.
     */
    protected static class ReceiveThread extends Thread {
        private OnReceiveListener listener;
        private volatile SerialPort serialPort;
        /**
         * The buffer is reused for every read, so each listener call gets its own copy trimmed to
         * the bytes read; a 0-byte read yields an empty array.
         */
        private byte[] data = new byte[1024];

        public ReceiveThread(OnReceiveListener listener) {
            super("Lora-ReceiveThread");
            this.listener = listener;
        }

        public void setSerialPort(SerialPort serialPort) {
            this.serialPort = serialPort;
        }

        @Override
        public void run() {
            super.run();
            try {
                while (!isInterrupted()) {
                    // The port can be attached after start through the volatile setter; until then
                    // the loop polls every 100 ms.
                    if (serialPort == null || serialPort.getInputStream() == null) {
                        sleep(100);
                    } else {
                        int read = -1;
                        try {
                            read = serialPort.getInputStream().read(data);
                            // -1 marks end of stream; nothing is passed on and the loop reads
                            // again.
                            if (read != -1) {
                                listener.onReceive(Arrays.copyOf(data, read));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The short pause after a read error can itself throw
                            // InterruptedException, which ends the loop.
                            sleep(10);
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.e("RadioReceiver", "Thread interrupted");
                // The interrupt flag is restored because catching InterruptedException clears it.
                Thread.currentThread().interrupt();

            } finally {
                Log.e("RadioReceiver", "ReceiveThread exited");
                if (serialPort != null) {
                    try {
                        if (serialPort.getInputStream() != null) {
                            serialPort.getInputStream().close();
                        }
                        if (serialPort.getOutputStream() != null) {
                            serialPort.getOutputStream().close();
                        }
                        serialPort.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    serialPort = null;
                }
            }
        }

        /**
         * The loop ends at its next isInterrupted check or when a sleep is interrupted.
         */
        public void cancel() {
            Log.e("RadioReceiver", "ReceiveThread cancel");
            this.interrupt();
        }
    }


    protected interface OnReceiveListener {

        void onReceive(byte[] data);
    }
}
