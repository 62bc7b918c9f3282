package com.cmcc.sy.hap.sdk;

public final class BuildConfig {
    /**
     * The server port built into the SDK; null where no port is built in.
     */
    public static final Integer DefaultServerPort = null;
}
