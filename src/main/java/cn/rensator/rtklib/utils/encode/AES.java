/*
 * Encrypts and decrypts UTF-8 text under a Base64 key, and makes random 128-bit keys for that use.
 * Each call builds a fresh Cipher from the shared transformation, so no cipher state is kept
 * between calls. A key from genarateRandomKeyWithBase64 can go straight into the other two
 * methods.
 */
package cn.rensator.rtklib.utils.encode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in ECB mode with PKCS5 padding; keys, plain and cipher texts travel in Base64.
 */
public class AES {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * 16 random bytes give an AES-128 key, which Base64 turns into 24 characters.
     */
    public static String genarateRandomKeyWithBase64() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    public static String encryptWithKeyBase64(String text, String keyBase64) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, keyBase64).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            // Here and in decryptWithKeyBase64, any failure is rethrown unchecked with its cause
            // kept, such as bad Base64 or a key that is not 16, 24 or 32 bytes.
            throw new IllegalStateException("AES encrypt failed", e);
        }
    }

    public static String decryptWithKeyBase64(String text, String keyBase64) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, keyBase64).doFinal(Base64.getDecoder().decode(text));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("AES decrypt failed", e);
        }
    }

    private static Cipher cipher(int mode, String keyBase64) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(keyBase64), "AES"));
        return cipher;
    }
}
