package com.cmcc.sy.hap.sdk;

/**
 * Only NavSdk names this type, for the code it hands to the native library; no constant of it is
 * used in this project.
 */
public enum GridNetModeEnum {
    ;

    private final Integer code;

    GridNetModeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
