/*
 * Answers every market operation at once with NOT_SUPPORTED and IAPNotSupportedMarket, calling the
 * listener on the caller's thread rather than posting it to the main looper. None of these
 * overrides touch the inherited shop cache or initialized flag. Inherited product lookups
 * therefore see only what some other path has stored.
 */
package com.galvivo.iapv2

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import unnamed.IAPV2Impl

internal object IAPV2NotSupportMarket : IAPV2BaseMarketAPI() {
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPNotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    /**
     * Unlike the other methods, this one answers through the listener's receiptListener. If that
     * is null, the caller gets no callback at all.
     */
    override fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        val resultAPI = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED")
        // The receipt carries no purchase data but keeps the listener's additionalInfo, so the
        // failure can still be matched to the request.
        val receipt = IAP.IAPReceipt(null, null, listener.additionalInfo)
        listener.receiptListener?.onIAPPurchaseReceipt(resultAPI, receipt)
    }

    override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")
        // A balance of 0 goes with the failure result; it is not a real reading.
        listener.onIAPBalance(ResultAPI(ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPNotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")
        // Responds without any network request, so locationCode is ignored and nothing is cached.
        listener.onIAPShopInfo(ResultAPI(ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPNotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0)
    }

    override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPNotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        listener.onIAPBalance(ResultAPI(ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPNotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }

    override fun restore(listener: IAPV2Impl.InternalRestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        // All three payload arguments are null, so a receiver must handle a failure that has no
        // receipts.
        listener.deliverReceipts(ResultAPI(ResultAPI.NOT_SUPPORTED,
                ResultAPI.Code.IAPNotSupportedMarket,
                "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, null, null)
    }
}
