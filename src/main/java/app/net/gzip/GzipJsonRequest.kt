/*
 * Fills the JSON body, gzips its UTF-8 text and posts it to RecvHosts.recvPath; the reply is
 * wrapped as a SuccessResponse when onResponse runs.
 */
package app.net.gzip

import app.endpoint.EndpointResolver
import app.endpoint.JsonResponse
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.ProtocolRequest
import lib.util.fillRequestValues
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Analytics log upload: the JSON body gzip-compressed.
 */
open class GzipJsonRequest : ProtocolRequest() {

    lateinit var response: SuccessResponse

    override fun buildRequest(): Request {
        request.url = EndpointResolver.RecvHosts.recvPath
        jsonData.fillRequestValues()
        val out = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer, before out.toByteArray below reads
        // the bytes; read any earlier, the gzip data would be incomplete.
        GZIPOutputStream(out).use { it.write(jsonData.toString().toByteArray(Charsets.UTF_8)) }
        request.contentType = Request.ContentType.GZIP
        request.body = out.toByteArray()
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = SuccessResponse(coreResponse)
    }

    class SuccessResponse(coreResponse: Response) : JsonResponse(coreResponse) {
        /**
         * Mirrors isSuccess, which here is the core response's success.
         */
        val success: Boolean
            get() = isSuccess

        /**
         * Prints the wrapped core response, not the parsed JSON.
         */
        override fun toString(): String = response.toString()
    }
}
