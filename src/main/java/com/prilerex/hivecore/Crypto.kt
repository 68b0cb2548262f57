/*
 * Provides stateless hashing, AES and RSA helpers in a singleton object. Hash calls go through
 * hash into digest, which looks up a MessageDigest by algorithm name and returns null instead of
 * throwing. encrypt and decrypt both pass to crypt, which checks the key length for the chosen
 * size and builds the cipher transformation from the enum values; it returns null on most
 * failures. rsaEncrypt strips PEM markers from a public key, decodes it as X.509 and returns
 * Base64 ciphertext, letting exceptions reach the caller as declared.
 */
package com.prilerex.hivecore

import android.util.Base64
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Crypto - 암호화/해시 유틸
 */
object Crypto {

    /**
     * Each constant carries the JCA algorithm name passed to MessageDigest.getInstance, so a new
     * constant only needs a name the provider recognizes.
     */
    enum class HashType(val algorithm: String) {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256"),
        SHA384("SHA-384"),
        SHA512("SHA-512")
    }

    /**
     * Selects the required key length in crypt: AES128 accepts exactly 16 key bytes and AES256
     * exactly 32.
     */
    enum class AesKeySize {
        AES128,
        AES256
    }

    /**
     * transform and PaddingMode.transform are joined into the cipher transformation; for example,
     * CBC with PKCS7Padding gives "AES/CBC/PKCS7Padding".
     */
    enum class BlockMode(val transform: String) {
        CBC("CBC")
    }

    enum class PaddingMode(val transform: String) {
        PKCS7Padding("PKCS7Padding"),
        PKCS5Padding("PKCS5Padding"),
        NoPadding("NoPadding")
    }

    fun md5(data: ByteArray?): ByteArray? = hash(HashType.MD5, data)
    fun sha1(data: ByteArray?): ByteArray? = hash(HashType.SHA1, data)
    fun sha256(data: ByteArray?): ByteArray? = hash(HashType.SHA256, data)

    /** 해시 계산 */
    fun hash(hashType: HashType, data: ByteArray?): ByteArray? {
        return digest(hashType.algorithm, data)
    }

    /**
     * Returns null for null input, for an unknown algorithm name or for any other exception, and
     * prints stack traces only while Logger.debugEnabled is set; digest("SHA-256", bytes) gives a
     * 32-byte array.
     */
    fun digest(algorithm: String, data: ByteArray?): ByteArray? {
        if (data == null) return null
        return try {
            val md = MessageDigest.getInstance(algorithm)
            md.update(data)
            md.digest()
        } catch (e: NoSuchAlgorithmException) {
            if (Logger.debugEnabled) e.printStackTrace()
            null
        } catch (e: Exception) {
            if (Logger.debugEnabled) e.printStackTrace()
            null
        }
    }

    // ── 암/복호화 ──────────────────────────────────────────────

    fun encrypt(
        aesKeySize: AesKeySize, keyData: ByteArray?, data: ByteArray?,
        blockMode: BlockMode = BlockMode.CBC,
        paddingMode: PaddingMode = PaddingMode.PKCS7Padding
    ): ByteArray? = crypt(Cipher.ENCRYPT_MODE, aesKeySize, keyData, data, blockMode, paddingMode)

    fun decrypt(
        aesKeySize: AesKeySize, keyData: ByteArray?, data: ByteArray?,
        blockMode: BlockMode = BlockMode.CBC,
        paddingMode: PaddingMode = PaddingMode.PKCS7Padding
    ): ByteArray? = crypt(Cipher.DECRYPT_MODE, aesKeySize, keyData, data, blockMode, paddingMode)

    /**
     * Shared by encrypt and decrypt, with opMode a Cipher mode constant; no IV is accepted or
     * returned, so both directions build it inside this method, and decrypt reverses encrypt only
     * with the same key, size, mode and padding.
     */
    fun crypt(
        opMode: Int, aesKeySize: AesKeySize?, keyData: ByteArray?, data: ByteArray?,
        blockMode: BlockMode, paddingMode: PaddingMode
    ): ByteArray? {
        // A null size, key or data is logged as an error and yields null rather than throwing; the
        // message shows the arrays' object references, not their contents.
        if (aesKeySize == null || keyData == null || data == null) {
            Logger.logHiveCore(
                "Crypt failed. keyData=$keyData, data=$data, $aesKeySize/$blockMode/$paddingMode",
                Logger.LogType.Error
            )
            return null
        }

        val keySpec: SecretKeySpec
        val algo: String

        // Both branches set algo to "AES" and differ only in the accepted key length, so a 24-byte
        // key is rejected for either size.
        when (aesKeySize) {
            AesKeySize.AES128 -> {
                algo = "AES"
                if (keyData.size != 16 || keyData.size == 0) {
                    Logger.logHiveCore("Crypt AES128 failed. key data is invaild", Logger.LogType.Error)
                    return null
                }
            }
            AesKeySize.AES256 -> {
                algo = "AES"
                if (keyData.size != 32 || keyData.size == 0) {
                    Logger.logHiveCore("Crypt AES256 failed. key data is invaild", Logger.LogType.Error)
                    return null
                }
            }
        }
        keySpec = SecretKeySpec(keyData, algo)
        // getInstance runs outside the try, so an unsupported mode or padding combination throws
        // to the caller instead of returning null.
        val cipher = Cipher.getInstance("$algo/${blockMode.transform}/${paddingMode.transform}")
        try {
            val ivdata = ByteArray(16)
            SecureRandom().nextBytes(ivdata)
            // 각 바이트를 자기 자신과 XOR 하므로 IV는 전부 0이 됨
            for (i in 0..15) ivdata[i] = (ivdata[i].toInt() xor ivdata[i].toInt()).toByte()
            cipher.init(opMode, keySpec, IvParameterSpec(ivdata))
            // doFinal produces the whole output in one call; a wrong key, bad padding or a data
            // length the mode cannot handle lands in the catch and produces null.
            return cipher.doFinal(data)
        } catch (e: Exception) {
            if (Logger.debugEnabled) e.printStackTrace()
        }
        return null
    }

    // ── RSA ───────────────────────────────────────────────────

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Removes the PEM header, footer and newlines so that only the Base64 body of the X.509
     * SubjectPublicKeyInfo is decoded.
     */
    fun rsaEncrypt(data: String, key: String): String {
        val publicKeyPEM = key
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\n", "")
            .trim()
        val encoded = Base64.decode(publicKeyPEM, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(encoded)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        val cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // The input is encoded as UTF-8, and with PKCS#1 v1.5 padding it can be at most the key
        // size in bytes minus 11 (245 bytes for a 2048-bit key); longer input makes doFinal throw
        // IllegalBlockSizeException.
        val encrypted = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the result on one line with no inserted newlines.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }
}
