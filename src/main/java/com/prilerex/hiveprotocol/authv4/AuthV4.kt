/*
 * Base for the AuthV4 calls: it signs and encrypts the outgoing JSON body, and it decrypts and
 * verifies the reply. buildRequest adds default parameters and the theme, puts the hex SHA-256 of
 * the plain body into a SIGNATURE header, then AES-128-encrypts and Base64-encodes the body with a
 * key derived from the TIMESTAMP header. AuthV4Response reverses these steps using the reply's own
 * TIMESTAMP and SIGNATURE headers. Subclasses add body keys in init, set request.url and then call
 * super.buildRequest.
 */
package com.prilerex.hiveprotocol.authv4

import android.util.Base64
import app.endpoint.JsonResponse
import app.hive.Base64Helper
import app.hive.RequestKey
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.galvivo.ui.Configuration
import support.extensions.addDefaultParams
import support.extensions.addKeyValue

open class AuthV4 : com.prilerex.hiveprotocol.ProtocolRequest() {
    /**
     * Decrypts only when the transport reports success; a signature mismatch marks the core result
     * DecryptionFailed, and a missing result_code makes getInt throw, which the catch turns into
     * code -1.
     */
    open class AuthV4Response(coreResponse: Response) : JsonResponse(coreResponse) {

        var isDecrypted = false

        var resultCode = -1
        var resultMsg = ""
        var subMessage = ""
        var extraMessage = ""
        var timestamp = ""
        var salt = ""
        var errorLevel = 2
        var errorCode = -1

        var signatureKey = ""
        var publicKey = ""
        var token = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    val timestamp = coreResponse.header["TIMESTAMP"]
                    val signature = coreResponse.header["SIGNATURE"]

                    // Derives the key the same way as buildRequest: the SHA-256 of the timestamp
                    // text, hex-encoded, with its first 16 characters taken as bytes, which gives
                    // the 16-byte AES-128 key.
                    val aesKeyBytes =
                        Crypto.sha256(
                            timestamp?.toByteArray()
                        )?.let { Base64Helper.toHexString(it) }?.substring(0, 16)?.toByteArray()

                    val responseContent = coreResponse.content
                    if (responseContent != null) {
                        val contentBytes =
                            Base64Helper.decodeBase64(
                                responseContent,
                                Base64.CRLF
                            )
                        if (contentBytes != null) {
                            val decryptedBytes =
                                Crypto.decrypt(Crypto.AesKeySize.AES128, aesKeyBytes, contentBytes)
                            if (decryptedBytes != null) {
                                val decryptedBytesSum =
                                    Crypto.hash(Crypto.HashType.SHA256, decryptedBytes)
                                        ?.let { Base64Helper.toHexString(it) }

                                // Only content whose hex SHA-256 equals the SIGNATURE header is
                                // accepted as text.
                                if (signature == decryptedBytesSum) {
                                    text = String(decryptedBytes)
                                } else {
                                    coreResponse.result = com.prilerex.hivecore.Result(
                                        Result.ResultCode.DecryptionFailed,
                                        "decrypt failed."
                                    )
                                }
                            }
                        }
                    }

                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                }
            } catch (e: Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }

        /**
         * Success means the server's result_code was 0, not just that the transport succeeded, and
         * it stays false at -1 when decryption or parsing failed.
         */
        override val isSuccess: Boolean get() = resultCode == 0
    }

    override fun buildRequest(): Request {
        request.apply {
            jsonBody.addDefaultParams()
            jsonBody.addKeyValue(RequestKey.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)

            val requestContent = jsonBody.toString()
            body = requestContent.toByteArray()

            //sign
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            header["TIMESTAMP"] = timestamp

            val contentBytes: ByteArray? = body
            // The hash is taken before encryption, so it covers the plain JSON, just as
            // AuthV4Response checks the decrypted reply.
            val contentBytesSum =
                Crypto.sha256(contentBytes)
            if (contentBytesSum != null) {
                val sign = Base64Helper.toHexString(contentBytesSum)
                header["SIGNATURE"] = sign
            }
            header["ISCRYPT"] = "1"

            //enc
            val aesKeyBytes =
                Crypto.hash(
                    Crypto.HashType.SHA256,
                    timestamp.toByteArray()
                )?.let { Base64Helper.toHexString(it) }?.substring(0, 16)?.toByteArray()

            val encryptedContent =
                Crypto.encrypt(Crypto.AesKeySize.AES128, aesKeyBytes, body)
            // If encryption or encoding yields nothing, body keeps the plain JSON assigned above.
            if (encryptedContent != null) {
                var encodedContent: ByteArray? = null
                try {
                    encodedContent = Base64.encode(encryptedContent, Base64.CRLF)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (encodedContent != null) {
                    body = encodedContent
                }
            }
        }
        return super.buildRequest()
    }
}
