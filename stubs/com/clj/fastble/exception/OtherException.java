/* Stand-in for FastBle (com.clj.fastble): any failure that is no time-out or GATT status. */
package com.clj.fastble.exception;

public class OtherException extends BleException {

    public OtherException(String description) {
        super(ERROR_CODE_OTHER, description);
    }
}
