/*
 * Maps this package's names onto lib.util's request-JSON functions, in extension and plain forms
 * that take the object first; every form returns that object.
 */
package util.json

import app.hive.RequestKey
import lib.util.addRequestKey
import lib.util.fillRequestValues
import lib.util.putCommonInfo
import lib.util.putJsonParam
import lib.util.putJsonParamByName
import org.json.JSONObject

// Other names of the request-JSON helpers of lib.util (RequestJson.kt), as this package's callers use them.

fun JSONObject.addCommonFields(): JSONObject = fillRequestValues()
fun JSONObject.addKey(key: RequestKey): JSONObject = addRequestKey(key)
/**
 * Without this name, the plain addKey and the extension addKey above would both compile to a
 * static addKey(JSONObject, RequestKey) in the same file class and clash; Java callers use
 * addKeyTo.
 */
@JvmName("addKeyTo")
fun addKey(json: JSONObject, key: RequestKey): JSONObject = json.addRequestKey(key)
fun JSONObject.ensureDefaults(): JSONObject = fillRequestValues()
fun fillKeys(json: JSONObject): JSONObject = json.fillRequestValues()
fun putJsonValue(json: JSONObject, key: RequestKey, value: Any?): JSONObject = json.putJsonParam(key, value)
fun JSONObject.putNullable(name: String, value: Any?): JSONObject = putJsonParamByName(name, value)
fun putParam(json: JSONObject, key: RequestKey, value: Any?): JSONObject = json.putJsonParam(key, value)
fun JSONObject.putValue(key: RequestKey, value: Any?): JSONObject = putJsonParam(key, value)
fun JSONObject.requireField(key: RequestKey): JSONObject = addRequestKey(key)
