/*
 * Serialises the filled JSON body as UTF-8 with a JSON content type before the protocol base
 * builds the request; ReasonResponse judges replies by their reason field.
 */
package app.net.auth

import app.endpoint.JsonResponse
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import lib.util.fillRequestValues

/**
 * Base of the push requests: the JSON body as plain UTF-8 JSON, its registered keys filled.
 */
open class AuthRequest : ProtocolRequest() {

    override fun buildRequest(): Request {
        jsonData.fillRequestValues()
        request.contentType = Request.ContentType.JSON
        request.body = jsonData.toString().toByteArray(Charsets.UTF_8)
        return super.buildRequest()
    }

    /** A reply that names a failure in `reason`; success is a 200 reply without one. */
    open class ReasonResponse(coreResponse: Response) : JsonResponse(coreResponse) {
        /**
         * optString gives "" when the key is absent, so {"reason":"expired"} fails, while a reply
         * without the key passes if the core response succeeded.
         */
        var reason: String = json.optString("reason")

        override val isSuccess: Boolean
            get() = response.isSuccess && reason.isEmpty()
    }
}
