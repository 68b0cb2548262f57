/*
 * Describes one HTTP call as mutable fields: the target URL, the method, the headers, the content
 * type, the raw body bytes and two timeouts in seconds. addUrlParam appends query parameters to
 * the URL in call order, using a flag to remember whether the '?' has already been added. logBody
 * and toString turn the request into readable text for logging, and pretty-print a body that is a
 * JSON object.
 */
package com.galvivo.ui.cache

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONObject

class Request(
    var url: String,
    var method: MethodType = MethodType.POST,
    var header: Map<String, String> = linkedMapOf(),
    var contentType: ContentType = ContentType.TEXT_HTML,
    var body: ByteArray = byteArrayOf(),
    var readTimeoutSeconds: Int = 30,
    var connectTimeoutSeconds: Int = 30
) {
    /**
     * Becomes false after the first addUrlParam call, so every later parameter is joined with '&'.
     * It reflects only calls made through addUrlParam, not what the starting url contains.
     */
    private var isUrlParamFirst = true

    constructor() : this("")
    /**
     * Both secondary constructors pass the same defaults as the primary one: an empty linked
     * header map, text/html and 30-second timeouts.
     */
    constructor(url: String, method: MethodType) : this(url, method, linkedMapOf(), ContentType.TEXT_HTML, byteArrayOf(), 30, 30)
    constructor(url: String, body: ByteArray) : this(url, MethodType.POST, linkedMapOf(), ContentType.TEXT_HTML, body, 30, 30)

    var logBody: String? = null
        set(value) {
            field = value
        }
        get() {
            // A non-blank assigned value wins. Otherwise the body is decoded to a string, and if
            // it parses as a JSON object it is re-rendered with 4-space indentation, so {"a":1}
            // becomes a multi-line block. Any parse failure falls back to the raw text.
            return if (field == null || field.isNullOrBlank()) {
                try {
                    JSONObject(String(body)).toString(4)
                } catch (e: Exception) {
                    String(body)
                }
            } else {
                field
            }
        }

    @Throws(UnsupportedEncodingException::class)
    fun addUrlParam(key: String, value: String) {
        val encodedKey = URLEncoder.encode(key, Charsets.UTF_8.name())
        val encodedvalue = URLEncoder.encode(value, Charsets.UTF_8.name())
        // Keys and values are UTF-8 form-encoded first, so for url "/api", calling addUrlParam("a
        // b","1&2") and then ("x","y") gives "/api?a+b=1%262&x=y".
        url = if (isUrlParamFirst) {
            isUrlParamFirst = false
            url + '?' + encodedKey + '=' + encodedvalue
        } else {
            url + '&' + encodedKey + '=' + encodedvalue
        }
    }

    override fun toString(): String = "\n\n  [Request] : " +
            "\nurl = $url" +
            "\nmethod = $method" +
            "\nreadTimeoutSeconds = $readTimeoutSeconds" +
            "\nconnectTimeoutSeconds = $connectTimeoutSeconds" +
            "\nheader = $header" +
            "\ncontentType = $contentType" +
            "\nhuman readable body = \n${logBody}\n"

    enum class MethodType(val value: String) {
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT")
    }

    enum class ContentType(val value: String) {
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM("application/octet-stream"),
        ALL("*/*"),
        NONE("none")
    }
}
