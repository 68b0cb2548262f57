package com.prilerex.hivecore

import org.json.JSONObject
import java.net.URLEncoder

/**
 * Request object for HTTP.
 *
 * @property url request url.
 * @property method request method. default = HttpMethod.POST.
 * @property header request header. default = empty map.
 * @property contentType request content type. default = ContentType.TEXT_HTML
 * @property body request body.
 * @property readTimeoutSeconds read timeout seconds. default = Configuration.readTimeoutSeconds.
 * @property connectTimeoutSeconds connect timeout seconds. default = Configuration.connectTimeoutSeconds.
 *
 * @constructor empty.
 * @constructor url, body.
 * @constructor url, method, header, contentType, body, readTimeoutSeconds, connectTimeoutSeconds.
 */
class Request(
    var url: String,
    val method: HttpMethod = HttpMethod.POST,
    val header: MutableMap<String, String> = mutableMapOf(),
    var contentType: ContentType = ContentType.TEXT_HTML,
    var body: ByteArray = byteArrayOf(),
    val readTimeoutSeconds: Int = Configuration.readTimeoutSeconds,
    val connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds
) {
    /**
     * Request object for HTTP.
     * 
     */
    constructor() : this(
        url = ""
    )

    /**
     * Request object for HTTP.
     *
     * @param url request url
     * @param body request body
     */
    constructor(
        url: String,
        body: ByteArray
    ) : this(
        url = url,
        body = body,
        method = HttpMethod.POST,
        header = mutableMapOf(),
        contentType = ContentType.TEXT_HTML,
        readTimeoutSeconds = Configuration.readTimeoutSeconds,
        connectTimeoutSeconds = Configuration.connectTimeoutSeconds
    )

    /**
     * Request body. Human readable.
     */
    var readableBody: String? = null

    /**
     * Check on first to add query param.
     *
     */
    private var firstParam: Boolean = true

    /**
     * HTTP request method.
     *
     */
    enum class HttpMethod(val value: String) {
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT")
    }

    /**
     * Content Types.
     *
     */
    enum class ContentType(val value: String) {
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM("application/octet-stream"),
        ALL("*/*"),
        NONE("none");
    }

    /**
     * For developer logging.
     *
     * @return log string.
     */
    override fun toString(): String {
        val string = StringBuilder()

        string.append("\n").append("\n")
        string.append("  [Request] : ").append("\n")
        string.append("url = ").append(url).append("\n")
        string.append("method = ").append(method).append("\n")
        string.append("readTimeoutSeconds = ").append(readTimeoutSeconds).append("\n")
        string.append("connectTimeoutSeconds = ").append(connectTimeoutSeconds).append("\n")
        string.append("header = ").append(header).append("\n")
        // The enum name is printed here, not its value string, e.g. URL_ENCODING rather than
        // application/x-www-form-urlencoded.
        string.append("contentType = ").append(contentType).append("\n")
        string.append("human readable body = ").append("\n")

        // A non-blank readableBody wins. Otherwise body is decoded with the default charset and
        // shown as a JSON object indented by 4 spaces, or as raw text when it does not parse as
        // one, arrays included.
        string.append(readableBody.isNullOrBlank().let {
            if (it) {
                try {
                    // displayable body.
                    JSONObject(String(body)).run { toString(4) }
                } catch (e: Exception) {
                    // displayable body.
                    String(body)
                }
            } else {
                readableBody
            }
        }).append("\n")

        return string.toString()
    }

    /**
     * Add query param to url. Add `?` or `&`.
     *
     * @param key query key.
     * @param value query value.
     */
    fun addQueryParam(key: String, value: String) {
        // add query param.
        url += (if (firstParam) {
            // firstParam tracks only this object's own calls, so a url that already has a query
            // string still gets '?'. Example: url "/path", then addQueryParam("q", "a b") and
            // ("n", "1") gives "/path?q=a+b&n=1".
            firstParam = false
            '?'
        } else {
            '&'
        }) + "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }
}
