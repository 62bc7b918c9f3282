/*
 * Drives a radio module that is switched between config and receive mode through GPIO, configures
 * it with one binary command and decodes received MAVLink frames into station info and correction
 * data. doStart calls openLora on the GPIO controller, starts or reuses one receive thread and
 * posts MSG_CHANGE_CONFIG_MODE. changeToConfigMode and changeToReceiveMode each set the GPIO mode
 * and reopen the serial port at the matching rate, configBaudRate or recvBaudRate. In config mode,
 * config writes a seven-byte command and a reply starting with 0xC1 moves to receive mode; in
 * receive mode, bytes go through mMavlink2Parse.
 */
package cn.rensator.rtklib.receiver;

import android.util.Log;

import cn.rensator.base.DeviceInfoManager;
import cn.rensator.rtklib.RtcmStationInfo;
import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48;
import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_lora_data;
import cn.rensator.rtklib.receiver.MAVLink2.MAVLinkPacket;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkMessage;
import cn.rensator.rtklib.serialport.SerialPort;
import cn.rensator.rtklib.utils.HexUtil;

import java.io.IOException;

public class LoraRtkReceiver extends RadioReceiver {

    /**
     * Created eagerly when the class loads, so every getInstance call returns this one object.
     */
    private static LoraRtkReceiver instance = new LoraRtkReceiver();

    private LoraRtkReceiver() {
    }

    public static LoraRtkReceiver getInstance() {
        return instance;
    }

    @Override
    protected void doStart() {
        // No port is opened here; changeToConfigMode opens it, so config() sees a null port until
        // then.
        radioConfigInfo = mRtkConfigInfo.getRadioConfigInfo();
        putRTKCache(RtkType.RADIO);
        DeviceInfoManager.getInstance().gpioController.openLora();
        if (receiveThread == null) {
            receiveThread = new ReceiveThread(new OnReceiveListener() {
                @Override
                public void onReceive(byte[] bytes) {
                    if (bytes != null && bytes.length > 0) {
                        Log.d(TAG, "isUseRadio=" + isUseRadio + ",isInConfigMode=" + isInConfigMode + ",onReceive=" + HexUtil.toHexString(bytes));
                        if (!isUseRadio) {
                            return;
                        }
                        if (isInConfigMode) {
                            // A reply starting with 0xC1 counts as the config answer. It cancels
                            // the MSG_CONFIG that config() posted 100 ms ahead and posts
                            // MSG_CHANGE_RECEIVE_MODE.
                            if (bytes[0] == (byte) 0xc1) {
                                rtkHandler.removeMessages(MSG_CONFIG);
                                rtkHandler.sendEmptyMessage(MSG_CHANGE_RECEIVE_MODE);
                            }
                        } else {
                            //解析数据包
                            toParserMAVMsg(bytes);
                        }
                    }

                }
            });
            receiveThread.start();
        }
        // onReceive drops every chunk while this is false.
        isUseRadio = true;
        if (receiveThread == null) {
            if (mCallback != null) {
                mCallback.onStatus(RtkConstance.RADIO_SERIAL_OPEN_ERROR);
            }
        } else {
            // The serial port is first opened in changeToConfigMode, which runs in response to
            // this message.
            rtkHandler.sendEmptyMessageDelayed(MSG_CHANGE_CONFIG_MODE, 100);
        }
    }

    @Override
    protected void config() {
        Log.d(TAG, "config");
        if (isInConfigMode && mSerialPort != null) {
            // Cancels the pending retry MSG_CONFIG before writing, so only one is queued per
            // attempt.
            rtkHandler.removeMessages(MSG_CONFIG);
            // The first three bytes are fixed; byte 3 comes from skyBaudRate, byte 5 from
            // radioChannel, and bytes 4 and 6 are zero.
            byte[] HYSETCOMMAND = new byte[7];
            HYSETCOMMAND[0] = (byte) 0xC0;
            HYSETCOMMAND[1] = 0x03;
            HYSETCOMMAND[2] = 0x04;
            //配置空中波特率及校验
            if (radioConfigInfo.builder.skyBaudRate == 9600) {
                HYSETCOMMAND[3] = (byte) 0xE4;
            } else if (radioConfigInfo.builder.skyBaudRate == 4800) {
                HYSETCOMMAND[3] = (byte) 0xE3;
            } else if (radioConfigInfo.builder.skyBaudRate == 2400) {
                HYSETCOMMAND[3] = (byte) 0xE2;
            }
            HYSETCOMMAND[4] = 0x00;
            // The cast keeps only the low 8 bits, e.g. channel 300 is sent as 44 (300 - 256).
            HYSETCOMMAND[5] = (byte) radioConfigInfo.builder.radioChannel;
            HYSETCOMMAND[6] = 0x00;

            try {
                mSerialPort.getOutputStream().write(HYSETCOMMAND);
                // If no 0xC1 reply comes, MSG_CONFIG fires after 100 ms.
                rtkHandler.sendEmptyMessageDelayed(MSG_CONFIG, 100);
            } catch (Exception e) {
                if (mCallback != null) {
                    mCallback.onStatus(RtkConstance.RADIO_CONFIG_ERROR);
                    rtkHandler.sendEmptyMessage(MSG_CHANGE_CONFIG_MODE);
                }
                Log.e(TAG, "config: error " + e.getMessage());
            }
        } else {
            rtkHandler.sendEmptyMessage(MSG_CHANGE_CONFIG_MODE);
        }
    }

    @Override
    public void changeToConfigMode() {
        Log.d(TAG, "changeToConfigMode: ");
        // Set first, so any reply arriving during the reopen is routed to the 0xC1 check.
        isInConfigMode = true;
        DeviceInfoManager.getInstance().gpioController.changeLoraToConfigModel();
        try {
            if (mSerialPort != null) {
                // The port is reopened at configBaudRate after the GPIO switch, and the receive
                // thread is pointed at the new port before MSG_CONFIG is posted.
                mSerialPort.close();
            }
            mSerialPort = new SerialPort(radioConfigInfo.builder.serialPortPath, radioConfigInfo.builder.configBaudRate, 0);
            receiveThread.setSerialPort(mSerialPort);
            rtkHandler.sendEmptyMessage(MSG_CONFIG);
        } catch (IOException e) {
            Log.e(TAG, "changeToConfigMode: error " + e.getMessage());
            if (mCallback != null) {
                mCallback.onStatus(RtkConstance.RADIO_SERIAL_OPEN_ERROR);
            }
        }
    }

    @Override
    public void changeToReceiveMode() {
        Log.d(TAG, "changeToReceiveMode: ");
        // Cleared before reopening, so chunks from the new port go to toParserMAVMsg.
        isInConfigMode = false;
        DeviceInfoManager.getInstance().gpioController.changeLoraToReceiveModel();
        try {
            if (mSerialPort != null) {
                mSerialPort.close();
            }
            // Receive mode uses recvBaudRate, unlike config mode.
            mSerialPort = new SerialPort(radioConfigInfo.builder.serialPortPath, radioConfigInfo.builder.recvBaudRate, 0);
            receiveThread.setSerialPort(mSerialPort);
            // Called only on this path, after the receive-mode port is in place and before any
            // receive-mode data is parsed.
            mMavlink2Parse.reset();
            Log.d(TAG, "changeToReceiveMode: receiveThread1111111");
        } catch (IOException e) {
            Log.e(TAG, "changeToReceiveMode: error " + e.getMessage());
            if (mCallback != null) {
                mCallback.onStatus(RtkConstance.RADIO_SERIAL_OPEN_ERROR);
            }
        }
    }

    /**
     * 解析接收数据
     */
    protected void toParserMAVMsg(byte[] data) {
        Log.d(TAG, data.length + "");
        // Every byte is masked to 0..255 and fed in order; a packet is handled at the byte where
        // mavlink_parse_char returns a non-null one.
        for (int i = 0; i < data.length; i++) {
            MAVLinkPacket packet = mMavlink2Parse.mavlink_parse_char(data[i] & 0xff);
            if (packet != null) {
                MAVLinkMessage msg = packet.unpack();
                if (msg != null) {
                    if (msg instanceof msg_custom_command_data48) {
                        // rtcmStationInfo is created once and merged into on each such message, so
                        // its fields build up across messages, while channel and type are
                        // overwritten from the current radio settings.
                        if (rtcmStationInfo == null) {
                            rtcmStationInfo = new RtcmStationInfo();
                        }
                        rtcmStationInfo.merge((msg_custom_command_data48) msg);
                        rtcmStationInfo.setRadioChannel(radioConfigInfo.builder.radioChannel);
                        rtcmStationInfo.setRadioType(radioConfigInfo.builder.radioType);
                        mRtkConfigInfo.setStationInfo(rtcmStationInfo);
                        if (mCallback != null) {
                            mCallback.onRtkConfig(mRtkConfigInfo);
                        }
                        Log.d(TAG, mRtkConfigInfo.toString());
                    } else if (msg instanceof msg_lora_data) {
                        // count must lie in 0..data.length; e.g. count 5 copies data[0..4] into a
                        // 5-byte array, while a negative or too large count logs and moves on to
                        // the next input byte.
                        short len = ((msg_lora_data) msg).count;
                        if (len < 0 || len > ((msg_lora_data) msg).data.length) {
                            Log.e(TAG, "toParserMAVMsg: invalid lora data count " + len);
                            continue;
                        }
                        byte[] rtcm = new byte[len];
                        for (int t = 0; t < len; t++) {
                            rtcm[t] = (byte) ((msg_lora_data) msg).data[t];
                        }
                        // Each valid chunk also reports RADIO_SUCCESS.
                        if (mCallback != null) {
                            mCallback.onData(RtkType.RADIO, rtcm);
                            mCallback.onStatus(RtkConstance.RADIO_SUCCESS);
                        }
                        Log.d(TAG, "onRTCMData:" + HexUtil.toHexString(rtcm));
                    }
                }
            }
        }
    }

}
