/*
 * Holds int status and error codes as static constants, grouped by the source that reports them:
 * the SDK's negative error codes and its zero or positive status codes, NTRIP connection results,
 * radio results and two general fallbacks. Nothing here is computed, so a received code is simply
 * compared against these values. RtkOldApi reports QXWZ_SDK_ERR_NETWORK_UNAVAILABLE through its
 * status callback whenever an account fetch fails. Several groups reuse the same small numbers, so
 * a value only means something together with the group it was read from.
 */
package cn.rensator.rtklib;

public class RtkConstance {

    //千寻sdk相关常量
    public static final int QXWZ_SDK_ERR_NETWORK_UNAVAILABLE = -101;

    /**
     * General SDK errors run from -1 to -19 in steps of one. -999 sits apart as the catch-all for
     * an unrecognised failure.
     */
    public static final int QXWZ_SDK_ERR_UNKNOWN = -999;
    public static final int QXWZ_SDK_ERR_FAIL = -1;
    public static final int QXWZ_SDK_ERR_INVALID_PARAM = -2;
    public static final int QXWZ_SDK_ERR_INVALID_CONFIG = -3;
    public static final int QXWZ_SDK_ERR_NOT_INITED = -4;
    public static final int QXWZ_SDK_ERR_NOT_AUTHED = -5;
    public static final int QXWZ_SDK_ERR_NOT_STARTED = -6;
    public static final int QXWZ_SDK_ERR_AUTHING = -7;
    public static final int QXWZ_SDK_ERR_STARTING = -8;
    public static final int QXWZ_SDK_ERR_ALREADY_INITED = -9;
    public static final int QXWZ_SDK_ERR_ALREADY_AUTHED = -10;
    public static final int QXWZ_SDK_ERR_ALREADY_STARTED = -11;
    public static final int QXWZ_SDK_ERR_GETTING_COORD_SYS = -12;
    public static final int QXWZ_SDK_ERR_SETTING_COORD_SYS = -13;
    public static final int QXWZ_SDK_ERR_QUERYING_EXEC_STRATEGY = -14;
    public static final int QXWZ_SDK_ERR_INVALID_SERV_CONF = -15;
    public static final int QXWZ_SDK_ERR_INVALID_OSS_CONF = -16;
    public static final int QXWZ_SDK_ERR_INVALID_BDS3_FMT_CONF = -17;
    public static final int QXWZ_SDK_ERR_INVALID_BROADCAST_INTERVAL = -18;
    public static final int QXWZ_SDK_ERR_ACTIVATING = -19;


    /**
     * Account and key errors form the -3xx band, from -301 to -313.
     */
    public static final int QXWZ_SDK_ERR_AUTH_FAIL = -301;
    public static final int QXWZ_SDK_ERR_NO_AVAIL_ACC = -302;
    public static final int QXWZ_SDK_ERR_MANUAL_BIND_REQUIRED = -303;
    public static final int QXWZ_SDK_ERR_ACC_BEING_PROCESSED = -304;
    public static final int QXWZ_SDK_ERR_UNMATCH_DID_DSK = -305;
    public static final int QXWZ_SDK_ERR_DSK_NOT_EXIST = -306;
    public static final int QXWZ_SDK_ERR_ACC_NOT_BIND = -307;
    public static final int QXWZ_SDK_ERR_ACC_EXPIRED = -308;
    public static final int QXWZ_SDK_ERR_ACC_NOT_ENOUGH = -309;
    public static final int QXWZ_SDK_ERR_ACC_UNSUPPORT_OP = -310;
    public static final int QXWZ_SDK_ERR_INVAL_KEY = -311;
    public static final int QXWZ_SDK_ERR_ACC_INACTIVE = -312;
    public static final int QXWZ_SDK_ERR_ACC_DUPLICATED = -313;

    /**
     * The -4xx codes cover the remote API call and its response.
     */
    public static final int QXWZ_SDK_ERR_CALL_API_FAIL = -401;
    public static final int QXWZ_SDK_ERR_INVAL_API_RESP = -402;

    /**
     * Capability errors use -203 to -218. -201 and -202 further down are GGA input errors in the
     * same -2xx band, so the band alone does not tell a GGA problem from a capability one.
     */
    public static final int QXWZ_SDK_ERR_CAP_START_FAIL = -203;
    public static final int QXWZ_SDK_ERR_CAP_GET_CONF_FAIL = -204;
    public static final int QXWZ_SDK_ERR_CAP_NOT_FOUND = -205;
    public static final int QXWZ_SDK_ERR_CAP_NOT_IN_SERVICE = -206;
    public static final int QXWZ_SDK_ERR_CAP_MANUAL_ACT_REQUIRED = -207;
    public static final int QXWZ_SDK_ERR_CAP_ACT_ON_TERM_REQUIRED = -208;
    public static final int QXWZ_SDK_ERR_CAP_ALREADY_ACTIVATED = -209;
    public static final int QXWZ_SDK_ERR_CAP_CANNOT_ACT_ON_TERM = -210;
    public static final int QXWZ_SDK_ERR_CAP_SYSTEM_ERROR = -211;
    public static final int QXWZ_SDK_ERR_CAP_NOT_INCLUDE = -212;
    public static final int QXWZ_SDK_ERR_CAP_PAUSE = -213;
    public static final int QXWZ_SDK_ERR_CAP_ACT_FAIL = -214;
    public static final int QXWZ_SDK_ERR_GGA_OUT_OF_CONTROL_AREA = -215;

    public static final int QXWZ_SDK_ERR_CAP_INACTIVE = -216;
    public static final int QXWZ_SDK_ERR_CAP_EXPIRED = -217;
    public static final int QXWZ_SDK_ERR_CAP_DISABLED = -218;

    public static final int QXWZ_SDK_ERR_GGA_OUT_OF_SERVICE_AREA = -201;
    public static final int QXWZ_SDK_ERR_INVALID_GGA = -202;


    /**
     * The -5xx codes are local resource errors and internal errors.
     */
    public static final int QXWZ_SDK_ERR_OUT_OF_MEMORY = -501;
    public static final int QXWZ_SDK_ERR_OUT_OF_STORAGE = -502;
    public static final int QXWZ_SDK_ERR_FILE_NOT_FOUND = -503;
    public static final int QXWZ_SDK_ERR_FILE_NO_ACCESS = -504;
    public static final int QXWZ_SDK_ERR_INTERNAL_ERROR = -505;
    public static final int QXWZ_SDK_ERR_SERV_FAULT = -506;

    /**
     * -701 to -705 belong to the algorithm group. -700 further down belongs to the decoder group,
     * so the boundary between the two bands falls between -700 and -701.
     */
    public static final int QXWZ_SDK_ERR_ALG_INST_FAIL = -701;
    public static final int QXWZ_SDK_ERR_ALG_UNINST_FAIL = -702;
    public static final int QXWZ_SDK_ERR_ALG_START_FAIL = -703;
    public static final int QXWZ_SDK_ERR_ALG_STOP_FAIL = -704;
    public static final int QXWZ_SDK_ERR_ALG_DECRYPT_FAIL = -705;

    public static final int QXWZ_SDK_ERR_NO_STRATEGY_FOUND = -801;
    public static final int QXWZ_SDK_ERR_DSK_CHECK_FAIL = -802;

    /**
     * Decoder codes are listed out of numeric order. By value they run from -601 (init) to -607
     * (internal), with -700 as the decoder's unknown case.
     */
    public static final int QXWZ_SDK_ERR_DEC_INTERNAL_ERR = -607;
    public static final int QXWZ_SDK_ERR_DEC_DECRYPT_FAIL = -605;
    public static final int QXWZ_SDK_ERR_DEC_XOR_CHECK_FAIL = -606;
    public static final int QXWZ_SDK_ERR_DEC_CRC_CHECK_FAIL = -604;
    public static final int QXWZ_SDK_ERR_DEC_DECODE_FAIL = -603;
    public static final int QXWZ_SDK_ERR_DEC_INVALID_DATA = -602;
    public static final int QXWZ_SDK_ERR_DEC_INIT_FAIL = -601;
    public static final int QXWZ_SDK_ERR_DEC_UNKNOWN = -700;


    /**
     * The -90x codes cover the interval setting. Their success counterpart,
     * QXWZ_SDK_STAT_DD_INTERVAL_SUCC, is 901, the same number as the band with the sign flipped.
     */
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_INTERNAL_ERR = -905;
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_OUT_OF_RANGE = -904;
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_SET_FAIL = -903;
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_NOT_SUPPORT = -902;
    public static final int QXWZ_SDK_ERR_DD_INTERVAL_TIMEOUT = -901;


    /**
     * QXWZ_SDK_STAT_OK, QXWZ_SDK_CAP_STATE_INSERVICE and QXWZ_SDK_CAP_ACT_METHOD_AUTO all equal 0,
     * so a 0 must be read against the field it came from.
     */
    public static final int QXWZ_SDK_STAT_OK = 0;
    public static final int QXWZ_SDK_CAP_STATE_INSERVICE = 0;
    public static final int QXWZ_SDK_CAP_STATE_INACTIVE = 1;
    public static final int QXWZ_SDK_CAP_STATE_SUSPENDED = 2;
    public static final int QXWZ_SDK_CAP_STATE_EXPIRED = 3;
    public static final int QXWZ_SDK_CAP_STATE_DISABLED = 9;
    public static final int QXWZ_SDK_CAP_ACT_METHOD_AUTO = 0;
    public static final int QXWZ_SDK_CAP_ACT_METHOD_MANUAL = 1;
    public static final int QXWZ_SDK_CAP_ACT_METHOD_TERMINAL = 2;
    /**
     * Capability IDs are single bits (1, 2, 4 up to 0x40), so several fit in one int without
     * overlap. For example, NOSR | LSSR gives 0x05, and each bit can then be tested with &.
     */
    public static final int QXWZ_SDK_CAP_ID_NOSR = 0x00000001;
    public static final int QXWZ_SDK_CAP_ID_NSSR = 0x00000002;
    public static final int QXWZ_SDK_CAP_ID_LSSR = 0x00000004;
    public static final int QXWZ_SDK_CAP_ID_PDR = 0x00000008;
    public static final int QXWZ_SDK_CAP_ID_VDR = 0x00000010;
    public static final int QXWZ_SDK_CAP_ID_EPH = 0x00000020;
    public static final int QXWZ_SDK_CAP_ID_QXSUPL = 0x00000040;
    /**
     * Positive status codes mirror the error bands: 1xx for capability start and activation, 2xx
     * for auth, 9xx for the interval, and 999 for unknown.
     */
    public static final int QXWZ_SDK_STAT_CAP_START_SUCC = 101;
    public static final int QXWZ_SDK_STAT_CAP_ACT_SUCC = 102;
    public static final int QXWZ_SDK_STAT_AUTH_SUCC = 201;
    public static final int QXWZ_SDK_STAT_DD_INTERVAL_SUCC = 901;
    public static final int QXWZ_SDK_STAT_UNKNOWN = 999;

    /**
     * Standalone success code 2001; it collides with no value above.
     */
    public static final int CMCC_SDK_SUCCESS = 2001;

    //NTRIP连接成功
    public static final int NTRIP_CONNECT_SUCCESS = 100;

    //NTRIP连接超时
    public static final int NTRIP_SOCKET_TIME_OUT = -131;
    /**
     * -132 and -133 continue the -13x range started by the timeout code, a range the SDK error
     * codes above leave unused.
     */
    public static final int NTRIP_UNCONNECT_ERROR = -132;
    public static final int NTRIP_DISCONNECT_ERROR = -133;

    /**
     * Radio results use six-digit codes starting at 100001, which keeps them clear of
     * NTRIP_CONNECT_SUCCESS, which is 100.
     */
    public static final int RADIO_SUCCESS = 100001;
    public static final int RADIO_SERIAL_OPEN_ERROR = 100002;
    public static final int RADIO_CONFIG_ERROR = 100003;

    /**
     * Generic fallbacks for cases that no source-specific code covers.
     */
    public static final int RTK_OTHER_ERROR = -9999;
    public static final int RTK_NO_RESPONSE_DATA = -9998;

}
