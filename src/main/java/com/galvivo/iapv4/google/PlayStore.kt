/*
 * Connects the in-app purchase layer to Google Play Billing through PlayStoreHelper, caching store
 * product details and turning billing outcomes into ResultAPI results. marketConnect must succeed
 * first: it opens the billing connection, loads consumable and then subscription details into
 * playStoreProducts, and sets isInitialized. Purchase, subscription update, restore and
 * transactionFinish all look products up both in that map and through getProductInfo. The shared
 * isPurchasing and isRestoring flags make every purchase and restore entry point refuse with
 * IN_PROGRESS while either is set. finishPurchase and internalRestore clear the flags when a flow
 * ends, and onDestroy resets them together with isInitialized.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object PlayStore : BaseMarketAPI() {

    /**
     * Built once in init with the activity that is most recent at that moment; every billing call
     * in this object goes through it.
     */
    private val playStoreHelper: PlayStoreHelper

    /**
     * Store details keyed by sku. marketConnect fills it, later queries overwrite entries with the
     * same sku, and nothing shown here ever removes entries, so they survive onDestroy and
     * reconnects.
     */
    private val playStoreProducts = HashMap<String, PlayStoreProduct>()

    /**
     * Billing work runs on the default dispatcher. Most marketConnect listener callbacks are
     * switched to mainDispatcher.
     */
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Set to true just before a purchase flow starts. Only finishPurchase and onDestroy set it
     * back to false, so a purchase flow whose callback never fires keeps blocking later purchases
     * and restores.
     */
    private var isPurchasing = false
    /**
     * Set by internalRestore inside its synchronized caller. It is cleared on every exit path of
     * the restore coroutine, and also by finishPurchase and onDestroy.
     */
    private var isRestoring = false

    /**
     * Runs on first access of the object, so the helper is bound to whichever activity is recent
     * at that first use.
     */
    init {
        LoggerImpl.v("[HiveIAP] create PlayStore")
        // Purchase updates are forwarded to the lifecycle as an interwork URI.
        playStoreHelper = PlayStoreHelper(HiveActivity.getRecentActivity()) {
            HiveLifecycle.onProcessUri("interwork://hive/iapupdated")
        }
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.v("[HiveIAP] PlayStore resume")
        // The helper resumes after the base class and pauses before it, so the helper always sits
        // inside the base lifecycle.
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore pause")
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore destroy")

        // Clearing isInitialized makes the next marketConnect query products again. Clearing the
        // busy flags keeps an interrupted purchase or restore from blocking every later call.
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        playStoreHelper.onDestroy()

        super.onDestroy(activity)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")

        // Passes a new list of the whole map, consumables and subscriptions together, so later
        // writes to playStoreProducts do not change what the caller receives.
        // getSubscriptionProductInfo passes the same full set.
        internalProductInfo("PlayStore", ArrayList(playStoreProducts.values), listener)
    }

    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")

        internalSubscriptionProductInfo("PlayStore", ArrayList(playStoreProducts.values), listener)
    }

    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")
        val iapTypeList = arrayListOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)

        // Fails only when both id lists are empty. For example, zero consumable ids and one
        // subscription id still proceed to the connection below.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            isInitialized = false
            listener.onIAPV4MarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    "[HiveIAP] PlayStore pids is nothing"
                ), iapTypeList
            )
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $pid")
        }

        // A new scope is created on each call and is not tied to any lifecycle, so the work
        // continues even if the activity goes away.
        CoroutineScope(defaultDispatcher).launch {

            LoggerImpl.i("[HiveIAP] PlayStore starting setup")

            // Suspends until the helper reports whether the billing connection is ready.
            val connectionResult =
                playStoreHelper.awaitStartConnection()

            if (!connectionResult) {
                LoggerImpl.w("[HiveIAP] PlayStore connection failed")
                isInitialized = false
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4PlayStoreSetupFail,
                        "[HiveIAP] PlayStore connection failed"
                    ), iapTypeList
                )
                return@launch
            }

            // The connection is always awaited first. When a previous call already loaded
            // products, this reports success and reuses the cached map without querying again.
            if (isInitialized) {
                LoggerImpl.i("[HiveIAP] PlayStore was isInitialized, skip.")
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore success (skip)"
                    ), iapTypeList
                )
                return@launch
            }

            // The consumable query runs even when marketPidList is empty, for example when only
            // subscription ids are configured. In that case it is sent with no ids.
            val skuList = arrayListOf<String>().apply {
                market.marketPidList.forEach { pid -> add(pid) }
            }

            val queryConsumableSkuDetailsResult =
                playStoreHelper.awaitQueryConsumableSkuDetails(skuList)

            // A null result means the query failed and aborts setup. An empty list counts as
            // success and simply adds no products.
            if (queryConsumableSkuDetailsResult == null) {
                LoggerImpl.w("[HiveIAP] PlayStore consumable query sku detail error")
                isInitialized = false
                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                            "[HiveIAP] PlayStore consumable query sku detail error"
                        ), iapTypeList
                    )
                }
                return@launch
            }

            for (skuDetails in queryConsumableSkuDetailsResult) {
                playStoreProducts[skuDetails.sku] = PlayStoreProduct(skuDetails)
                LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${skuDetails.sku}]: $skuDetails")
            }

            // Logging only. An id the store did not return has no map entry, so a later purchase
            // of it is rejected with IAPV4EmptyParamMarketPID.
            for (pid in market.marketPidList) {
                LoggerImpl.v("[HiveIAP] PlayStore consumable playStoreProducts[$pid]: " + if (playStoreProducts.containsKey(
                        pid
                    )
                ) playStoreProducts[pid] else "does not exist")
            }

            // The subscription query is skipped entirely when no subscription ids are configured.
            if (market.marketSubscriptionPidList.isNotEmpty()) {

                val skuList = arrayListOf<String>().apply {
                    market.marketSubscriptionPidList.forEach { pid -> add(pid) }
                }

                val querySubsSkuDetailsResult = playStoreHelper.awaitQuerySubsSkuDetails(skuList)

                // On this failure the consumables stored above stay in the map, but isInitialized
                // remains false, so the next marketConnect queries everything again.
                if (querySubsSkuDetailsResult == null) {
                    LoggerImpl.w("[HiveIAP] PlayStore subs query sku detail error")
                    isInitialized = false
                    withContext(mainDispatcher) {
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                                "[HiveIAP] PlayStore subs query sku detail error"
                            ), iapTypeList
                        )
                    }
                    return@launch
                }

                for (skuDetails in querySubsSkuDetailsResult) {
                    playStoreProducts[skuDetails.sku] = PlayStoreProduct(skuDetails)
                    LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[${skuDetails.sku}]: $skuDetails")
                }

                for (pid in market.marketSubscriptionPidList) {
                    LoggerImpl.v("[HiveIAP] PlayStore subs playStoreProducts[$pid]: " + if (playStoreProducts.containsKey(
                            pid
                        )
                    ) playStoreProducts[pid] else "does not exist"
                    )
                }
            }

            LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")
            // Set only after every query that ran has succeeded, and before the listener is told,
            // so a listener that calls marketConnect again takes the skip path.
            isInitialized = true

            withContext(mainDispatcher) {
                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore success"
                    ), iapTypeList
                )
            }
        }
    }

    /**
     * The lock is the object monitor and is shared with the other synchronized entry points. It
     * makes each check of the flags and the setting of isPurchasing happen as one step.
     */
    @Synchronized
    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")

        // isPurchasing is tested before isRestoring, so when both are set the caller receives
        // IAPV4InProgressPurchasing.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore purchase error: now Purchasing!"
                ), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore purchase error: now Restoring!"
                ), null, listener)
            return
        }

        // A purchase needs both the product info from getProductInfo and the cached store details.
        // A blank pid is rejected even if a map entry exists for it.
        val productInfo = getProductInfo(marketPid)
        val marketProduct = playStoreProducts[marketPid]
        val skuDetails = marketProduct?.skuDetails

        if (marketPid.isBlank() || productInfo == null || skuDetails == null) {
            LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] PlayStore purchase error: need product info for market pid"
                ), null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")
        isPurchasing = true

        // A null old purchase makes this an ordinary purchase. The account id is taken from the
        // current account when the flow starts, and the completion lambda hands everything to
        // finishPurchase.
        playStoreHelper.purchaseFlow(
            HiveActivity.getRecentActivity(),
            skuDetails,
            null,
            IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)
        ) { billingResult, purchase ->
            finishPurchase(marketProduct, billingResult, purchase, listener)
        }
    }

    /**
     * Uses the same busy checks as purchase, but the lookups run in a coroutine because the
     * currently owned subscriptions must be queried first. The lock is released once the coroutine
     * is launched.
     */
    @Synchronized
    override fun purchaseSubscriptionUpdate(marketPid: String, oldMarketPid: String?, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate: $marketPid / $oldMarketPid")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"
                ), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!")
            IAPV4Impl.onPurchaseFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"
                ), null, listener)
            return
        }

        CoroutineScope(defaultDispatcher).launch {
            val productInfo = getProductInfo(marketPid)
            val marketProduct = playStoreProducts[marketPid]
            val skuDetails = marketProduct?.skuDetails
            // Picks the first owned subscription whose sku equals oldMarketPid. If oldMarketPid is
            // null, nothing matches, or the list is null, purchase stays null and the flow runs as
            // a plain purchase.
            val purchase = playStoreHelper.queryPurchases(BillingClient.SkuType.SUBS).purchasesList?.firstOrNull { purchase ->
                purchase.sku == oldMarketPid
            }

            // Validation runs after the purchases query, so invalid input still costs one query
            // before it is rejected.
            if (marketPid.isBlank() || productInfo == null || skuDetails == null) {
                LoggerImpl.w(
                    "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: " + marketPid
                )
                IAPV4Impl.onPurchaseFinish(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.IAPV4EmptyParamMarketPID,
                        "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"
                    ), null, listener
                )
                return@launch
            }

            LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate")
            // Set here, after validation and after the lock has been released. finishPurchase
            // clears it when the flow's callback fires.
            isPurchasing = true

            playStoreHelper.purchaseFlow(
                HiveActivity.getRecentActivity(),
                skuDetails,
                purchase,
                IAPV4Impl.getObfuscatedAccountId(HiveLifecycle.account)
            ) { billingResult, updatedPurchase ->
                finishPurchase(marketProduct, billingResult, updatedPurchase, listener)
            }
        }
    }

    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        // Restores in-app items; restoreSubscription does the same for subscriptions. Both share
        // internalRestore and its single isRestoring flag.
        internalRestore(BillingClient.SkuType.INAPP, listener)
    }

    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        internalRestore(BillingClient.SkuType.SUBS, listener)
    }

    /**
     * No busy-flag check is made here, so a transaction can be finished while a purchase or
     * restore is in progress.
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] PlayStore transactionFinish : $marketPid")

        CoroutineScope(defaultDispatcher).launch{
            val marketProduct = playStoreProducts[marketPid]
            val purchaseData = getProductInfo(marketPid)
            var responseCode: Int
            var purchaseResult: IAPV4.IAPV4ReceiptGoogle? = null

            // An unknown pid becomes ITEM_UNAVAILABLE, which falls to the generic else branch
            // below and reports RESPONSE_FAIL with the code in the message.
            if (marketProduct == null || purchaseData == null) {
                responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
            } else {
                // In-app items are consumed, subscriptions are acknowledged.
                val result = if (marketProduct.type == BillingClient.SkuType.INAPP) {
                    playStoreHelper.awaitConsumePurchase(marketPid)
                } else {
                    playStoreHelper.awaitAcknowledgePurchase(marketPid)
                }
                // A receipt is built only when the response is OK and a purchase was returned. OK
                // with a null purchase still reports success, but with a null receipt.
                if (result.first.responseCode == BillingClient.BillingResponseCode.OK) {
                    result.second?.let { purchase ->
                        purchaseResult = IAPV4.IAPV4ReceiptGoogle(
                            HiveLifecycle.account.vid ?: HiveLifecycle.account.uid ?: "",
                            Configuration.serverId,
                            purchaseData,
                            marketProduct,
                            purchase)
                    }
                }
                responseCode = result.first.responseCode
            }

            // The mapping is OK to SUCCESS and ITEM_NOT_OWNED to NOT_OWNED. Every other code,
            // including the ITEM_UNAVAILABLE set above, becomes RESPONSE_FAIL with
            // IAPV4PlayStoreFinishFail.
            val resultAPI = when (responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    LoggerImpl.i("[HiveIAP] PlayStore transactionFinish successful")
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore transactionFinish successful"
                    )
                }
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                    LoggerImpl.d("[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid")
                    ResultAPI(
                        ResultAPI.NOT_OWNED,
                        ResultAPI.Code.IAPV4PlayStoreFinishFail,
                        "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid"
                    )
                }
                else -> {
                    val message =
                        "[HiveIAP] PlayStore transactionFinish consume failed: $responseCode"
                    LoggerImpl.w(message)
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4PlayStoreFinishFail,
                        message
                    )
                }
            }

            // Called from the background coroutine; no switch to the main dispatcher is made here.
            IAPV4Impl.onTransactionFinish(resultAPI, marketPid, purchaseResult, listener)
        }
    }

    /**
     * Completion handler for both purchase entry points. It maps the billing outcome to a
     * ResultAPI, builds a receipt when one applies, clears both busy flags and reports to
     * IAPV4Impl.
     */
    private fun finishPurchase(playStoreProduct: PlayStoreProduct?, billingResult: BillingResult, purchase: Purchase?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")

        // The purchase state is examined only for OK with a purchase object. OK with a null
        // purchase reaches the else branch below, where it matches neither listed code and reports
        // RESPONSE_FAIL with IAPV4FailPayment.
        val resultAPI = if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore purchase successful"
                    )
                }
                // A pending purchase is reported as ITEM_PENDING and, because the receipt
                // condition below requires PURCHASED, it gets no receipt.
                Purchase.PurchaseState.PENDING -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                    ResultAPI(
                        ResultAPI.ITEM_PENDING,
                        ResultAPI.Code.IAPV4PlayStorePending,
                        "[HiveIAP] PlayStore purchase PENDING"
                    )
                }
                else -> {
                    LoggerImpl.w("[HiveIAP] PlayStore purchase UNSPECIFIED_STATE")
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                    )
                }
            }
        } else {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    LoggerImpl.w("[HiveIAP] PlayStore purchase user canceled")
                    ResultAPI(
                        ResultAPI.CANCELED,
                        ResultAPI.Code.IAPV4CancelPayment,
                        "[HiveIAP] PlayStore purchase user canceled"
                    )
                }
                // An item that is already owned becomes NEED_RESTORE, which points the caller to
                // restore instead of buying again.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    LoggerImpl.w("[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED")
                    ResultAPI(
                        ResultAPI.NEED_RESTORE,
                        ResultAPI.Code.IAPV4NeedRestore,
                        "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                    )
                }
                else -> {
                    val message = "[HiveIAP] PlayStore purchase failed: ${billingResult.responseCode}"
                    LoggerImpl.w(message)
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailPayment,
                        message
                    )
                }
            }
        }
        // The product info is looked up by the purchase's own sku rather than by the requested
        // pid. If getProductInfo returns null, the result stays a success but the receipt is null.
        val receiptGoogle = if (resultAPI.isSuccess && purchase != null && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            getProductInfo(purchase.sku)?.let { purchaseProductInfo ->
                IAPV4.IAPV4ReceiptGoogle(
                    HiveLifecycle.account.vid ?: HiveLifecycle.account.uid ?: "",
                    Configuration.serverId,
                    purchaseProductInfo,
                    playStoreProduct,
                    purchase)
            }
        } else {
            null
        }
        // Both flags are cleared on every outcome, and before the listener is notified, so the
        // listener can start a new purchase or restore right away.
        isPurchasing = false
        isRestoring = false
        IAPV4Impl.onPurchaseFinish(resultAPI, receiptGoogle, listener)
    }

    /**
     * skuType is the billing sku type passed in by the caller, either INAPP or SUBS.
     */
    private fun internalRestore(skuType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore " + skuType + " restore")

        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore " + skuType + " restore error: now Purchasing!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"
                ), null, listener)
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore " + skuType + " restore error: now Restoring!")
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"
                ), null, listener)
            return
        }

        // Set while the synchronized caller still holds the lock. Every path in the coroutine
        // below, including the catch, clears it before calling onRestoreFinish.
        isRestoring = true

        CoroutineScope(defaultDispatcher).launch {
            try {
                val queryPurchaseResult = playStoreHelper.queryPurchases(skuType)
                val list = queryPurchaseResult.purchasesList
                if (queryPurchaseResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
                    LoggerImpl.d("[HiveIAP] PlayStore $skuType restore query was successful.")
                    // Keeps only purchases in the PURCHASED state whose sku is known both to
                    // playStoreProducts and to getProductInfo. For example, one known purchased
                    // item, one pending item and one unknown purchased item yield a single
                    // receipt.
                    val restored = list.mapNotNull { purchase ->
                        purchase?.takeIf { p -> p.purchaseState == Purchase.PurchaseState.PURCHASED }
                            ?.let { successPurchase ->
                                val productInfo = playStoreProducts[successPurchase.sku]
                                val purchaseData = getProductInfo(successPurchase.sku)
                                if (productInfo != null && purchaseData != null) {
                                    IAPV4.IAPV4ReceiptGoogle(
                                        HiveLifecycle.account.vid ?: HiveLifecycle.account.uid ?: "",
                                        Configuration.serverId,
                                        purchaseData,
                                        productInfo,
                                        successPurchase
                                    )
                                } else {
                                    LoggerImpl.e("[HiveIAP] PlayStore $skuType restored but unknown product: (${successPurchase.sku})")
                                    null
                                }
                            }
                    }

                    // If the query found purchases but all of them were filtered out, the result
                    // is still RESTORE_NOT_OWNED with IAPV4NothingToRestore.
                    if (restored.isNotEmpty()) {
                        LoggerImpl.i("[HiveIAP] PlayStore $skuType restore owned. : ${restored.size}")
                        PlayStore.isRestoring = false
                        // The result is a default-constructed ResultAPI, and a new ArrayList copy
                        // of the receipts is passed on.
                        IAPV4Impl.onRestoreFinish(ResultAPI(), ArrayList(restored), listener)
                    } else {
                        LoggerImpl.i("[HiveIAP] PlayStore $skuType restore not owned.")
                        PlayStore.isRestoring = false
                        IAPV4Impl.onRestoreFinish(
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore,
                                "[HiveIAP] PlayStore $skuType restore not owned"
                            ), null, listener
                        )
                    }
                } else {
                    // Reached when the response code is not OK or the purchases list is null. Both
                    // the code and the debug message go into the failure text.
                    val message =
                        "[HiveIAP] PlayStore $skuType restore queryPurchases failed: ${queryPurchaseResult.billingResult.responseCode} (${queryPurchaseResult.billingResult.debugMessage})"
                    LoggerImpl.w(message)
                    PlayStore.isRestoring = false
                    IAPV4Impl.onRestoreFinish(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailToRestore,
                            message
                        ), null, listener
                    )
                }
            } catch (t: Throwable) {
                // Catches any throwable from the query or from the mapping, so isRestoring is
                // cleared and the listener is still answered.
                val message =
                    "[HiveIAP] PlayStore $skuType restore queryPurchases exception: $t"
                LoggerImpl.w(message)
                PlayStore.isRestoring = false
                IAPV4Impl.onRestoreFinish(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore,
                        message
                    ), null, listener
                )
            }
        }
    }
}
