/*
 * Sends the filled JSON body as UTF-8 JSON. ResultCodeResponse reads result_code and result_msg,
 * but only from a successful core reply.
 */
package app.net.user

import app.endpoint.JsonResponse
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import lib.util.fillRequestValues

/**
 * Base of the promotion requests: the JSON body as plain UTF-8 JSON, its registered keys filled.
 */
open class UserRequest : ProtocolRequest() {

    override fun buildRequest(): Request {
        jsonData.fillRequestValues()
        request.contentType = Request.ContentType.JSON
        request.body = jsonData.toString().toByteArray(Charsets.UTF_8)
        return super.buildRequest()
    }

    /** result_code / result_msg of the reply; success is result_code 0. */
    open class ResultCodeResponse(coreResponse: Response) : JsonResponse(coreResponse) {
        var resultCode = -1
        var resultMsg = ""

        /**
         * A failed core reply never reaches the parse below, so resultCode stays -1 and this is
         * false.
         */
        override val isSuccess: Boolean
            get() = resultCode == 0

        init {
            if (coreResponse.isSuccess) {
                try {
                    // {"result_code":0,"result_msg":"ok"} succeeds; a reply without result_code
                    // throws here and ends at -1, with the exception text in resultMsg.
                    resultCode = json.getInt("result_code")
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
