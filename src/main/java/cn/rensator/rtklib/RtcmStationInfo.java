/*
 * Holds one station of a self-organised network: position, receiver and radio type, board and fix
 * status, satellite count and two NetInfo link records. State comes either from setters or from
 * merge(), which unpacks a MAVLink custom-command payload byte by byte in a fixed order. Identity
 * for equals and hashCode rests only on station id, receiver type and radio type, so entries with
 * different positions or aliases still compare equal. copy() overwrites one instance from another,
 * optionally keeping the local numeric id.
 */
package cn.rensator.rtklib;

import cn.rensator.rtklib.receiver.MAVLink2.Cors.msg_custom_command_data48;
import cn.rensator.rtklib.receiver.MAVLink2.Messages.MAVLinkPayload;

import java.util.Objects;

/**
 * <p>
 * 描述：自组网站信息类。
 * <p>
 * 详细：构建自组网中的一个站。
 * <p>
 */
public class RtcmStationInfo {

    public int searchType;
    /**
     * Numeric id kept apart from stationId; it takes no part in equals or hashCode, and
     * copy(other, false) leaves it unchanged.
     */
    public long id;
    /**
     * Starts as the empty string; merge sets it to the lowercase hex form of a 32-bit value, e.g.
     * 305419896 gives "12345678".
     */
    private String stationId = "";
    private String alias = "";
    private double lat;

    private double lng;

    private double alt;

    private ReceiverType receiverType = ReceiverType.None;
    private RadioType radioType = RadioType.None;
    private int radioChannel;
    private int fixType;
    private int workMode;
    private short loraPower;
    private int gnssBoard;
    private short satNum;
    /**
     * Filled only through setDistance, never by merge; getDistance caps it while getRealDistance
     * returns it as stored.
     */
    private double distance;
    private double angle;

    private short toppleFlag;
    private NetInfo netInfo1;
    private NetInfo netInfo2;
    private long fieldId;


    /**
     * Status of one link, decoded in merge from a single 32-bit word.
     */
    public static class NetInfo {
        public String imsi;
        public boolean isReady;

        public short pingCount;

        @Override
        public String toString() {
            return "NetInfo{" +
                    "imsi='" + imsi + '\'' +
                    ", isReady=" + isReady +
                    ", pingCount=" + pingCount +
                    '}';
        }
    }

    /**
     * Reads a 33-byte station report. Each element of data.data is pushed as an unsigned byte,
     * then fields are read back in a fixed order, so reordering or removing any read shifts every
     * later field. id, alias, radioChannel, distance, angle and fieldId are left as they were.
     */
    public void merge(msg_custom_command_data48 data) {
        // Fresh NetInfo objects replace the old ones, so a NetInfo obtained earlier from a getter
        // keeps its old values.
        netInfo1 = new NetInfo();
        netInfo2 = new NetInfo();
        MAVLinkPayload mavLinkPayload = new MAVLinkPayload(data.data.length);
        for (short item : data.data) {
            mavLinkPayload.putUnsignedByte(item);
        }
        this.stationId = Long.toHexString(mavLinkPayload.getUnsignedInt());
        // Coordinates arrive as signed integers in units of 1e-7, e.g. 301234567 becomes
        // 30.1234567; altitude uses 1e-4, so 84000 becomes 8.4.
        this.lat = mavLinkPayload.getInt() / 1E7;
        this.lng = mavLinkPayload.getInt() / 1E7;
        this.alt = mavLinkPayload.getInt() / 1E4;
        short model = mavLinkPayload.getUnsignedByte();
        // The high nibble selects the receiver type: 0 gives AutoRadio, 1 gives AutoStation, and
        // any other code keeps the current type. The low nibble is the work mode, so 0x13 gives
        // AutoStation with work mode 3.
        short receiverCode = (short) ((model >> 4) & 0xf);
        if (receiverCode == 0) {
            this.receiverType = ReceiverType.AutoRadio;
        } else if (receiverCode == 1) {
            this.receiverType = ReceiverType.AutoStation;
        }
        // Radio type is set to LR here whatever the payload holds.
        this.radioType = RadioType.LR;
        this.workMode = model & 0xf;
        this.loraPower = mavLinkPayload.getUnsignedByte();
        int state = mavLinkPayload.getUnsignedByte();
        // The state byte splits the same way: 0x24 gives gnssBoard 2 and fixType 4.
        this.gnssBoard = (state >> 4) & 0xf;
        this.fixType = state & 0xf;
        this.satNum = mavLinkPayload.getUnsignedByte();
        long netInfo = mavLinkPayload.getUnsignedInt();
        // Bits 31-16 become the imsi text in decimal, bits 15-8 mark ready only when exactly 1,
        // and bits 7-0 are the ping count; e.g. 0x00120105 gives imsi "18", ready, ping count 5.
        this.netInfo1.imsi = String.valueOf((netInfo >> 16) & 0xffff);
        this.netInfo1.isReady = ((netInfo >> 8) & 0xff) == 1;
        this.netInfo1.pingCount = (short) (netInfo & 0xff);

        netInfo = mavLinkPayload.getUnsignedInt();
        this.netInfo2.imsi = String.valueOf((netInfo >> 16) & 0xffff);
        this.netInfo2.isReady = ((netInfo >> 8) & 0xff) == 1;
        this.netInfo2.pingCount = (short) (netInfo & 0xff);
        // skip an unused 4-byte field
        mavLinkPayload.getUnsignedInt();

        // The final byte of the report, read after the skipped word.
        this.toppleFlag = mavLinkPayload.getUnsignedByte();
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getAlt() {
        return alt;
    }

    public void setAlt(double alt) {
        this.alt = alt;
    }

    public double getAngle() {
        return angle;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public short getLoraPower() {
        return loraPower;
    }

    public void setLoraPower(short loraPower) {
        this.loraPower = loraPower;
    }

    public int getGnssBoard() {
        return gnssBoard;
    }

    public void setGnssBoard(int gnssBoard) {
        this.gnssBoard = gnssBoard;
    }

    public int getFixType() {
        return fixType;
    }

    public void setFixType(int fixType) {
        this.fixType = fixType;
    }

    public short getSatNum() {
        return satNum;
    }

    public void setSatNum(short satNum) {
        this.satNum = satNum;
    }

    public short getToppleFlag() {
        return toppleFlag;
    }

    public void setToppleFlag(short toppleFlag) {
        this.toppleFlag = toppleFlag;
    }

    public NetInfo getNetInfo1() {
        return netInfo1;
    }

    public void setNetInfo1(NetInfo netInfo1) {
        this.netInfo1 = netInfo1;
    }

    public NetInfo getNetInfo2() {
        return netInfo2;
    }

    public void setNetInfo2(NetInfo netInfo2) {
        this.netInfo2 = netInfo2;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Caps the reported value at 100000 and reports 100000 for every AutoQx receiver: 500 gives
     * 500, 150000 gives 100000. Because the test is written as !(distance > 100000), a NaN
     * distance passes through unchanged.
     */
    public double getDistance() {
        if (this.receiverType != ReceiverType.AutoQx && !(this.distance > 100000)) {
            return this.distance;
        } else {
            return 100000;
        }
    }

    public double getRealDistance() {
        return this.distance;
    }

    public String getStationId() {
        return stationId;
    }

    public RtcmStationInfo setStationId(String stationId) {
        this.stationId = stationId;
        return this;
    }

    public int getRadioChannel() {
        return radioChannel;
    }

    public RtcmStationInfo setRadioChannel(int radioChannel) {
        this.radioChannel = radioChannel;
        return this;
    }

    public RtcmStationInfo setDistance(double distance) {
        this.distance = distance;
        return this;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public ReceiverType getReceiverType() {
        return receiverType;
    }

    public RtcmStationInfo setReceiverType(ReceiverType receiverType) {
        this.receiverType = receiverType;
        return this;
    }

    public RadioType getRadioType() {
        return radioType;
    }

    public RtcmStationInfo setRadioType(RadioType radioType) {
        this.radioType = radioType;
        return this;
    }

    /**
     * AutoQx counts as an auto station but not as a radio station; ManualRadio is the reverse.
     */
    public boolean isAutoStation() {
        return this.receiverType == ReceiverType.AutoStation || this.receiverType == ReceiverType.AutoRadio || this.receiverType == ReceiverType.AutoQx;
    }

    /**
     * AutoStation and AutoRadio appear in both this check and isAutoStation, so those two types
     * satisfy both.
     */
    public boolean isRadioStation() {
        return this.receiverType == ReceiverType.AutoStation || this.receiverType == ReceiverType.AutoRadio || this.receiverType == ReceiverType.ManualRadio;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RtcmStationInfo that = (RtcmStationInfo) o;
        return this.receiverType == that.receiverType
                && this.radioType == that.radioType
                && this.stationId.equals(that.stationId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stationId, receiverType, radioType);
    }

    @Override
    public String toString() {
        return "RtcmStationInfo{" +
                "id=" + id +
                ", stationId='" + stationId + '\'' +
                ", alias='" + alias + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", alt=" + alt +
                ", receiverType=" + receiverType +
                ", radioType=" + radioType +
                ", radioChannel=" + radioChannel +
                ", fixType=" + fixType +
                ", workMode=" + workMode +
                ", loraPower=" + loraPower +
                ", gnssBoard=" + gnssBoard +
                ", satNum=" + satNum +
                ", distance=" + distance +
                ", angle=" + angle +
                ", netInfo1=" + netInfo1 +
                ", netInfo2=" + netInfo2 +
                '}';
    }

    /**
     * Same as copy(other, true), so the numeric id is taken too.
     */
    public void copy(RtcmStationInfo other) {
        copy(other, true);
    }

    /**
     * Field-by-field overwrite; the two NetInfo objects are shared with other rather than
     * duplicated, and searchType, toppleFlag and fieldId are not copied.
     */
    public void copy(RtcmStationInfo other, boolean isCopyId) {
        if (isCopyId) {
            this.id = other.id;
        }
        this.stationId = other.stationId;
        this.alias = other.alias;
        this.lat = other.lat;
        this.lng = other.lng;
        this.alt = other.alt;
        this.receiverType = other.receiverType;
        this.radioType = other.radioType;
        this.radioChannel = other.radioChannel;
        this.fixType = other.fixType;
        this.workMode = other.workMode;
        this.loraPower = other.loraPower;
        this.gnssBoard = other.gnssBoard;
        this.satNum = other.satNum;
        this.distance = other.distance;
        this.angle = other.angle;
        this.netInfo1 = other.netInfo1;
        this.netInfo2 = other.netInfo2;
    }

    /**
     * Set only through setFieldId; merge and copy never change it.
     */
    public long getFieldId() {
        return fieldId;
    }

    public void setFieldId(long fieldId) {
        this.fieldId = fieldId;
    }
}
