/*
 * Function forms taking the JSONObject as an argument; their bodies resolve to lib.util's receiver
 * extensions, not to these functions, so they do not recurse.
 */
package common.json

import app.hive.RequestKey
import lib.util.addRequestKey
import lib.util.fillRequestValues
import lib.util.putCommonInfo
import lib.util.putJsonParam
import lib.util.putJsonParamByName
import org.json.JSONObject

// Other names of the request-JSON helpers of lib.util (RequestJson.kt), as this package's callers use them.

fun addRequestKey(json: JSONObject, key: RequestKey): JSONObject = json.addRequestKey(key)
fun fillRequestValues(json: JSONObject): JSONObject = json.fillRequestValues()
