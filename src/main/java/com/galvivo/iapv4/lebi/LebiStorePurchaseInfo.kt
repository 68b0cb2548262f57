/*
 * Parses a purchase result JSON object into typed ids, an amount, a date and names, and keeps the
 * raw text for toString.
 */
package com.galvivo.iapv4.lebi

import org.json.JSONException
import org.json.JSONObject

class LebiStorePurchaseInfo(jsonPurchaseInfo: String?) {
    var originalJson: String = ""
        internal set
    var uid: Long = 0L
        internal set
    var vid: Long = 0L
        internal set
    var tradeNo: Long = 0L
        internal set
    var billItemId: String = ""
        internal set
    var gameName: String = ""
        internal set
    var appId: String = ""
        internal set
    var tradeMoney: Int = 0
        internal set
    var tradeDate: String = ""
        internal set
    var itemName: String = ""
        internal set

    init {
        // Null and blank input both throw before parsing; after this check the text must still be
        // a valid JSON object, or the JSONObject constructor throws.
        if (jsonPurchaseInfo == null || jsonPurchaseInfo.isBlank()) {
            throw JSONException("jsonPurchaseInfo is null")
        }
        originalJson = jsonPurchaseInfo

        val jsonObject = JSONObject(originalJson)
        // Missing or non-numeric keys fall back to 0L, 0 or an empty string through the opt
        // getters, so a partial response yields a half-filled object instead of an error.
        uid = jsonObject.optLong("uid")
        vid = jsonObject.optLong("vid")
        tradeNo = jsonObject.optLong("tradeno")
        billItemId = jsonObject.optString("billitemid")
        gameName = jsonObject.optString("game_name")
        appId = jsonObject.optString("appid")
        tradeMoney = jsonObject.optInt("trademoney")
        tradeDate = jsonObject.optString("tradedate")
        itemName = jsonObject.optString("itemname")
    }

    override fun toString(): String {
        return "LebiStore Purchase Info: $originalJson"
    }
}
