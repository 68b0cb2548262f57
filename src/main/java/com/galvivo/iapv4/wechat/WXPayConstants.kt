/*
 * Digest choices and the skipped parameter key for WXPayUtil.generateSignature.
 */
package com.galvivo.iapv4.wechat

/**
 * Constants of the WeChat Pay request signature.
 */
object WXPayConstants {
    enum class SignType {
        MD5, HMACSHA256
    }

    const val FIELD_SIGN = "sign"
}
