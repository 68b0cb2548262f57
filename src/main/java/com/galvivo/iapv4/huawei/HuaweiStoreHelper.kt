/*
 * Wraps the Huawei IAP client for the current HiveActivity: checking the store environment,
 * loading product details, launching purchases, listing owned purchases and consuming them. Each
 * call starts a client task and reports back through a Kotlin callback from that task's success or
 * failure listener. Environment resolution and purchase checkout open a separate screen, so their
 * callbacks are stored in fields and invoked later from onActivityResult, matched by two lazily
 * generated request codes. Owned-purchase paging shares one instance list that
 * obtainOwnedPurchases must clear before the recursive collection starts.
 */
package com.galvivo.iapv4.huawei

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfo
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.PurchaseResultInfo
import com.huawei.hms.iap.util.IapClientHelper
import java.security.SecureRandom

class HuaweiStoreHelper {

    /**
     * Lazy, so the code is generated once per instance and stays the same between launching the
     * resolution and matching it in onActivityResult; nextInt(65500) yields a value from 0 to
     * 65499.
     */
    private val envReadyRequestCode by lazy {
        val rand = SecureRandom()
        val randomNo = rand.nextInt(65500)
        if( randomNo < 0) -randomNo else randomNo
    }

    /**
     * Generated the same way as envReadyRequestCode and also fixed for the instance's lifetime, so
     * onActivityResult can route the checkout result by it.
     */
    private val purchaseRequestCode by lazy {
        val rand = SecureRandom()
        val randomNo = rand.nextInt(65500)
        if( randomNo < 0) -randomNo else randomNo
    }

    /**
     * Both callbacks wait here until onActivityResult runs; each new call overwrites the stored
     * one, and nothing clears them after they are invoked.
     */
    private var envReadyListener:((success:Boolean) -> Unit)? = null
    private var purchaseListener: ((success: Boolean, message: String, purchaseResultInfo: PurchaseResultInfo?) -> Unit)? = null

    /**
     * Each Triple holds the item, purchase data and signature found at one index; the callback
     * receives this same list object, so a later obtainOwnedPurchases call clears and refills what
     * an earlier caller holds.
     */
    private val ownedPurchases = ArrayList<Triple<String, String, String>>()

    // Collects owned purchases page by page, following the continuation token.
    private fun internalObtainOwnedPurchases(req: OwnedPurchasesReq, listener: (success: Boolean, message: String, productInfoList: List<Triple<String, String, String>>) -> Unit) {
        LoggerImpl.v("[Huawei] obtainOwnedPurchases")
        val isEnvReadyTask = Iap.getIapClient(HiveActivity.recentActivity).obtainOwnedPurchases(req)
        isEnvReadyTask.addOnSuccessListener { result ->
            result?.inAppPurchaseDataList?.apply {
                if(size > 0) {
                    // The loop bound comes from inAppPurchaseDataList, and the same index reads
                    // itemList and inAppSignature, so the three lists must be parallel and equally
                    // long.
                    for (index in 0 until size) {
                        ownedPurchases.add(Triple(result.itemList[index], result.inAppPurchaseDataList[index], result.inAppSignature[index]))
                    }
                }
            }

            // A null or blank token marks the last page; with two pages, the first appends its
            // items, stores the token and recurses, and the second appends and reports the whole
            // list.
            if(result.continuationToken.isNullOrBlank()) {
                listener(true, "success", ownedPurchases)
            }
            else {
                // The same request object is reused, so priceType carries over to every page.
                req.continuationToken = result.continuationToken
                internalObtainOwnedPurchases(req, listener)
            }

        }.addOnFailureListener { exception ->
            val errorMessage = if (exception is IapApiException) {
                "obtainOwnedPurchases - failed(IapApiException):\n ${exception.status}"
            } else {
                "obtainOwnedPurchases - failed(unknown):\n $exception"
            }
            LoggerImpl.w(errorMessage)
            // On failure the callback still gets whatever earlier pages added, flagged false.
            listener(false, errorMessage, ownedPurchases)
        }
    }

    private fun internalObtainProductInfo(req: ProductInfoReq, listener: (success: Boolean, productInfoList: List<ProductInfo>) -> Unit) {
        LoggerImpl.v("[Huawei] ObtainProductInfo")
        val isEnvReadyTask = Iap.getIapClient(HiveActivity.recentActivity).obtainProductInfo(req)
        isEnvReadyTask.addOnSuccessListener { result ->
            listener(true, result.productInfoList)
        }.addOnFailureListener { exception ->
            val errorMessage = if (exception is IapApiException) {
                "[Huawei] obtainProductInfo - failed(IapApiException):\n ${exception.status}"
            } else {
                "[Huawei] obtainProductInfo - failed(unknown):\n $exception"
            }
            LoggerImpl.w(errorMessage)
            // An empty list rather than null is passed, so obtainProductInfo always has a list to
            // forward.
            listener(false, ArrayList())
        }
    }

    fun consumeOwnedPurchase(purchaseToken: String, listener: (success: Boolean, message: String) -> Unit) {
        LoggerImpl.v("[Huawei] consumeOwnedPurchase")
        val req = ConsumeOwnedPurchaseReq()
        req.purchaseToken = purchaseToken
        val isEnvReadyTask = Iap.getIapClient(HiveActivity.recentActivity).consumeOwnedPurchase(req)
        isEnvReadyTask.addOnSuccessListener { result ->
                if(result.returnCode == 0) {
                    listener(true, "success")
                }
                else {
                    val errorMessage = "consumeOwnedPurchase - failed.\n ${result.errMsg}\n ${result.status}"
                    listener(false, errorMessage)
                }

        }.addOnFailureListener { exception ->
            val errorMessage = if (exception is IapApiException) {
                "consumeOwnedPurchase - failed(IapApiException):\n ${exception.status}"
            } else {
                "consumeOwnedPurchase - failed(unknown):\n $exception"
            }
            LoggerImpl.w(errorMessage)
            listener(false, errorMessage)
        }

    }

    fun createPurchaseIntent(product: ProductInfo, additionalInfo: String?, listener: (success: Boolean, message: String, purchaseResultInfo: PurchaseResultInfo?) -> Unit) {
        LoggerImpl.v("[Huawei] createPurchaseIntent")
        val req = PurchaseIntentReq()
        req.productId = product.productId
        req.priceType = product.priceType
        // The payload is set only when one is given; otherwise the request keeps its default.
        additionalInfo?.let { req.developerPayload = it }
        val isEnvReadyTask = Iap.getIapClient(HiveActivity.recentActivity).createPurchaseIntent(req)
        isEnvReadyTask.addOnSuccessListener { result ->
            val status = result.status

            if (status.hasResolution()) {
                // Stored before launching checkout because the outcome arrives only in
                // onActivityResult; nothing is reported to the callback here on this path.
                purchaseListener = listener
                status.startResolutionForResult(HiveActivity.recentActivity, purchaseRequestCode)
            }
            else {
                val errorMessage = "createPurchaseIntent success but invalid status. $status"
                LoggerImpl.w(errorMessage)
                listener(false, errorMessage, null)
            }
        }.addOnFailureListener { exception ->
            val errorMessage = if (exception is IapApiException) {
                "createPurchaseIntent - failed(IapApiException):\n ${exception.status}"
            } else {
                "createPurchaseIntent - failed(unknown):\n $exception"
            }
            LoggerImpl.w(errorMessage)
            listener(false, errorMessage, null)
        }
    }

    fun isHuaweiEnvReady(listener: (success: Boolean) -> Unit) {
        LoggerImpl.v("[Huawei] isHuaweiEnvReady")
        val isEnvReadyTask = Iap.getIapClient(HiveActivity.recentActivity).isEnvReady()
        isEnvReadyTask.addOnSuccessListener {
            LoggerImpl.d("[Huawei] isHuaweiEnvReady - success")
            listener(true)
        }.addOnFailureListener { exception ->
            if (exception is IapApiException) {
                val status = exception.status
                // Only this status code with a resolution opens the resolution screen; every other
                // failure reaches listener(false) below.
                if (exception.statusCode == 60050 && status.hasResolution()) {
                    try {
                        LoggerImpl.d("[Huawei] isHuaweiEnvReady - failure(resolution):\n $status")
                        envReadyListener = listener
                        status.startResolutionForResult(HiveActivity.recentActivity, envReadyRequestCode)
                        // Returning here keeps listener(false) from running now; readiness is
                        // reported later by onActivityResult.
                        return@addOnFailureListener
                    } catch (e: IntentSender.SendIntentException) { LoggerImpl.w("[Huawei] isHuaweiEnvReady - failure(exception):\n $e") }
                }
                // Also reached when launching the resolution threw, in which case envReadyListener
                // has already been set but listener(false) is called directly.
                LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(IapApiException):\n $status")
            } else {
                LoggerImpl.w("[Huawei] isHuaweiEnvReady - failed(unknown):\n $exception")
            }

            listener(false)
        }

    }

    /**
     * @param priceType 0: consumable, 1: nonConsumable, 2: subscription
     */
    fun obtainOwnedPurchases(priceType: Int, listener: (success: Boolean, message: String, productInfoList: List<Triple<String, String, String>>) -> Unit) {
        // Cleared before paging starts so entries from a previous call or price type are not mixed
        // in.
        ownedPurchases.clear()
        val req = OwnedPurchasesReq()
        req.priceType = priceType
        internalObtainOwnedPurchases(req, listener)
    }

    fun obtainProductInfo(consumableProductIdList: List<String>, subscriptionProductIdList: List<String>, listener: (success: Boolean, consumablProductInfoList: List<ProductInfo>, subscriptionProductInfoList: List<ProductInfo>) -> Unit) {

        val reqConsumable = ProductInfoReq()
        reqConsumable.priceType = IapClient.PriceType.IN_APP_CONSUMABLE
        reqConsumable.productIds = consumableProductIdList

        val reqSubscription = ProductInfoReq()
        reqSubscription.priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
        reqSubscription.productIds = subscriptionProductIdList

        // The two requests run one after the other; the combined flag is true if either succeeded,
        // so a failed consumable query with a working subscription query reports true with an
        // empty consumable list.
        internalObtainProductInfo(reqConsumable) { consumableSuccess, consumablProductInfoList ->
            internalObtainProductInfo(reqSubscription) { subscriptionSuccess, subscriptionProductInfoList ->
                listener(consumableSuccess || subscriptionSuccess, consumablProductInfoList, subscriptionProductInfoList)
            }
        }

    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // result of the environment resolution started by isHuaweiEnvReady
        if (requestCode == envReadyRequestCode) {
            val returnCode = IapClientHelper.parseRespCodeFromIntent(data)
            val errMsg = IapClientHelper.parseRespMessageFromIntent(data)
            LoggerImpl.i("isHuaweiEnvReady - resolution result: $returnCode(${returnCode == 0}): $errMsg")
            // Only return code 0 counts as ready.
            envReadyListener?.invoke(returnCode == 0)
        }
        // result of the purchase started by createPurchaseIntent
        else if (requestCode == purchaseRequestCode) {
            if (data != null) {
                val purchaseResultInfo = Iap.getIapClient(HiveActivity.recentActivity).parsePurchaseResultInfoFromIntent(data)
                // Success is true whenever result data exists, even if the purchase itself failed
                // or was cancelled; callers must inspect purchaseResultInfo, whose errMsg is
                // passed as the message.
                purchaseListener?.invoke(true, purchaseResultInfo.errMsg, purchaseResultInfo)
            }
            else {
                // Without data nothing can be parsed, so only the activity resultCode is reported
                // in the message.
                purchaseListener?.invoke(false, "purchase result data invalid.($resultCode)", null)
            }
        }
    }

}
