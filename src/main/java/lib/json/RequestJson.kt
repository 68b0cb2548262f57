/*
 * Aliases over lib.util: addCommonFields runs fillRequestValues, addRequiredKey runs
 * addRequestKey, initRequestJson runs putCommonInfo, and putRequestValue, set and sput all run
 * putJsonParam.
 */
package lib.json

import app.hive.RequestKey
import lib.util.addRequestKey
import lib.util.fillRequestValues
import lib.util.putCommonInfo
import lib.util.putJsonParam
import lib.util.putJsonParamByName
import org.json.JSONObject

// Other names of the request-JSON helpers of lib.util (RequestJson.kt), as this package's callers use them.

fun JSONObject.addCommonFields(): JSONObject = fillRequestValues()
fun JSONObject.addRequiredKey(key: RequestKey): JSONObject = addRequestKey(key)
fun initRequestJson(json: JSONObject): JSONObject = json.putCommonInfo()
fun putRequestValue(json: JSONObject, key: RequestKey, value: Any?): JSONObject = json.putJsonParam(key, value)
/**
 * Lets callers write json[key] = value; putJsonParam's result is discarded here.
 */
operator fun JSONObject.set(key: RequestKey, value: Any?) { putJsonParam(key, value) }
fun JSONObject.sput(key: RequestKey, value: Any?): JSONObject = putJsonParam(key, value)
