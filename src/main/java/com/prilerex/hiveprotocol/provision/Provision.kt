/*
 * Wraps provision requests and replies in a signed, encrypted JSON envelope. buildRequest fills
 * the registered keys and serializes jsonData to UTF-8. It sends a TIMESTAMP header and a SHA-256
 * SIGNATURE of the plain body, then AES-128 encrypts and Base64 encodes the body with a key
 * derived from that timestamp. ProvisionResponse reverses this: it derives the same key from the
 * reply's TIMESTAMP header and decrypts the body. It accepts the text only if its hash matches
 * SIGNATURE, then reads result_code and result_msg, which subclasses consult through isSuccess.
 */
package com.prilerex.hiveprotocol.provision

import android.util.Base64
import app.endpoint.JsonResponse
import app.hive.Base64Helper
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.ProtocolRequest
import common.json.fillRequestValues

open class Provision : ProtocolRequest() {

    override fun buildRequest(): Request {
        ////////////////////////////////////////////////////////////////
        // REQUEST data
        ////////////////////////////////////////////////////////////////
        fillRequestValues(jsonData)
        ////////////////////////////////////////////////////////////////
        // REQUEST body
        ////////////////////////////////////////////////////////////////
        request.body = jsonData.toString().toByteArray(Charsets.UTF_8)
        ////////////////////////////////////////////////////////////////
        // REQUEST header
        ////////////////////////////////////////////////////////////////
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // The timestamp is in whole seconds, and the same string feeds both this header and the
        // key below, so the receiver can rebuild the key from the header alone.
        request.header["TIMESTAMP"] = timestamp
        // The signature is the hex SHA-256 of the plaintext body, taken before encryption replaces
        // request.body.
        Crypto.sha256(request.body)?.let {
            request.header["SIGNATURE"] = Base64Helper.toHexString(it)
        }
        request.header["ISCRYPT"] = "1"
        ////////////////////////////////////////////////////////////////
        // Encryption
        ////////////////////////////////////////////////////////////////
        val encrypToken =
            Crypto.hash(
                Crypto.HashType.SHA256,
                timestamp.toByteArray(Charsets.UTF_8)
            )?.let {
                // The key is the first 16 hex characters of the SHA-256 of the timestamp string;
                // as UTF-8 those are 16 bytes, the size AES-128 expects.
                Base64Helper.toHexString(it).substring(0, 16)
            }

        val encrypKey = encrypToken?.toByteArray(Charsets.UTF_8)

        Crypto.encrypt(
            Crypto.AesKeySize.AES128,
            encrypKey,
            request.body
        )?.let {
            // CRLF makes the Base64 encoder end its lines with CRLF instead of LF; the response
            // side decodes with the same flag.
            val stream = try {
                Base64.encode(it, Base64.CRLF)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            // request.body is replaced only when both encryption and encoding produced output;
            // otherwise the UTF-8 JSON set above stays in place.
            stream?.let {
                request.body = stream
            }
        }

        return super.buildRequest()
    }

    ////////////////////////////////////////////////////////////////
    // Response
    ////////////////////////////////////////////////////////////////
    open class ProvisionResponse(coreResponse: Response) :
        JsonResponse(coreResponse) {

        override val isSuccess: Boolean
            get() {
                // Subclasses check this after this constructor has finished, so their own parsing
                // runs only when result_code was 0.
                return resultCode == 0
            }

        /**
         * Declared above the init block so these initializers run first; Kotlin runs initializers
         * and init blocks in declaration order, and moving them below would overwrite the parsed
         * values with -1 and "".
         */
        var resultCode = -1
        var resultMsg = ""

        init {
            if (coreResponse.isSuccess) {
                try {
                    // derive the decryption key from the header timestamp
                    val header = coreResponse.header
                    val timestamp = header["TIMESTAMP"]
                    val signature = header["SIGNATURE"]

                    val encrypToken =
                        Crypto.sha256(timestamp?.toByteArray(Charsets.UTF_8))?.let {
                            Base64Helper.toHexString(it).substring(0, 16)
                        }

                    val encrypKey = encrypToken?.toByteArray(Charsets.UTF_8)

                    // decrypt body
                    coreResponse.content?.let {
                        Base64Helper.decodeBase64(it, Base64.CRLF)?.let {
                            Crypto.decrypt(
                                Crypto.AesKeySize.AES128,
                                encrypKey, it
                            )?.let { decrypted ->
                                val test = Crypto.hash(Crypto.HashType.SHA256, decrypted)?.let {
                                    Base64Helper.toHexString(it)
                                }
                                // The decrypted bytes are accepted only when their hex SHA-256
                                // equals the SIGNATURE header; on a mismatch text stays unset and
                                // the core result becomes DecryptionFailed.
                                if (test == signature) {
                                    text = String(decrypted, Charsets.UTF_8)
                                } else {
                                    coreResponse.result =
                                        Result(Result.ResultCode.DecryptionFailed, "decrypt failed.")
                                }
                            }
                        }
                    }

                    // set value from decrypted body
                    resultCode = json.getInt("result_code")
                    // getInt throws when result_code is missing or not convertible to an int, and
                    // the catch below turns that into resultCode -1, so isSuccess is false.
                    resultMsg = json.optString("result_msg")
                } catch (e: Exception) {
                    Logger.logHiveProtocol("$e", Logger.LogType.Warning)
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }
    }

}
