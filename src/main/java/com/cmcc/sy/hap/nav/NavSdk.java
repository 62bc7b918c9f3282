/*
 * Exposes a static Java API over a native library, with every public method delegating to one
 * private bridge that mostly calls NativeJni. The outer static block must load the library before
 * the bridge is created, because the bridge's own static initializer immediately calls NativeJni
 * to push environment, device and port defaults. Setters turn enums into integer codes or check
 * strings before forwarding them. The three send methods normalize the message ending, bump a
 * shared send counter and forward the text. Callbacks and the send count live in static bridge
 * fields, and each startSdk resets the counters and stores the callback before starting the native
 * side.
 */
package com.cmcc.sy.hap.nav;

import com.cmcc.sy.hap.inner.DeviceInfo;
import org.apache.commons.lang3.StringUtils;
import com.cmcc.sy.hap.sdk.BuildConfig;
import com.cmcc.sy.hap.sdk.CmccSysEnum;
import com.cmcc.sy.hap.sdk.CoorEnum;
import com.cmcc.sy.hap.sdk.EphProtoEnum;
import com.cmcc.sy.hap.sdk.GridNetModeEnum;
import com.cmcc.sy.hap.sdk.ICallback;
import com.cmcc.sy.hap.sdk.ServerPortEnum;
import com.cmcc.sy.hap.sdk.SourceNodeEnum;
import com.cmcc.sy.hap.sdk.SysScopeEnum;
import com.cmcc.sy.hap.sdk.TiConsumer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Every static method routes through the single bridge created at class load, so all callers share
 * its static callbacks and counters.
 */
public class NavSdk {
    private static String TAG = "com.cmcc.sy.hap.nav.NavSdk";
    private static JniBridge jniBridge;

    static {
        System.loadLibrary("cmcc_sdk");// 加载 C 库

        // Creating the bridge triggers its static initializer, which calls NativeJni, so this must
        // follow loadLibrary.
        jniBridge = new JniBridge();
    }

    /**
     * Unlike the ETPR and time user setters, these credentials are forwarded unchanged, without
     * trimming or blank checks.
     */
    public static int setRtcmUserInfo(String userName, String userPwd) {
        return jniBridge.setRtcmUserInfo(userName, userPwd);
    }

    public static void setRtcmFreq(int freq) {
        jniBridge.setRtcmFreq(freq);
    }

    public static void setIncrementalService(int type) {
        jniBridge.setIncrementalService(type);
    }

    public static void native_setLogThreshold(int level) {
        jniBridge.setLogThreshold(level);
    }

    public static int setDeviceID(String deviceID) {
        return jniBridge.setDeviceId(deviceID);
    }

    public static int setEtprUserInfo(String username, String pwd, String deviceId) {
        return jniBridge.setEtprUserInfo(username, pwd, deviceId);
    }
    public static int setTimeUserInfo(String username, String pwd, String deviceId) {
        return jniBridge.setTimeUserInfo(username, pwd, deviceId);
    }

    public static int setAKASInfo(String appKey, String akey, String sKey) {
        return jniBridge.setAkasInfo(appKey, akey, sKey);
    }

    public static String getAID() {
        return jniBridge.getAid();
    }

    public static String getUID() {
        return jniBridge.getUid();
    }

    public static int setMountPoint(String mountPoint) {
        return jniBridge.setMountPoint(mountPoint);
    }

    public static String getMountPoint() {
        return jniBridge.getMountPoint();
    }

    /**
     * A null or empty IP returns -1 here, before the bridge repeats the same check.
     */
    public static int setServerIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return -1;
        }
        return jniBridge.setServerIp(ip);
    }

    public static String getServerIP() {
        return jniBridge.getServerIp();
    }

    /**
     * A null enum is rejected with -1 here, because the bridge would otherwise throw when it calls
     * getCode() on it.
     */
    public static int setServerPort(ServerPortEnum portEnum) {
        if (portEnum == null) {
            return -1;
        }
        return jniBridge.setServerPort(portEnum);
    }

    /**
     * The raw number is passed to native as given, while the enum overload passes the enum's code.
     */
    public static int setServerPort(int port) {
        return jniBridge.setServerPort(port);
    }

    public static int getServerPort() {
        return jniBridge.getServerPort();
    }

    public static int setRtcmUserEpoch(String epochString, String userEpoch) {
        return jniBridge.setRtcmUserEpoch(epochString, userEpoch);
    }

    /**
     * There is no null check here or in the bridge, so a null enum throws NullPointerException at
     * getCode(). The same holds for the sendEphRequest, setSourceNode, setEphProto and setCoorTran
     * wrappers.
     */
    public static int setGridNetMode(GridNetModeEnum mode) {
        return jniBridge.setGridNetMode(mode);
    }

    public static int sendEphRequest(SysScopeEnum scope, int bseq) {
        return jniBridge.sendEphRequest(scope, bseq);
    }

    public static int sendEphRequest(SysScopeEnum scope, CmccSysEnum cmccSys) {
        return jniBridge.sendEphRequest(scope, cmccSys);
    }

    public static void setEphCallback(ICallback callback) {
        jniBridge.setEphCallback(callback);
    }

    public static int setSourceNode(SourceNodeEnum node) {
        return jniBridge.setSourceNode(node);
    }

    public static int setEphProto(EphProtoEnum ept) {
        return jniBridge.setEphProto(ept);
    }

    public static int setCoorTran(CoorEnum coorEnum) {
        return jniBridge.setCoorTran(coorEnum);
    }

    public static String getExpireDate() {
        return jniBridge.getExpireDate();
    }

    public static String getFrequency() {
        return jniBridge.getFrequency();
    }

    public static String getSdkVersion() {
        return jniBridge.getSdkVersion();
    }

    public static long getSendTimes() {
        return jniBridge.getSendTimes();
    }

    /**
     * Starts with debug off and no log directory, so no log writer is started.
     */
    public static int startSdk(ICallback callback) {
        return jniBridge.startSdk(callback, false, null);
    }

    public static int startSdk(ICallback callback, boolean debug, String logDir) {
        return jniBridge.startSdk(callback, debug, logDir);
    }

    /**
     * A null callback clears any callback stored by an earlier start, and the send and receive
     * counters are still reset.
     */
    public static int startSdk() {
        return jniBridge.startSdk(null, false, null);
    }

    public static int sendIonoRquest(String msg) {
        return jniBridge.sendIonoRequest(msg);
    }

    public static int sendGGA(String msg) {
        return jniBridge.sendGga(msg);
    }

    /**
     * This wrapper returns void, so the int result of the bridge's native send is dropped.
     */
    public static void sendEphReq(String msg) {
        jniBridge.sendEphReq(msg);
    }

    public static void stopSdk() {

        try {
            // Only Exception is caught and printed. Errors thrown from the native call still
            // propagate to the caller.
            jniBridge.stopSdk();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static long getRecvCnt() {
        return jniBridge.getRecvCount();
    }

    public static int getRtcmLength() {
        return jniBridge.getRtcmLength();
    }

    public static byte[] getAnsBuf() {
        return jniBridge.getAnsBuf();
    }

    public static int getRtcmStatus() {
        return jniBridge.getRtcmStatus();
    }

    public static ICallback getCallback() {
        return jniBridge.getCallback();
    }

    /**
     * Returns the callback stored by setEphCallback, not the one passed to startSdk.
     */
    public static ICallback getCallback2() {
        return jniBridge.getEphCallback();
    }

    public static TiConsumer<byte[], Integer, Integer> getConsumer() {
        return jniBridge.getConsumer();
    }

    public static int getEvn() {
        return jniBridge.getEvnMode();
    }

    public static void setStrEvn(String evnString) {
        jniBridge.setEvnString(evnString);
    }

    /**
     * Holds the SDK state in static fields, so the state outlives the single instance and is
     * shared process-wide.
     */
    private static class JniBridge {
        private static ICallback sdkCallback = null; // 回调的全局变量
        private static ICallback ephCallback = null; // eph回调的全局变量

        private static TiConsumer<byte[], Integer, Integer> consumer; // 回调函数
        /**
         * Incremented once per accepted send, whatever the native result. Reset to zero on every
         * startSdk.
         */
        private static AtomicLong sendCount = new AtomicLong(0); // 发送数据的计数器
        /**
         * The send methods normalize message endings with these values. The escaped forms are the
         * two-character text sequences backslash-n and backslash-r, not control characters.
         */
        static String lineEnd = "\r\n";
        static String lineFeed = "\n";
        static String escapedLineFeed = "\\n";
        static String carriageReturn = "\r";
        static String escapedCarriageReturn = "\\r";
        private static String manufacturer = null;
        private static String brand = null;
        private static String productName = null;
        private static String autoId = null;

        static {
            // Runs once, on the first use of the class. applyServerPortConfig runs after
            // loadDeviceInfo, so a configured default port overrides the port set in the HONOR
            // branch.
            NativeJni.native_setEvn(1);
            NativeJni.native_setMP("");
            loadDeviceInfo();
            applyServerPortConfig();
            applyDefaultUser();
        }

        private void setCallback(ICallback callback) {
            // Clearing both counters before the callback is stored means getSendTimes and
            // getRecvCnt reflect only activity since the latest start.
            sendCount.set(0);
            CallBackObj.resetReceiveCount();
            sdkCallback = callback;
        }

        protected int startSdk(ICallback callback, boolean debug, String logDir) {
            setCallback(callback);
            // The callback is stored before the native start, so it is already in place when the
            // native start runs.
            int sdkRet = NativeJni.native_StartSdk(debug);
            // The log writer starts only after the native start, and only when debug is true and
            // logDir is non-empty. With debug on and no directory, native still receives
            // debug=true but no log writer is started.
            if (debug && StringUtils.isNotEmpty(logDir)) {
                CallBackObj.startLogWriter(logDir);
            }
            return sdkRet;
        }

        public void setEphCallback(ICallback callback) {
            ephCallback = callback;
            NativeJni.native_SetEphCallback(callback);
        }

        protected int sendIonoRequest(String msg) {
            // 强制打印日志
            CallBackObj.printLog();

            if (null != msg && !"".equals(msg)) {
                // trim() already drops real trailing CR, LF and spaces. For example, the text
                // GGA*47 followed by backslash-r backslash-n is unchanged by trim. The escaped LF
                // is then removed, then the escaped CR, and a real CRLF is appended. replace
                // removes every occurrence in the message, not only the trailing one.
                String lastMsg = msg.trim();
                if (!lastMsg.endsWith(lineEnd)) {
                    if (lastMsg.endsWith(lineFeed)) {
                        lastMsg = lastMsg.replace(lineFeed, "");
                    }

                    if (lastMsg.endsWith(escapedLineFeed)) {
                        lastMsg = lastMsg.replace(escapedLineFeed, "");
                    }

                    if (lastMsg.endsWith(carriageReturn)) {
                        lastMsg = lastMsg.replace(carriageReturn, "");
                    }

                    if (lastMsg.endsWith(escapedCarriageReturn)) {
                        lastMsg = lastMsg.replace(escapedCarriageReturn, "");
                    }

                    lastMsg += lineEnd;
                }

                // 发送计数加一
                this.incrementSendCount();
                // 调用底层的native方法
                return NativeJni.native_sendIonoRquest(lastMsg);
            } else {
                // A null or empty message returns -1 without being counted or sent.
                return -1;
            }

        }

        /**
         * Uses the same normalization and counting as sendIonoRequest and forwards the result to
         * native_SendGGA. A null or empty message returns -1 without being counted or sent.
         */
        protected int sendGga(String msg) {
            // 强制打印日志
            CallBackObj.printLog();

            if (null != msg && !"".equals(msg)) {
                String lastMsg = msg.trim();
                if (!lastMsg.endsWith(lineEnd)) {
                    if (lastMsg.endsWith(lineFeed)) {
                        lastMsg = lastMsg.replace(lineFeed, "");
                    }

                    if (lastMsg.endsWith(escapedLineFeed)) {
                        lastMsg = lastMsg.replace(escapedLineFeed, "");
                    }

                    if (lastMsg.endsWith(carriageReturn)) {
                        lastMsg = lastMsg.replace(carriageReturn, "");
                    }

                    if (lastMsg.endsWith(escapedCarriageReturn)) {
                        lastMsg = lastMsg.replace(escapedCarriageReturn, "");
                    }

                    lastMsg += lineEnd;
                }

                // 发送计数加一
                this.incrementSendCount();
                // 调用底层的native方法
                return NativeJni.native_SendGGA(lastMsg);
            } else {
                return -1;
            }

        }

        protected int sendEphReq(String msg) {
            // 强制打印日志
            CallBackObj.printLog();

            // The literal "NULL" is matched case-sensitively and before trimming. Like null or
            // empty input, it skips normalization and counting.
            if (null != msg && !"".equals(msg) && !"NULL".equals(msg)) {
                String lastMsg = msg.trim();
                if (!lastMsg.endsWith(lineEnd)) {
                    if (lastMsg.endsWith(lineFeed)) {
                        lastMsg = lastMsg.replace(lineFeed, "");
                    }

                    if (lastMsg.endsWith(escapedLineFeed)) {
                        lastMsg = lastMsg.replace(escapedLineFeed, "");
                    }

                    if (lastMsg.endsWith(carriageReturn)) {
                        lastMsg = lastMsg.replace(carriageReturn, "");
                    }

                    if (lastMsg.endsWith(escapedCarriageReturn)) {
                        lastMsg = lastMsg.replace(escapedCarriageReturn, "");
                    }

                    lastMsg += lineEnd;
                }

                // 发送计数加一
                this.incrementSendCount();
                // 调用底层的native方法
                return NativeJni.native_SendEphReq(lastMsg);
            } else {
                // Unlike the other send methods, rejected input still reaches native as an empty
                // string with no CRLF appended, and native's result is returned.
                return NativeJni.native_SendEphReq("");
            }

        }

        public String getSdkVersion() {
            return NativeJni.native_getSdkVersion();
        }

        protected int setDeviceId(String deviceID) {
            return NativeJni.native_SetDeviceID(deviceID);
        }

        protected int setEtprUserInfo(String userName, String password, String deviceId) {
            // trimToEmpty maps null to an empty string, so any null or blank argument returns 0
            // without calling native. Otherwise the trimmed values are forwarded; for example, " u
            // ", "p", "d" sends u, p, d.
            String user = StringUtils.trimToEmpty(userName);
            String pwd = StringUtils.trimToEmpty(password);
            String device = StringUtils.trimToEmpty(deviceId);
            if (StringUtils.isEmpty(user) || StringUtils.isEmpty(pwd) || StringUtils.isEmpty(device)) {
                return 0;
            }
            return NativeJni.native_SetEtprUserInfo(user, pwd, device);
        }

        protected int setTimeUserInfo(String userName, String password, String deviceId) {
            String user = StringUtils.trimToEmpty(userName);
            String pwd = StringUtils.trimToEmpty(password);
            String device = StringUtils.trimToEmpty(deviceId);
            if (StringUtils.isEmpty(user) || StringUtils.isEmpty(pwd) || StringUtils.isEmpty(device)) {
                return 0;
            }
            return NativeJni.native_SetTimeUserInfo(user, pwd, device);
        }

        /**
         * Follows the same rule as the user-info setters: all three keys are trimmed, and any
         * blank key returns 0 without calling native.
         */
        protected int setAkasInfo(String appKey, String aKey, String sKey) {
            String appKey2 = StringUtils.trimToEmpty(appKey);
            String aKey2 = StringUtils.trimToEmpty(aKey);
            String sKey2 = StringUtils.trimToEmpty(sKey);
            if (StringUtils.isEmpty(appKey2) || StringUtils.isEmpty(aKey2) || StringUtils.isEmpty(sKey2)) {
                return 0;
            }
            return NativeJni.native_SetAKASInfo(appKey2, aKey2, sKey2);
        }

        protected int setRtcmUserInfo(String userName, String userPwd) {
            return NativeJni.native_SetRtcmUserInfo(userName, userPwd);
        }

        protected void setRtcmFreq(int freq) {
            NativeJni.native_SetRtcmFreq(freq);
        }

        protected void setIncrementalService(int type) {
            NativeJni.native_SetIncrementalService(type);
        }

        // 设置级别
        protected void setLogThreshold(int level) {
            NativeJni.native_SetLogThreshold(level);
        }

        public String getExpireDate() {
            return NativeJni.native_GetExpireDate();
        }

        public String getFrequency() {
            return NativeJni.native_GetFrequency();
        }

        public int setMountPoint(String mountpoint) {
            // A null or empty mount point returns -1 without calling native.
            if (mountpoint == null || mountpoint.isEmpty()) {
                return -1;
            }

            return NativeJni.native_SetMountPoint(mountpoint);
        }

        public String getMountPoint() {
            return NativeJni.native_GetMountPoint();
        }

        public int setServerIp(String ip) {
            if (ip == null || ip.isEmpty()) {
                return -1;
            }

            return NativeJni.native_SetServerIP(ip);
        }

        public String getServerIp() {
            return NativeJni.native_GetServerIP();
        }

        public int setServerPort(int port) {
            return NativeJni.native_SetServerPort(port);
        }

        public int setServerPort(ServerPortEnum portEnum) {
            // A null enum code sends port 0. A non-null code is unboxed and passed to native
            // unchanged.
            int ePort = 0;
            if (portEnum.getCode() != null) {
                ePort = portEnum.getCode();
            }
            return NativeJni.native_SetServerPort(ePort);
        }

        public int getServerPort() {
            return NativeJni.native_GetServerPort();
        }

        public int setRtcmUserEpoch(String epochString, String userEpoch) {
            return NativeJni.native_SetRtcmUserEpoch(epochString, userEpoch);
        }

        public int setGridNetMode(GridNetModeEnum mode) {
            // A null code falls back to 0 here and in both sendEphRequest overloads, but to 1 in
            // setSourceNode, setEphProto and setCoorTran.
            int code = 0;
            if (mode.getCode() != null) {
                code = mode.getCode();
            }
            return NativeJni.native_SetGridNetMode(code);
        }

        public int sendEphRequest(SysScopeEnum scope, int bseq) {
            int code = 0;
            if (scope.getCode() != null) {
                code = scope.getCode();
            }
            return NativeJni.native_SendEphRequest(code, bseq);
        }

        public int sendEphRequest(SysScopeEnum scope, CmccSysEnum cmccSys) {
            int sCode = 0;
            int cCode = 0;
            // Each enum is checked separately, so a null scope code with a valid system code sends
            // (0, system code).
            if (scope.getCode() != null) {
                sCode = scope.getCode();
            }
            if (cmccSys.getCode() != null) {
                cCode = cmccSys.getCode();
            }

            return NativeJni.native_SendEphRequest(sCode, cCode);
        }

        public int setSourceNode(SourceNodeEnum node) {
            // Default of 1 when the node's code is null.
            int code = 1;
            if (node.getCode() != null) {
                code = node.getCode();
            }
            return NativeJni.native_SetSourceNode(code);
        }

        public int setEphProto(EphProtoEnum ept) {
            int code = 1;
            if (ept.getCode() != null) {
                code = ept.getCode();
            }
            return NativeJni.native_SetEphProto(code);
        }

        public int setCoorTran(CoorEnum coorEnum) {
            int code = 1;
            if (coorEnum.getCode() != null) {
                code = coorEnum.getCode();
            }
            return NativeJni.native_SetCoorTran(code);
        }

        public void stopSdk() {
            NativeJni.native_stopSdk();
        }

        public int getRtcmLength() {
            return NativeJni.native_GetRtcmLength();
        }

        public byte[] getAnsBuf() {
            return NativeJni.native_GetAnsBuf();
        }

        public long getRecvCount() {
            return NativeJni.native_GetRecvCnt();
        }

        public int getRtcmStatus() {
            return NativeJni.native_GetRtcmStatus();
        }

        // 发送计数加一
        protected void incrementSendCount() {
            // The atomic increment keeps concurrent sends from different threads from losing
            // counts.
            sendCount.incrementAndGet();
        }

        public long getSendTimes() {
            return sendCount.get();
        }

        public ICallback getCallback() {
            return sdkCallback;
        }

        public ICallback getEphCallback() {
            return ephCallback;
        }

        public TiConsumer<byte[], Integer, Integer> getConsumer() {

            return consumer;
        }

        // 获取设备唯一标识
        public String getAid() {
            // Reads NavConfig, the same source loadDeviceInfo uses for autoId, rather than asking
            // native.
            return NavConfig.getValue();
        }

        public String getUid() {
            return NativeJni.native_GetUID();
        }

        public void setEvnString(String str) {
            // A null or empty string is silently ignored, and native keeps its current environment
            // string.
            if (str != null && !str.isEmpty()) {
                NativeJni.native_SetStrEvn(str);
            }
        }

        public int getEvnMode() {
            return NativeJni.native_GetEvn();
        }

        /**
         * 加载机型信息
         */
        private static void loadDeviceInfo() {
            // These values are stored in the static fields even when the checks below skip the
            // native setup.
            manufacturer = DeviceInfo.getManufacturer();
            brand = DeviceInfo.getBrand();
            productName = DeviceInfo.getProductName();


            if (!"".isEmpty() && "".equalsIgnoreCase("HONOR")) {
                manufacturer = "HONOR";
                brand = "HONOR";
                productName = "YOR-AN00";
            }
            // When any field is empty, the manufacturer is "unknown" or the brand is "Android"
            // (both case-insensitive), nothing is pushed to native, including the autoId and HONOR
            // settings.
            if (StringUtils.isEmpty(manufacturer) || StringUtils.isEmpty(brand) || StringUtils.isEmpty(productName)
                    || StringUtils
                    .equalsIgnoreCase("unknown", manufacturer) || StringUtils.equalsIgnoreCase("Android", brand)) {
                return;
            }

            // 初始化 autoId（设备唯一标识）
            if (StringUtils.isEmpty(autoId = NavConfig.getValue())) {
                return;
            }

            // HONOR 设备需要特殊处理
            if (StringUtils.equals("HONOR", manufacturer)) {
                // Uses the enums' codes directly, without the null-code defaults that the public
                // setters apply.
                NativeJni.native_SetSourceNode(SourceNodeEnum.NODE4.getCode());
                NativeJni.native_SetServerPort(ServerPortEnum.CMCC_PORT_B.getCode());
            }

            // 设置设备信息到底层
            NativeJni.native_setMF(manufacturer);
            NativeJni.native_setBrd(brand);
            NativeJni.native_SetPrdName(productName);
            NativeJni.native_SetAutoID(autoId);
        }

        /**
         * 应用默认端口配置
         */
        private static void applyServerPortConfig() {
            // A null build setting leaves the native port as the earlier initialization left it.
            Integer portPlatform = BuildConfig.DefaultServerPort;
            if (portPlatform == null) {
                return;
            }

            int port = portPlatform.intValue();
            int portDevice;

            // 端口配置（8101, 31148）
            if (port == 8101 || port == 31148) {
                portDevice = 0;
            }
            // 端口配置（8102, 31149）
            else if (port == 8102 || port == 31149) {
                portDevice = 1;
            }
            // 端口配置（8103, 31150）
            else if (port == 8103 || port == 31150) {
                portDevice = 2;
            } else {
                return;
            }

            // This runs after loadDeviceInfo, so it replaces any port chosen in the HONOR branch.
            NativeJni.native_SetServerPort(portDevice);
        }

        /**
         * 应用默认用户配置
         */
        private static void applyDefaultUser() {
            if (!"".isEmpty()) {
                if ("".contains(",")) {
                    String[] split = "".split(",");
                    if (split == null || split.length != 2) {
                        return;
                    }
                    if (split[0] == null || split[0].isEmpty() || split[1] == null || split[1].isEmpty()) {
                        return;
                    }
                    NativeJni.native_SetRtcmUserInfo(split[0].trim(), split[1].trim());
                    NativeJni.native_IsDefaultUser(true);

                } else {
                    NativeJni.native_SetDeviceID("");
                    NativeJni.native_IsDefaultUser(true);
                }
            }
        }
    }

}
