/*
 * Wraps one Google Play billing SkuDetails, or just a product id, as a MarketProduct. Each
 * constructor copies the SKU fields into its own properties and then fills the shared market
 * fields of the base class, converting the micro-unit price to a decimal amount. toJSONObject and
 * toString serialise those copied properties and never read skuDetails again, so a product built
 * from an id alone serialises with empty strings and zero amounts.
 */
package com.galvivo.iapv4.google

import com.android.billingclient.api.SkuDetails
import com.galvivo.iapv4.MarketProduct

import org.json.JSONObject

class PlayStoreProduct : MarketProduct {

    /**
     * Stays null when the product was built from an id alone; only the SkuDetails constructor sets
     * it.
     */
    var skuDetails: SkuDetails? = null
        internal set

    var productId: String = ""
        internal set

    var type: String = ""
        internal set

    var price: String = ""
        internal set
    /**
     * Price in micro-units, so 1,000,000 equals one unit of priceCurrencyCode.
     */
    var priceAmountMicros: Long = 0L
        internal set
    var priceCurrencyCode: String = ""
        internal set

    var title: String = ""
        internal set

    var description: String = ""
        internal set

    var originalPrice: String = ""
        internal set
    var originalPriceMicros: Long = 0L
        internal set

    var iconUrl: String = ""
        internal set


    constructor(skuDetails: SkuDetails) : super() {
        this.skuDetails = skuDetails

        productId = skuDetails.sku
        type = skuDetails.type
        price = skuDetails.price
        priceAmountMicros = skuDetails.priceAmountMicros
        priceCurrencyCode = skuDetails.priceCurrencyCode
        title = skuDetails.title
        description = skuDetails.description

        // "original_price"가 없으면 'price'를 이용함.
        originalPrice = skuDetails.originalPrice
        originalPriceMicros = skuDetails.originalPriceMicros

        iconUrl = skuDetails.iconUrl

        // 상위 객체를 채운다.
        marketPid = productId
        marketCurrency = priceCurrencyCode
        // Micros become a decimal amount: 1990000 / 1000000.0 gives 1.99 in marketCurrency.
        marketPrice = priceAmountMicros.toDouble() / 1000000.0
        marketTitle = title
        marketDescription = description
    }

    /**
     * Used for an id with no store details. Every copied field is empty or zero, so marketPrice
     * comes out as 0.0 and marketCurrency, marketTitle and marketDescription are empty.
     */
    constructor(product_id: String) : super() {
        productId = product_id
        type = ""
        price = ""
        priceAmountMicros = 0
        priceCurrencyCode = ""
        title = ""
        description = ""
        originalPrice = ""
        originalPriceMicros = 0
        iconUrl = ""
        // 상위 객체를 채운다.
        marketPid = productId
        marketCurrency = priceCurrencyCode
        marketPrice = priceAmountMicros.toDouble()
        marketTitle = title
        marketDescription = description
    }

    /**
     * Keys are snake_case except "iconUrl". Micro amounts go in as numbers and all other values as
     * strings.
     */
    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("product_id", productId)
        json.put("type", type)
        json.put("price", price)
        json.put("price_amount_micros", priceAmountMicros)
        json.put("price_currency_code", priceCurrencyCode)
        json.put("title", title)
        json.put("description", description)
        json.put("original_price", originalPrice)
        json.put("original_price_micros", originalPriceMicros)
        json.put("iconUrl", iconUrl)
        return json
    }


    /**
     * Multi-line text with one labelled line per property, in the same order as toJSONObject.
     */
    override fun toString(): String {
        return StringBuilder().append("PlayStoreProduct Info")
                .append("\n product_id: ").append(productId)
                .append("\n type: ").append(type)
                .append("\n price: ").append(price)
                .append("\n price_amount_micros: ").append(priceAmountMicros)
                .append("\n price_currency_code: ").append(priceCurrencyCode)
                .append("\n title: ").append(title)
                .append("\n description: ").append(description)
                .append("\n original_price: ").append(originalPrice)
                .append("\n original_price_micros: ").append(originalPriceMicros)
                .append("\n iconUrl: ").append(iconUrl)
                .toString()
    }
}
