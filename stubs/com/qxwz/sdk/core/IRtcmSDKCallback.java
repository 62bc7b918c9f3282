/* Stand-in for the QX RTCM SDK (com.qxwz.sdk). */
package com.qxwz.sdk.core;

import java.util.List;

public interface IRtcmSDKCallback {
    void onData(int dataType, byte[] data);

    void onStatus(int statusCode);

    void onAuth(int statusCode, List<CapInfo> capInfos);

    void onStart(int statusCode, int capId);

    void onCapStatus(int capId, int code);
}
