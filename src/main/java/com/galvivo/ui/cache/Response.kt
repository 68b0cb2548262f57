/*
 * Holds the outcome of a Request: the HTTP status, the headers, optional body bytes, the
 * originating request and a Result that alone decides success. The copy constructor passes along
 * the same header map, content array, request and result references. logContent renders the body
 * for logs, and its first assignment also logs the whole response once.
 */
package com.galvivo.ui.cache

import com.galvivo.ui.Logger
import org.json.JSONObject

open class Response(
    var httpStatusCode: Int = 0,
    var header: MutableMap<String, String> = linkedMapOf(),
    var content: ByteArray? = null,
    var request: Request,
    var result: Result
) {
    /**
     * Guards the logContent setter so the response is logged only on the first assignment.
     */
    private var isPrintedLogContent = false

    constructor(response: Response) : this(
        response.httpStatusCode, response.header, response.content, response.request, response.result
    )

    /**
     * Success depends only on result, never on httpStatusCode, so a status of 500 paired with a
     * Success result still counts as success.
     */
    open val isSuccess: Boolean get() = result.isSuccess
    open val isFailure: Boolean get() = !isSuccess

    var logContent: String? = null
        get() {
            // Returns null when nothing has been assigned and content is null. Otherwise the body
            // gets the same JSON-or-raw rendering as Request.logBody.
            return if (field == null || field.isNullOrBlank()) {
                if (content == null) {
                    null
                } else {
                    try {
                        JSONObject(String(content as ByteArray)).toString(4)
                    } catch (e: Exception) {
                        String(content as ByteArray)
                    }
                }
            } else {
                field
            }
        }
        set(value) {
            field = value
            // toString reads logContent, so the logged text already includes the value just
            // stored.
            if (!isPrintedLogContent) {
                Logger.vL(toString())
                isPrintedLogContent = true
            }
        }

    override fun toString(): String = "\n\n  [Response] : " +
            "\nurl = ${request.url}" +
            "\nresult = $result" +
            "\nhttpStatusCode = $httpStatusCode" +
            "\nheader = $header" +
            "\nhuman readable content = \n${logContent}\n"
}
