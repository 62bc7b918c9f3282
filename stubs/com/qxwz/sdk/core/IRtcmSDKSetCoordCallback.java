/* Stand-in for the QX RTCM SDK (com.qxwz.sdk). */
package com.qxwz.sdk.core;

public interface IRtcmSDKSetCoordCallback {
    void onResult(int code);
}
