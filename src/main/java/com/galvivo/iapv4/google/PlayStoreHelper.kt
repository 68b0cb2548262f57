/*
 * Wraps the Play Billing client so that connecting, finding, acknowledging, consuming, looking up
 * product details and launching purchases can be called as suspend functions or callbacks. One
 * BillingClient is built lazily and cached, and it is dropped whenever a connection fails or the
 * service disconnects, so the next call builds and connects a fresh one. Every suspending query
 * checks readiness first and reconnects through awaitStartConnection before it touches the client.
 * A purchase started by purchaseFlow is answered through the client's update listener, or after a
 * 5000 ms timeout driven by onPause and onResume.
 */
package com.galvivo.iapv4.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

internal class PlayStoreHelper(
    private val activity: Activity,
    private val purchaseUpdateListener: () -> Unit
) {
    /**
     * Cached client. It is null until the first getBillingClient call and is reset to null after a
     * failed setup, a disconnect, a connection exception or onDestroy.
     */
    private var billingClient: BillingClient? = null

    /**
     * Set only by awaitStartConnection's callbacks. Callers reconnect when either this is false or
     * the client reports it is not ready.
     */
    private var isConnected = false
    /**
     * Tracks whether the activity is paused, so the onResume timeout does not fail a purchase
     * while the user is still away from the activity.
     */
    private var isPause = false

    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Returns the cached client, or builds one with pending purchases enabled and caches it before
     * returning. Building does not connect the client, so callers must still run
     * awaitStartConnection.
     */
    private fun getBillingClient(): BillingClient {
        return billingClient ?: run {
            val client = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    CoroutineScope(defaultDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")

                        val responseCode = billingResult.responseCode
                        // A pending purchaseListener means an update answers the purchase launched
                        // by purchaseFlow. Any other update goes to purchaseUpdateListener.
                        purchaseListener?.let {
                            withContext(mainDispatcher) {
                                if (responseCode == BillingResponseCode.OK && purchases != null) {
                                    purchases.forEach { purchase ->
                                        LoggerImpl.iL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                                        LoggerImpl.iR("[HiveIAP] PlayStoreHelper Billing State Updated ")
                                    }
                                    // Only the first purchase is passed on. For example, an update
                                    // carrying purchases [A, B] logs both but gives the listener
                                    // only A.
                                    it.invoke(billingResult, purchases.first())
                                } else {
                                    it.invoke(billingResult, null)
                                }
                                // The listener is cleared after one answer, so a later update
                                // falls through to purchaseUpdateListener and the onResume timeout
                                // finds nothing to fail.
                                purchaseListener = null
                            }
                        } ?: run {
                            if (responseCode == BillingResponseCode.OK && purchases != null) {
                                purchases.forEach { purchase ->
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchase")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                                }
                            }
                            // purchaseUpdateListener is called for every unsolicited update,
                            // whatever the response code, including errors and a null purchase
                            // list.
                            withContext(mainDispatcher) {
                                purchaseUpdateListener()
                            }
                        }
                    }
                }.build()
            billingClient = client
            client
        }
    }

    /**
     * Looks up an owned subscription by sku and acknowledges its token. The result pairs the
     * acknowledge result with the purchase that was found.
     */
    suspend fun awaitAcknowledgePurchase(sku: String): Pair<BillingResult, Purchase?> {
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $sku")
            CoroutineScope(defaultDispatcher).launch {
                awaitFindPurchase(sku, BillingClient.SkuType.SUBS)?.let { purchase ->
                    val params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    getBillingClient().acknowledgePurchase(params) { it ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase Result: ${it.responseCode} (${it.debugMessage})")
                        if (continuation.isActive) {
                            continuation.resume(Pair(it, purchase))
                        }
                    }
                } ?: run {
                    // No matching purchase gives a synthesized ITEM_NOT_OWNED result. This
                    // includes the case where awaitFindPurchase could not reconnect, because that
                    // also returns null.
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.ITEM_NOT_OWNED)
                        .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $sku")
                        .build()
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, null))
                    }
                }
            }
        }
    }

    /**
     * Works like awaitAcknowledgePurchase, but looks up an in-app product and consumes its token.
     * The consumed-token argument of the callback is ignored.
     */
    suspend fun awaitConsumePurchase(sku: String): Pair<BillingResult, Purchase?> {
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $sku")
            CoroutineScope(defaultDispatcher).launch {
                awaitFindPurchase(sku, BillingClient.SkuType.INAPP)?.let { purchase ->
                    val params = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    getBillingClient().consumeAsync(params) { it, _ ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase Result: ${it.responseCode} (${it.debugMessage})")
                        if (continuation.isActive) {
                            continuation.resume(Pair(it, purchase))
                        }
                    }
                } ?: run {
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.ITEM_NOT_OWNED)
                        .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $sku")
                        .build()
                    if (continuation.isActive) {
                        continuation.resume(Pair(result, null))
                    }
                }
            }
        }
    }

    /**
     * Resolves to the first purchase whose sku matches, searching active purchases first and then
     * purchase history. It resolves to null when reconnecting fails, when nothing matches, or when
     * the history query throws.
     */
    suspend fun awaitFindPurchase(sku: String, skuType: String): Purchase? {
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $sku")
            CoroutineScope(defaultDispatcher).launch {
                // A new client is never ready before it connects, so the first call after building
                // or dropping a client always goes through awaitStartConnection.
                if (!getBillingClient().isReady || !isConnected) {
                    if (!awaitStartConnection()) {
                        LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                        if (continuation.isActive) {
                            continuation.resume(null)
                        }
                        return@launch
                    }
                }

                // query_purchases
                try {
                    // This uses the synchronous queryPurchases, which may also start a background
                    // reconnect. Any exception here is swallowed, and the search falls through to
                    // purchase history.
                    queryPurchases(skuType).purchasesList?.firstOrNull { it.sku == sku }?.let {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchases: $sku")
                        if (continuation.isActive) {
                            continuation.resume(it)
                        }
                        return@launch
                    }
                } catch (e: Throwable) {
                }

                // query_history_purchases
                try {
                    // History records are not Purchase objects, so a match is rebuilt from its
                    // original JSON and signature. A null list or no match resumes with null.
                    getBillingClient().queryPurchaseHistoryAsync(skuType) { _, purchaseHistoryRecordList ->
                        val record = purchaseHistoryRecordList?.firstOrNull { it.sku == sku }
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync $skuType type: (${record?.sku})\n    ${record?.originalJson}")
                        if (continuation.isActive) {
                            continuation.resume(
                                record?.let {
                                    Purchase(it.originalJson, it.signature)
                                }
                            )
                        }
                    }
                } catch (it: Throwable) {
                    LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchaseHistoryAsync exception: $it")
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        }
    }

    suspend fun awaitStartConnection(): Boolean {
        // Resumes true once setup reports OK. It resumes false on a setup error, a disconnect or
        // an exception, and each of those drops the cached client.
        return suspendCancellableCoroutine { continuation ->
            LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")
            // The connection is started from the main dispatcher even when the caller is on the
            // default dispatcher.
            CoroutineScope(mainDispatcher).launch {
                try {
                    getBillingClient().startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper setup Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                            if (billingResult.responseCode ==  BillingResponseCode.OK) {
                                // Feature support is only logged here, and the result does not
                                // depend on it.
                                LoggerImpl.d(
                                    "[HiveIAP] PlayStoreHelper isSupported?\n" +
                                            "    SUBSCRIPTIONS : ${getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingResponseCode.OK }\n" +
                                            "    SUBSCRIPTIONS_UPDATE : ${getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).responseCode == BillingResponseCode.OK }\n" +
                                            "    PRICE_CHANGE_CONFIRMATION : ${getBillingClient().isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION).responseCode == BillingResponseCode.OK }"
                                )
                                isConnected = true
                                if (continuation.isActive)
                                    continuation.resume(true)
                            } else {
                                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting failed")
                                isConnected = false
                                billingClient = null
                                if (continuation.isActive)
                                    continuation.resume(false)
                            }
                        }
                        // A disconnect after a successful setup cannot resume the continuation
                        // again because of the isActive check. It only resets the state, so the
                        // next call reconnects.
                        override fun onBillingServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] PlayStoreHelper onBillingServiceDisconnected")
                            isConnected = false
                            billingClient = null
                            if (continuation.isActive)
                                continuation.resume(false)
                        }
                    })
                } catch (it: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $it")
                    isConnected = false
                    billingClient = null
                    if (continuation.isActive)
                        continuation.resume(false)
                }
            }
        }
    }

    /**
     * Returns the client's synchronous result right away. The reconnect below is started after the
     * query and is not awaited, so a client that is not connected gives its current result and
     * only later calls benefit.
     */
    fun queryPurchases(skyType: String): Purchase.PurchasesResult {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchases")
        return getBillingClient().queryPurchases(skyType).also {
            // Reconnect in the background if the client is not ready or not connected
            if (!getBillingClient().isReady || !isConnected) {
                // Launch a coroutine to start the connection asynchronously
                CoroutineScope(defaultDispatcher).launch {
                    awaitStartConnection()
                }
            }
            LoggerImpl.d("[HiveIAP] PlayStoreHelper queryPurchases Result: ${it.billingResult.responseCode} (${it.billingResult.debugMessage})")
        }
    }

    /**
     * Reconnects first and returns null if that fails. Otherwise it returns the list from
     * querySkuDetailsAsync, which may be null. The response code is only logged and is not
     * returned.
     */
    suspend fun querySkuDetails(skuList: ArrayList<String>, skuType: String): List<SkuDetails>? {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper querySkuDetails SkuType: ($skuType)")
        if (!getBillingClient().isReady || !isConnected) {
            if (!awaitStartConnection()) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper querySkuDetails reconnect failed")
                return null
            }
        }
        // Unlike the other await methods, this waits in the caller's context and starts no new
        // coroutine. The connection check above has already finished by this point.
        return suspendCancellableCoroutine { continuation ->
            val params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList).setType(skuType).build()
            try {
                getBillingClient().querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper querySkuDetailsAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                    if (continuation.isActive)
                        continuation.resume(skuDetailsList)
                }
            } catch (it: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper querySkuDetails exception: $it")
                if (continuation.isActive)
                    continuation.resume(null)
            }
        }
    }

    /**
     * Convenience wrappers that fix the product type as in-app or subscription for
     * querySkuDetails.
     */
    suspend fun awaitQueryConsumableSkuDetails(skuList: ArrayList<String>) = querySkuDetails(skuList, BillingClient.SkuType.INAPP)
    suspend fun awaitQuerySubsSkuDetails(skuList: ArrayList<String>) = querySkuDetails(skuList, BillingClient.SkuType.SUBS)

    fun onDestroy() {
        // Ending the connection runs on the main dispatcher. Because the client is dropped, any
        // later call builds a new client and reconnects.
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * Handles returning to the activity while a launched purchase still has no answer. For
     * example, if a flow is pending and 5000 ms pass with no update and no new pause, the listener
     * receives ERROR with a timeout message and is cleared.
     */
    fun onResume() {
        isPause = false
        purchaseListener?.run {
            Handler(Looper.getMainLooper()).postDelayed({
                // This is checked again when the delay ends, because an update or a pause during
                // those 5000 ms must cancel the timeout.
                if (!isPause && purchaseListener != null) {
                    purchaseListener?.let {
                        val result = BillingResult.newBuilder()
                            .setResponseCode(BillingResponseCode.ERROR)
                            .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                            .build()
                        LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                        it(result, null)
                        purchaseListener = null
                    }
                }
            }, 5000)
        }
    }

    /**
     * Callback of the single purchase whose billing flow launched successfully. A second launch
     * before an answer replaces the first callback, which then never receives a result.
     */
    private var purchaseListener: ((BillingResult, Purchase?) -> Unit)? = null

    /**
     * The listener is called exactly once in each path except a successful launch. That path
     * defers the answer to the client's update listener or to the onResume timeout.
     */
    fun purchaseFlow(activity: Activity, skuDetails: SkuDetails, oldSku: Purchase?, obfuscatedAccountId: String?, listener: (BillingResult, Purchase?) -> Unit) {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper purchaseFlow: $skuDetails\n    oldSku: $oldSku")
        CoroutineScope(defaultDispatcher).launch {
            if (!getBillingClient().isReady || !isConnected) {
                if (!awaitStartConnection()) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.SERVICE_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed")
                        .build()
                    // This failure is reported on the default dispatcher, while the later results
                    // are reported on the main dispatcher.
                    listener(result, null)
                    return@launch
                }
            }

            val billingFlowParams = BillingFlowParams.newBuilder().run {
                setSkuDetails(skuDetails)
                // When a purchase is given, the flow replaces its sku using immediate proration
                // with time credit.
                oldSku?.run {
                    setOldSku(oldSku.sku, oldSku.purchaseToken)
                    setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
                }
                obfuscatedAccountId?.run {
                    setObfuscatedAccountId(obfuscatedAccountId)
                }
                build()
            }
            // The billing flow is launched on the main dispatcher.
            withContext(mainDispatcher) {
                try {
                    val result = getBillingClient().launchBillingFlow(activity, billingFlowParams)
                    LoggerImpl.d("HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow Result: ${result.responseCode} (${result.debugMessage})")
                    if (result.responseCode == BillingResponseCode.OK) {
                        // Storing the listener only after an OK launch makes sure an update or a
                        // timeout answers only a flow that is actually showing.
                        purchaseListener = listener
                    } else {
                        listener(result, null)
                    }
                } catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow exception: $e")
                    // An exception from launching is reported as BILLING_UNAVAILABLE, and no
                    // listener is stored.
                    val result = BillingResult.newBuilder()
                        .setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper purchaseFlow launchBillingFlow exception")
                        .build()
                    listener(result, null)
                }
            }
        }
    }
}
