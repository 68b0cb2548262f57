/*
 * Wraps an in-app purchase client behind coroutine-friendly calls that connect, query products and
 * purchases, acknowledge or consume a purchase, and start a purchase flow. A single cached client
 * is built lazily by getPurchaseClient and dropped on setup failure, disconnect or onDestroy, so
 * the next call builds a new one. Each await method turns a listener callback into a suspended
 * result, switching to the main dispatcher for client calls and to the default dispatcher for
 * other work. Queries and purchases reconnect first when isConnected is false. A purchase result
 * arrives through the client's update listener and is handed to the one stored purchaseListener.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientImpl
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.galvivo.analytics.logger.LoggerImpl
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import app.iap.client.AcknowledgeListener
import app.iap.client.AcknowledgeParams
import app.iap.client.ConsumeListener
import app.iap.client.ConsumeParams
import app.iap.client.ProductDetailsListener
import app.iap.client.QueryParams
import app.iap.client.SetupListener
import app.iap.client.PurchasesResponseListener
import app.iap.client.PurchasesUpdatedListener
import app.iap.client.StoreInfoListener
import kotlin.coroutines.resume

/**
 * Holds the activity used to build the client and to run login or update flows, plus the license
 * key passed to the client constructor.
 */
class OneStoreHelper(val activity: Activity, private val licenseKey: String) {
    /**
     * Set by onPause and cleared by onResume; the delayed timeout check in onResume reads it and
     * skips reporting while the activity is paused again.
     */
    private var isPause: Boolean = false
    /**
     * Callback for the purchase flow that is in progress. It is stored only after the flow
     * launches successfully, and it is cleared after one delivery, either from onPurchasesUpdated
     * or from the onResume timeout.
     */
    private var purchaseListener: ((iapResult: IapResult, purchaseData: PurchaseData?) -> Unit)? = null
    /**
     * Cached client instance. A null value makes the next getPurchaseClient call construct and
     * cache a fresh client.
     */
    private var purchaseClient: PurchaseClient? = null
    /**
     * Becomes true only after a successful setup callback, and false on a failed setup, a
     * disconnect or a setup exception. Query and purchase methods reconnect when it is false.
     */
    private var isConnected: Boolean = false
    /**
     * Value returned by the store-info call after each successful connection; it is readable
     * within the module but written only here.
     */
    internal var storeCode: String? = null
        private set

    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val mainDispatcher: MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Returns the cached client, or builds one with the purchase-update listener and caches it
     * through apply before returning. Any later client call therefore reuses the same listener
     * until the cache is cleared.
     */
    private fun getPurchaseClient(): PurchaseClient =
        purchaseClient ?: PurchaseClientImpl(
            activity,
            licenseKey,
            object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    iapResult: IapResult,
                    purchases: List<PurchaseData>?
                ) {
                    // The update callback is moved off its calling thread. Logging and error
                    // handling run on the default dispatcher, while the listener is invoked on
                    // main.
                    CoroutineScope(defaultDispatcher).launch {
                        LoggerImpl.i("[HiveIAP] OneStoreHelper iapResult: ${iapResult.a_4} (${iapResult.b})")

                        // When a() reports true, handleErrorCode may start the login or update
                        // flow for codes 10 and 11.
                        if (iapResult.a()) {
                            handleErrorCode(activity, iapResult)
                        }

                        // With no pending listener, for example after the onResume timeout already
                        // cleared it, the update is only logged.
                        purchaseListener?.let { listener ->
                            withContext(mainDispatcher) {
                                // Only the first purchase in the list is delivered. For example, a
                                // list of two purchases passes just element 0, and an empty list
                                // passes null through firstOrNull.
                                if (iapResult.b() && purchases != null) {
                                    purchases.forEach {
                                        LoggerImpl.iL("[HiveIAP] OneStoreHelper Purchase State Updated $it")
                                        LoggerImpl.iR("[HiveIAP] OneStoreHelper Purchase State Updated ")
                                    }
                                    val first = purchases.firstOrNull()
                                    listener.invoke(iapResult, first)
                                } else {
                                    listener.invoke(iapResult, null)
                                }
                                // Clearing here makes each launched flow report at most once, so a
                                // later update with no new flow started is dropped.
                                purchaseListener = null
                            }
                        }
                    }
                }

            }).apply {
            purchaseClient = this
        }


    /**
     * Requests the store code on the main dispatcher and suspends until the listener answers. The
     * result code is only logged, so a failed call still resumes with whatever storeCode the
     * callback gives.
     */
    suspend fun awaitGetStoreInfo(): String? {
        return suspendCancellableCoroutine { cont ->
            CoroutineScope(mainDispatcher).launch {
                getPurchaseClient().d(object : StoreInfoListener {
                    override fun onStoreInfoResponse(iapResult: IapResult, storeCode: String?) {
                        LoggerImpl.d("[HiveIAP] OneStoreHelper awaitGetStoreInfo Result: ${iapResult.a_4} (${iapResult.b})")

                        // The isActive guard ignores an answer that comes after cancellation,
                        // since a cancelled continuation cannot be resumed with a value.
                        if (cont.isActive) cont.resume(storeCode)
                    }
                })
            }
        }
    }

    /**
     * Finds the named product among purchases queried with type "auto" and acknowledges that
     * purchase. The caller gets the client's result and data, or a locally built result with code
     * 8 when no matching purchase is found.
     */
    suspend fun awaitAcknowledgePurchase(productId: String): Pair<IapResult, PurchaseData?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase: $productId")

            CoroutineScope(defaultDispatcher).launch {
                // The query's own IapResult is discarded here; only the returned list decides
                // whether the product is found, so a null list leads to the code-8 branch.
                val (iapResult, purchaseDataList) = awaitQueryPurchases("auto")
                val purchaseData = purchaseDataList?.find { it.a() == productId }

                if (purchaseData != null) {
                    LoggerImpl.d("[HiveIAP] OneStoreHelper find PurchaseData auto type: (${purchaseData.a()})\n    ${purchaseData.a_4}")

                    withContext(mainDispatcher) {
                        // The params carry the found PurchaseData object with the token left null,
                        // so the client receives the whole purchase rather than a token string.
                        val acknowledgePurchaseParams = AcknowledgeParams(null).apply {
                            purchase = purchaseData
                            token = null
                        }

                        getPurchaseClient().a(acknowledgePurchaseParams, object : AcknowledgeListener {
                            override fun onAcknowledgeResponse(result: IapResult, data: PurchaseData?) {
                                LoggerImpl.i("[HiveIAP] OneStoreHelper awaitAcknowledgePurchase Result: ${result.a_4} (${result.b})")
                                if (result.a()) {
                                    handleErrorCode(activity, result)
                                }

                                if (cont.isActive) cont.resume(Pair(result, data))
                            }
                        })
                    }
                } else {
                    // Builds a result with code 8 and a message naming the product, then resumes
                    // with no purchase data without calling the client.
                    val itemNotOwnedResult = IapResult.c().apply {
                        a = 8
                        b = "OneStoreHelper awaitConsumePurchase item not owned: $productId"
                    }.a()
                    if (cont.isActive) cont.resume(Pair(itemNotOwnedResult, null))
                    return@launch
                }

            }
        }
    }

    /**
     * Same flow as awaitAcknowledgePurchase, but it queries purchases of type "inapp" and consumes
     * the matching one through the client's b call.
     */
    suspend fun awaitConsumePurchase(productId: String): Pair<IapResult, PurchaseData?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase: $productId")
            CoroutineScope(defaultDispatcher).launch {
                // The query result is ignored, as in the acknowledge path; a missing or null list
                // falls through to the code-8 result.
                val (_, purchaseDataList) = awaitQueryPurchases("inapp")

                val purchaseData =
                    purchaseDataList?.find { purchaseData -> purchaseData.a() == productId }

                if (purchaseData != null) {
                    LoggerImpl.d("[HiveIAP] OneStoreHelper find PurchaseData inapp type: (${purchaseData.a()})\n    ${purchaseData.a_4}")

                    withContext(mainDispatcher) {
                        val consumeParams = ConsumeParams(null).apply {
                            purchase = purchaseData
                            token = null
                        }

                        getPurchaseClient().b(consumeParams, object : ConsumeListener {
                            override fun onConsumeResponse(result: IapResult, data: PurchaseData?) {
                                LoggerImpl.i("[HiveIAP] OneStoreHelper awaitConsumePurchase Result: ${result.a_4} (${result.b})")

                                if (result.a()) {
                                    handleErrorCode(activity, result)
                                }

                                if (cont.isActive) cont.resume(Pair(result, data))
                            }
                        })
                    }
                } else {
                    val itemNotOwnedResult = IapResult.c().apply {
                        a = 8
                        b = "OneStoreHelper awaitConsumePurchase item not owned: $productId"
                    }.a()
                    if (cont.isActive) cont.resume(Pair(itemNotOwnedResult, null))
                    return@launch
                }

            }
        }
    }

    /**
     * Ensures a connection, then suspends until the client lists purchases of the given type. The
     * caller gets a result with code 2 and a null list when reconnecting fails.
     */
    suspend fun awaitQueryPurchases(productType: String): Pair<IapResult, List<PurchaseData>?> {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper queryPurchases")

            CoroutineScope(defaultDispatcher).launch {
                // Every path that reaches the assignment yields true, because a failed reconnect
                // resumes the continuation and returns from the launch first.
                val resume = if (!isConnected) {
                    val reconnectResult = awaitStartConnection()
                    if (reconnectResult.not()) {
                        LoggerImpl.e("[HiveIAP] OneStoreHelper queryPurchases reconnect failed")
                        val connectionFailedResult = IapResult.c().apply {
                            a = 2
                            b = "OneStoreHelper queryPurchases reconnect failed"
                        }.a()
                        if (cont.isActive) cont.resume(Pair(connectionFailedResult, null))
                        return@launch
                    }
                    true
                } else true

                if (resume) {
                    withContext(mainDispatcher) {
                        // The client call runs on the main dispatcher; the listener's list, which
                        // may be null, is passed through unchanged with its result.
                        getPurchaseClient().i(productType, object : PurchasesResponseListener {
                            override fun onPurchasesResponse(iapResult: IapResult, productDetails: List<PurchaseData>?) {
                                LoggerImpl.d("[HiveIAP] OneStoreHelper queryPurchases Result: ${iapResult.a_4} (${iapResult.b})")

                                if (iapResult.a()) {
                                    handleErrorCode(activity, iapResult)
                                }

                                if (cont.isActive) cont.resume(Pair(iapResult, productDetails))
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Starts client setup and suspends until setup finishes or the service disconnects. On success
     * it also fetches and stores storeCode before resuming with true, so callers see storeCode
     * already set.
     */
    suspend fun awaitStartConnection(): Boolean {
        return suspendCancellableCoroutine { cont ->
            LoggerImpl.i("[HiveIAP] OneStoreHelper awaitStartConnection")

            try {
                // Setup is started from the main dispatcher; the success handling is moved to the
                // default dispatcher because it suspends on awaitGetStoreInfo.
                CoroutineScope(mainDispatcher).launch {
                    getPurchaseClient().j(object : SetupListener {
                        override fun onSetupFinished(iapResult: IapResult) {
                            LoggerImpl.d("[HiveIAP] OneStoreHelper setup Result: ${iapResult.a_4} (${iapResult.b})")
                            CoroutineScope(defaultDispatcher).launch {
                                // On a failed setup the client cache is cleared, so the next
                                // attempt constructs a new client rather than reusing this one.
                                if (iapResult.b().not()) {
                                    LoggerImpl.e("[HiveIAP] OneStoreHelper connecting failed")
                                    isConnected = false
                                    handleErrorCode(activity, iapResult)
                                    purchaseClient = null
                                    if (cont.isActive) cont.resume(false)
                                    return@launch
                                }

                                // The flag is set before the store-info request, and that request
                                // runs through getPurchaseClient on the same cached client.
                                isConnected = true
                                // 정상 연결된 후 접속된 국가에 따른 국가계정 코드를 가져와야 함.
                                val storeCode = awaitGetStoreInfo()
                                LoggerImpl.e("[HiveIAP] OneStoreHelper storeCode $storeCode")
                                // A null store code is stored as null; the connection is still
                                // reported as successful.
                                this@OneStoreHelper.storeCode = storeCode
                                if (cont.isActive) cont.resume(true)
                            }
                        }

                        // This may fire long after setup has resumed. Then only the flag and cache
                        // are reset, and the isActive guard skips the second resume.
                        override fun onServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] OneStoreHelper onServiceDisconnected")
                            isConnected = false
                            purchaseClient = null
                            if (cont.isActive) cont.resume(false)
                        }
                    })
                }
            } catch (e: Throwable) {
                // Treated like a failed setup: the state is reset and the caller receives false.
                LoggerImpl.e("[HiveIAP] OneStoreHelper connecting exception : $e")
                isConnected = false
                purchaseClient = null
                if (cont.isActive) cont.resume(false)
            }
        }
    }

    // 사용자 IAP 접속 정보가 없을 경우 (로그인 안됨)
    // 원 스토어 업데이트가 필요한 상황
    fun handleErrorCode(activity: Activity, iapResult: IapResult) {
        // Only codes 10 and 11 trigger an action, starting the login flow and the
        // update-or-install flow respectively; all other codes are ignored.
        when (iapResult.a_4) {
            10 -> launchLoginFlowAsync(activity)
            11 -> launchUpdateOrInstallFlow(activity)
            else -> return
        }
    }

    suspend fun queryProductDetails(
        productList: ArrayList<String>,
        productType: String,
    ): List<ProductDetail>? {
        LoggerImpl.i("[HiveIAP] OneStoreHelper queryProductDetails ProductType: ($productType)")

        // Reconnects once if needed, and returns null when the connection cannot be made instead
        // of issuing the query.
        val isConnected = if (this.isConnected) {
            true
        } else {
            awaitStartConnection()
        }

        if (isConnected.not()) {
            LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetails reconnect failed")
            return null
        }

        // Unlike the other client calls, this one is not wrapped in the main dispatcher, so h is
        // called on whichever thread resumed after the connection check.
        return suspendCancellableCoroutine { cont ->
            try {
                val productDetailsParams = QueryParams(null).apply {
                    skus = productList
                    type = productType
                }

                // The listener's detail list is returned as given, so a failed query yields
                // whatever list the callback supplies, possibly null.
                getPurchaseClient().h(productDetailsParams, object : ProductDetailsListener {
                    override fun onProductDetailsResponse(
                        iapResult: IapResult,
                        productDetails: List<ProductDetail>?,
                    ) {
                        LoggerImpl.d("[HiveIAP] OneStoreHelper queryProductDetailsAsync Result: ${iapResult.a_4} (${iapResult.b})")

                        if (iapResult.a()) {
                            handleErrorCode(activity, iapResult)
                        }
                        if (cont.isActive)
                            cont.resume(productDetails)
                    }
                })
            } catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper queryProductDetailsAsync exception: $e")
                if (cont.isActive)
                    cont.resume(null)
            }
        }
    }

    /**
     * Fire-and-forget: the login flow's result is only logged, and nothing retries the operation
     * that failed.
     */
    private fun launchLoginFlowAsync(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_LOGIN, launchLoginFlowAsync")
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().e(activity) { iapResult ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchLoginFlowAsync Result: ${iapResult.a_4} (${iapResult.b})")
            }
        }
    }

    /**
     * Fire-and-forget like the login flow; its result is logged and not passed back to any caller.
     */
    private fun launchUpdateOrInstallFlow(activity: Activity) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper RESULT_NEED_UPDATE, launchUpdateOrInstallFlow")
        CoroutineScope(mainDispatcher).launch {
            getPurchaseClient().g(activity) { iapResult ->
                LoggerImpl.d("[HiveIAP] OneStoreHelper launchUpdateOrInstallFlow Result: ${iapResult.a_4} (${iapResult.b})")
            }
        }
    }


    /**
     * Convenience wrapper that fixes the product type to "inapp".
     */
    suspend fun awaitQueryConsumableProductDetails(productList: ArrayList<String>): List<ProductDetail>? {
        return queryProductDetails(productList, "inapp")
    }

    /**
     * Convenience wrapper that fixes the product type to "auto".
     */
    suspend fun awaitQuerySubsProductDetails(productList: ArrayList<String>): List<ProductDetail>? {
        return queryProductDetails(productList, "auto")
    }

    /**
     * Calls c() on the cached client and clears the cache on the main dispatcher, so any later
     * call builds a new client.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            purchaseClient?.c()
            purchaseClient = null
        }
    }

    fun onPause() {
        isPause = true
    }

    /**
     * If a purchase is still pending when the activity resumes, a 5000 ms check is scheduled on
     * the main looper.
     */
    fun onResume() {
        isPause = false
        purchaseListener?.let {
            Handler(Looper.getMainLooper()).postDelayed({
                // Fires only if the activity was not paused again and no purchase update arrived
                // in those 5 seconds. It then reports code 1009 with no purchase data and clears
                // the listener, so a late update is not delivered.
                if (!isPause && purchaseListener !== null) {
                    purchaseListener?.let {
                        val iap = IapResult.c().apply {
                            a = 1009
                            b = "OneStoreHelper onResume purchase failed, timeout"
                        }.a()
                        LoggerImpl.w("[HiveIAP] OneStoreHelper onResume purchase failed, timeout")
                        it(iap, null)
                    }
                    purchaseListener = null
                }
            }, 5000)
        }
    }


    /**
     * Launches a purchase for one product. Connection failure gives code 2, a thrown launch gives
     * code 3, and a rejected launch gives the client's result. All three go straight to listener,
     * while a successful launch defers the result to onPurchasesUpdated.
     */
    fun purchaseFlow(
        activity: Activity,
        productDetail: ProductDetail,
        oldProductId: String?,
        payload: String?,
        gameUserId: String?,
        listener: (iapResult: IapResult, purchaseData: PurchaseData?) -> Unit,
    ) {
        LoggerImpl.i("[HiveIAP] OneStoreHelper purchaseFlow: $productDetail\n    oldProductId: $oldProductId")

        CoroutineScope(defaultDispatcher).launch {

            // This local value shadows the field. It is true either because the field was already
            // true or because a fresh connection succeeded.
            val isConnected = if (isConnected) {
                true
            } else {
                awaitStartConnection()
            }

            if (isConnected.not()) {
                LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow reconnect failed")
                val connectionFailedResult = IapResult.c().apply {
                    a = 2
                    b = "OneStoreHelper purchaseFlow reconnect failed"
                }.a()
                listener(connectionFailedResult, null)
                return@launch
            }

            // The product id comes from the detail object; the type and title are read from its b
            // JSON, where optString gives an empty string for a missing key.
            val productId = productDetail.a()
            val productType =
                productDetail.b.optString("type")

            val isPlanChange = oldProductId?.isBlank()?.not() == true

            // Values passed to the flow are the product id, its title and type, the caller's
            // payload and game user id, and f set to false.
            val purchaseFlowParams = PurchaseFlowParams(null).apply {
                a = productId
                b = productDetail.b.optString("title")
                c = productType
                d = payload
                e = gameUserId
                f = false
            }


            withContext(mainDispatcher) {
                try {
                    // The launch call runs on main and returns its result at once. The purchase
                    // outcome itself arrives later through the update listener.
                    val iapResult = getPurchaseClient().f(activity, purchaseFlowParams)
                    LoggerImpl.d("HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow Result: ${iapResult.a_4} (${iapResult.b})")

                    // Only a launch accepted by b() stores the listener; otherwise the error flows
                    // may be started and the caller is answered right away.
                    if (iapResult.b()) {
                        this@OneStoreHelper.purchaseListener = listener
                    } else {
                        handleErrorCode(activity, iapResult)
                        listener(iapResult, null)
                    }
                } catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] OneStoreHelper purchaseFlow launchPurchaseFlow exception: $e")

                    // A throwable from the launch is turned into a code-3 result so the caller
                    // always receives a callback.
                    val launchExceptionResult = IapResult.c().apply {
                        a = 3
                        b = "OneStoreHelper purchaseFlow launchPurchaseFlow exception"
                    }.a()

                    listener(launchExceptionResult, null)
                }
            }
        }
    }

}
