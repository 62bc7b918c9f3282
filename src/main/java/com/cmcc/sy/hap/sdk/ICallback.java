/*
 * Callback taking a byte array, its length and a status.
 */
package com.cmcc.sy.hap.sdk;

public interface ICallback {
    void rtcmConsumer(byte[] data, int length, int status);
}
