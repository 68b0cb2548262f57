/*
 * Wraps a core Response and keeps its content parsed as a JSONObject. Subclass init blocks run
 * after both properties below have been set from the raw content, so they read json as first
 * parsed unless they assign text.
 */
package app.endpoint

import com.prilerex.hivecore.Response
import org.json.JSONObject

/**
 * Base of every protocol response: the core response's content as a JSON object. Setting [text]
 * (a decrypted body) parses it again.
 */
open class JsonResponse(val response: Response) {

    /** The content as JSON; an empty object when the content is not a JSON object. */
    @JvmField
    var json: JSONObject = parse(response.content?.let { String(it, Charsets.UTF_8) })

    val contentJSONObject: JSONObject
        get() = json

    /**
     * The initialiser fills the backing field directly, so the setter runs only on later
     * assignments, such as a decrypted body, and only then are json and readableContent updated.
     */
    var text: String? = response.content?.let { String(it, Charsets.UTF_8) }
        set(value) {
            field = value
            json = parse(value)
            response.readableContent = value
        }

    open val isSuccess: Boolean
        get() = response.isSuccess

    /**
     * Null, blank, malformed text or a JSON array such as "[1,2]" all give an empty object, so
     * callers never see a parse exception.
     */
    private fun parse(text: String?): JSONObject = try {
        if (text.isNullOrBlank()) JSONObject() else JSONObject(text)
    } catch (e: Exception) {
        JSONObject()
    }
}
