/*
 * Wraps JSON protocol requests in a timestamp-keyed encryption layer and unwraps replies the same
 * way. buildRequest fills the registered keys, signs the plaintext body with a SHA-256 hex digest,
 * then AES-128-encrypts and Base64-encodes it under a key derived from the TIMESTAMP header.
 * MembershipResponse derives the key again from the reply's TIMESTAMP header, decrypts, checks the
 * digest against SIGNATURE and only then reads result_code.
 */
package com.prilerex.hiveprotocol.membership

import android.util.Base64
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.ProtocolRequest
import app.hive.Base64Helper
import app.endpoint.JsonResponse
import util.json.fillKeys

open class Membership : ProtocolRequest() {

    override fun buildRequest(): Request {
        fillKeys(jsonData)

        request.apply {
            // build json body
            body = jsonData.toString().toByteArray()

            // Whole seconds: 12345678 ms gives "12345". The header value and the hashed key input
            // are the same string.
            val timestamp = "${System.currentTimeMillis() / 1000}"
            header["TIMESTAMP"] = timestamp

            // add signature key to header
            Crypto.sha256(body)?.apply {
                header["SIGNATURE"] = Base64Helper.toHexString(this)
            }

            // insert encryption flag
            header["ISCRYPT"] = "1"
            val hex = Crypto.hash(Crypto.HashType.SHA256, timestamp.toByteArray())?.run { Base64Helper.toHexString(this) }

            // the first 16 hex characters of the hashed timestamp are the AES key
            val key = hex?.substring(0, 16)?.toByteArray()
            // A SHA-256 hex digest is 64 characters, so the 16-character prefix gives 16 ASCII
            // bytes, the size AES-128 needs. The body is replaced only when encryption and Base64
            // encoding both return non-null.
            Crypto.encrypt(Crypto.AesKeySize.AES128, key, body)?.run {
                val encoded = try {
                    Base64.encode(this, Base64.CRLF)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    null
                }
                encoded?.run { body = this }
            }
        }

        return super.buildRequest()
    }

    open class MembershipResponse(coreResponse: Response)
        : JsonResponse(coreResponse) {

        var resultCode: Int = -1
        var resultMessage: String = ""

        /**
         * resultCode starts at -1, so a reply counts as unsuccessful until result_code is parsed
         * as zero or more.
         */
        override val isSuccess: Boolean get() = resultCode >= 0

        init {
            try {
                if (coreResponse.isSuccess) {
                    val key = coreResponse.run {
                        val value = header["TIMESTAMP"]
                        val hex = Crypto.sha256(value?.toByteArray())?.run { Base64Helper.toHexString(this) }
                        hex?.substring(0, 16)?.toByteArray()
                    }
                    coreResponse.apply {
                        content?.run {
                            Base64Helper.decodeBase64(this, Base64.CRLF)?.run {
                                Crypto.decrypt(Crypto.AesKeySize.AES128, key, this)?.run {

                                    // compare signature
                                    val digest = Crypto.hash(Crypto.HashType.SHA256, this)?.run { Base64Helper.toHexString(this) }
                                    // The digest is taken over the decrypted bytes, matching how
                                    // the request side signs its plaintext; on a mismatch text is
                                    // not set and result records DecryptionFailed.
                                    if (header["SIGNATURE"] == digest) {
                                        this@MembershipResponse.text = String(this, kotlin.text.Charsets.UTF_8)
                                    } else {
                                        result = Result(Result.ResultCode.DecryptionFailed, "decrypt failed.")
                                    }

                                }
                            }
                        }
                    }

                    resultCode = json.getInt("result_code")
                    resultMessage = json.optString("result_msg")
                }
            } catch (ex: Exception) {
                Logger.logHiveProtocol(ex.toString(), Logger.LogType.Verbose)
                resultCode = -1
                resultMessage = "[Exception] $ex"
            }
        }
    }
}
