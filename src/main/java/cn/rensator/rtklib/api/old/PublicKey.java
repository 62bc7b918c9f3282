/*
 * Immutable holder for a key id, an RSA public key, an AES key and an encrypted AES key, set once
 * by the constructor and read through getters.
 */
package cn.rensator.rtklib.api.old;

public class PublicKey {

    private String keyId;
    private String rsaPublicKey;
    private String aesKey;
    private String encryptAesKey;

    public PublicKey(String keyId, String rsaPublicKey, String aesKey, String encryptAesKey){
        this.keyId = keyId;
        this.rsaPublicKey = rsaPublicKey;
        this.aesKey = aesKey;
        this.encryptAesKey = encryptAesKey;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getRsaPublicKey() {
        return rsaPublicKey;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getEncryptAesKey() {
        return encryptAesKey;
    }
}
