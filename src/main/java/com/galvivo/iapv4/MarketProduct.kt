/*
 * Base for a store product: it has publicly readable fields, written only inside the module, and a
 * freely settable receipt, and subclasses supply the JSON form.
 */
package com.galvivo.iapv4

import org.json.JSONException
import org.json.JSONObject

abstract class MarketProduct {
    var marketPid = ""
        internal set
    var marketCurrency = ""
        internal set
    var marketPrice:Double = 0.0
        internal set
    var marketTitle = ""
        internal set
    var marketDescription = ""
        internal set
    var receipt:String? = null

    @Throws(JSONException::class)
    abstract fun toJSONObject(): JSONObject
}
