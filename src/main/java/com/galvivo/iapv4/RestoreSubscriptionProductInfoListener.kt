/*
 * Subscription counterpart of the restore flow: only the success of the product fetch decides
 * whether the selected market's restoreSubscription runs or the restore ends with
 * IAPV4EmptyProductList.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

import java.util.ArrayList

/**
 * Continues restoreSubscription after an internal product-info fetch, calling the market's
 * restoreSubscription with the same listener.
 */
internal class RestoreSubscriptionProductInfoListener(
    private val listener: IAPV4.IAPV4RestoreListener
) : IAPV4.IAPV4ProductInfoListener {
    override fun onIAPV4ProductInfo(
        result: ResultAPI,
        iapV4ProductList: ArrayList<IAPV4.IAPV4Product>?,
        balance: Int
    ) {
        // Requires a market to be registered under IAPV4Impl.selectedMarket at the moment the
        // callback fires; otherwise the !! throws. The product list and balance are ignored.
        if (result.isSuccess) {
            LoggerImpl.w("[HiveIAP] restoreSubscription internal getProductInfo() success. try restore.")
            (IAPV4Impl.markets.get(IAPV4Impl.selectedMarket) as BaseMarketAPI?)!!.restoreSubscription(listener)
        } else {
            LoggerImpl.w("[HiveIAP] restoreSubscription product list is empty. plz try getProductInfo() first. : $result")
            // The failure message has the same wording as the plain restore path, so the text
            // alone does not show which kind of restore failed.
            IAPV4Impl.onRestoreFinish(
                ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.IAPV4EmptyProductList,
                    "[HiveIAP] restore product list is empty. plz try getProductInfo() first. : $result"
                ), null, listener
            )
        }
    }
}
