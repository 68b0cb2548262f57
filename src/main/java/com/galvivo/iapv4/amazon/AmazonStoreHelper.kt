/*
 * Wraps the Amazon PurchasingService so callers get one callback per request. A single instance
 * registers itself as the purchasing listener when it is created. Each request method stores one
 * pending callback in a field before calling the service, and the matching on...Response method
 * later invokes that callback and clears it. A receipt map keyed by receipt id is kept in step
 * with purchase, update and fulfillment results. User id and marketplace are refreshed on each
 * onResume and reused when a purchase left pending across a resume is reported as failed.
 */
package com.galvivo.iapv4.amazon

import android.os.Handler
import android.os.Looper
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl

class AmazonStoreHelper : PurchasingListener {
    /**
     * Holds a single pending purchase callback: a second purchase made before the first response
     * arrives replaces it, and it is cleared after one invocation.
     */
    var purchaseListener: ((PurchaseResponse) -> Unit)? = null
    /**
     * Set by onPause and cleared by onResume, so the delayed check in onResume skips the failure
     * report if the app paused again within the 5-second window.
     */
    private var isPause = false
    /**
     * Receipts keyed by receiptId: added on successful purchases and non-canceled updates, and
     * removed on cancellation or notifyFulfillment.
     */
    private val inventory = mutableMapOf<String, Receipt>()
    var currentAmazonUserId: String? = null
    var currentMarketPlace: String? = null
    var purchaseUpdateListener: ((PurchaseUpdatesResponse, List<Receipt>) -> Unit)? = null
    private var innerGetProductDataListener: ((ProductDataResponse) -> Unit)? = null
    /**
     * Collects product data across the 100-SKU chunks of one getProductData call; it is null when
     * no chunked request is in progress.
     */
    private var innerGetProductResponse: ProductDataResponse? = null

    init {
        // Responses to every request made below arrive only through this registered listener.
        PurchasingService.registerListener(HiveCoreInitProvider.initContext, this)
        LoggerImpl.i("[Amazon] is sandbox mode: ${PurchasingService.IS_SANDBOX_MODE}")
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onPurchaseResponse: $response")
        if (response.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            inventory[response.receipt.receiptId] = response.receipt
        }
        if (purchaseListener != null) {
            purchaseListener?.invoke(response)
            // Cleared so the fallback in onResume finds no pending purchase and does not report a
            // second result.
            purchaseListener = null
        }
    }

    override fun onUserDataResponse(response: UserDataResponse) {
        when (response.requestStatus) {
            UserDataResponse.RequestStatus.SUCCESSFUL -> {
                val userData = response.userData
                // Cached for use in the synthetic FAILED response that onResume builds.
                currentAmazonUserId = userData.userId
                currentMarketPlace = userData.marketplace
                LoggerImpl.i("[HiveIAP] Amazon onUserDataResponse - \nuser id: $currentAmazonUserId\nmarket place: $currentMarketPlace")
            }
            else -> {
                LoggerImpl.w("[HiveIAP] Amazon onUserDataResponse failed. statue code: ${response.requestStatus}")
            }
        }
    }

    fun purchase(sku: String, listener: (PurchaseResponse) -> Unit) {
        purchaseListener = listener
        PurchasingService.purchase(sku)
    }

    // Amazon limited to 100 max PIDs per request
    fun getProductData(pidList: List<String>, listener: (ProductDataResponse) -> Unit) {
        // Example with 250 SKUs: the first 100 are requested and the response becomes the
        // accumulator. The method then recurses with the remaining 150, which splits again into
        // 100 and 50. The final call, with 100 or fewer SKUs, delivers the merged response and
        // resets the state.
        if (pidList.size > 100) {
            LoggerImpl.i("[Amazon] more than 100 PID lists.")

            val validPidList = ArrayList<String>().apply {
                pidList.forEachIndexed { index, s ->
                    if (index < 100) {
                        add(s)
                    }
                }
            }

            // toSet drops duplicate SKUs within the chunk before the request.
            innerGetProductData(validPidList.toSet()) {
                innerGetProductResponse?.productData?.putAll(it.productData)
                // The first chunk's response becomes the accumulator, and later chunks are merged
                // into its productData map by the line above.
                innerGetProductResponse = innerGetProductResponse ?: it
                getProductData(
                    ArrayList<String>().apply { pidList.forEachIndexed { index, s ->  if (index >= 100) add(s)}},
                    listener)
            }

        } else {
            LoggerImpl.i("[Amazon] less than 100 PID lists.")
            innerGetProductData(pidList.toSet()) {
                // Merges the last chunk when earlier chunks ran; on a single-chunk request the
                // accumulator is null, so the raw response is passed through.
                innerGetProductResponse?.productData?.putAll(it.productData)
                if (innerGetProductResponse != null) {
                    listener(innerGetProductResponse!!)
                } else {
                    listener(it)
                }
                innerGetProductResponse = null
                innerGetProductDataListener = null
            }
        }
    }

    private fun innerGetProductData(pidSet: Set<String>, listener: (ProductDataResponse) -> Unit) {
        // Only one product-data request can be outstanding, because onProductDataResponse invokes
        // whichever listener is stored here.
        innerGetProductDataListener = listener
        PurchasingService.getProductData(pidSet)
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onPurchaseUpdatesResponse: $response")
        if (response.requestStatus == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            response.receipts?.forEach { receipt ->
                if (receipt.isCanceled) {
                    inventory.remove(receipt.receiptId)
                } else {
                    inventory[receipt.receiptId] = receipt
                }
            }
        }

        // With more pages pending, the next page is requested with false so it continues from the
        // previous one, and the listener waits for the final page.
        if (response.hasMore()) {
            // Try fetch more receipts
            PurchasingService.getPurchaseUpdates(false)
        } else {
            purchaseUpdateListener?.let {
                // The listener receives the whole inventory, including receipts stored by earlier
                // purchases that have not been fulfilled.
                it(response, inventory.values.toList())
                purchaseUpdateListener = null
            }
        }
    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        LoggerImpl.i("[HiveIAP] Amazon onProductDataResponse: $response")
        // Not cleared here, because a chunked getProductData call needs the same slot for each
        // chunk; the last chunk clears it.
        innerGetProductDataListener?.invoke(response)
    }

    fun notifyFulfillment(receiptId: String) {
        inventory.remove(receiptId)
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED)
    }

    fun getPurchaseUpdates(listener: (PurchaseUpdatesResponse, List<Receipt>) -> Unit) {
        purchaseUpdateListener = listener
        // true asks for the purchase history from the beginning rather than only changes since the
        // last call.
        PurchasingService.getPurchaseUpdates(true)
    }

    fun onResume() {
        isPause = false
        PurchasingService.getUserData()
        // A purchase still pending 5 seconds after resuming is reported as failed
        purchaseListener?.let {
            // Example: after a purchase starts, the app resumes, and no onPurchaseResponse or
            // onPause follows within 5000 ms. The stored callback then gets a FAILED response with
            // a new RequestId and the cached user data.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isPause && purchaseListener != null) {
                    purchaseListener?.let { listener ->
                        listener(PurchaseResponseBuilder().apply {
                            this.requestId = RequestId()
                            this.requestStatus = PurchaseResponse.RequestStatus.FAILED
                            this.userData = UserDataBuilder().apply {
                                this.userId = currentAmazonUserId
                                this.marketplace = currentMarketPlace
                            }.build()
                        }.build())
                        purchaseListener = null
                    }
                }
            }, 5000)
        }
    }

    fun onPause() {
        isPause = true
    }
}
