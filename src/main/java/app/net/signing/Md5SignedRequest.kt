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

    override fun a(): Request {
        jsonBody.ensureDefaults()

        // Save json data into request body.
        a_4.i(jsonBody.toString().toByteArray(Charsets.UTF_8))

        // REQ-TIMESTAMP
        val time = System.currentTimeMillis() / 1000
        val timestamp = time.toString()
        a_4.c.put("REQ-TIMESTAMP", timestamp)

        // REQ-AUTHKEY
        val crypto = Crypto.a_4
        val body_sign = crypto.g(a_4.e)
        if (body_sign != null) {
            val authKey = Base64Helper.toHexString(body_sign)
            a_4.c.put("REQ-AUTHKEY", authKey)
        }

        // AES encrypt body.
        val body_enc_sign = crypto.a(Crypto.HashType.MD5, timestamp.toByteArray(Charsets.UTF_8))
        val body_enc_key: String? = body_enc_sign?.let { Base64Helper.toHexString(it) }
        val body_enc: ByteArray? = Crypto.e(
            crypto,
            Crypto.b_2.AES128,
            body_enc_key?.substring(0, 16)?.toByteArray(Charsets.UTF_8),
            a_4.e,
            null,
            null,
            24
        )
        val body_out: ByteArray? = if (body_enc != null) {
            try {
                Base64.encode(body_enc, Base64.CRLF)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
        if (body_out != null) {
            a_4.i(body_out)
        }

        return super.a()
    }

    open class EncryptedResponse(response: Response) : JsonResponse(response) {

        var errorCode = -1

        override fun isSuccess(): Boolean {
            return errorCode >= 0
        }

        init {
            try {
                if (response.f()) {
                    // Read header
                    val timestampFromServer = response.b_5["REQ-TIMESTAMP"]
                    val authKeyFromServer = response.b_5["REQ-AUTHKEY"]

                    // Decrypt response content.
                    val crypto = Crypto.a_4
                    val body_enc_sign = crypto.g(timestampFromServer?.toByteArray(Charsets.UTF_8))
                    val body_enc_key = body_enc_sign?.let { Base64Helper.toHexString(it) }
                    val body_enc_key_final =
                        body_enc_key?.substring(0, 16)?.toByteArray(Charsets.UTF_8)
                    val content = response.c
                    if (content != null) {
                        val body_dec = Base64Helper.decodeBase64(content, Base64.CRLF)
                        body_dec?.let {
                            val plain = Crypto.d(
                                crypto,
                                Crypto.b_2.AES128,
                                body_enc_key_final,
                                it,
                                null,
                                null,
                                24
                            )
                            if (plain != null) {
                                val body_sign_check = crypto.a(Crypto.HashType.MD5, plain)
                                if (authKeyFromServer == body_sign_check?.let { md5 -> Base64Helper.toHexString(md5) }) {
                                    text = String(plain, Charsets.UTF_8)
                                } else {
                                    response.j(Result(Result.a.DecryptionFailed, "decrypt failed."))
                                }
                            }
                        }
                    }
                    errorCode = contentJSONObject.getInt("errno")
                    contentJSONObject.optString("error")
                }
            } catch (e: Exception) {
                Logger.a_4.h(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                "[Exception] $e"
            }
        }
    }

}
