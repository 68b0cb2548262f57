/*
 * Builds request bodies on org.json objects in two stages. First, callers register the keys a
 * request expects with addRequestKey and put the values they know with putJsonParam. Then
 * fillRequestValues gives every registered key that is still absent a value from defaultValue, or
 * JSON null. Registrations live in a process-wide weak map keyed by the JSONObject instance, so
 * they must be made on the same object that is later filled. putCommonInfo needs no registrations
 * and adds only fixed app and device fields that have a known value.
 */
package lib.util

import android.os.Build
import app.hive.RequestKey
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

/**
 * The request-JSON helpers, one function per job. Every other helper name in the tree is a one-line
 * delegation to one of these:
 *  - set a value: [putJsonParam] (putParam, putValue, putJsonField, putKey, putJsonValue,
 *    putRequestValue, put, putNullable, putString, addKeyValue, sput, set);
 *  - register a key the request expects: [addRequestKey] (addKey, addRequiredKey, requireField,
 *    and the obfuscated `l.u.R2`: write `addRequestKey(key)` inside `with(requestKeys)`);
 *  - fill the registered keys still without a value: [fillRequestValues] (applyRequestKeys,
 *    ensureDefaults, addDefaultParams, fillKeys, validateRequiredKeys, addCommonFields,
 *    finalizeBody, JsonBodyUtils.prepareBody, and the obfuscated `l.u.n_2.V2`);
 *  - the common device/app fields of a fresh body: [putCommonInfo] (addBaseJson,
 *    initRequestJson, initJsonObject, prepareJsonObject, initPostData, addCiParameters).
 */

/** Keys registered per JSON object; JSONObject keeps identity equality, so a weak map is enough. */
private val registeredKeys: MutableMap<JSONObject, MutableSet<String>> =
    Collections.synchronizedMap(WeakHashMap())

/** Puts the value under the key's string; null is sent as JSON null. */
fun JSONObject.putJsonParam(key: RequestKey, value: Any?): JSONObject =
    putJsonParamByName(key.keyValue, value)

fun JSONObject.putJsonParamByName(name: String, value: Any?): JSONObject {
    // With a null value, org.json's put removes the key instead, so JSONObject.NULL is put to keep
    // the key present.
    put(name, value ?: JSONObject.NULL)
    return this
}

/** Registers a key the request sends; its value comes later (Protocol.putParam) or from [fillRequestValues]. */
fun JSONObject.addRequestKey(key: RequestKey): JSONObject {
    // The outer lock makes getOrPut's look-up-then-insert a single step; the synchronized map
    // alone guards only single calls, and a key could be lost.
    synchronized(registeredKeys) {
        // LinkedHashSet ignores a key registered twice and keeps first-registration order, which
        // is the order fillRequestValues fills in.
        registeredKeys.getOrPut(this) { LinkedHashSet() }.add(key.keyValue)
    }
    return this
}

/**
 * Gives every registered key that has no value yet the app's or device's own value where one is
 * known, and JSON null otherwise, so the body carries every key the request names.
 */
fun JSONObject.fillRequestValues(): JSONObject {
    // The keys are copied under the lock so the loop cannot race a concurrent addRequestKey; an
    // object with no registrations comes back unchanged.
    val keys = synchronized(registeredKeys) { registeredKeys[this]?.toList() } ?: return this
    for (name in keys) {
        // has is true for a key put as JSON null, so an explicit null from putJsonParam is kept
        // rather than replaced.
        if (!has(name)) {
            put(name, defaultValue(name) ?: JSONObject.NULL)
        }
    }
    return this
}

/** The common fields of the app and device, put where the object has none yet. */
fun JSONObject.putCommonInfo(): JSONObject {
    // Unlike fillRequestValues, a key without a known value is left out rather than put as null.
    for (name in commonInfoKeys) {
        if (!has(name)) {
            defaultValue(name)?.let { put(name, it) }
        }
    }
    return this
}

private val commonInfoKeys = listOf(
    RequestKey.KEY_appid, RequestKey.KEY_sdk_version, RequestKey.KEY_os, RequestKey.KEY_os_version,
    RequestKey.KEY_device_model, RequestKey.KEY_hive_country, RequestKey.KEY_game_language
).map { it.keyValue }

/**
 * Keys are matched by their string, and an unlisted key gives null.
 */
private fun defaultValue(name: String): Any? = try {
    when (name) {
        RequestKey.KEY_appid.keyValue -> Configuration.appId
        RequestKey.KEY_sdk_version.keyValue -> Configuration.sdkVersion
        RequestKey.KEY_server_id.keyValue -> Configuration.serverId
        RequestKey.KEY_hive_certification_key.keyValue -> Configuration.hiveCertificationKey
        RequestKey.KEY_hive_country.keyValue -> Configuration.hiveCountry
        RequestKey.KEY_game_language.keyValue -> Configuration.gameLanguage
        RequestKey.KEY_zone.keyValue -> Configuration.zone.value
        RequestKey.KEY_timezone.keyValue -> Configuration.timezone
        RequestKey.KEY_language.keyValue -> Locale.getDefault().language
        RequestKey.KEY_country.keyValue, RequestKey.KEY_device_country.keyValue -> Locale.getDefault().country
        RequestKey.KEY_os.keyValue -> "A"
        RequestKey.KEY_os_version.keyValue, RequestKey.KEY_osversion.keyValue -> Build.VERSION.RELEASE
        RequestKey.KEY_os_api_level.keyValue -> Build.VERSION.SDK_INT
        RequestKey.KEY_device_model.keyValue -> Build.MODEL
        // Whole seconds by integer division: 1234567 ms gives 1234.
        RequestKey.KEY_timestamp.keyValue -> System.currentTimeMillis() / 1000
        RequestKey.KEY_app_version.keyValue, RequestKey.KEY_appversion.keyValue ->
            HiveCoreInitProvider.initContext.let {
                // A null versionName becomes JSON null in fillRequestValues and is skipped by
                // putCommonInfo.
                it.packageManager.getPackageInfo(it.packageName, 0).versionName
            }
        else -> null
    }
} catch (e: Exception) {
    // Any Exception while reading a value yields null for that key alone, and the other keys are
    // still filled.
    null
}

// Other names of the same jobs, as this package's callers use them.

fun JSONObject.putParam(key: RequestKey, value: Any?): JSONObject = putJsonParam(key, value)
fun JSONObject.putValue(key: RequestKey, value: Any?): JSONObject = putJsonParam(key, value)
fun JSONObject.putString(name: String, value: Any?): JSONObject = putJsonParamByName(name, value)
fun put(json: JSONObject, key: RequestKey, value: Any?): JSONObject = json.putJsonParam(key, value)
fun putJsonValue(json: JSONObject, key: RequestKey, value: Any?): JSONObject = json.putJsonParam(key, value)
fun JSONObject.addKey(key: RequestKey): JSONObject = addRequestKey(key)
fun JSONObject.finalizeBody(): JSONObject = fillRequestValues()
fun JSONObject.addCiParameters(): JSONObject = putCommonInfo()
