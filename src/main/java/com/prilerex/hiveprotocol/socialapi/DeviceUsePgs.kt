/*
 * Fetches the use_pgs flag and the maxretrypgs count, wrapping both directions in an extra AES
 * layer. buildRequest lets the base produce the plain JSON body. It then adds a timestamp header
 * and an MD5 auth header, and swaps the body for AES-128 ciphertext in Base64.
 * DeviceUsePgsResponse reverses this: it derives the key from the reply's timestamp header and
 * accepts the plaintext only when the reply's auth header matches its MD5. Only after that are the
 * error and PGS fields read.
 */
package com.prilerex.hiveprotocol.socialapi

import android.util.Base64
import app.hive.Base64Helper
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import lib.json.addRequiredKey

/**
* =================================================================================================
* DEVICE USE PGS
* =================================================================================================
*/
class DeviceUsePgs : SocialApi() {
    lateinit var response: DeviceUsePgsResponse

    class DeviceUsePgsResponse(response: Response) : SocialApiResponse(response) {
        /**
         * Keeps its default of 1 when the reply is not successful or has no maxretrypgs key.
         */
        var maxRetryPgs = 1
        var usePgs = false

        init {
            try {
                if (response.isSuccess) {
                    // If the header map is null, this throws and lands in the catch, leaving
                    // errorCode at -1.
                    val timestamp = response.header!!["REQ-TIMESTAMP"]
                    val authKey = response.header!!["REQ-AUTHKEY"]
                    val data = Crypto.md5(timestamp?.toByteArray())
                    val md5 = if (data == null) null else Base64Helper.toHexString(data)
                    var decryptKey: ByteArray? = null
                    if (md5 != null) {
                        // The hex MD5 has 32 characters; its first 16, taken as bytes, give the
                        // 16-byte AES-128 key, derived the same way as in buildRequest.
                        decryptKey = md5.substring(0, 16).toByteArray()
                    }
                    val encoded = response.content
                    if (encoded != null) {
                        val encrypted = Base64Helper.decodeBase64(encoded, Base64.CRLF)
                        if (encrypted != null) {
                            val decrypted = Crypto.decrypt(Crypto.AesKeySize.AES128, decryptKey, encrypted)
                            if (decrypted != null) {
                                val hash = Crypto.hash(Crypto.HashType.MD5, decrypted)
                                val decrypt_md5 = if (hash == null) null else Base64Helper.toHexString(hash)
                                // REQ-AUTHKEY must equal the hex MD5 of the decrypted bytes, the
                                // same digest buildRequest puts on outgoing bodies. A null at any
                                // earlier step skips this check and leaves text unchanged.
                                if (authKey == decrypt_md5) {
                                    text = String(decrypted)
                                } else {
                                    response.result =
                                        Result(Result.ResultCode.DecryptionFailed, "decrypt failed.")
                                }
                            }
                        }
                    }
                    // The base-class init already ran before decryption, so the error fields are
                    // read again here, after text has been replaced.
                    errorCode = json!!.getInt("error_code")
                    errorMessage = json!!.optString("error_msg")
                    if (isSuccess) {
                        usePgs = json!!.optBoolean("use_pgs", false)
                        maxRetryPgs = json!!.optInt("maxretrypgs", 1)
                    }
                }
            } catch (e: Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMessage = "[Exception] $e"
            }
        }
    }

    init {
        jsonData!!.addRequiredKey(RequestKey.KEY_appid)
        jsonData!!.addRequiredKey(RequestKey.KEY_retrypgs)
    }

    /**
     * USE PGS 请求的 buildRequest 需要自定义AES加密方式
     */
    override fun buildRequest(): Request {
        request.url = EndpointResolver.UserHosts.usePgsPath
        super.buildRequest()
        // The value is in seconds, e.g. 12345678 ms becomes "12345". The same string seeds the AES
        // key below, and the server echoes a timestamp back for decryption.
        val timeStamp = (System.currentTimeMillis() / 1000).toString()
        request.header!!.put("REQ-TIMESTAMP", timeStamp)
        // The auth key is the MD5 of the plain JSON body, so it must be taken before the body is
        // swapped for ciphertext.
        val bodyMd5 = Crypto.md5(request.body)
        if (bodyMd5 != null) {
            val authKey = Base64Helper.toHexString(bodyMd5)
            request.header!!.put("REQ-AUTHKEY", authKey)
        }
        val hash = Crypto.hash(Crypto.HashType.MD5, timeStamp.toByteArray())
        val md5 = if (hash == null) null else Base64Helper.toHexString(hash)
        val key = md5?.substring(0, 16)?.toByteArray()
        val encrypted = Crypto.encrypt(Crypto.AesKeySize.AES128, key, request.body)
        if (encrypted != null) {
            var encoded: ByteArray? = null
            try {
                encoded = Base64.encode(encrypted, Base64.CRLF)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // If encryption or encoding yields null, the body stays as the unencrypted JSON built
            // by the base class.
            if (encoded != null) {
                request.body = encoded
            }
        }
        return request
    }

    override fun onResponse(coreResponse: Response) {
        response = DeviceUsePgsResponse(coreResponse)
    }
}
