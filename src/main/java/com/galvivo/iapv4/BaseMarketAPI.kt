/*
 * Defines the shared base for one in-app purchase market. Subclasses implement connect, product
 * query, purchase, finish and restore. The open request methods reply NOT_SUPPORTED to their
 * listener straight away. The two internal product-info helpers turn the market's products into
 * JSON and send them to the product endpoint. They cache the returned products by marketPid, fetch
 * the balance, and then report on the main thread. getProductInfo(marketPid) reads only those
 * caches, so it returns null until a product query has succeeded.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.hive.RequestKey
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import lib.util.putJsonValue
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class BaseMarketAPI {
    /**
     * Filled only by internalProductInfo, and null before that. Each success replaces the whole
     * map rather than merging into it.
     */
    private var consumableProductList: HashMap<String, IAPV4.IAPV4Product>? = null
    /**
     * Filled only by internalSubscriptionProductInfo. It is kept apart from the consumable cache,
     * so each query type refreshes only its own map.
     */
    private var subscriptionProductList: HashMap<String, IAPV4.IAPV4Product>? = null

    /**
     * lateinit, so reading it before assignment throws. Code that may run early should check
     * isMarketValueInitialized first.
     */
    internal lateinit var market: IAPV4Impl.IAPV4Market

    var isInitialized = false

    internal val isMarketValueInitialized get() = ::market.isInitialized

    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)

    
    /**
     * Looks in the consumable cache first, then the subscription cache. A pid present in both
     * returns the consumable entry. A cache that is null or empty counts as not loaded.
     */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? {
        LoggerImpl.v("[HiveIAP] getProductInfo (marketPid) :$marketPid")

        if (isGetConsumableProductList().not() && isGetSubscriptionProductList().not()) {
            LoggerImpl.w(null, "[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
            return null
        }

        val consumableProduct = if (isGetConsumableProductList()) consumableProductList?.get(marketPid) else null
        if (consumableProduct != null) {
            return consumableProduct
        }

        val subscriptionProduct = if (isGetSubscriptionProductList()) subscriptionProductList?.get(marketPid) else null
        if (subscriptionProduct != null) {
            return subscriptionProduct
        }

        // Reached when at least one cache is loaded but neither holds the pid. It logs the same
        // text as the not-loaded case above.
        LoggerImpl.w("[HiveIAP] getProductInfo error : product list is null. plz first getProductInfo()")
        return null
    }

    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)

    /**
     * 구독 제품 정보 획득
     * @param listener IAPV4ProductInfoListener 구독 제품 정보 결과 리스너
     */
    open fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        // Replies synchronously on the caller's thread, unlike the helpers below, which post to
        // the main thread.
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket getSubscriptionProductInfo")
        listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0)
    }

    /**
     * The result passed to the listener is the product request's resultAPI. The balance call's own
     * result is ignored, and only its balance number is forwarded. Every outcome, including the
     * JSON error, reaches the listener through a post to the main looper.
     */
    fun <T : MarketProduct> internalProductInfo(subLogTag: String, baseStoreProducts: ArrayList<T>?, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] internal $subLogTag productInfo")

        // Created up front so that both the early JSON-error return and the network callback
        // deliver on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        val jsonObject = JSONObject()
        val jsonArray = JSONArray()
        try {
            // A null product list sends an empty array instead of failing.
            baseStoreProducts?.forEach { product ->
                jsonArray.put(product.toJSONObject())
            }

            putJsonValue(jsonObject, RequestKey.KEY_market_product_list, jsonArray)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            mainHandler.post { listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4ProductInfoJsonException, "[HiveIAP] $subLogTag productInfo Error : $e"), null, 0) }
            return
        }

        IAPV4Network.product("consumable", jsonObject, { resultAPI, iapv4ResponseGetProduct, iapv4Products ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            if (iapv4ResponseGetProduct.response.isSuccess && iapv4Products != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")
                // If two products share a marketPid, the later one wins. For example, products a,
                // b, a store two keys, and the second a is kept.
                consumableProductList = iapv4Products.associateByTo(HashMap()) { it.marketPid }
                // The listener fires only after the balance request answers. Success therefore
                // always carries a balance, and failure reports balance 0.
                IAPV4Impl.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainHandler.post { listener.onIAPV4ProductInfo(resultAPI, iapv4Products, balance) }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultAPI")
                mainHandler.post { listener.onIAPV4ProductInfo(resultAPI, null, 0) }
            }

        })
    }
    
    /**
     * Follows the same flow as internalProductInfo but asks for the "subscription" type and fills
     * only subscriptionProductList.
     */
    fun <T : MarketProduct> internalSubscriptionProductInfo(subLogTag: String, baseStoreProducts: ArrayList<T>?, listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] internal $subLogTag productInfo")

        val mainHandler = Handler(Looper.getMainLooper())
        val jsonObject = JSONObject()
        val jsonArray = JSONArray()
        try {
            baseStoreProducts?.forEach { product ->
                jsonArray.put(product.toJSONObject())
            }

            putJsonValue(jsonObject, RequestKey.KEY_market_product_list, jsonArray)
        } catch (e: JSONException) {
            LoggerImpl.w("[HiveIAP] $subLogTag productInfo Error : $e")
            mainHandler.post { listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4ProductInfoJsonException, "[HiveIAP] $subLogTag productInfo Error : $e"), null, 0) }
            return
        }

        IAPV4Network.product("subscription", jsonObject, { resultAPI, iapv4ResponseGetProduct, iapv4Products ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PRODUCT")
            if (iapv4ResponseGetProduct.response.isSuccess && iapv4Products != null) {
                LoggerImpl.d("[HiveIAP] $subLogTag ProductInfo REQUEST_PRODUCT was successful.")
                // Replaces the subscription cache, which getProductInfo(marketPid) consults after
                // the consumable one.
                subscriptionProductList = iapv4Products.associateByTo(HashMap()) { it.marketPid }
                IAPV4Impl.getBalanceInfo(object : IAPV4.IAPV4BalanceInfoListener {
                    override fun onIAPV4Balance(result: ResultAPI, balance: Int) {
                        mainHandler.post { listener.onIAPV4ProductInfo(resultAPI, iapv4Products, balance) }
                    }
                })
            } else {
                LoggerImpl.w("[HiveIAP] $subLogTag REQUEST_PRODUCT error: $resultAPI")
                mainHandler.post { listener.onIAPV4ProductInfo(resultAPI, null, 0) }
            }

        })
    }

    abstract fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener)

    /**
     * Default for markets without subscription upgrades. It answers at once with a null purchase.
     */
    open fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket purchaseSubscriptionUpdate")
        listener.onIAPV4Purchase(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    abstract fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)

    /**
     * Returns one NOT_SUPPORTED result per pid, and still returns one result for an empty list.
     * Three pids give three results, and zero pids give one.
     */
    open fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket transactionMultiFinish")
        val ret = ArrayList<ResultAPI>()
        if (marketPidList.isNotEmpty()) repeat(marketPidList.size) {
            ret.add(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
        }
        else {
            ret.add(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
        }
        // The listener receives the same list object it was given, so results line up with pids by
        // index.
        listener.onIAPV4TransactionMultiFinish(ret, marketPidList)
    }

    /* 미가입 상태 복원 요청 */
    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)

    /* 가입 상태 복원 요청 */
    open fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket restoreSubscription")
        listener.onIAPV4Restore(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    /**
     * Also used by the product helpers through IAPV4Impl.getBalanceInfo. Markets without balance
     * support therefore make successful product queries report balance 0.
     */
    open fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket balance")
        listener.onIAPV4Balance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }

    /**
     * Default reply for markets that have no market-selection screen. It passes null market info.
     */
    open fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    /**
     * Default reply for markets without a charge screen, with balance 0.
     */
    open fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w(null, "[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPV4Balance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }

    /* Activity Life Cycle */
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?){}
    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    /**
     * Resets only the flag. The product caches and market survive, so getProductInfo(marketPid)
     * can still answer afterwards.
     */
    open fun onDestroy(activity: Activity) {
        isInitialized = false
    }

    /**
     * True only for a non-null, non-empty map. A successful response with zero products therefore
     * still counts as not loaded.
     */
    fun isGetConsumableProductList() = consumableProductList?.isNotEmpty() == true
    fun isGetSubscriptionProductList() = subscriptionProductList?.isNotEmpty() == true
}
