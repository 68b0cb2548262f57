/*
 * Provides hashing, AES and RSA helpers. createHash digests bytes with the algorithm named by a
 * HashType and turns the digest into a string through Base64Helper.toHexString. The AES methods
 * take the first 16 characters of that string as an AES-128 key and pass the work to hivecore's
 * Crypto.encrypt and decrypt, applying Base64 on the cipher text side. The String overloads
 * convert text as UTF-8 and turn failures into an empty string, while the byte overloads turn them
 * into null. The RSA path parses a PEM or bare Base64 X.509 public key and, unlike the AES path,
 * lets its exceptions reach the caller.
 */
package com.galvivo.base

import android.util.Base64
import app.hive.Base64Helper
import com.prilerex.hivecore.Crypto.AesKeySize
import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.Logger
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Crypto Utility Methods
 */
object Crypto {

    /**
     * Returns an empty string when the algorithm is unknown or digesting fails; the AES methods
     * then throw at substring(0, 16) and return null through their outer catch.
     */
    fun createHash(cryptoHashType: HashType, data: ByteArray): String {
        var digest: ByteArray? = null
        try {
            val messageDigest = MessageDigest.getInstance(cryptoHashType.algorithm)
            messageDigest.update(data)
            digest = messageDigest.digest()
        } catch (e: NoSuchAlgorithmException) {
            // These failures are printed only when Logger.debugEnabled is set, while the AES
            // methods below always print theirs.
            if (Logger.debugEnabled) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            if (Logger.debugEnabled) {
                e.printStackTrace()
            }
        }

        return if (digest == null) "" else Base64Helper.toHexString(digest)

    }

    fun decryptAES(cryptoHashType: HashType, cryptoKey: ByteArray, cipherText: ByteArray): ByteArray? {
        try {
            // AES-128 key: the first 16 characters of the key's hash
            val key = Crypto.createHash(cryptoHashType, cryptoKey).substring(0, 16).toByteArray()
            var cipherByte: ByteArray? = null
            try {
                // If decoding throws, cipherByte stays null and is still passed to decrypt.
                cipherByte = Base64.decode(cipherText, Base64.CRLF)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return com.prilerex.hivecore.Crypto.decrypt(AesKeySize.AES128, key, cipherByte)

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    fun encryptAES(cryptoHashType: HashType, cryptoKey: ByteArray, plainText: ByteArray, base64Flag: Int): ByteArray? {
        try {
            var base64: ByteArray? = null
            // AES-128 key: the first 16 characters of the key's hash
            val key = Crypto.createHash(cryptoHashType, cryptoKey).substring(0, 16).toByteArray()
            val cipherText = com.prilerex.hivecore.Crypto.encrypt(AesKeySize.AES128, key, plainText)

            try {
                // A null cipher text or an encoding failure leaves base64 null, and that null is
                // returned.
                if (cipherText != null)
                    base64 = Base64.encode(cipherText, base64Flag)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return base64
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }


    /**
     * Callers cannot tell a failure from an empty plaintext, since both come back as an empty
     * string.
     */
    fun decryptAES(cryptoHashType: HashType, cryptoKey: String, cipherText: String): String {
        val decrypted = decryptAES(cryptoHashType, cryptoKey, cipherText.toByteArray())
        return if (decrypted == null) "" else String(decrypted)
    }

    fun decryptAES(cryptoHashType: HashType, cryptoKey: String, cipherText: ByteArray): ByteArray? {
        return decryptAES(cryptoHashType, cryptoKey.toByteArray(), cipherText)
    }

    fun encryptAES(cryptoHashType: HashType, cryptoKey: String, plainText: String): String {
        // The CRLF flag makes any line breaks in the Base64 output CRLF rather than LF.
        val encrypted = encryptAES(cryptoHashType, cryptoKey, plainText.toByteArray(), Base64.CRLF)
        return if (encrypted == null) "" else String(encrypted)
    }

    fun encryptAES(cryptoHashType: HashType, cryptoKey: String, plainText: ByteArray, base64Flag: Int): ByteArray? {
        return encryptAES(cryptoHashType, cryptoKey.toByteArray(), plainText, base64Flag)
    }


    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encryptRSA(data: String, key: String): String {
        val pubKey = key.toRsaPublicKey()

        // PKCS#1 v1.5 padding caps the input at the key size minus 11 bytes, for example 245 bytes
        // of UTF-8 data for a 2048-bit key; longer input makes doFinal throw.
        val cipher: Cipher = Cipher.getInstance("RSA/None/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, pubKey)
        val encrypted = cipher.doFinal(data.toByteArray())
        val base64Encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        return base64Encoded
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun String.toRsaPublicKey(): PublicKey {
        val keyString = this
        var encoded: ByteArray?


        encoded = Base64.decode(getOnlyKey(keyString), Base64.DEFAULT)

        val keySpec = X509EncodedKeySpec(encoded)
        val keyFactory = KeyFactory.getInstance("RSA")
        val pubKey = keyFactory.generatePublic(keySpec)
        return pubKey
    }

    // Strips the PEM header, footer and line breaks, leaving the Base64 key body
    fun getOnlyKey(key: String): String {
        // Only LF is removed from the body, and trim() strips whitespace at the two ends only.
        return key
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\n", "").trim()
    }

}
