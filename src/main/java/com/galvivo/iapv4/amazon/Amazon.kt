/*
 * Connects the shared in-app purchase layer to the Amazon Appstore. marketConnect asks the store
 * for data on every configured consumable and subscription id and caches the returned products by
 * sku. The product-info, purchase, restore and transaction-finish calls all read that cache, so a
 * purchase only gets past validation after marketConnect has stored its sku. Purchase, restore and
 * finish each first query the user's purchase updates through the helper and then act on the
 * returned receipts. Every outcome is reported through the IAPV4Impl callbacks.
 */
package com.galvivo.iapv4.amazon

import android.app.Activity

import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.ProductType.CONSUMABLE
import com.amazon.device.iap.model.ProductType.SUBSCRIPTION
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.UserData
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4ProductInfoListener
import com.galvivo.IAPV4.IAPV4PurchaseListener
import com.galvivo.IAPV4.IAPV4Receipt
import com.galvivo.IAPV4.IAPV4ReceiptAmazon
import com.galvivo.IAPV4.IAPV4RestoreListener
import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl

import com.amazon.device.iap.internal.model.UserDataBuilder

/**
 * Because this is a Kotlin object, every caller shares one instance, so the product cache and the
 * purchasing flag are process-wide.
 */
object Amazon : BaseMarketAPI() {
    private val amazonStoreHelper = AmazonStoreHelper()

    /**
     * Keyed by sku, and the LinkedHashMap keeps insertion order, so product-info lists follow the
     * order in which marketConnect stored the products; entries are added or overwritten there and
     * never removed in this object.
     */
    private val amazonStoreProducts: LinkedHashMap<String, AmazonStoreProduct> = LinkedHashMap()

    /**
     * Set just before the asynchronous purchase flow starts and cleared in each completion branch
     * of its callbacks; while it is true, a new purchase call returns IN_PROGRESS at once.
     */
    private var isPurchasing = false

    /**
     * [Product Info 가져오기]
     */
    override fun getProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Amazon getProductInfo")
        // Only CONSUMABLE products are listed here and only SUBSCRIPTION products in the
        // subscription list, so cached products of any other type appear in neither.
        val amazonProductList = amazonStoreProducts.values.filter {
            it.amazonProduct.productType == CONSUMABLE
        }
        internalProductInfo("Amazon", ArrayList(amazonProductList), listener)
    }

    /**
     * [구독 Product Info 가져오기]
     */
    override fun getSubscriptionProductInfo(listener: IAPV4ProductInfoListener) {
        LoggerImpl.v("[HiveIAP] Amazon getSubscriptionProductInfo")
        val amazonProductList = amazonStoreProducts.values.filter {
            it.amazonProduct.productType == SUBSCRIPTION
        }
        internalSubscriptionProductInfo("Amazon", ArrayList(amazonProductList), listener)
    }

    /**
     * [구매]
     */
    private fun internalPurchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] Amazon purchase error: now Purchasing!")
            val result = ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.IAPV4InProgressPurchasing,
                "[HiveIAP] Amazon purchase error: now Purchasing!"
            )
            IAPV4Impl.onPurchaseFinish(result, null, listener)
            return
        }

        // Both the base-class product info and the cached Amazon product must exist; the cache
        // lookup is skipped entirely when the info is null.
        val info = getProductInfo(marketPid)

        val amazonProduct = if (info != null) {
            LoggerImpl.i("[HiveIAP] Amazon purchase marketPid: $marketPid")
            amazonStoreProducts[marketPid]
        } else {
            null
        }

        // For example, a blank pid or a sku that marketConnect never cached ends here with
        // INVALID_PARAM, and no store request is made.
        if (marketPid.isBlank() || info == null || amazonProduct == null) {
            LoggerImpl.wL("[HiveIAP] Amazon purchase error: need product info for market pid: $marketPid, $info, $amazonProduct")
            LoggerImpl.wR("[HiveIAP] Amazon purchase error: need product info for market pid: ")
            val result = ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.IAPV4EmptyParamMarketPID,
                "[HiveIAP] Amazon purchase error: need product info for market pid"
            )
            IAPV4Impl.onPurchaseFinish(result, null, listener)
            return
        }

        LoggerImpl.i("[HiveIAP] Amazon Purchasing")
        // The flag is set only after validation, so the early returns above leave it unchanged.
        isPurchasing = true

        // A receipt whose sku equals marketPid means the user already holds the item, so the flow
        // answers NEED_RESTORE instead of starting a second purchase.
        amazonStoreHelper.getPurchaseUpdates { _, receipts ->
            val alreadyOwned = (receipts.isNotEmpty() && receipts.any { it.sku == marketPid })

            if (alreadyOwned) {
                // The flag is cleared before reporting, because this branch ends the flow without
                // calling purchase.
                isPurchasing = false
                val result = ResultAPI(
                    ResultAPI.NEED_RESTORE,
                    ResultAPI.Code.IAPV4NeedRestore,
                    "[HiveIAP] Amazon need restore"
                )
                IAPV4Impl.onPurchaseFinish(result, null, listener)
                return@getPurchaseUpdates
            }

            amazonStoreHelper.purchase(marketPid) { response ->
                val (result, data) = when (response.requestStatus) {
                    // The product is looked up again by the receipt's sku, so the reported product
                    // comes from the store response rather than from the requested pid.
                    PurchaseResponse.RequestStatus.SUCCESSFUL -> {
                        val sku = response.receipt.sku
                        val productInfo = getProductInfo(sku)
                        if (productInfo == null) {
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4ProductNotExistInIAPServer,
                                "[HiveIAP] Purchase success but product not exist in iap server."
                            ) to null
                        } else {
                            ResultAPI() to IAPV4ReceiptAmazon(
                                productInfo,
                                additionalInfo,
                                response.userData,
                                response.receipt
                            )
                        }
                    }
                    // This maps to the same NEED_RESTORE result as the ownership pre-check above.
                    PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> {
                        ResultAPI(
                            ResultAPI.NEED_RESTORE,
                            ResultAPI.Code.IAPV4NeedRestore,
                            "[HiveIAP] Amazon need restore"
                        ) to null
                    }
                    else -> {
                        // Any other status, such as FAILED or INVALID_SKU, becomes a payment
                        // failure, with the status text in the message.
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailPayment,
                            "[HiveIAP] Amazon purchase failed. ${response.requestStatus}"
                        ) to null
                    }
                }

                // The flag is cleared before the listener runs, so the listener can start a new
                // purchase from inside its callback.
                isPurchasing = false
                IAPV4Impl.onPurchaseFinish(result, data, listener)
            }
        }
    }

    /**
     * [복원]
     */
    private fun internalRestore(type: ProductType, listener: IAPV4RestoreListener) {
        // type selects which receipts count. For example, with one known consumable receipt and
        // one subscription receipt, restore() returns only the consumable, and
        // restoreSubscription() returns only the subscription.
        amazonStoreHelper.getPurchaseUpdates { response, receipts ->
            val (result, list) = when (response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    val amazonReceipts = ArrayList<IAPV4Receipt>()

                    // When nothing is owned, an empty list is passed; null is passed only when the
                    // request itself failed.
                    if (receipts.isEmpty()) {
                        ResultAPI(
                            ResultAPI.RESTORE_NOT_OWNED,
                            ResultAPI.Code.IAPV4NothingToRestore
                        ) to amazonReceipts
                    } else {
                        for (r in receipts) {
                            if (r.productType == type) {
                                // Receipts for skus that have no product info are skipped
                                // silently, which can turn a non-empty receipt list into
                                // RESTORE_NOT_OWNED.
                                val p = getProductInfo(r.sku) ?: continue
                                val receipt =
                                    IAPV4ReceiptAmazon(p, "", response.userData, r)
                                amazonReceipts.add(receipt)
                            }
                        }

                        if (amazonReceipts.isEmpty()) {
                            ResultAPI(
                                ResultAPI.RESTORE_NOT_OWNED,
                                ResultAPI.Code.IAPV4NothingToRestore
                            ) to amazonReceipts
                        } else {
                            ResultAPI() to amazonReceipts
                        }
                    }
                }
                else -> {
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailToRestore,
                        "[HiveIAP] Amazon restore failed. ${response.requestStatus}"
                    ) to null
                }
            }

            IAPV4Impl.onRestoreFinish(result, list, listener)
        }
    }

    /**
     * The reported market type list always holds the single AMAZON_APPSTORE entry, whatever the
     * result.
     */
    override fun marketConnect(listener: IAPV4MarketInfoListener) {
        LoggerImpl.v("[Amazon] Amazon marketConnect")

        val types: ArrayList<IAPV4Type> = ArrayList()
        types.add(IAPV4Type.AMAZON_APPSTORE)

        // With no configured ids, the connection fails immediately with a NETWORK result and the
        // store is not contacted.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            LoggerImpl.e("[HiveIAP] Amazon pids is nothing.")
            isInitialized = false
            val result = ResultAPI(
                ResultAPI.NETWORK,
                ResultAPI.Code.IAPV4FailMarketConnect,
                "[HiveIAP] Amazon pids is nothing"
            )
            listener.onIAPV4MarketInfo(result, types)
            return
        }

        // Consumable and subscription ids are sent in one request; the response's productData is a
        // map keyed by sku, so a repeated id yields one cached entry.
        val productIds: MutableList<String> = mutableListOf()
        productIds.addAll(market.marketPidList)
        productIds.addAll(market.marketSubscriptionPidList)
        LoggerImpl.i(null, "[HiveIAP] Amazon pid (${productIds.size} size) : $productIds")

        amazonStoreHelper.getProductData(productIds) { response ->
            val result = when (response.requestStatus) {
                ProductDataResponse.RequestStatus.SUCCESSFUL -> {
                    try {
                        LoggerImpl.i(null, "[HiveIAP] Amazon productData Size: ${response.productData.size}")

                        // Only skus the store recognised come back, and the cache is updated
                        // without being cleared, so products stored by an earlier connect remain.
                        for (product in response.productData.values) {
                            val storeProduct = AmazonStoreProduct(product)
                            LoggerImpl.v("[HiveIAP] Amazon AmazonStoreProduct: $storeProduct")

                            amazonStoreProducts[product.sku] = storeProduct
                        }

                        isInitialized = true
                        // On success the listener is called here and the lambda returns, so the
                        // shared call at the end runs only for the failure branches and is never
                        // made twice.
                        listener.onIAPV4MarketInfo(ResultAPI(), types)
                        return@getProductData
                    } catch (e: Exception) {
                        // If building a product throws, any products already stored stay in the
                        // cache even though the connection is marked uninitialised.
                        isInitialized = false
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.IAPV4FailMarketConnect,
                            "Amazon response exception. $e"
                        )
                    }
                }
                else -> {
                    isInitialized = false
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.IAPV4FailMarketConnect,
                        "Amazon response failed. ${response.requestStatus}"
                    )
                }
            }

            listener.onIAPV4MarketInfo(result, types)
        }
    }

    override fun onPause(activity: Activity) {
        LoggerImpl.v("[HiveIAP] Amazon pause")
        // The helper is paused before the base class and resumed after it, so the order in
        // onResume mirrors this one.
        amazonStoreHelper.onPause()
        super.onPause(activity)
    }

    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.v("[HiveIAP] Amazon resume")
        amazonStoreHelper.onResume()
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4PurchaseListener) {
        LoggerImpl.v("[HiveIAP] Amazon purchase")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    /**
     * Subscription changes take the same path as purchase, including the owned-sku check and the
     * single-purchase guard.
     */
    override fun purchaseSubscriptionUpdate(
        marketPid: String,
        oldMarketPid: String?,
        additionalInfo: String?,
        listener: IAPV4PurchaseListener
    ) {
        LoggerImpl.v("[HiveIAP] Amazon purchaseSubscriptionUpdate")
        internalPurchase(marketPid, additionalInfo, listener)
    }

    override fun restore(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Amazon restore")
        internalRestore(CONSUMABLE, listener)
    }

    override fun restoreSubscription(listener: IAPV4RestoreListener) {
        LoggerImpl.v("[HiveIAP] Amazon restoreSubscription")
        internalRestore(SUBSCRIPTION, listener)
    }

    /**
     * Fulfilment is confirmed with the store only for a sku the user currently owns, according to
     * the purchase-updates query.
     */
    override fun transactionFinish(marketPid: String, listener: IAPV4TransactionFinishListener) {
        LoggerImpl.v("[HiveIAP] Amazon transactionFinish : $marketPid")

        amazonStoreHelper.getPurchaseUpdates { _, receipts ->
            val ownReceipts = receipts.filter { it.sku == marketPid }
            val owned = ownReceipts.isNotEmpty()

            val result: ResultAPI
            var receipt: IAPV4ReceiptAmazon? = null

            if (owned) {
                // Only the first matching receipt is fulfilled; further receipts with the same sku
                // are left as they are.
                amazonStoreHelper.notifyFulfillment(ownReceipts[0].receiptId)

                val productInfo = getProductInfo(marketPid)
                if (productInfo != null) {
                    // Rebuild the user data from the helper's current Amazon user and marketplace
                    val user = UserDataBuilder().apply {
                        userId = amazonStoreHelper.currentAmazonUserId
                        marketplace = amazonStoreHelper.currentMarketPlace
                    }
                    val userData: UserData = UserData(user)
                    receipt = IAPV4ReceiptAmazon(
                        productInfo, null, userData,
                        ownReceipts[0]
                    )
                }

                // Success is reported even when the product info is missing, in which case the
                // receipt passed on stays null.
                result = ResultAPI()
            } else {
                // When no receipt matches marketPid, the call fails and no fulfilment is sent.
                result = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4FinishMarketPidEmpty,
                    "[HiveIAP] Amazon transactionFinish - not owned purchase item : $marketPid"
                )
            }

            IAPV4Impl.onTransactionFinish(result, marketPid, receipt, listener)
        }
    }
}
