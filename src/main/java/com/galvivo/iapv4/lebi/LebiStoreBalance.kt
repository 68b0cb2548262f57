/*
 * Parses a balance JSON object into total, real and bonus integer counts and keeps the raw text
 * for toString.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

class LebiStoreBalance(jsonLebiBalanceInfo: String) {
    var originalJson: String = ""
        internal set
    var total: Int = 0
        internal set
    var real: Int = 0
        internal set
    var bonus: Int = 0
        internal set

    init {
        // Blank input is rejected before parsing; malformed JSON still throws from the JSONObject
        // constructor, and missing keys fall back to 0 through optInt.
        if (jsonLebiBalanceInfo.isBlank()) {
            throw JSONException("jsonLebiBalanceInfo is null")
        }
        originalJson = jsonLebiBalanceInfo

        val jsonObject = JSONObject(originalJson)
        total = jsonObject.optInt("total")
        real = jsonObject.optInt("real")
        bonus = jsonObject.optInt("bonus")
    }

    override fun toString(): String {
        return "LebiBalance Info: $originalJson"
    }
}
