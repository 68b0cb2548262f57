/*
 * Connects the IAPV4 layer to the Huawei AppGallery store. marketConnect checks that product ids
 * are registered, waits for the Huawei environment, fetches product details and caches them in
 * huaweiStoreProducts. purchase, product listing, restore and transactionFinish read that cache,
 * so marketConnect must succeed before they can find any product. Results go back through
 * IAPV4Impl callbacks or the listener. A single isPurchasing flag allows only one purchase at a
 * time.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4ReceiptHuawei
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.huawei.hms.iap.entity.InAppPurchaseData

/**
 * Being an object, the product cache and the purchasing flag are one shared instance for every
 * caller in the process.
 */
object Huawei : BaseMarketAPI() {

    private val huaweiStoreHelper = HuaweiStoreHelper()
    /**
     * Keyed by Huawei productId and only filled by marketConnect. It keeps insertion order:
     * consumables first, then subscriptions, in fetch order. An entry is replaced when the same id
     * arrives again and is never removed here.
     */
    private val huaweiStoreProducts: LinkedHashMap<String, HuaweiStoreProduct> = linkedMapOf()
    /**
     * Set just before the purchase intent is created and cleared in its callback. A second
     * purchase or purchaseSubscriptionUpdate while it is set is rejected with IN_PROGRESS, not
     * queued.
     */
    private var isPurchasing = false // true일 때는 Purchasing 중, false 일 때는 Purchasing 중이 아님.

    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        // 결제 중일때는 purchase 요청을 멈춘다.
        if (isPurchasing) {
            val errorLog = "[HiveIAP] Huawei purchase error: now Purchasing!"
            LoggerImpl.e(errorLog)
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPV4InProgressPurchasing, errorLog),
                null,
                listener
            )
            return
        }

        // The purchase needs two lookups: the product info, which goes into the receipt, and the
        // cached Huawei product, which drives the intent. The cache is read only when the info
        // exists.
        val productInfo = getProductInfo(marketPid)
        val huaweiProduct = if (productInfo != null) {
            LoggerImpl.i("[HiveIAP] Huawei purchase marketPid: $marketPid")
            huaweiStoreProducts[marketPid]
        } else {
            null
        }
        // A blank id, missing info or a missing cache entry all end here with INVALID_PARAM and no
        // receipt. The flag stays untouched.
        if (marketPid.isBlank() || productInfo == null || huaweiProduct == null) {
            val errorLog = "[HiveIAP] Huawei purchase error: need product info for market pid: $marketPid, $productInfo, $huaweiProduct"
            LoggerImpl.wL(errorLog)
            LoggerImpl.wR("[HiveIAP] Huawei purchase error: need product info for market pid:")
            // 저장된 상품 목록에 productId 값이 없는 경우 receipt 없이 에러 처리.
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, errorLog),
                null,
                listener
            )
            return
        }

        // 결제 처리 시작.
        LoggerImpl.iL("[HiveIAP] Huawei purchase: $marketPid, additionalInfo: $additionalInfo")
        LoggerImpl.iR("[HiveIAP] Huawei purchase: $marketPid, additionalInfo: ")
        // Raised before the asynchronous call, so any purchase request that arrives before the
        // callback runs is refused.
        isPurchasing = true
        huaweiStoreHelper.createPurchaseIntent(huaweiProduct.huaweiProduct, additionalInfo) { isSuccess, errorLog, huaweiResult ->
            var receipt: IAPV4Receipt? = null
            // When isSuccess is false or the result is null, the helper's errorLog becomes the
            // failure message and the return code is never read.
            val resultApi = if (isSuccess && huaweiResult != null) {
                // Huawei 결제 결과 코드에 따라 처리.
                when (huaweiResult.returnCode) {
                    // Only return code 0 builds a receipt. It uses the product info with the
                    // purchase data and signature. Every other branch passes a null receipt. For
                    // example, 60051 maps to NEED_RESTORE and 60000 to CANCELED. Both -1 and any
                    // other code map to RESPONSE_FAIL with IAPV4FailPayment, but only the else
                    // branch puts the code in the message, as "failed.(123): ...".
                    0 -> {
                        // pay success.
                        receipt = IAPV4ReceiptHuawei(productInfo, huaweiResult.inAppPurchaseData, huaweiResult.inAppDataSignature)
                        ResultAPI()
                    }
                    60051 -> {
                        ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPV4NeedRestore, "[HiveIAP] Huawei need restore. ${huaweiResult.errMsg}")
                    }
                    60000 -> {
                        ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPV4CancelPayment, "[HiveIAP] Huawei purchase canceled. ${huaweiResult.errMsg}")
                    }
                    -1 -> {
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, "[HiveIAP] Huawei purchase failed. ${huaweiResult.errMsg}")
                    }
                    else -> {
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailPayment,
                            "[HiveIAP] Huawei purchase failed.(${huaweiResult.returnCode}): ${huaweiResult.errMsg}"
                        )
                    }
                }
            } else {
                val errorMsg = "[HiveIAP] Huawei purchase failed: $errorLog"
                LoggerImpl.w(errorMsg)
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, errorMsg)
            }

            // Cleared before onPurchaseFinish runs, so a listener that immediately starts another
            // purchase is not rejected as in progress.
            isPurchasing = false
            IAPV4Impl.onPurchaseFinish(resultApi, receipt, listener)
        }
    }

    /**
     * priceType is 0 from restore and 2 from restoreSubscription. Each owned entry is a Triple of
     * productId, purchase data string and signature, in the order IAPV4ReceiptHuawei takes them.
     */
    private fun internalRestore(priceType: Int, listener: IAPV4RestoreListener) {
        huaweiStoreHelper.obtainOwnedPurchases(priceType) { isSuccess, errorLog, ownedList ->
            if (isSuccess) {
                val resultApi: ResultAPI
                val list: ArrayList<IAPV4Receipt> = arrayListOf()
                if (ownedList.isEmpty()) {
                    // 복구할 거 없음.
                    resultApi = ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                } else {
                    // 복구할 거 있음.
                    ownedList.forEach {
                        // Owned items with no product info are dropped silently. If the store
                        // reports 3 owned items and 1 is known, the result is success with 1
                        // receipt. If none are known, the result is IAPV4NothingToRestore even
                        // though ownedList was not empty.
                        getProductInfo(it.first)?.let { info ->
                            list.add(IAPV4ReceiptHuawei(info, it.second, it.third))
                        }
                    }
                    resultApi = if (list.isEmpty()) {
                        ResultAPI(ResultAPI.RESTORE_NOT_OWNED, ResultAPI.Code.IAPV4NothingToRestore)
                    } else {
                        ResultAPI()
                    }
                }
                IAPV4Impl.onRestoreFinish(resultApi, list, listener)
            } else {
                val resultApi = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FailToRestore,
                    "[HiveIAP] Huawei restore failed. $errorLog"
                )
                // Only the failure path passes a null list. Both "nothing to restore" paths pass
                // an empty list.
                IAPV4Impl.onRestoreFinish(resultApi, null, listener)
            }
        }
    }

    //region Market Override
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Every activity result is handed to the helper without checking requestCode here.
        return huaweiStoreHelper.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Huawei getProductInfo")
        // priceType 0: 소모성 상품
        val list = ArrayList(huaweiStoreProducts.values.filter { it.huaweiProduct.priceType == 0 })
        internalProductInfo("Huawei", list, listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Huawei getSubscriptionProductInfo")
        // priceType 2: 구독 상품
        val list = ArrayList(huaweiStoreProducts.values.filter { it.huaweiProduct.priceType == 2 })
        internalSubscriptionProductInfo("Huawei", list, listener)
    }

    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[Huawei] Huawei marketConnect")
        val types: ArrayList<IAPV4Type> = arrayListOf()
        // Holds only the Huawei type and is sent with both success and failure results.
        types.add(IAPV4Type.HUAWAI_APPGALLERY)

        // 등록된 소모성, 구독 상품이 없으면 실패
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val errorMsg = "[HiveIAP] Huawei pids is nothing."
            LoggerImpl.e(errorMsg)
            isInitialized = false
            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, errorMsg), types)
            return
        }

        // The steps run in a fixed order: environment check, then product fetch, then caching. A
        // failure at any step sets isInitialized to false and reports IAPV4FailMarketConnect with
        // its own message.
        huaweiStoreHelper.isHuaweiEnvReady { isReady ->
            if (isReady) {
                huaweiStoreHelper.obtainProductInfo(market.marketPidList, market.marketSubscriptionPidList) { isSuccess, consumableProductList, subscriptionProductList ->
                    if (isSuccess) {
                        // An exception while building or storing a HuaweiStoreProduct is turned
                        // into a connect failure instead of escaping the callback.
                        try {
                            // 제품 정보 가져오기 성공. 상품 목록에 저장.
                            for (consumableProduct in consumableProductList) {
                                val productId = consumableProduct.productId
                                val storeProduct = HuaweiStoreProduct(consumableProduct)
                                LoggerImpl.v("[HiveIAP] Huawei consumable StoreProduct:\n $storeProduct")
                                // A subscription with the same productId as a consumable replaces
                                // the consumable entry, because both loops write into the same
                                // map.
                                huaweiStoreProducts[productId] = storeProduct
                            }
                            for (subscriptionProduct in subscriptionProductList) {
                                val productId = subscriptionProduct.productId
                                val storeProduct = HuaweiStoreProduct(subscriptionProduct)
                                LoggerImpl.v("[HiveIAP] Huawei subscription StoreProduct:\n $storeProduct")
                                huaweiStoreProducts[productId] = storeProduct
                            }
                            // Set only after both loops finish, so a partly filled cache after an
                            // exception is never marked initialized.
                            isInitialized = true
                            listener.onIAPV4MarketInfo(ResultAPI(), types)
                        } catch (e: Exception) {
                            val errorMsg = "[HiveIAP] Huawei obtain ProductInfo exception($e)."
                            LoggerImpl.e(errorMsg)
                            isInitialized = false
                            listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, errorMsg), types)
                        }
                    } else {
                        val errorMsg = "[HiveIAP] Huawei obtain ProductInfo failed."
                        LoggerImpl.e(errorMsg)
                        isInitialized = false
                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, errorMsg), types)
                    }
                }
            } else {
                val errorMsg = "[HiveIAP] Huawei env not ready."
                LoggerImpl.e(errorMsg)
                isInitialized = false
                listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailMarketConnect, errorMsg), types)
            }
        }
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        internalPurchase(marketPid, additionalInfo, listener)
    }

    /**
     * oldMarketPid is only logged. The purchase itself runs exactly as in purchase.
     */
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.vL("[HiveIAP] Huawei purchaseSubscriptionUpdate: $marketPid, old: $oldMarketPid, additionalInfo: $additionalInfo")
        LoggerImpl.vR("[HiveIAP] Huawei purchaseSubscriptionUpdate: $marketPid, old: $oldMarketPid, additionalInfo: ")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Huawei restore")
        // priceType 0: 소모성 상품
        internalRestore(0, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Huawei restoreSubscription")
        // priceType 2: 구독 상품
        internalRestore(2, listener)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] Huawei transactionFinish : $marketPid")
        // The product is looked up in the cache of fetched products. If it is absent, the result
        // is IAPV4ProductNotExist without calling the store.
        huaweiStoreProducts[marketPid]?.let { store ->
            // 구독 아이템일 때는 뭐 할게 없다.
            if (store.huaweiProduct.priceType == 2) {
                LoggerImpl.d("[HiveIAP] Huawei transactionFinish subscription : $marketPid")
                IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, null, listener)
                return
            }

            // Fetches the owned purchases fresh and keeps the entries whose productId equals
            // marketPid. Only the first match is consumed. A failed fetch and a fetch with no
            // match both report IAPV4FinishMarketPidEmpty, with errLog in the message.
            huaweiStoreHelper.obtainOwnedPurchases(store.huaweiProduct.priceType) { obtainSuccess, errLog, ownedList ->
                val parameters: MutableList<Triple<String, String, String>> = mutableListOf()
                for (p in ownedList) {
                    if (p.first == marketPid) {
                        parameters.add(p)
                    }
                }
                if (obtainSuccess && parameters.isNotEmpty()) {
                    // 보유중인 내역이 있고 전송한 productId가 있을 때 확인.
                    try {
                        // ownedList의 inAppPurchaseDataStr을 한번 변환해야 purchaseToken을 가져올 수 있다.
                        val tokenObj = InAppPurchaseData(parameters[0].second)
                        huaweiStoreHelper.consumeOwnedPurchase(tokenObj.purchaseToken) { consumeSuccess, errorMsg ->
                            if (consumeSuccess) {
                                // consume success
                                getProductInfo(marketPid)?.let {
                                    // The receipt is built from the same owned entry whose token
                                    // was consumed. If the product info is missing, the result is
                                    // still success, but with a null receipt.
                                    IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, IAPV4ReceiptHuawei(it, parameters[0].second, parameters[0].third), listener)
                                } ?: kotlin.run {
                                    IAPV4Impl.onTransactionFinish(ResultAPI(), marketPid, null, listener)
                                }
                            } else {
                                val errorMessage = "[HiveIAP] Huawei transactionFinish failed : $errorMsg"
                                LoggerImpl.w(errorMessage)
                                IAPV4Impl.onTransactionFinish(
                                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, errorMessage),
                                    marketPid,
                                    null,
                                    listener
                                )
                            }
                        }
                    } catch (exp: Exception) {
                        val errorMessage = "[HiveIAP] Huawei transactionFinish (exception)- $exp : $marketPid"
                        LoggerImpl.w(errorMessage)
                        IAPV4Impl.onTransactionFinish(
                            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError, errorMessage),
                            marketPid,
                            null,
                            listener
                        )
                    }
                } else {
                    val message = "[HiveIAP] Huawei transactionFinish - not owned purchase item : $marketPid, ($errLog)"
                    LoggerImpl.w(message)
                    IAPV4Impl.onTransactionFinish(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FinishMarketPidEmpty, message),
                        marketPid,
                        null,
                        listener
                    )
                }
            }
        } ?: kotlin.run {
            // marketPid를 요청했으나 마켓 인포에서 찾을 수 없음
            val errorMessage = "[HiveIAP] Huawei transactionFinish - store product missing : $marketPid"
            LoggerImpl.w(errorMessage)
            IAPV4Impl.onTransactionFinish(
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ProductNotExist, errorMessage),
                marketPid,
                null,
                listener
            )
        }
    }
    //endregion Market Override
}
