/*
 * Lets Java code fill a body's registered keys with one static call.
 */
package app.util

import lib.util.fillRequestValues
import org.json.JSONObject

object JsonBodyUtils {
    /** Fills the body's registered keys before it is serialised (lib.util.fillRequestValues). */
    @JvmStatic
    fun prepareBody(json: JSONObject): JSONObject = json.fillRequestValues()
}
