/* Stand-in for the QX RTCM SDK (com.qxwz.sdk): a capability of the account; none is described here. */
package com.qxwz.sdk.core;

public class CapInfo {
}
