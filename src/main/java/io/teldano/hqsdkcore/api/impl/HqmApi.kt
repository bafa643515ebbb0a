package io.teldano.hqsdkcore.api.impl

import io.teldano.hqsdkcore.utils.fromHex
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds the cipher that encrypts the uploads to the silo. Null until registration gave a secret,
 * and again after the server rejected the secret.
 */
internal object HqmApi {

    @Volatile
    var cipherInstance: Cipher? = null

    /**
     * Key and IV are both the secret's bytes, read from hex.
     */
    fun initCipher(secret: String) {
        val key = secret.fromHex()
        cipherInstance = Cipher.getInstance("AES/CBC/ISO10126Padding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, 0, key.size, "AES"), IvParameterSpec(key))
        }
    }
}
