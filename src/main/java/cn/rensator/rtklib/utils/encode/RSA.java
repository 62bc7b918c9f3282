/*
 * Encrypts a UTF-8 string once under a Base64 X.509 public key and returns the cipher text in
 * Base64.
 */
package cn.rensator.rtklib.utils.encode;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA with PKCS1 padding under the X.509 public key that the server serves in Base64.
 */
public class RSA {

    /**
     * With PKCS1 padding the UTF-8 text may be at most the key size less 11 bytes, which is 245
     * bytes for a 2048-bit key; longer input and bad keys throw to the caller.
     */
    public static String encrypt(String text, String publicKeyBase64) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
