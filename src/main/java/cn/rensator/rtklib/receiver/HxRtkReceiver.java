/*
 * Drives a radio modem over a serial port with text AT commands and forwards what it receives as
 * radio correction data. doStart reopens the port at configBaudRate, starts or reuses one receive
 * thread and posts MSG_CHANGE_CONFIG_MODE. changeToConfigMode escapes into command mode and posts
 * MSG_CONFIG, and config writes the channel, air rate, protocol, save and query commands. The AT&V
 * reply, parsed on the receive thread, fills the radio config and posts MSG_CHANGE_RECEIVE_MODE,
 * and changeToReceiveMode then sends ATA. The isInConfigMode flag, shared by these steps and the
 * receive thread, decides whether incoming bytes are read as AT replies or forwarded as data.
 */
package cn.rensator.rtklib.receiver;

import android.util.Log;

import cn.rensator.rtklib.RtkConstance;
import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.serialport.SerialPort;
import cn.rensator.rtklib.utils.HexUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HxRtkReceiver extends RadioReceiver {

    /**
     * Created eagerly when the class loads, so every getInstance call returns this one object.
     */
    private static HxRtkReceiver instance = new HxRtkReceiver();

    /**
     * Field initializers, including the three maps, run before this body, so initBaud and
     * initProtocol can fill them here.
     */
    private HxRtkReceiver() {
        initBaud();
        initProtocol();
    }

    public static HxRtkReceiver getInstance() {
        return instance;
    }

    private String startConfigKey = "+++";
    private String endConfigKey = "ATA\r\n";
    private String configSaveKey = "AT&W\r\n";
    private String getConfigInfoKey = "AT&V\r\n";
    private String getChanInfoKey = "ATP0?\r\n";
    /**
     * In config both %.5f slots get the same radioRate, e.g. 433.5 gives ATP0=00 433.50000
     * 433.50000 followed by CRLF.
     */
    private String setChanInfoKey = "ATP0=00 %.5f %.5f\r\n";
    private String sendChanKey = "ATS131=00\r\n";
    private String revChanKey = "ATS132=00\r\n";
    /**
     * %d takes the skyBaudMap key, not the rate: 9600 maps to key 2, giving ATS103=2.
     */
    private String skyBaudKey = "ATS103=%d\r\n";
    /**
     * %s takes a two-character protocolMap key, e.g. SATEL gives ATS186=13.
     */
    private String prtKey = "ATS186=%s\r\n";


    /**
     * Copies the map values into a new list; HashMap keeps no fixed order, so the list order is
     * not the insertion order.
     */
    public List<String> getSupportProtocol() {
        return new ArrayList<>(protocolMap.values());
    }

    /**
     * Returns the air rates themselves (4800 to 19200), not their codes, in HashMap iteration
     * order.
     */
    public List<Integer> getSupportBaud() {
        return new ArrayList<>(skyBaudMap.values());
    }

    /**
     * Keys are the two-character codes sent in ATS186 and read back from S186 lines; values are
     * the names that config matches against builder.prt.
     */
    public HashMap<String, String> protocolMap = new HashMap<>();
    /**
     * Maps the single-digit code used in ATS103 and S103 to an air baud rate; config searches it
     * by value, so a rate not listed here is rejected.
     */
    public HashMap<Integer, Integer> skyBaudMap = new HashMap<>();
    /**
     * Read only when parsing S102 lines; a digit not listed here looks up null.
     */
    public HashMap<Integer, Integer> serialBaudMap = new HashMap<>();

    private void initProtocol() {
        protocolMap.put("05", "TRANSEOT");
        protocolMap.put("01", "TRIMTALK");
        protocolMap.put("02", "TRIMMK3");
        protocolMap.put("04", "TT450S");
        protocolMap.put("09", "SOUTH");
        protocolMap.put("13", "SATEL");
    }

    private void initBaud() {
        skyBaudMap.put(0, 4800);
        skyBaudMap.put(1, 8000);
        skyBaudMap.put(2, 9600);
        skyBaudMap.put(3, 16000);
        skyBaudMap.put(4, 19200);
        serialBaudMap.put(1, 115200);
        serialBaudMap.put(2, 57600);
        serialBaudMap.put(3, 38400);
        serialBaudMap.put(5, 19200);
        serialBaudMap.put(7, 9600);
    }

    /**
     * Linear scan that returns the first key whose value equals the given one, or null when none
     * does; a null value never matches, so it also yields null. Example: 19200 in skyBaudMap
     * returns 4, while 38400 returns null.
     */
    private <K, V> K getMapKeyByValue(V value, Map<K, V> map) {
        for (Map.Entry<K, V> entry : map.entrySet()) { // 遍历Map的键值对
            if (entry.getValue().equals(value)) { // 比较值
                return entry.getKey(); // 返回对应的键
            }
        }
        return null; // 如果没有找到，返回null
    }

    @Override
    protected void changeToConfigMode() {
        // Set before the escape, so replies arriving during the pauses go to the config branch of
        // the receive listener rather than to toParserMAVMsg.
        isInConfigMode = true;
        try {
            // Blocks the calling thread about three seconds in total, keeping the line quiet
            // before and after the +++ escape.
            Thread.sleep(1500);
            mSerialPort.getOutputStream().write(startConfigKey.getBytes());
            Thread.sleep(1500);
            // Posted only after the escape; any failure, including an interrupt, reports
            // RADIO_SERIAL_OPEN_ERROR and leaves config mode set.
            rtkHandler.sendEmptyMessage(MSG_CONFIG);
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onStatus(RtkConstance.RADIO_SERIAL_OPEN_ERROR);
            }
            Log.e(TAG, "changeToConfigMode: error " + e.toString());
        }
    }

    @Override
    protected void changeToReceiveMode() {
        // Cleared before ATA is written, so from here on every received chunk goes to
        // toParserMAVMsg; the port stays open at configBaudRate, as nothing here reopens it.
        isInConfigMode = false;
        Log.d(TAG, "changeToReceiveMode");
        try {
            mSerialPort.getOutputStream().write(endConfigKey.getBytes());
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onStatus(RtkConstance.RADIO_SERIAL_OPEN_ERROR);
            }
            Log.e(TAG, "changeToReceiveMode: error " + e.toString());
        }
    }

    @Override
    protected void doStart() {
        Log.d(TAG, "doStart");
        // Drops any pending MSG_CHANGE_CONFIG_MODE and reopens the port at configBaudRate. The
        // receive thread is created once and reused, getting only the new port.
        rtkHandler.removeMessages(MSG_CHANGE_CONFIG_MODE);

        // radioConfigInfo supplies the port path and config baud rate used below.
        radioConfigInfo = mRtkConfigInfo.getRadioConfigInfo();
        putRTKCache(RtkType.RADIO);
        // An existing port is closed first, so a repeat doStart replaces the port rather than
        // adding a second one.
        if (mSerialPort != null) {
            Log.d(TAG, "close mSerialPort");
            mSerialPort.close();
        }

        if (receiveThread == null) {
            Log.d(TAG, "new ReceiveThread");
            receiveThread = new ReceiveThread(new OnReceiveListener() {
                @Override
                public void onReceive(byte[] bytes) {
                    // Null or empty chunks are dropped, and while isUseRadio is false every chunk
                    // is dropped.
                    if (bytes != null && bytes.length > 0) {
                        Log.d(TAG, "isInConfigMode=" + isInConfigMode + ",onReceive=" + HexUtil.toHexString(bytes));
                        if (!isUseRadio) {
                            return;
                        }
                        if (isInConfigMode) {
                            String configStr = new String(bytes);
                            // One leading CRLF is removed so a reply whose text begins after it
                            // still matches the startsWith checks below.
                            if (configStr.startsWith("\r\n")) {
                                configStr = configStr.substring(2);
                            }
                            // Checked on every config-mode chunk, independently of the AT&V
                            // branch, so a chunk holding both ERROR and AT&V reports
                            // RADIO_CONFIG_ERROR and then RADIO_SUCCESS.
                            if (configStr.contains("ERROR")) {
                                if (mCallback != null) {
                                    mCallback.onStatus(RtkConstance.RADIO_CONFIG_ERROR);
                                }
                            }
                            // Only a chunk whose text starts with AT&V is parsed and ends the
                            // config round.
                            if (configStr.startsWith("AT&V")) {
                                //解析配置参数
                                try {

                                    // Each line is matched by prefix; lines with no known prefix
                                    // are skipped.
                                    String[] configLines = configStr.split("\r\n");
                                    for (String line : configLines) {
                                        // Only the first character after '=' is read as the code,
                                        // e.g. S102=1 gives 115200 from serialBaudMap.
                                        if (line.startsWith("S102=")) {
                                            mRtkConfigInfo.getRadioConfigInfo().builder.configBaudRate = serialBaudMap.get(Integer.parseInt(line.split("=")[1].substring(0, 1)));
                                        } else if (line.startsWith("S103=")) {
                                            mRtkConfigInfo.getRadioConfigInfo().builder.skyBaudRate = skyBaudMap.get(Integer.parseInt(line.split("=")[1].substring(0, 1)));
                                        } else if (line.startsWith("S132=")) {
                                            // Reads the nine characters after the first '-', trims
                                            // them and parses a float; fewer than nine characters
                                            // throws and ends parsing.
                                            mRtkConfigInfo.getRadioConfigInfo().builder.radioRate = Float.parseFloat(line.split("-")[1].substring(0, 9).trim());
                                        } else if (line.startsWith("S186=")) {
                                            // The first two characters after '=' pick the protocol
                                            // name, e.g. S186=13 gives SATEL; an unknown code
                                            // stores null.
                                            mRtkConfigInfo.getRadioConfigInfo().builder.prt = protocolMap.get(line.split("=")[1].substring(0, 2));
                                        } else if (line.startsWith("Soft ver")) {
                                            // Keeps the text between the first and second colon,
                                            // untrimmed.
                                            mRtkConfigInfo.getRadioConfigInfo().builder.version = line.split(":")[1];
                                        }
                                    }
                                } catch (Exception e) {
                                    // A bad line stops the loop, but fields already set stay set,
                                    // and the callback and MSG_CHANGE_RECEIVE_MODE still follow.
                                    Log.e(TAG, "ConfigMode onReceive error: " + e.getMessage());
                                }
                                // onRtkConfig receives the same mRtkConfigInfo object that the
                                // parsing above updated.
                                if (mCallback != null) {
                                    mCallback.onRtkConfig(mRtkConfigInfo);
                                    mCallback.onStatus(RtkConstance.RADIO_SUCCESS);
                                }
                                // This is what ends a config round: one MSG_CHANGE_RECEIVE_MODE
                                // per AT&V reply.
                                rtkHandler.sendEmptyMessage(MSG_CHANGE_RECEIVE_MODE);
                                Log.d(TAG, "配置结果：" + configStr);
                            }

                        } else {
                            // Outside config mode each chunk is forwarded unparsed.
                            toParserMAVMsg(bytes);
                        }
                    }

                }
            });
            receiveThread.start();
        }
        // Set before the port opens, so chunks read from the new port are handled rather than
        // dropped.
        isUseRadio = true;
        try {
            // The port is opened at the config rate; on IOException no MSG_CHANGE_CONFIG_MODE is
            // posted.
            mSerialPort = new SerialPort(radioConfigInfo.builder.serialPortPath, radioConfigInfo.builder.configBaudRate, 0);
            // The reused thread switches to this port; MSG_CHANGE_CONFIG_MODE follows 100 ms
            // later.
            receiveThread.setSerialPort(mSerialPort);
            rtkHandler.sendEmptyMessageDelayed(MSG_CHANGE_CONFIG_MODE, 100);
        } catch (IOException e) {
            e.printStackTrace();
            if (mCallback != null) {
                mCallback.onStatus(RtkConstance.RADIO_SERIAL_OPEN_ERROR);
            }
        }

    }

    @Override
    protected void config() {
        // Without config mode or a port nothing is written and MSG_CHANGE_CONFIG_MODE is posted
        // at once.
        if (isInConfigMode && mSerialPort != null) {
            // Cancels any other queued MSG_CONFIG so the commands are not written twice in one
            // round.
            rtkHandler.removeMessages(MSG_CONFIG);
            try {

                //配置波特率
                Integer skyBaudCode = getMapKeyByValue(mRtkConfigInfo.getRadioConfigInfo().builder.skyBaudRate, skyBaudMap);
                //配置协议
                String protocolCode = getMapKeyByValue(mRtkConfigInfo.getRadioConfigInfo().builder.prt, protocolMap);
                // prt或波特率不受支持，报错
                if (protocolCode == null ||
                        skyBaudCode == null) {
                    // An unsupported rate or protocol sends nothing and posts no
                    // MSG_CHANGE_CONFIG_MODE.
                    if (mCallback != null) {
                        mCallback.onStatus(RtkConstance.RADIO_CONFIG_ERROR);
                    }
                    return;
                }
                // Locale.CHINA fixes the formatting, so the rate keeps a '.' decimal separator
                // whatever the device locale.
                String strBaud = String.format(Locale.CHINA, skyBaudKey, skyBaudCode);

                //配置频率

                String strChanInfo = String.format(Locale.CHINA, setChanInfoKey, mRtkConfigInfo.getRadioConfigInfo().builder.radioRate,
                        mRtkConfigInfo.getRadioConfigInfo().builder.radioRate);

                //配置协议
                String strProtocol = String.format(Locale.CHINA, prtKey, protocolCode);
                // Commands go out in a fixed order, 50 ms apart: channel, ATS131, ATS132, air
                // rate, protocol, AT&W to save, then AT&V, whose reply the receive thread parses
                // to finish the round.
                Log.e(TAG, "config: chanInfo " + strChanInfo + " prt " + strProtocol + " skyBaud " + strBaud);
                //发送配置量端频率
                mSerialPort.getOutputStream().write(strChanInfo.getBytes());
                Thread.sleep(50);
                mSerialPort.getOutputStream().write(sendChanKey.getBytes());
                Thread.sleep(50);
                mSerialPort.getOutputStream().write(revChanKey.getBytes());
                Thread.sleep(50);
                mSerialPort.getOutputStream().write(strBaud.getBytes());
                Thread.sleep(50);
                mSerialPort.getOutputStream().write(strProtocol.getBytes());
                Thread.sleep(50);
                mSerialPort.getOutputStream().write(configSaveKey.getBytes());
                Thread.sleep(50);
                mSerialPort.getOutputStream().write(getConfigInfoKey.getBytes());
                Thread.sleep(50);
            } catch (Exception e) {
                if (mCallback != null) {
                    mCallback.onStatus(RtkConstance.RADIO_CONFIG_ERROR);
                    // On failure MSG_CHANGE_CONFIG_MODE is posted only when a callback is set.
                    rtkHandler.sendEmptyMessage(MSG_CHANGE_CONFIG_MODE);
                }
                Log.e(TAG, "config: error " + e.getMessage());
            }
        } else {
            rtkHandler.sendEmptyMessage(MSG_CHANGE_CONFIG_MODE);
        }
    }

    /**
     * 转发接收数据
     */
    protected void toParserMAVMsg(byte[] data) {
        // Logs only the length, then hands the raw bytes to the callback under RtkType.RADIO
        // without parsing them.
        Log.d(TAG, data.length + "");
        if (mCallback != null) {
            mCallback.onData(RtkType.RADIO, data);
        }
    }

}
