/*
 * Turns a JSON array text into a list of LebiStoreProduct, one per element, and keeps the raw text
 * for toString.
 */
package com.galvivo.iapv4.lebi

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException

class LebiStoreItemList(jsonItemListInfo: String) {
    var originalJson: String = ""
        internal set
    var lebiStoreProductList: ArrayList<LebiStoreProduct> = ArrayList()
        internal set

    init {
        originalJson = jsonItemListInfo

        lebiStoreProductList = createLebiProductList(JSONArray(originalJson))
    }

    /**
     * Each element is re-serialized and handed to LebiStoreProduct, so an element that is not an
     * object throws from getJSONObject. An empty array yields an empty list because the do-while
     * only runs when length > 0.
     */
    private fun createLebiProductList(jsonArray: JSONArray?): ArrayList<LebiStoreProduct> {
        if (jsonArray == null) throw JSONException("Invalid LebiStore product list")

        val list = ArrayList<LebiStoreProduct>()
        val length = jsonArray.length()
        var i = 0
        if (length > 0) {
            do {
                list.add(LebiStoreProduct(jsonArray.getJSONObject(i).toString()))
            } while (++i < length)
        }

        return list
    }

    override fun toString(): String {
        return "LebiStore ItemList Info: $originalJson"
    }
}
