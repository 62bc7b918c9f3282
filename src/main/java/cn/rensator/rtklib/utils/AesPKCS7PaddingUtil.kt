package cn.rensator.rtklib.utils

import cn.rensator.rtklib.utils.encode.AES

/**
 * Masks secrets before they are printed: AES with PKCS7 padding under a key made at random for
 * the process, Base64 out. Nothing decrypts it.
 */
object AesPKCS7PaddingUtil {
    private val key = AES.genarateRandomKeyWithBase64()

    fun encryptData(data: String?): String = if (data == null) "" else AES.encryptWithKeyBase64(data, key)
}
