package com.cmcc.sy.hap.sdk;

/**
 * Codes rise with the detail of the log, so a level lets every type whose code is no greater.
 */
public enum SdkLogType {
    ERROR(1), WARNING(2), INFO(3), DEBUG(4);

    private final int code;

    SdkLogType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
