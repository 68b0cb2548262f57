/*
 * Parses one store product JSON object into typed fields and copies them onto the MarketProduct
 * fields, so callers can treat it like other market products. toJSONObject writes the same keys
 * back, and toString lists them.
 */
package com.galvivo.iapv4.lebi

import com.galvivo.iapv4.MarketProduct

import org.json.JSONException
import org.json.JSONObject

class LebiStoreProduct(jsonLebiStoreProductInfo: String) : MarketProduct() {
    var gameName: String = ""
        internal set
    var lebi: Int = 0
        internal set
    var rmb: Double = 0.0
        internal set
    var usd: Double = 0.0
        internal set
    var billItemId: String = ""
        internal set
    var saleStatus: String = ""
        internal set
    var itemName: String = ""
        internal set
    var itemNameEn: String = ""
        internal set
    var itemDiv: String = ""
        internal set

    init {
        // Blank text is rejected up front; missing keys become empty strings, 0 or 0.0 through the
        // opt getters instead of throwing.
        if (jsonLebiStoreProductInfo.isBlank()) {
            throw JSONException("jsonLebiStoreProductInfo is null")
        }

        val jsonObject = JSONObject(jsonLebiStoreProductInfo)
        gameName = jsonObject.optString("game_name")
        lebi = jsonObject.optInt("lebi")
        // The explicit 0.0 fallback keeps a missing or non-numeric price from becoming NaN, which
        // optDouble returns by default.
        rmb = jsonObject.optDouble("rmb", 0.0)
        usd = jsonObject.optDouble("usd", 0.0)
        billItemId = jsonObject.optString("billitemid")
        saleStatus = jsonObject.optString("sale_status")
        itemName = jsonObject.optString("item_name")
        itemNameEn = jsonObject.optString("item_name_en")
        itemDiv = jsonObject.optString("itemdiv")

        // The market fields come from the parsed values. The price is the lebi amount in a fixed
        // LEBI currency, so lebi 60 gives marketPrice 60.0, and rmb and usd are not used here.
        marketPid = billItemId
        marketCurrency = "LEBI"
        marketPrice = lebi.toDouble()
        marketTitle = itemName
        marketDescription = itemDiv
    }

    /**
     * Builds a fresh object from the parsed fields, so keys absent from the input come out with
     * their default values.
     */
    override fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("game_name", gameName)
        jsonObject.put("lebi", lebi)
        jsonObject.put("rmb", rmb)
        jsonObject.put("usd", usd)
        jsonObject.put("billitemid", billItemId)
        jsonObject.put("sale_status", saleStatus)
        jsonObject.put("item_name", itemName)
        jsonObject.put("item_name_en", itemNameEn)
        jsonObject.put("itemdiv", itemDiv)

        return jsonObject
    }

    override fun toString(): String {
        return "LebiStoreProduct Info" +
                "\n" + " game_name: " + gameName +
                "\n" + " lebi: " + lebi +
                "\n" + " rmb: " + rmb +
                "\n" + " usd: " + usd +
                "\n" + " billitemid: " + billItemId +
                "\n" + " sale_status: " + saleStatus +
                "\n" + " item_name: " + itemName +
                "\n" + " item_name_en: " + itemNameEn +
                "\n" + " itemdiv: " + itemDiv
    }
}
