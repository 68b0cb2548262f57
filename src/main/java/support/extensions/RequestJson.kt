/*
 * Maps this package's names onto lib.util's request-JSON functions: addDefaultParams fills
 * registered keys, addKey registers one and addKeyValue puts a value, each returning the receiver.
 */
package support.extensions

import app.hive.RequestKey
import lib.util.addRequestKey
import lib.util.fillRequestValues
import lib.util.putCommonInfo
import lib.util.putJsonParam
import lib.util.putJsonParamByName
import org.json.JSONObject

// Other names of the request-JSON helpers of lib.util (RequestJson.kt), as this package's callers use them.

fun JSONObject.addDefaultParams(): JSONObject = fillRequestValues()
fun JSONObject.addKey(key: RequestKey): JSONObject = addRequestKey(key)
fun JSONObject.addKeyValue(key: RequestKey, value: Any?): JSONObject = putJsonParam(key, value)
