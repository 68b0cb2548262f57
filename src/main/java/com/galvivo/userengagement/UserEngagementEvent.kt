/*
 * Parses a deep-link style string into a Uri and checks its scheme, host and path, recording a
 * failed check in validationResult rather than throwing. The init block runs the scheme, host and
 * path checks in that order, so a later failure overwrites an earlier one. It then builds
 * ueJsonData from the URI parts and query parameters. The companion object holds process-wide
 * query parameters that are handed over once and then cleared.
 */
package com.galvivo.userengagement

import android.net.Uri

import com.galvivo.base.Android
import com.galvivo.promotion.PromotionImpl

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserEngagementEvent(arg: String) {
    enum class ValidationResult(val value: Int) {
        OK(0), FAIL(-1000), INVALIDURI(-1001), INVALIDSCHEME(-1002), INVALIDHOST(-1003), INVALIDJSONFORMAT(-1004), INVALIDPATH(-1005), UNKNOWNERROR(
            -2000
        )
    }

    /**
     * Replaced in init by toJsonWithQueryData, so it becomes null when building that JSON fails.
     */
    var ueJsonData: JSONObject? = JSONObject()
    private lateinit var uri: Uri
        private set
    var scheme: String? = null
        private set
    var host: String? = null
        private set
    var path: String? = null
        private set
    var query: String? = null
        private set
    private var queryParameterNames: Set<String>? = null
    private var queryData: String? = null
    var validationResult = ValidationResult.OK
        private set

    private fun toJsonQuery(): JSONObject? {
        val jsonObject = JSONObject()
        try {
            // When a key repeats, getQueryParameter yields only its first value.
            for (key in queryParameterNames!!) {
                jsonObject.put(key, uri.getQueryParameter(key))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }
        return jsonObject
    }

    private fun validateHost(): Boolean {
        val `val` = true
        // Only the hosts "hive" and "game" pass; a null host fails.
        if ("hive" == host || "game" == host) {
        } else {
            validationResult = ValidationResult.INVALIDHOST
            return false
        }
        return `val`
    }

    private fun validatePath(): Boolean {
        var `val` = false
        // For host "hive" the path must name a known interwork API, while other hosts accept any
        // path, including null.
        `val` = if ("hive" == host) {
            !(path == null || PromotionImpl.InterworkApi.getInterworkApi(path!!) == null)
        } else {
            true
        }
        if (!`val`) {
            validationResult = ValidationResult.INVALIDPATH
        }
        return `val`
    }

    private fun validateScheme(): Boolean {
        var `val` = false
        // Accepts the three fixed schemes or the app's own package name; a null scheme passes only
        // if the package name is also null.
        `val` = if (scheme != null) {
            when (scheme) {
                "interwork", "intent", "push" -> true
                else -> scheme == Android.getPackageName()
            }
        } else {
            scheme == Android.getPackageName()
        }
        if (!`val`) {
            validationResult = ValidationResult.INVALIDSCHEME
        }
        return `val`
    }

    val hashMapQuery: HashMap<String, String>
        get() {
            val hashMap = HashMap<String, String>()
            for (key in queryParameterNames!!) {
                hashMap[key] = uri.getQueryParameter(key)
            }
            return hashMap
        }

    fun toEventsString(): String? {
        val eventsJson = JSONArray()
        try {
            val eventJson = JSONObject()
            // The single event sits at index 0, giving {"events":[{"index":0,"event":...}]}.
            eventJson.put("index", 0)
            eventJson.put("event", ueJsonData)
            eventsJson.put(0, eventJson)

            val tmpJsonData = JSONObject()
            tmpJsonData.put("events", eventsJson)
            return tmpJsonData.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun toJson(): JSONObject? {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("scheme", scheme)
            jsonObject.put("host", host)
            jsonObject.put("path", path)
            jsonObject.put("query", toJsonQuery())
        } catch (e: JSONException) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            return null
        }
        return jsonObject
    }

    fun toJsonWithQueryData(): JSONObject? {
        val jsonWithQueryData = JSONObject()
        return try {
            // Reuses toJson so that scheme, host, path and query are included, then adds
            // queryData; a null from toJson is reported as INVALIDJSONFORMAT.
            val jsonObject = toJson()
            if (jsonObject != null) {
                jsonObject.put("queryData", queryData)
                jsonObject
            } else {
                validationResult = ValidationResult.INVALIDJSONFORMAT
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            validationResult = ValidationResult.INVALIDJSONFORMAT
            null
        }
    }

    init {
        try {
            uri = Uri.parse(arg)
            scheme = uri.scheme
            validateScheme()

            host = uri.host
            validateHost()

            path = uri.path
            validatePath()

            query = uri.query
            queryParameterNames = uri.queryParameterNames
            // Reads a parameter literally named "?", so queryData is null unless the query holds
            // such a key.
            queryData = uri.getQueryParameter("?")
            ueJsonData = toJsonWithQueryData()
        } catch (e: Exception) {
            e.printStackTrace()
            // Marks the failure and rethrows, so the caller still receives the original exception.
            validationResult = ValidationResult.INVALIDURI
            throw e
        }
    }

    companion object {
        /**
         * Shared by all instances and by the Protocol extension; setQueryParameters replaces the
         * map reference rather than copying it.
         */
        private var queryParameters = HashMap<String, String>()
        fun clearQueryParameters() {
            queryParameters.clear()
        }

        fun getQueryParametersThenClear(): HashMap<String, String> {
            // Copies before clearing so the returned map survives the clear.
            val params = HashMap(queryParameters)
            clearQueryParameters()
            return params
        }

        fun setQueryParameters(parameters: HashMap<String, String>) {
            queryParameters = parameters
        }

        fun appendQueryParameters(jsonObject: JSONObject?): JSONObject? {
            var jsonObject = jsonObject
            // A null input returns early, and the stored parameters are left uncleared.
            if (jsonObject == null) {
                return null
            }

            val queryParameters = getQueryParametersThenClear()

            for (key in queryParameters.keys) {
                // Keys already present keep their values: stored {a:1,b:2} merged into {a:9} gives
                // {a:9,b:2}.
                if (!jsonObject.has(key)) {
                    try {
                        jsonObject.put(key, queryParameters[key])
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            return jsonObject
        }
    }
}
