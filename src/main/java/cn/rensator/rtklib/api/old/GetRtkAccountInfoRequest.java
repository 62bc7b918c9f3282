/*
 * Holds the parameters of an account-info request for the old API, with the supported service list
 * flattened into one comma-separated string at construction. The short constructor delegates to
 * the full one with fixed defaults for the version mode, flags, board type, mode and supported
 * list.
 */
package cn.rensator.rtklib.api.old;

/**
 * The getrtkaccountinfo request class of old API.
 */
public class GetRtkAccountInfoRequest {

    /**
     * Default supported list used by the three-argument constructor, joined into the support field
     * in this order.
     */
    private final static String[] cors_support = new String[]{ "qx5_dsk", "qx_dsk", "qx_ak", "cmcc_sdk", "CMCC_TIME_POOL" };

    private String deviceId;
    private String versionMode;
    private double lat;
    private double lng;
    private boolean tempDeviceMode;
    private boolean dsk;
    private String boardtype;
    private String mode;
    private String support;

    public GetRtkAccountInfoRequest(String deviceId, double lat, double lng){
        // Both boolean flags default to true.
        this(deviceId, "version3", lat, lng, true, true, cors_support, "906B", "version5");
    }
    public GetRtkAccountInfoRequest(String deviceId, String versionMode, double lat, double lng, boolean tempDeviceMode, boolean dsk, String[] supportedCors, String boardtype, String mode){
        this.deviceId = deviceId;
        this.versionMode = versionMode;
        this.lat = lat;
        this.lng = lng;
        this.tempDeviceMode = tempDeviceMode;
        this.dsk = dsk;
        this.boardtype = boardtype;
        this.mode = mode;
        // Joins the entries with commas and no trailing separator, so {"a","b"} becomes "a,b" and
        // an empty array gives an empty string; a null array throws NullPointerException.
        StringBuilder stringBuilder = new StringBuilder();
        for(int i = 0; i < supportedCors.length; i ++){
            if(i != 0) stringBuilder.append(',');
            stringBuilder.append(supportedCors[i]);
        }
        this.support = stringBuilder.toString();
    }

}
