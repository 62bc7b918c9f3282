/* Stand-in for FastBle (com.clj.fastble): a failed Bluetooth operation and its code. */
package com.clj.fastble.exception;

public class BleException {

    public static final int ERROR_CODE_TIMEOUT = 100;
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Unlike FastBle's class, this stub has no getDescription; toString shows it.
     */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Bluetooth failure " + code + ": " + description;
    }
}
