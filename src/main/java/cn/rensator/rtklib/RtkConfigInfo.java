/*
 * Holds the connection settings for one correction source, tagged by an RtkType, with one nested
 * settings class for each kind of source. The outer Builder creates the holder with its type and
 * fills only the nested object or objects that type uses, leaving the others null. Callers read
 * them through getters and may later overwrite the mount point and coordinate system through
 * setExceptParams, which branches on the type. Radio settings are assembled with their own fluent
 * Builder, whose build() wraps that same builder instance. The toString methods print passwords
 * and secrets as the output of encryptData, not as given.
 */
package cn.rensator.rtklib;

import cn.rensator.rtklib.api.RtkType;
import cn.rensator.rtklib.utils.AesPKCS7PaddingUtil;

import java.util.Locale;
import java.util.Objects;

/**
 * A mutable holder: nothing here checks that the populated sub-config matches rtkType, so code
 * that reads a getter must pick the one that rtkType implies.
 */
public class RtkConfigInfo {


    /**
     * Set by the constructor and read by setExceptParams to decide which sub-config to update;
     * changing it later through setRtkType does not populate or clear any sub-config.
     */
    private RtkType rtkType;

    private AutoConfigInfo autoConfigInfo;
    private QxConfigInfo qxConfigInfo;
    private CmccConfigInfo cmccConfigInfo;
    private NtripConfigInfo ntripConfigInfo;
    private RadioConfigInfo radioConfigInfo;
    /**
     * Starts false and none of the Builder methods change it; only setAutoMode does.
     */
    private boolean isAutoMode = false;
    /**
     * Starts as an empty string rather than null, so getExceptMountPoint returns "" until
     * setExceptParams runs.
     */
    private String exceptMountPoint = "";

    /**
     * Set only through setStationInfo; it takes part in equals and hashCode like the sub-configs.
     */
    private RtcmStationInfo stationInfo = null;

    public RtcmStationInfo getStationInfo() {
        return stationInfo;
    }

    public void setStationInfo(RtcmStationInfo stationInfo) {
        this.stationInfo = stationInfo;
    }

    /**
     * Settings for the AUTO type: a device id plus a latitude and longitude position.
     */
    public static class AutoConfigInfo{

        public String deviceId;

        public double lat;

        public double lng;

        /**
         * Defaults to CGCS2000 for the three- and four-argument constructors; the five-argument
         * constructor replaces it, even with null.
         */
        public RtkCoordSysEnum coordSysEnum = RtkCoordSysEnum.CGCS2000;

        /**
         * Stays empty when the three-argument constructor is used.
         */
        public String expectMountPoint = "";


        public AutoConfigInfo(String deviceId, double lat, double lng) {
            this.deviceId = deviceId;
            this.lat = lat;
            this.lng = lng;
        }

        public AutoConfigInfo(String deviceId, double lat, double lng,String expectMountPoint) {
            this.deviceId = deviceId;
            this.lat = lat;
            this.lng = lng;
            this.expectMountPoint = expectMountPoint;
        }

        public AutoConfigInfo(String deviceId, double lat, double lng, String expectMountPoint, RtkCoordSysEnum coordSysEnum) {
            this.deviceId = deviceId;
            this.lat = lat;
            this.lng = lng;
            this.expectMountPoint = expectMountPoint;
            this.coordSysEnum = coordSysEnum;
        }

        @Override
        public String toString() {
            // coordSysEnum is left out of this text, so two instances that differ only in
            // coordinate system print the same.
            return "AutoConfigInfo{" +
                    "deviceId='" + deviceId + '\'' +
                    ", lat=" + lat +
                    ", lng=" + lng +
                    ", expectMountPoint='" + expectMountPoint + '\'' +
                    '}';
        }
    }

    /**
     * Settings for the QX type; the constructor leaves coordSysEnum null until setExceptParams
     * assigns it.
     */
    public static class QxConfigInfo{

        public String deviceId;
        public String deviceType;
        public String keyType;
        public String key;
        public String secret;

        public RtkCoordSysEnum coordSysEnum;

        public QxConfigInfo(String deviceId, String deviceType, String keyType, String key, String secret) {
            this.deviceId = deviceId;
            this.deviceType = deviceType;
            this.keyType = keyType;
            this.key = key;
            this.secret = secret;
        }

        @Override
        public String toString() {
            // The key is printed as given, while the secret is replaced by the output of
            // encryptData.
            return "QxConfigInfo{" +
                    "deviceId='" + deviceId + '\'' +
                    ", deviceType='" + deviceType + '\'' +
                    ", keyType=" + keyType +
                    ", key='" + key + '\'' +
                    ", secret='" + AesPKCS7PaddingUtil.INSTANCE.encryptData(secret) + '\'' +
                    '}';
        }
    }

    public static class CmccConfigInfo{

        /**
         * Leaves every field null apart from authType, which keeps its initializer value.
         */
        public CmccConfigInfo() {
        }

        /**
         * This constructor never touches authType, so it keeps "cmcc_time_pool".
         */
        public CmccConfigInfo(String deviceId, String serverHost, RtkCoordSysEnum coordSysEnum, String mountPoint, String userName, String password) {
            this.deviceId = deviceId;
            this.serverHost = serverHost;
            this.coordSysEnum = coordSysEnum;
            this.mountPoint = mountPoint;
            this.userName = userName;
            this.password = password;
        }

        public CmccConfigInfo(String deviceId, String serverHost, RtkCoordSysEnum coordSysEnum, String mountPoint, String userName, String password, String type) {
            this.deviceId = deviceId;
            this.serverHost = serverHost;
            this.coordSysEnum = coordSysEnum;
            this.mountPoint = mountPoint;
            this.userName = userName;
            this.password = password;
            // For example, null, "" and "  " all give "cmcc_time_pool", while "NTRIP" gives
            // "ntrip"; Locale.ROOT keeps the lowercasing independent of the device locale.
            if (type == null || type.trim().equals("")) {
                this.authType = "cmcc_time_pool";
            }else {
                this.authType = type.toLowerCase(Locale.ROOT);
            }
        }

        /**
         * Field initializers run before the constructor body, so the seven-argument constructor's
         * assignment overrides this default.
         */
        public String authType = "cmcc_time_pool";
        public String deviceId;
        public String serverHost;
        public RtkCoordSysEnum coordSysEnum;
        public String mountPoint;
        public String userName;
        public String password;

        @Override
        public String toString() {
            return "CmccConfigInfo{" +
                    "deviceId='" + deviceId + '\'' +
                    ", serverHost='" + serverHost + '\'' +
                    ", serverPort=" + coordSysEnum +
                    ", mountPoint='" + mountPoint + '\'' +
                    ", userName='" + userName + '\'' +
                    ", password='" + AesPKCS7PaddingUtil.INSTANCE.encryptData(password) + '\'' +
                    '}';
        }
    }

    /**
     * Plain host, port, mount point and credentials, used by both the NTRIP and the HD types.
     */
    public static class NtripConfigInfo{

        public NtripConfigInfo() {
        }

        public NtripConfigInfo(String serverHost, int serverPort, String mountPoint, String userName, String password) {
            this.serverHost = serverHost;
            this.serverPort = serverPort;
            this.mountPoint = mountPoint;
            this.userName = userName;
            this.password = password;
        }

        public String serverHost;
        /**
         * Zero when the no-argument constructor is used.
         */
        public int serverPort;
        public String mountPoint;
        public String userName;
        public String password;

        @Override
        public String toString() {
            return "NtripConfigInfo{" +
                    "serverHost='" + serverHost + '\'' +
                    ", serverPort=" + serverPort +
                    ", mountPoint='" + mountPoint + '\'' +
                    ", userName='" + userName + '\'' +
                    ", password='" + AesPKCS7PaddingUtil.INSTANCE.encryptData(password) + '\'' +
                    '}';
        }
    }



    /**
     * Wraps a radio Builder and adds no fields of its own.
     */
    public static class RadioConfigInfo {

        /**
         * Holds the builder instance itself, so setter calls made on that builder after build()
         * also change this config.
         */
        public Builder builder;
        public RadioConfigInfo(Builder builder){

            this.builder = builder;
        }

        /**
         * Leaves builder null; RtkConfigInfo.equals then skips its builder comparison.
         */
        public RadioConfigInfo() {
        }

        @Override
        public String toString() {
            return "RadioConfigInfo{" +
                    "builder=" + builder +
                    '}';
        }

        /**
         * Fluent setter chain: each setter returns this, so calls can be chained before build().
         */
        public static final class Builder {
            /**
             * Defaults: type LR, channel 0, serial port /dev/ttyMSM2, sky and config baud rates
             * 9600, and receive baud rate 115200.
             */
            public RadioType radioType = RadioType.LR;
            public int radioChannel = 0;
            public String serialPortPath = "/dev/ttyMSM2";
            public int skyBaudRate = 9600;
            public int configBaudRate = 9600;
            public int recvBaudRate = 115200;
            /**
             * No initializers, so radioRate starts at 0.0 and prt and version start as null.
             */
            public float radioRate;
            public String prt;
            public String version;
            public Builder setRadioType(RadioType radioType) {
                this.radioType = radioType;
                return this;
            }
            public Builder setRadioChannel(int radioChannel) {
                this.radioChannel = radioChannel;
                return this;
            }
            public Builder setSerialPortPath(String serialPortPath) {
                this.serialPortPath = serialPortPath;
                return this;
            }
            public Builder setConfigBaudRate(int configBaudRate) {
                this.configBaudRate = configBaudRate;
                return this;
            }

            public Builder setSkyBaudRate(int skyBaudRate) {
                this.skyBaudRate = skyBaudRate;
                return this;
            }

            public Builder setRecvBaudRate(int recvBaudRate) {
                this.recvBaudRate = recvBaudRate;
                return this;
            }

            public Builder setRadioRate(float radioRate) {
                this.radioRate = radioRate;
                return this;
            }

            public Builder setPrt(String prt) {
                this.prt = prt;
                return this;
            }

            public Builder setVersion(String version) {
                this.version = version;
                return this;
            }

            /**
             * Passes this builder, not a copy, into the new config.
             */
            public RadioConfigInfo build() {
                return new RadioConfigInfo(this);
            }

            @Override
            public String toString() {
                return "Builder{" +
                        "radioType=" + radioType +
                        ", radioChannel=" + radioChannel +
                        ", serialPortPath='" + serialPortPath + '\'' +
                        ", configBaudRate=" + configBaudRate +
                        ", recvBaudRate=" + recvBaudRate +
                        ", radioRate=" + radioRate +
                        ", prt='" + prt + '\'' +
                        ", version='" + version + '\'' +
                        ", skyBaudRate=" + skyBaudRate +
                        '}';
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Builder builder = (Builder) o;
                // All nine fields must match; Float.compare treats NaN as equal to NaN and 0.0 as
                // different from -0.0, unlike the == operator.
                return radioChannel == builder.radioChannel && Float.compare(radioRate, builder.radioRate) == 0 && skyBaudRate == builder.skyBaudRate && configBaudRate == builder.configBaudRate && recvBaudRate == builder.recvBaudRate && radioType == builder.radioType && Objects.equals(prt, builder.prt) && Objects.equals(version, builder.version) && Objects.equals(serialPortPath, builder.serialPortPath);
            }

            @Override
            public int hashCode() {
                // Hashes the same nine fields that equals compares, keeping the two consistent.
                return Objects.hash(radioType, radioChannel, radioRate, prt, version, serialPortPath, skyBaudRate, configBaudRate, recvBaudRate);
            }
        }
    }

    /**
     * Holds no state, so one instance can create any number of configs; each method returns a new
     * RtkConfigInfo.
     */
    public static class Builder{

        public RtkConfigInfo buildAutoRtk(String deviceId,double lat,double lng){
            // Only autoConfigInfo is filled; the other sub-configs stay null.
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.AUTO);

            AutoConfigInfo autoConfigInfo = new AutoConfigInfo(deviceId,lat,lng);

            rtkConfigInfo.autoConfigInfo = autoConfigInfo;

            return rtkConfigInfo;
        }

        public RtkConfigInfo buildAutoRtk(String deviceId,double lat,double lng,String expectMountPoint){
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.AUTO);

            AutoConfigInfo autoConfigInfo = new AutoConfigInfo(deviceId,lat,lng,expectMountPoint);

            rtkConfigInfo.autoConfigInfo = autoConfigInfo;

            return rtkConfigInfo;
        }

        public RtkConfigInfo buildAutoRtk(String deviceId,double lat,double lng,String expectMountPoint,RtkCoordSysEnum coordSysEnum){
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.AUTO);

            AutoConfigInfo autoConfigInfo = new AutoConfigInfo(deviceId,lat,lng,expectMountPoint,coordSysEnum);

            rtkConfigInfo.autoConfigInfo = autoConfigInfo;

            return rtkConfigInfo;
        }

        public RtkConfigInfo buildQxRtk(String deviceId,String deviceType,String keyType,String key,String secret){
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.QX);

            QxConfigInfo qxConfigInfo = new QxConfigInfo(deviceId,deviceType,keyType,key,secret);

            rtkConfigInfo.qxConfigInfo = qxConfigInfo;

            return rtkConfigInfo;
        }

        /**
         * Always uses CGCS2000 and the six-argument constructor, so authType stays
         * "cmcc_time_pool".
         */
        public RtkConfigInfo buildCmccRtk(String deviceId,String serverHost,String mountPoint,String userName,String password){
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.CMCC);

            CmccConfigInfo cmccConfigInfo = new CmccConfigInfo(deviceId,serverHost,RtkCoordSysEnum.CGCS2000,mountPoint,userName,password);

            rtkConfigInfo.cmccConfigInfo = cmccConfigInfo;

            return rtkConfigInfo;
        }

        /**
         * The type becomes authType, lowercased, with "cmcc_time_pool" for a blank one. Switching
         * on a null cmccCoordSys throws NullPointerException.
         */
        public RtkConfigInfo buildCmccRtk(String deviceId,String serverHost,String cmccCoordSys,String mountPoint,String userName,String password,String type){
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.CMCC);

            RtkCoordSysEnum coordSysEnum = RtkCoordSysEnum.CGCS2000;

            // Case-sensitive match: "WGS84" or "CMCC_PORT_B" select WGS84, while any other text,
            // such as "wgs84", keeps CGCS2000.
            switch (cmccCoordSys){
                case "WGS84":
                case "CMCC_PORT_B":
                    coordSysEnum = RtkCoordSysEnum.WGS84;
            }

            CmccConfigInfo cmccConfigInfo = new CmccConfigInfo(deviceId,serverHost,coordSysEnum,mountPoint,userName,password,type);

            rtkConfigInfo.cmccConfigInfo = cmccConfigInfo;

            return rtkConfigInfo;
        }

        /**
         * Uses the NTRIP type and fills only ntripConfigInfo.
         */
        public RtkConfigInfo buildCorsRtk(String serverHost,int serverPort,String mountPoint,String userName,String password){
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.NTRIP);

            NtripConfigInfo ntripConfigInfo = new NtripConfigInfo(serverHost,serverPort,mountPoint,userName,password);

            rtkConfigInfo.ntripConfigInfo = ntripConfigInfo;

            return rtkConfigInfo;
        }

        /**
         * The HD type is the only one that fills two sub-configs: the network caster settings and
         * the radio settings.
         */
        public RtkConfigInfo buildHdRtk(String serverHost, int serverPort, String mountPoint, String userName, String password,
                                        RadioConfigInfo radioConfigInfo){
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.HD);

            NtripConfigInfo ntripConfigInfo = new NtripConfigInfo(serverHost,serverPort,mountPoint,userName,password);

            rtkConfigInfo.ntripConfigInfo = ntripConfigInfo;

            rtkConfigInfo.radioConfigInfo = radioConfigInfo;

            return rtkConfigInfo;
        }

        /**
         * radioConfigInfo is stored as given, even when it is null.
         */
        public RtkConfigInfo buildRadioRtk(RadioConfigInfo radioConfigInfo){
            RtkConfigInfo rtkConfigInfo = new RtkConfigInfo(RtkType.RADIO);

            rtkConfigInfo.radioConfigInfo = radioConfigInfo;

            return rtkConfigInfo;
        }

    }


    /**
     * Leaves every sub-config null; the Builder methods assign the ones that the type needs.
     */
    public RtkConfigInfo(RtkType rtkType) {
        this.rtkType = rtkType;
    }

    public RtkType getRtkType() {
        return rtkType;
    }

    public boolean isAutoMode() {
        return isAutoMode;
    }

    /**
     * Only this flag changes; no sub-config is touched.
     */
    public void setAutoMode(boolean autoMode) {
        isAutoMode = autoMode;
    }

    public AutoConfigInfo getAutoConfigInfo() {
        return autoConfigInfo;
    }

    public void setAutoConfigInfo(AutoConfigInfo autoConfigInfo) {
        this.autoConfigInfo = autoConfigInfo;
    }

    public QxConfigInfo getQxConfigInfo() {
        return qxConfigInfo;
    }

    public CmccConfigInfo getCmccConfigInfo() {
        return cmccConfigInfo;
    }

    public NtripConfigInfo getNtripConfigInfo() {
        return ntripConfigInfo;
    }

    public RadioConfigInfo getRadioConfigInfo() {
        return radioConfigInfo;
    }

    public void setQxConfigInfo(QxConfigInfo qxConfigInfo) {
        this.qxConfigInfo = qxConfigInfo;
    }

    public void setCmccConfigInfo(CmccConfigInfo cmccConfigInfo) {
        this.cmccConfigInfo = cmccConfigInfo;
    }

    public void setNtripConfigInfo(NtripConfigInfo ntripConfigInfo) {
        this.ntripConfigInfo = ntripConfigInfo;
    }

    public void setRadioConfigInfo(RadioConfigInfo radioConfigInfo) {
        this.radioConfigInfo = radioConfigInfo;
    }

    public String getExceptMountPoint() {
        return exceptMountPoint;
    }

    /**
     * For CMCC the mount point and coordinate system overwrite cmccConfigInfo, and for QX only the
     * coordinate system is set. Any other type only records exceptMountPoint. A CMCC or QX config
     * whose matching sub-config is null throws NullPointerException here.
     */
    public void setExceptParams(String exceptMountPoint,String coordSys){
        this.exceptMountPoint = exceptMountPoint;
        if (rtkType == RtkType.CMCC){
            cmccConfigInfo.mountPoint = exceptMountPoint;
            // The same coordSys text is mapped through RtkCoordSysEnum.getRtkCoordSysEnum in both
            // branches.
            cmccConfigInfo.coordSysEnum = RtkCoordSysEnum.getRtkCoordSysEnum(coordSys);
        }else if(rtkType == RtkType.QX){
            qxConfigInfo.coordSysEnum = RtkCoordSysEnum.getRtkCoordSysEnum(coordSys);
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RtkConfigInfo that = (RtkConfigInfo) o;

        // None of the nested config classes except the radio Builder override equals, so
        // sub-configs match only when both sides hold the same instance or both hold null.
        // exceptMountPoint is not compared.
        return isAutoMode == that.isAutoMode && rtkType == that.rtkType &&
                Objects.equals(autoConfigInfo, that.autoConfigInfo) &&
                Objects.equals(qxConfigInfo, that.qxConfigInfo) &&
                Objects.equals(cmccConfigInfo, that.cmccConfigInfo) &&
                Objects.equals(ntripConfigInfo, that.ntripConfigInfo) &&
                Objects.equals(radioConfigInfo, that.radioConfigInfo) &&
                Objects.equals(stationInfo, that.stationInfo) &&
                (radioConfigInfo == null || Objects.equals(radioConfigInfo.builder, that.radioConfigInfo.builder));
    }

    /**
     * Changing the type here affects which branch setExceptParams takes later.
     */
    public void setRtkType(RtkType rtkType) {
        this.rtkType = rtkType;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals apart from the radio builder, which is already reached
        // through radioConfigInfo; exceptMountPoint is left out, as in equals.
        return Objects.hash(rtkType
                , autoConfigInfo,qxConfigInfo, cmccConfigInfo,
                ntripConfigInfo, radioConfigInfo, isAutoMode
        , stationInfo);
    }

    @Override
    public String toString() {
        // exceptMountPoint appears under the label "mo"; nested passwords and secrets print
        // through each sub-config's own toString.
        return "RtkConfigInfo{" +
                "rtkType=" + rtkType +
                ", autoConfigInfo=" + autoConfigInfo +
                ", qxConfigInfo=" + qxConfigInfo +
                ", cmccConfigInfo=" + cmccConfigInfo +
                ", ntripConfigInfo=" + ntripConfigInfo +
                ", radioConfigInfo=" + radioConfigInfo +
                ", isAutoMode=" + isAutoMode +
                ", mo='" + exceptMountPoint + '\'' +
                ", stationInfo=" + stationInfo +
                '}';
    }
}
