/*
 * Wraps a Huawei IAP ProductInfo as a MarketProduct, keeping the whole object and copying its id,
 * currency, micro price, name and description into the shared base-class fields. toJSONObject
 * reads every exported value straight from the wrapped ProductInfo, and toString prints that JSON
 * indented.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.MarketProduct
import com.huawei.hms.iap.entity.ProductInfo

import org.json.JSONObject

class HuaweiStoreProduct : MarketProduct {
    /**
     * Both constructors assign this, so it is initialised before toJSONObject can read it.
     */
    lateinit var huaweiProduct : ProductInfo
        internal set

    constructor(productInfo: ProductInfo) : super() {
        huaweiProduct = productInfo

        // 상위 객체를 채운다.
        marketPid = productInfo.productId
        marketCurrency = productInfo.currency
        // microsPrice is in millionths, so 4990000 becomes 4.99.
        marketPrice = productInfo.microsPrice.toDouble() / 1000000.0
        marketTitle = productInfo.productName
        marketDescription = productInfo.productDesc
    }

    constructor(product_id: String) : super() {
        // Only marketPid is filled here; the other market fields keep whatever the base class
        // starts with.
        marketPid = product_id

        // A fresh ProductInfo holding only the id is kept, so toJSONObject can still export the
        // id.
        val pinfo = ProductInfo()
        pinfo.productId = product_id
        huaweiProduct = pinfo
    }

    override fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("productId", huaweiProduct.productId)
        json.put("priceType", huaweiProduct.priceType)
        json.put("price", huaweiProduct.price)
        json.put("microsPrice", huaweiProduct.microsPrice)
        json.put("originalLocalPrice", huaweiProduct.originalLocalPrice)
        json.put("originalMicroPrice", huaweiProduct.originalMicroPrice)
        json.put("currency", huaweiProduct.currency)
        json.put("productName", huaweiProduct.productName)
        json.put("productDesc", huaweiProduct.productDesc)
        json.put("subPeriod", huaweiProduct.subPeriod)
        json.put("subSpecialPrice", huaweiProduct.subSpecialPrice)
        json.put("subSpecialPriceMicros", huaweiProduct.subSpecialPriceMicros)
        json.put("subSpecialPeriod", huaweiProduct.subSpecialPeriod)
        json.put("subSpecialPeriodCycles", huaweiProduct.subSpecialPeriodCycles)
        json.put("subFreeTrialPeriod", huaweiProduct.subFreeTrialPeriod)
        json.put("subGroupId", huaweiProduct.subGroupId)
        json.put("subGroupTitle", huaweiProduct.subGroupTitle)
        json.put("subProductLevel", huaweiProduct.subProductLevel)
        return json
    }

    override fun toString(): String {
        // If building or formatting the JSON throws, the text falls back to the bare product id.
        // toString(4) indents by four spaces.
        val jsonText: String = try {
            toJSONObject().toString(4)
        } catch (e: Exception) {
            marketPid
        }
        return "HuaweiStoreProduct Info : \n " + jsonText
    }
}
