/*
 * Builds the pieces a WeChat Pay request carries: a random nonce, a timestamp in seconds and a
 * signature over the sorted parameters. The three are independent of one another.
 * generateSignature reads WXPayConstants for the digest to use and for the one field it leaves
 * out.
 */
package com.galvivo.iapv4.wechat

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Helpers for a WeChat Pay request: nonce, timestamp and signature.
 */
object WXPayUtil {
    private const val SYMBOLS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
    private val RANDOM = SecureRandom()

    /**
     * 32 random letters and digits.
     */
    @JvmStatic
    fun generateNonceStr(): String {
        val chars = CharArray(32)
        for (i in chars.indices) {
            // Each of the 32 characters is drawn uniformly from the 62 in SYMBOLS by the shared
            // SecureRandom.
            chars[i] = SYMBOLS[RANDOM.nextInt(SYMBOLS.length)]
        }
        return String(chars)
    }

    /**
     * Seconds since the epoch.
     */
    @JvmStatic
    fun getCurrentTimestamp(): Long = System.currentTimeMillis() / 1000

    /**
     * Signs the non-empty parameters other than "sign", joined as k=v in key order with "&" and
     * followed by "&key=" and the payment key, as upper-case hex of MD5 or HMAC-SHA256.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun generateSignature(data: Map<String, String?>, key: String?, signType: WXPayConstants.SignType): String {
        val text = StringBuilder()
        // Keys sort in String natural order, values are trimmed, and null or empty values are
        // dropped. For {b=2, a="1 ", c="", sign=x} and key K, the text is a=1&b=2&key=K.
        for (k in data.keys.sorted()) {
            if (k == WXPayConstants.FIELD_SIGN) continue
            val value = data[k]?.trim()
            if (!value.isNullOrEmpty()) {
                text.append(k).append('=').append(value).append('&')
            }
        }
        // A null key becomes an empty string, both here and as the HMAC key.
        text.append("key=").append(key ?: "")
        val bytes = when (signType) {
            WXPayConstants.SignType.MD5 -> MessageDigest.getInstance("MD5").digest(text.toString().toByteArray(Charsets.UTF_8))
            WXPayConstants.SignType.HMACSHA256 -> Mac.getInstance("HmacSHA256").run {
                init(SecretKeySpec((key ?: "").toByteArray(Charsets.UTF_8), "HmacSHA256"))
                doFinal(text.toString().toByteArray(Charsets.UTF_8))
            }
        }
        // Each byte becomes two upper-case hex digits, negative bytes included (-1 gives FF). MD5
        // therefore yields 32 characters and HMAC-SHA256 yields 64.
        return bytes.joinToString("") { "%02X".format(it) }
    }
}
