/*
 * Encrypts and signs outgoing JSON protocol requests, and decrypts and verifies their responses.
 * buildRequest serializes the JSON body and sends the time in seconds as REQ-TIMESTAMP and the hex
 * MD5 of the plaintext as REQ-AUTHKEY. It then AES-128 encrypts the body with a key taken from the
 * MD5 of that timestamp and Base64-encodes it. EncryptedResponse reverses this with the server's
 * timestamp and checks the MD5 of the decrypted text against the server's REQ-AUTHKEY. It then
 * reads errno and error from the JSON content.
 */
package app.net.signing

import android.util.Base64
import app.endpoint.JsonResponse
import app.hive.Base64Helper
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.ProtocolRequest
import util.json.ensureDefaults

open class Md5SignedRequest : ProtocolRequest() {

    override fun buildRequest(): Request {
        // Runs before serializing, so whatever it adds to jsonBody is part of both the body and
        // its hash.
        jsonBody.ensureDefaults()

        // Save json data into request body.
        request.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        // REQ-TIMESTAMP
        val time = System.currentTimeMillis() / 1000
        val timestamp = time.toString()
        request.header.put("REQ-TIMESTAMP", timestamp)

        // REQ-AUTHKEY
        val crypto = Crypto
        // Hashed before encryption replaces the body, so REQ-AUTHKEY covers the plaintext JSON; a
        // null hash leaves the header out.
        val body_sign = crypto.md5(request.body)
        if (body_sign != null) {
            val authKey = Base64Helper.toHexString(body_sign)
            request.header.put("REQ-AUTHKEY", authKey)
        }

        // AES encrypt body.
        val body_enc_sign = crypto.hash(Crypto.HashType.MD5, timestamp.toByteArray(Charsets.UTF_8))
        val body_enc_key: String? = body_enc_sign?.let { Base64Helper.toHexString(it) }
        // The first 16 hex characters, as UTF-8, give the 16-byte AES-128 key.
        val body_enc: ByteArray? = crypto.encrypt(
            Crypto.AesKeySize.AES128,
            body_enc_key?.substring(0, 16)?.toByteArray(Charsets.UTF_8),
            request.body
        )
        val body_out: ByteArray? = if (body_enc != null) {
            try {
                Base64.encode(body_enc, Base64.CRLF)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
        // If encryption or encoding yields null, the body stays as the unencrypted JSON.
        if (body_out != null) {
            request.body = body_out
        }

        return super.buildRequest()
    }

    open class EncryptedResponse(response: Response) : JsonResponse(response) {

        var errorCode = -1
        var errorMessage = ""

        /**
         * Success follows errno, so errorCode's initial -1 means failure until a non-negative
         * errno is read.
         */
        override val isSuccess: Boolean
            get() = errorCode >= 0

        init {
            try {
                if (response.isSuccess) {
                    // Read header
                    val timestampFromServer = response.header["REQ-TIMESTAMP"]
                    val authKeyFromServer = response.header["REQ-AUTHKEY"]

                    // Decrypt response content.
                    val crypto = Crypto
                    val body_enc_sign = crypto.md5(timestampFromServer?.toByteArray(Charsets.UTF_8))
                    val body_enc_key = body_enc_sign?.let { Base64Helper.toHexString(it) }
                    val body_enc_key_final =
                        body_enc_key?.substring(0, 16)?.toByteArray(Charsets.UTF_8)
                    val content = response.content
                    if (content != null) {
                        val body_dec = Base64Helper.decodeBase64(content, Base64.CRLF)
                        body_dec?.let {
                            val plain = crypto.decrypt(
                                Crypto.AesKeySize.AES128,
                                body_enc_key_final,
                                it
                            )
                            if (plain != null) {
                                val body_sign_check = crypto.hash(Crypto.HashType.MD5, plain)
                                // On a mismatch text is not set, and the result becomes
                                // DecryptionFailed.
                                if (authKeyFromServer == body_sign_check?.let { md5 -> Base64Helper.toHexString(md5) }) {
                                    text = String(plain, Charsets.UTF_8)
                                } else {
                                    response.result = Result(Result.ResultCode.DecryptionFailed, "decrypt failed.")
                                }
                            }
                        }
                    }
                    // Read even when decryption failed, and any exception thrown here lands in the
                    // catch below.
                    errorCode = contentJSONObject.getInt("errno")
                    errorMessage = contentJSONObject.optString("error")
                }
            } catch (e: Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                // Resetting to -1 makes isSuccess false whatever errno was read before the
                // failure.
                errorCode = -1
                errorMessage = "[Exception] $e"
            }
        }
    }

}
