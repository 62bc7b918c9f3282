/*
 * Holds connection credentials of two kinds, each tagged with an int type. The base class keeps
 * only the tag. NtripAccount carries a host, port, amountPoint and login, while QxAccount carries
 * a device identity, an app key and secret, and the SDK's KeyType. Both subclass constructors take
 * the tag as a parameter and pass it straight to the base class without checking it against the
 * subclass, so the tag and the runtime class can disagree.
 */
package cn.rensator.rtklib.api;

import com.qxwz.sdk.types.KeyType;

public class RtkAccountInfo {

    /**
     * These are the values expected in type. Nothing enforces them, so new NtripAccount(TYPE_QX,
     * ...) compiles and getType then returns 2.
     */
    public static final int TYPE_NTRIP = 1;
    public static final int TYPE_QX = 2;

    protected int type;

    public RtkAccountInfo(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * A mutable credential set: every field has a setter, so any value can change after
     * construction, including the port, which has no range check.
     */
    public static class NtripAccount extends RtkAccountInfo {
        private String host;
        private int port;
        private String amountPoint;
        private String username;
        private String password;

        @Override
        public String toString() {
            // Prints every field as stored, with string values wrapped in single quotes; a null
            // field appears as the text null.
            return "NtripAccount{" +
                    "host='" + host + '\'' +
                    ", port=" + port +
                    ", amountPoint='" + amountPoint + '\'' +
                    ", username='" + username + '\'' +
                    ", password='" + password + '\'' +
                    '}';
        }

        public NtripAccount(int type, String host, int port, String amountPoint, String username, String password) {
            super(type);
            this.host = host;
            this.port = port;
            this.amountPoint = amountPoint;
            this.username = username;
            this.password = password;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getAmountPoint() {
            return amountPoint;
        }

        public void setAmountPoint(String amountPoint) {
            this.amountPoint = amountPoint;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * Unlike NtripAccount, these fields are set only through the constructor and there are no
     * setters, so changing a credential means building a new instance.
     */
    public static class QxAccount extends RtkAccountInfo {
        private String deviceId;
        private String deviceType;
        private String appKey;
        private String appSecret;
        private KeyType sdkKeyType;

        /**
         * Every argument is stored as given; neither a null sdkKeyType nor empty strings are
         * rejected here.
         */
        public QxAccount(int type, String deviceId, String deviceType, String appKey, String appSecret, KeyType sdkKeyType) {
            super(type);
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.sdkKeyType = sdkKeyType;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDeviceType() {
            return deviceType;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getAppSecret() {
            return appSecret;
        }

        public KeyType getSdkKeyType() {
            return sdkKeyType;
        }

        @Override
        public String toString() {
            return "QxAccount{" +
                    "deviceId='" + deviceId + '\'' +
                    ", deviceType='" + deviceType + '\'' +
                    ", appKey='" + appKey + '\'' +
                    ", appSecret='" + appSecret + '\'' +
                    ", sdkKeyType=" + sdkKeyType +
                    '}';
        }
    }
}
