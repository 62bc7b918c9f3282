/* Stand-in for the QX RTCM SDK (com.qxwz.sdk): the account that signs in. */
package com.qxwz.sdk.configs;

import com.qxwz.sdk.types.KeyType;

public class AccountInfo {

    private KeyType keyType;
    private String key;
    private String secret;
    private String deviceId;
    private String deviceType;

    public static Builder builder() {
        return new Builder();
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public static class Builder {
        private final AccountInfo info = new AccountInfo();

        public Builder setKeyType(KeyType keyType) {
            info.keyType = keyType;
            return this;
        }

        public Builder setKey(String key) {
            info.key = key;
            return this;
        }

        public Builder setSecret(String secret) {
            info.secret = secret;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            info.deviceId = deviceId;
            return this;
        }

        public Builder setDeviceType(String deviceType) {
            info.deviceType = deviceType;
            return this;
        }

        public AccountInfo build() {
            return info;
        }
    }
}
