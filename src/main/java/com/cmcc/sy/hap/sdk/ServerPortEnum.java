package com.cmcc.sy.hap.sdk;

/**
 * The port selector that NavSdk sends to the native library.
 */
public enum ServerPortEnum {
    CMCC_PORT_A(0), CMCC_PORT_B(1);

    private final Integer code;

    ServerPortEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
