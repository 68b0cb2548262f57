/*
 * Connects the shared market API to Google Play Billing for one-time consumable products.
 * initialize connects the helper and fills playStoreProducts from a SKU-details query, and
 * getShopInfo, purchase and restore all read that cache, so purchases only work after a successful
 * initialize. A purchase runs the billing flow, and finishPurchase maps the BillingResult to a
 * ResultAPI and sends the receipt to the server through IAPV2Network. It consumes the item only
 * after the server finishes the transaction, then notifies IAPV2Impl. Restore queries owned
 * "inapp" purchases, checks each with the server and consumes the accepted ones. The isPurchasing
 * and isRestoring flags let only one purchase or restore run at a time, and each reply path shown
 * clears them.
 */
package com.galvivo.iapv2.google

import android.app.Activity

import app.hive.RequestKey.KEY_additionalinfo
import app.hive.RequestKey.KEY_currency
import app.hive.RequestKey.KEY_market_fail_msg
import app.hive.RequestKey.KEY_market_pid
import app.hive.RequestKey.KEY_market_purchase_status
import app.hive.RequestKey.KEY_pid
import app.hive.RequestKey.KEY_price
import app.hive.RequestKey.KEY_purchase_data
import app.hive.RequestKey.KEY_receipt
import app.hive.RequestKey.KEY_request_type
import app.hive.RequestKey.KEY_server_id
import app.hive.RequestKey.KEY_signature
import common.util.putValue

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.prilerex.hivecore.Configuration
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.google.PlayStoreHelper
import com.galvivo.iapv4.google.PlayStoreProduct
import com.galvivo.standalone.HiveLifecycle

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import unnamed.IAPV2Impl

/**
 * A single process-wide instance, so the flags, the product cache and the helper are shared by
 * every caller.
 */
internal object PlayStore : IAPV2BaseMarketAPI() {
    /**
     * The Default dispatcher runs connection, query, consume and network follow-up work. The Main
     * dispatcher is used only to deliver some of initialize's results.
     */
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    //key는 skuDetails의 sku
    private val playStoreProducts = HashMap<String, PlayStoreProduct>()

    /**
     * Set by purchase after validation and cleared by finishPurchase just before it replies. Both
     * purchase and restore check it, so a purchase blocks a restore as well as another purchase.
     */
    private var isPurchasing = false
    /**
     * Set by restore before its coroutine starts and cleared on every restore outcome.
     * finishPurchase also clears it, and purchase refuses to start while it is set.
     */
    private var isRestoring = false

    /**
     * Property initializers and init blocks run in declaration order, so this log is written
     * before playStoreHelper below is constructed.
     */
    init {
        LoggerImpl.v("[HiveIAP] create PlayStore")
    }

    /**
     * Built once, on first access to the object, with whatever HiveActivity.recentActivity holds
     * at that moment. Whenever the helper invokes the lambda, it forwards a fixed URI to
     * HiveLifecycle.onProcessUri.
     */
    private val playStoreHelper = PlayStoreHelper(HiveActivity.recentActivity) {
        HiveLifecycle.onProcessUri("interwork://hive/iapupdated")
    }

    /**
     * Reports exactly once per call through listener. The failure paths set isInitialized to
     * false, and only a completed SKU query sets it to true.
     */
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")

        // A one-element list naming the Play Store, passed back with every result of this method.
        val iapType = ArrayList<IAP.IAPType>().apply {
            add(IAP.IAPType.GOOGLE_PLAYSTORE)
        }
        // With no configured market pids, the method fails synchronously, before any connection
        // attempt or coroutine launch.
        if (market.marketPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")
            isInitialized = false

            listener.onIAPMarketInfo(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.IAPFailMarketInitialize,
                    "[HiveIAP] PlayStore pids is nothing"
                ), iapType
            )
            return
        }

        for (pid in market.marketPidList) {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $pid")
        }

        // The connection is attempted on every call, even when already initialized. The skip check
        // below therefore only runs after a successful connection.
        CoroutineScope(defaultDispatcher).launch {
            LoggerImpl.i("[HiveIAP] PlayStore starting setup")
            val startConnectSuccess = playStoreHelper.awaitStartConnection()
            if (!startConnectSuccess) {
                LoggerImpl.w("[HiveIAP] PlayStore connection failed")
                isInitialized = false
                listener.onIAPMarketInfo(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPPlayStoreSetupFail,
                        "[HiveIAP] PlayStore connection failed"
                    ), iapType
                )
                return@launch
            }

            // A second successful initialize returns early without re-querying, so pids added to
            // market.marketPidList later are not fetched until isInitialized is reset, for example
            // by onDestroy.
            if (isInitialized) {
                LoggerImpl.i("[HiveIAP] PlayStore was isInitialized, skip.")
                listener.onIAPMarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore success (skip)"
                    ), iapType
                )
                return@launch
            }

            // Copies the configured pids into a fresh ArrayList, which is passed to the helper's
            // query.
            val pids = ArrayList<String>().run {
                market.marketPidList.forEach {
                    this.add(it)
                }
                this
            }

            // Only null is treated as a failed query. A non-null list, even an empty one, goes on
            // to mark initialization as successful.
            val result = playStoreHelper.awaitQueryConsumableSkuDetails(pids)
            if (result == null) {
                LoggerImpl.w("[HiveIAP] PlayStore consumable query sku detail error")
                isInitialized = false

                withContext(mainDispatcher) {
                    listener.onIAPMarketInfo(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPPlayStoreQueryInventoryFail,
                            "[HiveIAP] PlayStore consumable query sku detail error"
                        ), iapType
                    )
                }
                return@launch
            }
            // Entries are added or overwritten by sku, and nothing is ever removed. Products from
            // an earlier query stay in the cache.
            for (skuDetails in result) {
                playStoreProducts[skuDetails.sku] = PlayStoreProduct(skuDetails)
                LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${skuDetails.sku}]: $skuDetails")
            }

            // Only logs pids that Play did not return. Example: pids [a, b] with only a returned
            // gives "b does not exist", yet isInitialized still becomes true and a later purchase
            // of b fails with IAPNeedShopInitialize.
            for (pid in market.marketPidList) {
                if (playStoreProducts.containsKey(pid)) {
                    LoggerImpl.v("[HiveIAP] PlayStore consumable playStoreProducts[${pid}]: ${playStoreProducts[pid]}")
                } else {
                    LoggerImpl.v("[HiveIAP] PlayStore consumable playStoreProducts[${pid}]: does not exist")
                }
            }

            LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")
            // The flag is set before the listener runs, so code in the callback already sees the
            // market as initialized.
            isInitialized = true
            withContext(mainDispatcher) {
                listener.onIAPMarketInfo(
                    ResultAPI(
                        ResultAPI.SUCCESS,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore success"
                    ), iapType
                )
            }
        }
    }

    /**
     * Balance is not offered for this market. The listener is answered synchronously with
     * NOT_SUPPORTED and a balance of 0.
     */
    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore balance")
        LoggerImpl.w("[HiveIAP] PlayStore balance not supported api")
        listener.onIAPBalance(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                "[HiveIAP] PlayStore balance not supported api"
            ),
            0
        )
    }

    /**
     * Answered synchronously with NOT_SUPPORTED and a null market-type list, because this market
     * has no selection UI here.
     */
    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore showPayment")
        LoggerImpl.w("[HiveIAP] PlayStore showPayment not supported api")
        listener.onIAPMarketInfo(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                "[HiveIAP] PlayStore showPayment not supported api"
            ),
            null
        )
    }

    /**
     * Charging is not offered for this market. The listener gets NOT_SUPPORTED with a balance of
     * 0, the same as getBalanceInfo.
     */
    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore showCharge")
        LoggerImpl.w("[HiveIAP] PlayStore showCharge not supported api")
        listener.onIAPBalance(
            ResultAPI(
                ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPMarketNotSupportedAPI,
                "[HiveIAP] PlayStore showCharge not supported api"
            ),
            0
        )
    }

    /**
     * Passes a snapshot copy of the cached products to the base internalShopInfo, so later cache
     * changes do not affect this call. An empty cache before initialize yields an empty product
     * list.
     */
    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.v("[HiveIAP] PlayStore shopInfo")
        internalShopInfo("PlayStore", ArrayList(playStoreProducts.values), locationCode, listener)
    }

    /**
     * Synchronized on the PlayStore object, as restore is, so the flag checks and the setting of
     * isPurchasing cannot interleave between concurrent purchase or restore calls.
     */
    @Synchronized
    override fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener) {
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $pid")
        // The purchasing check comes first, so if both flags are set the caller gets
        // IAPInProgressPurchasing.
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Purchasing!")
            IAPV2Impl.replyPurchase(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] PlayStore purchase error: now Purchasing!"
                ), null, listener
            )
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore purchase error: now Restoring!")
            IAPV2Impl.replyPurchase(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressRestoring,
                    "[HiveIAP] PlayStore purchase error: now Restoring!"
                ), null, listener
            )
            return
        }

        // Two lookups: the game pid goes to the base product info, and its marketPid goes to the
        // Play product cached by initialize. A null marketPid just yields a null lookup.
        val gameProductInfo = getProductInfo(pid)
        val playStoreProduct = playStoreProducts[gameProductInfo?.marketPid]
        val skuDetails = playStoreProduct?.skuDetails
        // A blank pid, an unknown game pid, or a market pid that Play did not return during
        // initialize all give the same INVALID_PARAM/IAPNeedShopInitialize reply.
        if (pid.isBlank() || gameProductInfo == null || skuDetails == null) {
            LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for pid: $pid")
            IAPV2Impl.replyPurchase(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.IAPNeedShopInitialize,
                    "[HiveIAP] PlayStore purchase error: need product info for pid"
                ), null, listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $pid")
        // Set only after every rejection check, so a rejected call never leaves the flag set.
        isPurchasing = true
        // Launches the billing flow on the most recent activity with the cached skuDetails and the
        // value of IAPV2Impl.hashAccount for the current account. Its callback carries the
        // BillingResult and optional Purchase into finishPurchase.
        playStoreHelper.purchaseFlow(
            HiveActivity.recentActivity, skuDetails, null,
            IAPV2Impl.hashAccount(HiveLifecycle.account)
        ) { billingResult, purchase ->
            finishPurchase(
                gameProductInfo,
                playStoreProduct,
                billingResult,
                purchase,
                listener
            )
        }
    }

    /**
     * Works in two phases. It first turns the billing outcome into purchaseResult, then either
     * sends the receipt for server checking or sends a failure report. Each branch clears both
     * flags before answering the listener.
     */
    private fun finishPurchase(
        gameProduct: IAP.IAPProduct,
        playStoreProduct: PlayStoreProduct?,
        billingResult: BillingResult,
        purchase: Purchase?,
        listener: IAPV2Impl.InternalPurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${billingResult.responseCode} (${billingResult.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")
        val purchaseResult: ResultAPI
        // Only an OK response with a Purchase object reaches the state switch. An OK response
        // without a purchase falls to the else branch and is reported as a failure carrying the OK
        // code.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PURCHASED -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                    purchaseResult =
                        ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] PlayStore purchase successful")
                }
                // A pending purchase is reported with ITEM_PENDING rather than success. Whether it
                // goes on to the receipt path depends on how ResultAPI.isFailure treats that code.
                Purchase.PurchaseState.PENDING -> {
                    LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                    purchaseResult =
                        ResultAPI(ResultAPI.ITEM_PENDING, ResultAPI.Code.IAPV4PlayStorePending, "[HiveIAP] PlayStore purchase PENDING")
                }
                else -> {
                    val errorLog = "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                    LoggerImpl.w(errorLog)
                    purchaseResult =
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, errorLog)
                }
            }
        } else {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    LoggerImpl.w("[HiveIAP] PlayStore purchase user canceled")
                    purchaseResult = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.IAPCancelPayment, "[HiveIAP] PlayStore purchase user canceled")
                }
                // Play refuses to sell an item still owned, meaning not yet consumed, so this maps
                // to NEED_RESTORE, which points the caller to restore.
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    val errorLog = "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                    LoggerImpl.w(errorLog)
                    purchaseResult = ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, errorLog)
                }
                else -> {
                    val errorLog = "[HiveIAP] PlayStore purchase failed: " + billingResult.responseCode
                    LoggerImpl.w(errorLog)
                    purchaseResult =
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, errorLog)
                }
            }
        }

        // The server receipt path needs both a non-failure result and a Purchase. Everything else
        // goes to the failure-report branch below.
        if (!purchaseResult.isFailure && purchase != null) {
            try {
                // Request body for server checking. Play's original JSON and signature are nested
                // under the receipt key, price and currency come from the game product, and the
                // market pid is the purchased sku.
                val jsonBody = JSONObject().apply {
                    putValue(this, KEY_receipt, JSONObject().apply {
                        putValue(this, KEY_purchase_data, purchase.originalJson)
                        putValue(this, KEY_signature, purchase.signature)
                    })
                    putValue(this, KEY_pid, gameProduct.gamePid)
                    putValue(this, KEY_price, gameProduct.price)
                    putValue(this, KEY_currency, gameProduct.currency)
                    putValue(this, KEY_market_pid, purchase.sku)
                    putValue(this, KEY_market_purchase_status, 1)
                    putValue(this, KEY_request_type, 1)	// 1 request purchase
                    putValue(this, KEY_server_id, Configuration.serverId)
                    putValue(this, KEY_additionalinfo, listener.additionalInfo)
                }
                // The server callback starts a coroutine because consuming the purchase suspends.
                IAPV2Network.purchase(jsonBody) { networkResult: ResultAPI, _, product: IAP.IAPProduct?, transactionId: String?, isTransactionFinish ->
                    LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $purchaseResult")
                    CoroutineScope(defaultDispatcher).launch {
                        // If the server did not finish the transaction, its result is returned as
                        // is and the purchase is left unconsumed, so it stays owned on Play.
                        if (!isTransactionFinish) {
                            LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE error: $purchaseResult")

                            isPurchasing = false
                            isRestoring = false
                            IAPV2Impl.replyPurchase(networkResult, null, listener)
                            return@launch
                        }
                        LoggerImpl.d("[HiveIAP] PlayStore purchase isTransactionFinish : $isTransactionFinish")

                        // The consume happens only after the server has finished the transaction.
                        // A consume failure becomes NEED_RESTORE with no market product, so the
                        // item can still be recovered through restore.
                        val result = playStoreHelper.awaitConsumePurchase(purchase.sku)
                        val transactionResult: ResultAPI
                        var marketProduct: MarketProduct? = null
                        if (result.first.responseCode == BillingClient.BillingResponseCode.OK) {
                            LoggerImpl.i("[HiveIAP] PlayStore purchase successful")
                            transactionResult = purchaseResult
                            // Stores the receipt on the shared cached product object, so it stays
                            // there for later reads of the cache too.
                            marketProduct = playStoreProducts[purchase.sku]?.also {
                                it.receipt = purchase.originalJson
                            }
                        } else {
                            val errorLog = "[HiveIAP] PlayStore finish purchase transaction consume error"
                            LoggerImpl.w(errorLog)
                            transactionResult =
                                ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore, errorLog)
                        }

                        // Flags are cleared just before notifying, so the listener can start
                        // another purchase or restore from inside its callback.
                        isPurchasing = false
                        isRestoring = false
                        IAPV2Impl.notifyPurchaseFinish(transactionResult, marketProduct, product, transactionId, listener)
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.e("[HiveIAP] PlayStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: $e")

                isPurchasing = false
                isRestoring = false
                IAPV2Impl.replyPurchase(
                    ResultAPI(
                        ResultAPI.NEED_RESTORE,
                        ResultAPI.Code.IAPNeedRestore,
                        "[HiveIAP] PlayStore purchase Error : $e"
                    ), null, listener
                )
            }
        } else {
            // Failure branch: a report with a null receipt, purchase status 0 and Play's debug
            // message is sent to the server. Its response is only logged, and the listener is
            // answered without waiting for it.
            try {
                val requestBody = JSONObject().apply {
                    putValue(this, KEY_receipt, JSONObject.NULL)
                    putValue(this, KEY_pid, gameProduct.gamePid)
                    putValue(this, KEY_price, gameProduct.price)
                    putValue(this, KEY_currency, gameProduct.currency)
                    // Uses the cached product's productId, which is null if there is no cached
                    // product, since no Purchase is available here.
                    putValue(this, KEY_market_pid, playStoreProduct?.productId)
                    putValue(this, KEY_market_purchase_status, 0)
                    putValue(this, KEY_market_fail_msg, billingResult.debugMessage)
                    putValue(this, KEY_request_type, 1)	// 1 request purchase
                    putValue(this, KEY_server_id, Configuration.serverId)
                    putValue(this, KEY_additionalinfo, listener.additionalInfo)
                }
                IAPV2Network.purchase(requestBody) { responseResult: ResultAPI, _, _: IAP.IAPProduct?, _: String?, _ ->
                    LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log) : $responseResult")
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] PlayStore REQUEST_PURCHASE(Fail log) error: $e")
            }

            isPurchasing = false
            isRestoring = false
            IAPV2Impl.replyPurchase(purchaseResult, null, listener)
        }
    }

    /**
     * Same gating as purchase, and synchronized on the same object. The purchasing check comes
     * first, and the reply text reads restoreSubscription even though only "inapp" purchases are
     * queried.
     */
    @Synchronized
    override fun restore(listener: IAPV2Impl.InternalRestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore inapp restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore " + "inapp" + " restore error: now Purchasing!")
            IAPV2Impl.replyRestore(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressPurchasing,
                    "[HiveIAP] PlayStore restoreSubscription error: now Purchasing!"
                ), null, listener
            )
            return
        }
        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore " + "inapp" + " restore error: now Restoring!")
            IAPV2Impl.replyRestore(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.IAPInProgressRestoring,
                    "[HiveIAP] PlayStore restoreSubscription error: now Restoring!"
                ), null, listener
            )
            return
        }
        // Set inside the synchronized section, before the coroutine starts, so a purchase or
        // restore that arrives meanwhile is rejected.
        isRestoring = true

        CoroutineScope(defaultDispatcher).launch {
            val type = "inapp"
            try {
                val result = playStoreHelper.queryPurchases("inapp")
                val purchases = result.purchasesList
                // Needs both an OK response and a non-null purchase list. Anything else is
                // reported as IAPFailRestore with Play's code and debug message.
                if (result.billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    LoggerImpl.d("[HiveIAP] PlayStore " + type + " restore query was successful.")

                    // Combined result across all purchases. A finished response replaces it
                    // outright, and an unfinished one replaces it only if its errorCode is higher.
                    // Example: purchase A finishes, then B comes back unfinished with a higher
                    // errorCode, so B's failure becomes the final result.
                    var restorePurchaseResult = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "UNKNOWN")
                    val responsePurchaseList = ArrayList<Pair<IAP.IAPProduct, String>>()
                    for (purchase in purchases) {
                        try {
                            val pid = purchase.sku
                            // Purchases whose sku matches no game product are skipped before any
                            // server request.
                            val gameProduct = getProductInfoByMarketPid(pid) ?: continue

                            val requestBody = JSONObject().apply {
                                putValue(this, KEY_receipt, JSONObject().apply {
                                    putValue(this, KEY_purchase_data, purchase.originalJson)
                                    putValue(this, KEY_signature, purchase.signature)
                                })
                                putValue(this, KEY_pid, gameProduct.gamePid)
                                putValue(this, KEY_price, gameProduct.price)
                                putValue(this, KEY_currency, gameProduct.currency)
                                putValue(this, KEY_market_pid, purchase.sku)
                                putValue(this, KEY_market_purchase_status, 1)
                                // Request type 2 marks a restore, compared with 1 for a new
                                // purchase. There is no listener-supplied additional info here, so
                                // JSON null is sent.
                                putValue(this, KEY_request_type, 2)
                                putValue(this, KEY_server_id, Configuration.serverId)
                                putValue(this, KEY_additionalinfo, JSONObject.NULL)
                            }
                            // responsePurchaseList is read right after this loop, so the code
                            // relies on purchaseSync running its callback before it returns.
                            IAPV2Network.purchaseSync(requestBody) { networkResult: ResultAPI, _, product: IAP.IAPProduct?, transactionId: String?, isTransactionFinish ->
                                LoggerImpl.i("[HiveIAP] PlayStore onRequestNetworkTaskListener REQUEST_PURCHASE: $networkResult")
                                // A purchase is accepted for consuming only if the server finished
                                // it and returned both a product and a non-blank transaction id.
                                if (isTransactionFinish && product != null && transactionId?.isNotBlank() == true) {
                                    LoggerImpl.i("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask response isTransactionFinish true")
                                    responsePurchaseList.add(Pair(product, transactionId))
                                    restorePurchaseResult = networkResult
                                } else if (restorePurchaseResult.errorCode < networkResult.errorCode) {
                                    restorePurchaseResult = networkResult
                                }
                            }
                        } catch (e: Exception) {
                            LoggerImpl.w("[HiveIAP] PlayStore Restore synchronizedRequestNetworkTask Exception: $e")
                        }
                    }

                    // The consume work runs in a new coroutine. The outer coroutine ends here, and
                    // its Throwable handler does not cover the nested block.
                    if (responsePurchaseList.isNotEmpty()) {
                        LoggerImpl.i(
                            "[HiveIAP] PlayStore " + type + " restore owned. : ${responsePurchaseList.size}"
                        )
                        CoroutineScope(defaultDispatcher).launch {
                            val consumedProducts = ArrayList<MarketProduct>()
                            val gameProducts = ArrayList<IAP.IAPProduct>()
                            val transactionIds = ArrayList<String>()
                            val additionalInfos = ArrayList<String>()
                            for (i in responsePurchaseList) {
                                // Consumes by the marketPid of the server-returned product, not by
                                // the sku Play reported for the purchase.
                                val consumeResult = playStoreHelper.awaitConsumePurchase(i.first.marketPid)
                                if (consumeResult.first.responseCode == BillingClient.BillingResponseCode.OK) {
                                    LoggerImpl.i("[HiveIAP] PlayStore restore awaitConsumePurchase successful")
                                    // The receipt comes from the Purchase returned by the consume
                                    // call. Products missing from the cache are left out of all
                                    // four lists together, so the lists stay index-aligned.
                                    val marketProduct = playStoreProducts[i.first.marketPid]?.also {
                                        it.receipt = consumeResult.second?.originalJson
                                    }
                                    if (marketProduct != null) {
                                        consumedProducts.add(marketProduct)
                                        gameProducts.add(i.first)
                                        transactionIds.add(i.second)
                                        // Each restored entry gets an empty additional-info
                                        // string, since restore has no per-purchase info from the
                                        // caller.
                                        additionalInfos.add("")
                                    }
                                } else {
                                    val errorLog = "[HiveIAP] PlayStore restore transaction consume error"
                                    LoggerImpl.w(errorLog)
                                }
                            }
                            LoggerImpl.i("[HiveIAP] PlayStore restore consume end: ${responsePurchaseList.size}")

                            // Cleared before notifying. notifyRestoreFinish is called even when
                            // every consume failed, in which case the lists are empty and the
                            // combined server result is still passed on.
                            isRestoring = false
                            IAPV2Impl.notifyRestoreFinish(restorePurchaseResult, consumedProducts, gameProducts, transactionIds, additionalInfos, listener)
                        }
                    } else {
                        LoggerImpl.i(
                            "[HiveIAP] PlayStore " + type + " restore not owned."
                        )
                        isRestoring = false
                        IAPV2Impl.replyRestore(
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPNothingToRestore,
                                "[HiveIAP] PlayStore $type restore not owned"
                            ), null, listener
                        )
                    }
                } else {
                    val errorLog = "[HiveIAP] PlayStore " + type + " restore queryPurchases failed: " + result.billingResult.responseCode + " (" + result.billingResult.debugMessage + ")"
                    LoggerImpl.w(errorLog)
                    isRestoring = false
                    IAPV2Impl.replyRestore(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailRestore, errorLog),
                        null,
                        listener
                    )
                }
            } catch (e: Throwable) {
                LoggerImpl.w("[HiveIAP] PlayStore " + type + " restore queryPurchases exception: $e")
                isRestoring = false
                IAPV2Impl.replyRestore(
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPFailRestore,
                        "[HiveIAP] PlayStore $type restore queryPurchases exception: $e"
                    ), null, listener
                )
            }
        }
    }

    /**
     * Resume calls the base class before the helper, and pause calls the helper before the base
     * class, so the two run in mirrored order.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)

        LoggerImpl.v("[HiveIAP] PlayStore resume")
        playStoreHelper.onResume()
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore pause")
        playStoreHelper.onPause()
        super.onPause(activity)
    }

    /**
     * Resets all three flags, so the next initialize reconnects and re-queries. playStoreProducts
     * is not cleared, and its old entries are overwritten only for skus the next query returns.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.v("[HiveIAP] PlayStore destroy")
        isInitialized = false
        isPurchasing = false
        isRestoring = false
        playStoreHelper.onDestroy()
        super.onDestroy(activity)
    }
}
