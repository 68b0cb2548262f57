package com.prilerex.hivecore

import org.json.JSONObject

/**
 * HTTP response object.
 *
 * @property httpStatusCode http status code. default = 0.
 * @property header response header. default = empty map.
 * @property content response content.
 * @property request request object.
 * @property result response result.
 *
 * @constructor httpStatusCode, header, content, request, result.
 */
open class Response(
    var httpStatusCode: Int = 0,
    val header: MutableMap<String, String> = mutableMapOf(),
    var content: ByteArray? = null,
    val request: Request,
    var result: Result
) {
    /**
     * Response action is success.
     *
     * @return response code is success.
     */
    open val isSuccess: Boolean
        get() = result.isSuccess

    /**
     * Response action is failure.
     *
     * @return response code is failure.
     */
    open val isFailure: Boolean
        get() = isSuccess.not()

    /**
     * Response logged flag.
     *
     */
    var logged = false

    /**
     * Response read-able content value.
     *
     */
    private var readableContentValue: String? = null

    /**
     * Response content(read-able).
     *
     * @return read-able content.
     */
    var readableContent: String?
        get() {
            // A non-blank value from the setter wins. Otherwise the text is rebuilt from content
            // on every read: a pretty-printed JSON object with a 4-space indent, or raw text, or
            // null when content is null.
            return when {
                // set read-able content.
                readableContentValue.isNullOrBlank() -> {
                    content?.run {
                        try {
                            JSONObject(String(content!!)).run { toString(4) }
                        } catch (e: Exception) {
                            // displayable body.
                            String(content!!)
                        }
                    }
                }
                // get read-able content.
                else -> {
                    readableContentValue
                }
            }
        }
        set(value) {
            // The value is stored before logging so the logged toString already shows it, and
            // logged limits the log to the first assignment.
            readableContentValue = value
            if (logged.not()) {
                Logger.logHiveProtocol(toString(), Logger.LogType.Verbose)
                logged = true
            }
        }

    /**
     * For developer logging.
     *
     * @return log string.
     */
    override fun toString(): String {
        val string = StringBuilder()

        string.append("\n").append("\n")
        string.append("  [Response] : ").append("\n")
        string.append("url = ").append(request.url).append("\n")
        string.append("result = ").append(result).append("\n")
        string.append("httpStatusCode = ").append(httpStatusCode).append("\n")
        string.append("header = ").append(header).append("\n")
        string.append("human readable content = ").append("\n")
        // Goes through the getter, so content may be parsed again on each call.
        string.append(readableContent).append("\n")

        return string.toString()
    }
}
