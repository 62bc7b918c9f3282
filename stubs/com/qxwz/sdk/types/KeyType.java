/* Stand-in for the QX RTCM SDK (com.qxwz.sdk), which no registry serves. */
package com.qxwz.sdk.types;

public enum KeyType {
    QXWZ_SDK_KEY_TYPE_AK, QXWZ_SDK_KEY_TYPE_DSK
}
