/* Stand-in for the QX RTCM SDK (com.qxwz.sdk): the account and the callback of one session. */
package com.qxwz.sdk.configs;

import com.qxwz.sdk.core.IRtcmSDKCallback;

public class SDKConfig {

    private AccountInfo accountInfo;
    private IRtcmSDKCallback callback;

    public static Builder builder() {
        return new Builder();
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public IRtcmSDKCallback getRtcmSDKCallback() {
        return callback;
    }

    public static class Builder {
        private final SDKConfig config = new SDKConfig();

        public Builder setAccountInfo(AccountInfo accountInfo) {
            config.accountInfo = accountInfo;
            return this;
        }

        public Builder setRtcmSDKCallback(IRtcmSDKCallback callback) {
            config.callback = callback;
            return this;
        }

        public SDKConfig build() {
            return config;
        }
    }
}
