package cn.rensator.rtklib.utils

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Masks secrets before they are printed: AES with PKCS7 padding under a key made at random for
 * the process, Base64 out. Nothing decrypts it.
 */
object AesPKCS7PaddingUtil {
    private val key = SecretKeySpec(ByteArray(16).also { SecureRandom().nextBytes(it) }, "AES")

    fun encryptData(data: String?): String {
        if (data == null) return ""
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return Base64.getEncoder().encodeToString(cipher.doFinal(data.toByteArray()))
    }
}
