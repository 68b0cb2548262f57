/*
 * Adapts an Amazon Product to the shared MarketProduct shape. One constructor copies SKU, title
 * and description from a product the store returned. The other builds a placeholder consumable
 * from a bare product id, with empty text fields and zero coins. toJSONObject serializes the
 * wrapped product field by field.
 */
package com.galvivo.iapv4.amazon

import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductType
import com.galvivo.iapv4.MarketProduct
import org.json.JSONException
import org.json.JSONObject

class AmazonStoreProduct : MarketProduct {
    var amazonProduct: Product
        internal set

    constructor(product: Product) {
        amazonProduct = product
        marketPid = amazonProduct.sku
        // Product.price is a formatted string, so marketPrice is not derived from it here and
        // stays 0.0.
        marketPrice = 0.0
        marketTitle = amazonProduct.title
        marketDescription = amazonProduct.description
    }

    constructor(product_id: String) {
        marketPid = product_id
        val build = ProductBuilder().apply {
            this.sku = product_id
            this.productType = ProductType.CONSUMABLE
            this.price = ""
            this.title = ""
            this.description = ""
            this.smallIconUrl = ""
            this.coinsRewardAmount = 0
        }.build()
        amazonProduct = build
    }

    @Throws(JSONException::class)
    override fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put("sku", amazonProduct.sku)
            // JSONObject.put with a null value removes the key, so a missing productType or
            // coinsReward is omitted from the output.
            put("productType", amazonProduct.productType?.name)
            put("price", amazonProduct.price)
            put("title", amazonProduct.title)
            put("description", amazonProduct.description)
            put("smallIconUrl", amazonProduct.smallIconUrl)
            put("coinsReward", amazonProduct.coinsReward?.amount)
        }
    }

    override fun toString(): String {
        return "AmazonStoreProduct Info : \n$amazonProduct"
    }
}
