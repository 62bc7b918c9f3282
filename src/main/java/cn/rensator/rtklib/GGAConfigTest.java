/*
 * Builds one NMEA GGA position sentence from values held in a Builder: the Builder's setters fill
 * in fields over their defaults, build() wraps that Builder, and toGGA() joins the fields with
 * commas, stamps the current UTC time, appends a checksum and ends with CR LF. The built object
 * keeps a reference to the Builder rather than a snapshot, so setters called after build() still
 * change what later toGGA() calls produce.
 */
package cn.rensator.rtklib;

import cn.rensator.rtklib.utils.StringUtil;

public class GGAConfigTest {

    private Builder builder;

    public GGAConfigTest(Builder builder) {
        this.builder = builder;
    }

    /**
     * Field order follows the GGA layout: time, latitude, hemisphere, longitude, hemisphere, fix
     * quality, satellite count, accuracy, altitude. The time is read at each call, so two calls on
     * the same object can give different sentences.
     */
    public String toGGA() {
        StringBuilder sb = new StringBuilder();
        sb.append(builder.ggaFormat).append(",");
        sb.append(StringUtil.getGgaUtcTime()).append(",");
        sb.append(StringUtil.formatLatlng(builder.lat)).append(",");
        sb.append(builder.latType).append(",");
        sb.append(StringUtil.formatLatlng(builder.lng)).append(",");
        sb.append(builder.lngType).append(",");
        sb.append(builder.locationQuality).append(",");
        sb.append(builder.satelliteNum).append(",");
        sb.append(builder.accuracy).append(",");
        sb.append(builder.sealLevel);
        // Closes with the altitude unit, an empty geoid separation, its unit and two empty
        // trailing fields; none of these come from the Builder.
        sb.append(",M,,M,,");
        sb.append("*");
        // The checksum helper is given the whole text built so far, leading format text and
        // asterisk included, and its result goes after the asterisk.
        sb.append(StringUtil.CalculateChecksum(sb.toString()));
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Defaults describe a north/east fix of quality 1 at 0,0 with 31 satellites, so lat and lng
     * must be set for a real position.
     */
    public static final class Builder {
        private String ggaFormat = "$GPGGA";
        private String UtcTime;
        private double lat;
        private String latType = "N";
        private double lng;
        private String lngType = "E";
        private int locationQuality = 1;
        private int satelliteNum = 31;
        private double accuracy = 1.2;
        private double sealLevel = 8.4;

        public Builder setGgaFormat(String ggaFormat) {
            this.ggaFormat = ggaFormat;
            return this;
        }

        public Builder setLat(double lat) {
            this.lat = lat;
            return this;
        }

        public Builder setLatType(String latType) {
            this.latType = latType;
            return this;
        }

        public Builder setLng(double lng) {
            this.lng = lng;
            return this;
        }

        public Builder setLngType(String lngType) {
            this.lngType = lngType;
            return this;
        }

        public Builder setLocationQuality(int locationQuality) {
            this.locationQuality = locationQuality;
            return this;
        }

        public Builder setSatelliteNum(int satelliteNum) {
            this.satelliteNum = satelliteNum;
            return this;
        }

        public Builder setAccuracy(double accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public Builder setSealLevel(double sealLevel) {
            this.sealLevel = sealLevel;
            return this;
        }


        public GGAConfigTest build() {
            return new GGAConfigTest(this);
        }
    }
}
