/*
 * Wraps a store product detail as a MarketProduct, copying its id, currency code, title and price
 * into the base fields once at construction, and builds its JSON form and debug text from the
 * detail's a member.
 */
package com.galvivo.iapv4.onestore

import com.gaa.sdk.iap.ProductDetail
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class OneStoreProduct constructor(
    val productDetail: ProductDetail
) : MarketProduct() {
    init {
        marketPid = productDetail.productId
        marketCurrency = productDetail.b.optString("priceCurrencyCode")
        // The amount is in micro-units, so "1200000000" becomes 1200.0; a value that doesn't parse
        // as a number gives 0.0 instead of throwing.
        marketPrice = productDetail.b.optString("priceAmountMicros")
            .toBigDecimalOrNull()?.toDouble()
            ?.div(1000000f)
            ?: 0.0
        marketTitle = productDetail.b.optString("title")
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject = JSONObject(productDetail.a)

    /**
     * If building the JSONObject fails, getOrNull yields null and plus appends the text "null"
     * after the header.
     */
    override fun toString(): String = "OneStoreProduct Info\n".plus(
        runCatching {
            JSONObject(productDetail.a).toString(4)
        }.getOrNull()
    )
}
