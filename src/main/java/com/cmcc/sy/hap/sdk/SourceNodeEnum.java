/*
 * Seven node constants, each holding an Integer code equal to the number in its name.
 */
package com.cmcc.sy.hap.sdk;

public enum SourceNodeEnum {
    NODE1(1), NODE3(3), NODE4(4), NODE5(5), NODE6(6), NODE9(9), NODE11(11);

    private final Integer code;

    SourceNodeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
