/*
 * Provides the shared base for market back ends. Subclasses supply initialization, purchase,
 * balance, shop, market-selection, charge and restore, while the base holds the initialized flag,
 * the market value and a cache of shops keyed by location code. internalShopInfo turns a product
 * list into a JSON request, sends it through IAPV2Network.shop, caches a successful shop and then
 * asks IAPV2Impl for the balance before answering on the main thread. The two product lookups then
 * search that cache, so they find nothing until a shop request has succeeded.
 */
package com.galvivo.iapv2

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.MarketProduct
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import unnamed.IAPV2Impl

internal abstract class IAPV2BaseMarketAPI {
    @set:JvmName("setInitialized")
    internal var isInitialized: Boolean = false
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so callers
     * can check isMarketValueInitialized first.
     */
    internal lateinit var market: IAPV2Impl.IAPV2Market
    /**
     * Filled only by internalShopInfo here; fetching the same key again replaces the earlier shop.
     */
    internal var shopHashMap: HashMap<String, IAP.IAPShop> = HashMap()

    abstract fun initialize(listener: IAP.IAPMarketInfoListener)
    abstract fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener)
    abstract fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener)
    abstract fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener)
    abstract fun showMarketSelection(listener: IAP.IAPMarketInfoListener)
    abstract fun showCharge(listener: IAP.IAPBalanceInfoListener)

    abstract fun restore(listener: IAPV2Impl.InternalRestoreListener)

    @Suppress("MemberVisibilityCanBePrivate")
    open fun getShop(): HashMap<String, IAP.IAPShop> {
        return shopHashMap
    }

    @Suppress("MemberVisibilityCanBePrivate")
    open fun isInitialized(): Boolean {
        return isInitialized
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    open fun onResume(activity: Activity) {

    }

    @Suppress("unused", "UNUSED_PARAMETER")
    open fun onPause(activity: Activity) {

    }

    @Suppress("unused", "UNUSED_PARAMETER")
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * Every outcome reaches the listener once, posted to the main looper: a JSON error, a network
     * failure, or a cached shop together with the balance.
     */
    fun <T : MarketProduct> internalShopInfo(subLogTag: String,
                                             baseStoreProducts: ArrayList<T>,
                                             locationCode: String,
                                             listener: IAP.IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] internal $subLogTag shopInfo")

        val handler = Handler(Looper.getMainLooper())

        val productListJson = JSONObject()
        val productList = JSONArray()
        // If building the request fails, the listener gets INVALID_PARAM and no network call is
        // made. An empty product list still sends a request with an empty array.
        try {
            for (item: T in baseStoreProducts) {
                productList.put(item.toJSONObject())
            }

            productListJson.put("location_code", locationCode)
            productListJson.put("market_product_list", productList)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag shopInfo Error : $e")
            handler.post {
                listener.onIAPShopInfo(ResultAPI(ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPShopInfoParamJsonException,
                        "[HiveIAP] $subLogTag shopInfo Error : $e"), null, 0)
            }
            return
        }

        IAPV2Network.shop(productListJson) { resultApi, shop, iapShop ->
            LoggerImpl.iL("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + shop.response)
            LoggerImpl.iR("[HiveIAP] onRequestNetworkTaskListener REQUEST_SHOP: " + shop.response.resultMessage)
            // Success needs both a successful response and a non-null shop. Otherwise the shop is
            // not cached and the listener gets resultApi with a null shop and balance 0.
            if (shop.response.isSuccess && null != iapShop) {
                LoggerImpl.d("[HiveIAP] $subLogTag ShopInfo REQUEST_SHOP was successful.")
                // The shop is cached under its own location code, falling back to the requested one.
                val key = iapShop.locationCode?.uppercase(Locale.US) ?: locationCode
                shopHashMap[key] = iapShop
                IAPV2Impl.getBalanceInfo(object : IAP.IAPBalanceInfoListener {
                    override fun onIAPBalance(result: ResultAPI, balance: Int) {
                        // The shop call's resultApi is reported even if the balance query failed;
                        // only the balance value is passed on.
                        handler.post {
                            listener?.onIAPShopInfo(resultApi, iapShop, balance)
                        }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_SHOP error: $resultApi")
                handler.post {
                    listener?.onIAPShopInfo(resultApi, null, 0)
                }
            }
        }
    }

    open fun getProductInfo(gamePid: String): IAP.IAPProduct? {
        LoggerImpl.v("[HiveIAP] getProductInfo (gamePid) :$gamePid")
        // Returns the first match in HashMap iteration order, which is unspecified. If two shops
        // share a gamePid, either product may come back. Shops with a null productList are
        // skipped.
        for (shop in shopHashMap.values) {
            if (null == shop.productList) {
                continue
            }

            for (product in shop.productList!!) {
                if (product.gamePid == gamePid) {
                    return product
                }
            }
        }

        return null
    }

    /**
     * Same search as getProductInfo, but it matches marketPid instead.
     */
    open fun getProductInfoByMarketPid(marketPid: String): IAP.IAPProduct? {
        LoggerImpl.v("[HiveIAP] getProductInfoByMarketPid (marketPid) :$marketPid")
        for (shop in shopHashMap.values) {
            if (null == shop.productList) {
                continue
            }

            for (product in shop.productList!!) {
                if (product.marketPid == marketPid) {
                    return product
                }
            }
        }

        return null
    }

    internal fun isMarketValueInitialized(): Boolean {
        return ::market.isInitialized
    }
}
