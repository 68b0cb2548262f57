/*
 * Connects the shared IAPV4 purchase layer to the com.gaa.sdk.iap billing classes through a single
 * OneStoreHelper, built lazily on first use from the most recent activity and the market license
 * key. marketConnect has to succeed first: it opens the connection, queries consumable and then
 * subscription product details for the configured pids, and fills oneStoreProducts. purchase,
 * purchaseSubscriptionUpdate, the restores and transactionFinish all look products up in both that
 * map and getProductInfo. A new purchase or restore is refused with IN_PROGRESS while isPurchasing
 * or isRestoring is set. Results go out through IAPV4Impl.onPurchaseFinish, onRestoreFinish and
 * onTransactionFinish, or straight to the market info listener.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity

import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.PurchaseData
import com.galvivo.HiveActivity
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4ReceiptOneStore
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import app.hive.RequestKey

import org.json.JSONObject

object OneStore : BaseMarketAPI() {
    /**
     * Every coroutine here is launched on this dispatcher, so SDK waits and most listener
     * callbacks run off the main thread.
     */
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    /**
     * Only marketConnect switches to this dispatcher, and only for its query-failure and
     * final-success callbacks; its connection-failure and skip callbacks stay on the default
     * dispatcher.
     */
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main
    /**
     * Set to true only after a purchase passes validation, and cleared in finishPurchase and
     * onDestroy; while true, purchases and restores are refused.
     */
    internal var isPurchasing: Boolean = false
    /**
     * Set to true in internalRestore before its coroutine starts, and cleared on every exit of
     * that coroutine, in finishPurchase and in onDestroy.
     */
    internal var isRestoring: Boolean = false
    /**
     * Created on first access, with the activity and license key taken at that moment;
     * purchaseFlow is still handed the current recentActivity on each call.
     */
    private val oneStoreHelper: OneStoreHelper by lazy { OneStoreHelper(HiveActivity.recentActivity, market.licenseKey) }

    // Save query data
    internal var oneStoreProducts = HashMap<String, OneStoreProduct>()

    /**
     * Runs once, on the first access of the object.
     */
    init {
        LoggerImpl.v("[HiveIAP] create OneStore")
    }

    /**
     * Completion callback for both purchase paths: maps the SDK result to a ResultAPI, builds a
     * receipt on success, clears both flags and hands everything to IAPV4Impl.onPurchaseFinish.
     */
    internal fun finishPurchase(
        iapResult: IapResult,
        purchaseData: PurchaseData?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] OneStore finishPurchase: ${iapResult.getResponseCode()} (${iapResult.getMessage()})")
        LoggerImpl.iL("\n    purchaseData: $purchaseData")
        // Branches are tested in order. Success needs both isSuccess and non-null purchaseData; a
        // success with null data falls through and, unless its code is 7 or 1, is reported as a
        // failure. For example, response code 1 gives CANCELED with IAPV4CancelPayment.
        val resultAPI = when {
            iapResult.isSuccess() && purchaseData != null -> {
                //1. Success
                LoggerImpl.d("[HiveIAP] OneStore purchase successful")
                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStore purchase successful")
            }
            // Already-owned is reported as NEED_RESTORE, so the caller is pointed at restore
            // instead of a plain failure.
            iapResult.getResponseCode() == 7 -> {
                //2. Item already Owned
                LoggerImpl.w("[HiveIAP] OneStore purchase RESULT_ITEM_ALREADY_OWNED")
                ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] OneStore purchase RESULT_ITEM_ALREADY_OWNED"
                )
            }
            iapResult.getResponseCode() == 1 -> {
                //3. USER Cancel
                LoggerImpl.w("[HiveIAP] OneStore purchase user canceled")
                ResultAPI(
                    ResultAPI.CANCELED,
                    ResultAPI.Code.IAPV4CancelPayment,
                    "[HiveIAP] OneStore purchase user canceled"
                )
            }
            else -> {
                //4. Purchase Fail
                val message = "[HiveIAP] OneStore purchase failed: ${iapResult.getResponseCode()}"
                LoggerImpl.w(message)
                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailPayment, message)
            }
        }

        // Stays null on every non-success path, and also on success when getProductInfo does not
        // know the purchased productId; in that case success is still reported, just without a
        // receipt.
        var iapReceipt: IAPV4Receipt? = null
        if (resultAPI.isSuccess) {
            purchaseData?.let {
                iapReceipt = getProductInfo(it.productId)?.let { iapProductInfo ->
                    IAPV4ReceiptOneStore(iapProductInfo, it, oneStoreHelper.storeCode)
                }
            }
        }

        // Both flags are cleared before the listener runs, so a purchase or restore started from
        // inside the callback is not refused as in progress.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onPurchaseFinish(resultAPI, iapReceipt, listener)
    }

    /**
     * The lock covers only the flag checks, the validation and the start of the flow; the SDK
     * callback arrives later, outside it, so isPurchasing is what guards the time in between.
     */
    @Synchronized
    override fun purchase(
        marketPid: String,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] OneStore purchase: $marketPid")

        // Purchasing __________
        if (isPurchasing) {
            //1. Purchasing
            LoggerImpl.e("[HiveIAP] OneStore purchase error: now Purchasing!")
            // A refused call reports IN_PROGRESS with a null receipt and leaves both flags alone,
            // so the operation already running keeps them.
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] OneStore purchase error: now Purchasing!"
                ), null, listener
            )
            return
        }

        // Restoring __________
        if (isRestoring) {
            //2. Restoring
            LoggerImpl.e("[HiveIAP] OneStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] OneStore purchase error: now Restoring!"
                ), null, listener
            )
            return
        }

        // check param, productInfo, oneStoreProduct
        val productInfo = getProductInfo(marketPid)
        val oneStoreProduct = oneStoreProducts[marketPid]
        val productDetail = oneStoreProduct?.productDetail
        // All three must hold: a non-blank pid, product info known to the base layer, and SDK
        // details cached by marketConnect. For example, a pid that is configured but missing from
        // the store's consumable answer has null productDetail and gets INVALID_PARAM.
        if (marketPid.isBlank() || (productInfo == null) || (productDetail == null)) {
            //3. Wrong parameter
            val message = "[HiveIAP] OneStore purchase error: need product info for market pid"
            LoggerImpl.w("[HiveIAP] OneStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    message
                ), null, listener
            )
            return
        }

        // Purchase flow
        LoggerImpl.i("[HiveIAP] OneStore Purchasing: $marketPid")
        // Set only after validation, so rejected calls never leave the flag stuck on.
        isPurchasing = true
        val price = productDetail.price
        // Builds the developer payload as JSON holding the store price and, when given, the
        // caller's additionalInfo, under the key names from RequestKey. If any put throws,
        // runCatching falls back to an empty object, so the payload becomes "{}" rather than the
        // call failing.
        val additionalInfoJson = runCatching {
            val obj = JSONObject()
            obj.put(RequestKey.KEY_price.keyValue, price)
            additionalInfo?.let {
                obj.put(RequestKey.KEY_additionalInfo.keyValue, it)
            }
            obj
        }.getOrDefault(JSONObject())
        val devPayload = additionalInfoJson.toString()
        // A plain purchase passes null as the third argument, where purchaseSubscriptionUpdate
        // passes oldMarketPid. The SDK result comes back through the lambda into finishPurchase.
        oneStoreHelper.purchaseFlow(
            HiveActivity.recentActivity,
            productDetail,
            null,
            devPayload,
            IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)
        ) { iapResult, purchaseData ->
            finishPurchase(iapResult, purchaseData, listener)
        }
    }

    /**
     * Shared by restore ("inapp") and restoreSubscription ("auto"). productType goes straight to
     * the purchase query and appears in every log and message.
     */
    private fun internalRestore(productType: String, listener: IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] OneStore $productType restore")

        // Purchasing __________
        if (isPurchasing) {
            //1. Purchasing
            LoggerImpl.e("[HiveIAP] OneStore $productType restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] OneStore restoreSubscription error: now Purchasing!"
                ), null, listener
            )
            return
        }

        // Restoring __________
        if (isRestoring) {
            //2. Restoring
            LoggerImpl.e("[HiveIAP] OneStore $productType restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] OneStore restoreSubscription error: now Restoring!"
                ), null, listener
            )
            return
        }

        // Set synchronously, before the coroutine starts, so a second restore or purchase arriving
        // while the query is still pending already sees the flag.
        isRestoring = true

        // A fresh scope on each call, not tied to any lifecycle; onDestroy does not cancel it. The
        // listener is called on the default dispatcher thread.
        CoroutineScope(defaultDispatcher).launch {
            try {
                // The helper returns the SDK result paired with a purchase list that may be null;
                // a null list counts as a failed query even when the result is a success.
                val (iapResult, purchaseList) = oneStoreHelper.awaitQueryPurchases(productType)
                if (iapResult.isSuccess() && (purchaseList != null)) {
                    LoggerImpl.d("[HiveIAP] OneStore $productType restore query was successful.")

                    val receiptList: ArrayList<IAPV4Receipt> = arrayListOf()
                    // A purchase becomes a receipt only when its productId is in both
                    // oneStoreProducts and getProductInfo; any other purchase is logged and
                    // dropped. For example, three owned purchases with one unknown id give two
                    // receipts and a success.
                    for (purchase in purchaseList) {
                        val oneStoreProduct = oneStoreProducts[purchase.productId]
                        val product = getProductInfo(purchase.productId)
                        if ((oneStoreProduct != null) && (product != null)) {
                            receiptList.add(
                                IAPV4ReceiptOneStore(
                                    product,
                                    purchase,
                                    oneStoreHelper.storeCode
                                )
                            )
                        } else {
                            LoggerImpl.e("[HiveIAP] OneStore $productType restored but unknown product: (${purchase.productId})")
                        }
                    }
                    // Empty covers both no purchases at all and purchases whose ids were all
                    // unknown; both report RESTORE_NOT_OWNED with a null list.
                    if (receiptList.isEmpty()) {
                        LoggerImpl.i("[HiveIAP] OneStore $productType restore not owned.")

                        isRestoring = false
                        IAPV4Impl.onRestoreFinish(
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore,
                                "[HiveIAP] OneStore $productType restore not owned"
                            ), null, listener
                        )
                    } else {
                        LoggerImpl.i("[HiveIAP] OneStore $productType restore owned. : ${receiptList.size}")

                        isRestoring = false
                        // Owned purchases are reported with a default-constructed ResultAPI and
                        // the list of receipts.
                        IAPV4Impl.onRestoreFinish(ResultAPI(), receiptList, listener)
                    }
                } else {
                    val message = "[HiveIAP] OneStore $productType restore queryPurchases failed: " +
                            "${iapResult.getResponseCode()} (${iapResult.getMessage()})"
                    LoggerImpl.w(message)

                    // Each exit path clears isRestoring before notifying, so the listener can
                    // start a new operation at once.
                    isRestoring = false
                    IAPV4Impl.onRestoreFinish(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4FailToRestore, message),
                        null,
                        listener
                    )
                }
            } catch (e: Throwable) {
                // Any throwable from the query or the receipt building ends up here, so
                // isRestoring is still cleared and the listener still gets a result.
                LoggerImpl.w("[HiveIAP] OneStore $productType restore queryPurchases exception: $e")

                isRestoring = false
                IAPV4Impl.onRestoreFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore,
                        "[HiveIAP] OneStore $productType restore queryPurchases exception: $e"
                    ),
                    null,
                    listener
                )
            }
        }
    }

    /**
     * Hands over a fresh copy of every cached product, subscriptions included; any split by type
     * is left to internalProductInfo and internalSubscriptionProductInfo. Before marketConnect has
     * filled the map, the copy is empty.
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] OneStore shopInfo")
        internalProductInfo("OneStore", ArrayList(oneStoreProducts.values), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] OneStore shopInfo(subscription)")
        internalSubscriptionProductInfo("OneStore", ArrayList(oneStoreProducts.values), listener)
    }

    /**
     * Always answers with typeList holding only ONESTORE. The precondition failure is reported
     * synchronously; every other outcome arrives later from the launched coroutine.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[HiveIAP] OneStore marketConnect")

        val typeList: ArrayList<IAPV4Type> = ArrayList()
        typeList.add(IAPV4Type.ONESTORE)

        // PID Data Empty Check
        if (isMarketValueInitialized && market.marketPidList.isNotEmpty()) {

            for (pid in market.marketPidList) {
                LoggerImpl.i("[HiveIAP] OneStore pid : $pid")
            }
            CoroutineScope(defaultDispatcher).launch {
                LoggerImpl.i("[HiveIAP] OneStore starting setup")
                // The connection is attempted on every call, even when a previous call already
                // finished setup.
                val connected = oneStoreHelper.awaitStartConnection()
                if (!connected) {
                    LoggerImpl.w("[HiveIAP] OneStore connection failed")
                    isInitialized = false
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4OneStoreError,
                            "[HiveIAP] OneStore connection failed"
                        ), typeList
                    )
                    return@launch
                }
                // Once initialized, a repeat call reports success without querying product details
                // again, so the cached map is not refreshed.
                if (isInitialized) {
                    LoggerImpl.i("[HiveIAP] OneStore was isInitialized, skip.")
                    listener.onIAPV4MarketInfo(
                        ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStore success (skip)"),
                        typeList
                    )
                    return@launch
                }

                // query consumable product details
                var skuList = ArrayList<String>()
                for (pid in market.marketPidList) {
                    skuList.add(pid)
                }

                // A null answer means the query failed: setup stops before subscriptions are
                // queried, and entries from earlier runs stay in the map.
                var productDetails = oneStoreHelper.awaitQueryConsumableProductDetails(skuList)
                if (productDetails == null) {
                    LoggerImpl.w("[HiveIAP] OneStore consumable query product detail error")
                    isInitialized = false
                    withContext(mainDispatcher) {
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4OneStoreError,
                                "[HiveIAP] OneStore consumable query product detail error"
                            ), typeList
                        )
                    }
                    return@launch
                }
                for (productDetail in productDetails) {
                    // Products are cached under the id the store returns, not the configured pid,
                    // so only returned ids can be bought later.
                    oneStoreProducts[productDetail.productId] = OneStoreProduct(productDetail)
                    LoggerImpl.d("[HiveIAP] OneStore consumable oneStoreProducts[${productDetail.productId}]: $productDetail")
                }
                // Only logs which configured pids came back; a missing pid is not treated as an
                // error.
                for (pid in market.marketPidList) {
                    if (oneStoreProducts.containsKey(pid)) {
                        LoggerImpl.v("[HiveIAP] OneStore consumable oneStoreProducts[$pid]: ${oneStoreProducts[pid]}")
                    } else {
                        LoggerImpl.v("[HiveIAP] OneStore consumable oneStoreProducts[$pid]: does not exist")
                    }
                }

                // query subscription product details
                if (market.marketSubscriptionPidList.isNotEmpty()) {
                    // Runs only when subscription pids are configured; otherwise setup finishes
                    // after the consumable query alone.
                    skuList = ArrayList()
                    for (pid in market.marketSubscriptionPidList) {
                        skuList.add(pid)
                    }

                    productDetails = oneStoreHelper.awaitQuerySubsProductDetails(skuList)
                    if (productDetails == null) {
                        LoggerImpl.w("[HiveIAP] OneStore subs query product detail error")
                        // Consumable entries added just above stay in the map even though setup is
                        // marked as failed.
                        isInitialized = false
                        withContext(mainDispatcher) {
                            listener.onIAPV4MarketInfo(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.IAPV4OneStoreError,
                                    "[HiveIAP] OneStore subs query product detail error"
                                ), typeList
                            )
                        }
                        return@launch
                    }
                    for (productDetail in productDetails) {
                        oneStoreProducts[productDetail.productId] = OneStoreProduct(productDetail)
                        LoggerImpl.d("[HiveIAP] OneStore subs oneStoreProducts[${productDetail.productId}]: $productDetail")
                    }
                    for (pid in market.marketSubscriptionPidList) {
                        if (oneStoreProducts.containsKey(pid)) {
                            LoggerImpl.v("[HiveIAP] OneStore subs oneStoreProducts[$pid]: ${oneStoreProducts[pid]}")
                        } else {
                            LoggerImpl.v("[HiveIAP] OneStore subs oneStoreProducts[$pid]: does not exist")
                        }
                    }
                }

                // OK
                LoggerImpl.i("[HiveIAP] OneStore Query inventory was successful. setup finished.")
                // Set only after every query has succeeded, and before the listener runs, so a
                // purchase started from the callback finds the product cache ready.
                isInitialized = true
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(
                        ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] OneStore success"),
                        typeList
                    )
                }
            }
            // Returns while the coroutine keeps running, so the caller gets its answer through the
            // listener only.
            return
        }

        // Reached when the market data was never set or lists no pids; no connection is tried.
        LoggerImpl.e("[HiveIAP] OneStore market data is nothing.")
        isInitialized = false
        listener.onIAPV4MarketInfo(
            ResultAPI(
                ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] OneStore market data is nothing."
            ), typeList
        )
    }

    /**
     * Resets this object's state before destroying the helper and then calling the base class.
     * Cached products stay, but the next marketConnect will query them again because isInitialized
     * is false.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] OneStore destroy")
        isInitialized = false
        isPurchasing = false
        isRestoring = false

        oneStoreHelper.onDestroy()

        super.onDestroy(activity)
    }

    /**
     * The helper pauses before the base class, while onResume resumes the base class first.
     */
    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] OneStore pause")

        oneStoreHelper.onPause()

        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.v("[HiveIAP] OneStore resume")

        oneStoreHelper.onResume()
    }

    /**
     * Same flow as purchase, except that validation and setting isPurchasing happen inside a
     * coroutine. The lock therefore covers only the flag checks and the launch, and an
     * invalid-param result reaches the listener from the default dispatcher thread.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] OneStore purchaseSubscriptionUpdate: $marketPid / $oldMarketPid")

        // Purchasing __________
        if (isPurchasing) {
            //1. Purchasing
            LoggerImpl.e("[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Purchasing!"
                ), null, listener
            )
            return
        }

        // Restoring __________
        if (isRestoring) {
            //2. Restoring
            LoggerImpl.e("[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] OneStore purchaseSubscriptionUpdate error: now Restoring!"
                ), null, listener
            )
            return
        }

        // The product lookups and the payload build here match purchase, and read the same shared
        // map from the background thread.
        CoroutineScope(defaultDispatcher).launch {
            // check param, productInfo, oneStoreProduct
            val productInfo = getProductInfo(marketPid)
            val oneStoreProduct = oneStoreProducts[marketPid]
            val productDetail = oneStoreProduct?.productDetail
            if (marketPid.isBlank() || (productInfo == null) || (productDetail == null)) {
                //4. Wrong parameter
                val message = "[HiveIAP] OneStore purchaseSubscriptionUpdate error: need product info for market pid"
                LoggerImpl.w("[HiveIAP] OneStore purchaseSubscriptionUpdate error: need product info for market pid: $marketPid")
                IAPV4Impl.onPurchaseFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPV4EmptyParamMarketPID, message
                    ), null, listener
                )
                return@launch
            }

            // Purchase flow
            LoggerImpl.i("[HiveIAP] OneStore purchaseSubscriptionUpdate")
            isPurchasing = true
            val price = productDetail.price
            val additionalInfoJson = runCatching {
                val obj = JSONObject()
                obj.put(RequestKey.KEY_price.keyValue, price)
                additionalInfo?.let {
                    obj.put(RequestKey.KEY_additionalInfo.keyValue, it)
                }
                obj
            }.getOrDefault(JSONObject())
            val devPayload = additionalInfoJson.toString()

            // oldMarketPid, which may be null, is passed through to the helper in the slot where
            // purchase passes null.
            oneStoreHelper.purchaseFlow(
                HiveActivity.recentActivity,
                productDetail,
                oldMarketPid,
                devPayload,
                IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)
            ) { iapResult, purchaseData ->
                finishPurchase(iapResult, purchaseData, listener)
            }
        }
    }

    @Synchronized
    override fun restore(listener: IAPV4RestoreListener) {
        // Declared @Synchronized so that internalRestore's check and set of isRestoring cannot
        // interleave with another synchronized purchase or restore call.
        internalRestore("inapp", listener)
    }

    @Synchronized
    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        // Differs from restore only in the product type string handed to the purchase query.
        internalRestore("auto", listener)
    }

    /**
     * Consumes a purchase when the cached product type is "inapp" and acknowledges it otherwise,
     * then reports through IAPV4Impl.onTransactionFinish. Neither flag is touched, so this runs
     * even while a purchase or restore is in progress.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] OneStore transactionFinish : $marketPid")

        CoroutineScope(defaultDispatcher).launch {
            var iapReceipt: IAPV4Receipt? = null
            val oneStoreProduct = oneStoreProducts[marketPid]
            val product = getProductInfo(marketPid)
            // A pid missing from either lookup skips the SDK entirely and gets code 4, so it is
            // reported as RESPONSE_FAIL with "consume failed: 4".
            val responseCode = if ((oneStoreProduct != null) && (product != null)) {
                if (oneStoreProduct.productDetail.type == "inapp") {
                    /* consume */
                    val (purchaseIapResult, purchase) = oneStoreHelper.awaitConsumePurchase(marketPid)
                    // A receipt is built only when the SDK reports success and also returns the
                    // purchase; success with no purchase leaves iapReceipt null.
                    if (purchaseIapResult.isSuccess()) {
                        purchase?.let {
                            iapReceipt = IAPV4ReceiptOneStore(
                                product,
                                it,
                                oneStoreHelper.storeCode
                            )
                        }
                    }
                    purchaseIapResult.getResponseCode()
                } else {
                    /* acknowledge */
                    val (purchaseIapResult, purchase) = oneStoreHelper.awaitAcknowledgePurchase(marketPid)
                    if (purchaseIapResult.isSuccess()) {
                        purchase?.let {
                            iapReceipt = IAPV4ReceiptOneStore(
                                product,
                                it,
                                oneStoreHelper.storeCode
                            )
                        }
                    }
                    purchaseIapResult.getResponseCode()
                }
            } else {
                // unknown product
                4
            }

            // Code 0 is success and 8 is reported as NOT_OWNED; every other code, including the
            // unknown-product 4 and acknowledge failures, is worded as a consume failure.
            val resultAPI = when (responseCode) {
                0 -> {
                    LoggerImpl.i("[HiveIAP] OneStore transactionFinish successful")
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] OneStore transactionFinish successful"
                    )
                }
                8 -> {
                    val message = "[HiveIAP] OneStore transactionFinish - not owned purchase item : $marketPid"
                    LoggerImpl.d(message)
                    ResultAPI(ResultAPI.NOT_OWNED, ResultAPI.Code.IAPV4OneStoreFinishFail, message)
                }
                else -> {
                    val message = "[HiveIAP] OneStore transactionFinish consume failed: $responseCode"
                    LoggerImpl.w(message)
                    ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreFinishFail, message)
                }
            }
            // The marketPid is passed back on every path, so the listener can tell which
            // transaction the result belongs to even when the receipt is null.
            IAPV4Impl.onTransactionFinish(resultAPI, marketPid, iapReceipt, listener)
        }
    }
}
