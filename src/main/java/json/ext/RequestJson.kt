/*
 * Repeats lib.util's addRequestKey under the same name here; the import alias makes the body call
 * the lib.util function instead of recursing, and applyRequestKeys forwards to fillRequestValues.
 */
package json.ext

import app.hive.RequestKey
import lib.util.addRequestKey as registerRequestKey
import lib.util.fillRequestValues
import lib.util.putCommonInfo
import lib.util.putJsonParam
import lib.util.putJsonParamByName
import org.json.JSONObject

// Other names of the request-JSON helpers of lib.util (RequestJson.kt), as this package's callers use them.

fun JSONObject.addRequestKey(key: RequestKey): JSONObject = registerRequestKey(key)
fun JSONObject.applyRequestKeys(): JSONObject = fillRequestValues()
