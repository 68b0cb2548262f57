/*
 * Sends the JSON body AES-encrypted and Base64-encoded, with a Timestamp header whose SHA-1 digest
 * supplies the AES key and a Hash header holding the SHA-1 of the plain body. BlockResponse
 * reverses this on the reply: it takes the key from the reply's Timestamp and accepts the
 * plaintext only when its SHA-1 matches the reply's Hash. It then reads errno and, for errno 2000,
 * the block details. Subclasses set their URL in buildRequest before calling this one.
 */
package app.net.device

import android.util.Base64
import app.endpoint.JsonResponse
import app.hive.Base64Helper
import app.hive.RequestKey
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.ProtocolRequest
import util.json.ensureDefaults
import util.json.requireField

open class Sha1SignedRequest : ProtocolRequest() {

    override fun buildRequest(): Request {
        // Runs before serialising, so the body bytes, the Hash and the ciphertext are all made
        // from the completed JSON.
        jsonBody.ensureDefaults()

        // Save json data into request body.
        request.body = jsonBody.toString().toByteArray(Charsets.UTF_8)

        // Timestamp
        val time = System.currentTimeMillis() / 1000
        // Integer division drops the milliseconds, so 1999 ms gives "1". The same string is both
        // the header and the input to the key digest.
        val timestamp = time.toString()
        request.header.put("Timestamp", timestamp)

        // Hash
        val crypto = Crypto
        val body_sign = crypto.sha1(request.body)
        // With no digest, the request goes out without a Hash header.
        if (body_sign != null) {
            val authKey = Base64Helper.toHexString(body_sign)
            request.header.put("Hash", authKey)
        }

        // AES encrypt body.
        val body_enc_sign = crypto.hash(Crypto.HashType.SHA1, timestamp.toByteArray(Charsets.UTF_8))
        val body_enc_key: String? = body_enc_sign?.let { Base64Helper.toHexString(it) }
        // The key is the first 16 characters of the digest's toHexString text, as UTF-8 bytes,
        // which is 16 bytes for AES128 when those characters are ASCII; substring throws if the
        // text is shorter than 16.
        val body_enc: ByteArray? = crypto.encrypt(
            Crypto.AesKeySize.AES128,
            body_enc_key?.substring(0, 16)?.toByteArray(Charsets.UTF_8),
            request.body
        )
        // Base64.CRLF wraps the encoded output into lines ended by CRLF; BlockResponse decodes the
        // reply with the same flag.
        val body_out: ByteArray? = if (body_enc != null) {
            try {
                Base64.encode(body_enc, Base64.CRLF)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
        // If encryption or encoding gives null, the body stays the plain JSON set above.
        if (body_out != null) {
            request.body = body_out
        }

        return super.buildRequest()
    }

    /**
     * Superclass init runs first, so these five required fields are in jsonBody before any
     * subclass init block adds its own keys.
     */
    init {
        jsonBody.requireField(RequestKey.KEY_appid)
        jsonBody.requireField(RequestKey.KEY_did)
        jsonBody.requireField(RequestKey.KEY_game_language)
        jsonBody.requireField(RequestKey.KEY_hive_country)
        jsonBody.requireField(RequestKey.KEY_timezone)
    }

    open class BlockResponse(response: Response) : JsonResponse(response) {

        var errorCode = -1
        var errorMessage = ""
        var blockTitle = ""
        var blockMessage = ""
        var blockHtmlMessage = ""
        var blockButton = ""
        var blockAction = -1
        var customerButton = ""
        var customerLink = ""

        /**
         * Only errno 0 counts as success; 2000, which carries block details, and the -1 left by a
         * failed or thrown read are failures.
         */
        override val isSuccess: Boolean
            get() = errorCode == 0

        init {
            try {
                if (response.isSuccess) {
                    // Read header
                    val timestampFromServer = response.header["Timestamp"]
                    val authKeyFromServer = response.header["Hash"]

                    // Decrypt response content.
                    val crypto = Crypto
                    val body_enc_sign = crypto.sha1(timestampFromServer?.toByteArray(Charsets.UTF_8))
                    val body_enc_key = body_enc_sign?.let { Base64Helper.toHexString(it) }
                    // The same derivation as the request: the first 16 characters of the digest's
                    // text, as bytes for AES128.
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
                            // A null decryption leaves text unset, so json is still the parse of
                            // the raw content; for Base64 text that is an empty object and getInt
                            // below throws, leaving errorCode -1.
                            if (plain != null) {
                                val body_sign_check = crypto.hash(Crypto.HashType.SHA1, plain)
                                // Accepted only when the SHA-1 of the plaintext, as hex text,
                                // equals the Hash header; assigning text reparses json and updates
                                // readableContent.
                                if (authKeyFromServer == body_sign_check?.let { sha1 ->
                                        Base64Helper.toHexString(
                                            sha1
                                        )
                                    }) {
                                    text = String(plain, Charsets.UTF_8)
                                } else {
                                    // On a mismatch the result becomes DecryptionFailed and json
                                    // stays the raw content's parse, which is empty for Base64
                                    // text, so getInt below throws.
                                    response.result = Result(Result.ResultCode.DecryptionFailed, "decrypt failed.")
                                }
                            }
                        }
                    }

                    // getInt throws when errno is missing or not numeric, and the catch turns that
                    // into errorCode -1.
                    errorCode = contentJSONObject.getInt("errno")
                    errorMessage = contentJSONObject.optString("error")

                    // Block fields are read only for errno 2000. getInt and getString throw on a
                    // missing action, customerButton or customerLink; fields already set keep
                    // their values while errorCode becomes -1.
                    if (errorCode == 2000) {
                        contentJSONObject.optJSONObject("block")?.let {
                            blockTitle = it.optString("title")
                            blockMessage = it.optString("message")
                            blockHtmlMessage = it.optString("html_message")
                            blockButton = it.optString("button")
                            blockAction = it.getInt("action")
                            customerButton = it.getString("customerButton")
                            customerLink = it.getString("customerLink")
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMessage = "[Exception] $e"
            }
        }
    }
}
