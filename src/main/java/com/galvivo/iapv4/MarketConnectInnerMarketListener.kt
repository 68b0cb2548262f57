/*
 * Merges the answers of several market connections into one report for the caller's listener.
 * Every call to onIAPV4MarketInfo counts one answer and keeps the first type of each successful
 * one. When the count reaches the size of consumableMarketList, a task posted to the handler sets
 * IAPV4Impl.isInitialized and forwards the combined result; it also sets selectedMarket when
 * exactly one market succeeded. A OneStore sign-in failure is also forwarded straight away, on the
 * calling thread.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class MarketConnectInnerMarketListener(
    private val listener: IAPV4.IAPV4MarketInfoListener,
    private val consumableMarketList: ArrayList<IAPV4Impl.IAPV4Market>,
    private val handler: Handler
) : IAPV4.IAPV4MarketInfoListener {
    /**
     * Types from successful answers, in arrival order, read later by the posted task.
     */
    internal var marketIds: ArrayList<IAPV4.IAPV4Type> = ArrayList()
    /**
     * Counts every answer, failed or not; nothing here resets it, so the completion check fires
     * only when it lands exactly on the list size.
     */
    internal var initializedMarketCount = 0

    /**
     * Synchronized so answers arriving from several threads don't lose count increments or list
     * additions.
     */
    @Synchronized
    override fun onIAPV4MarketInfo(result: ResultAPI, marketId: ArrayList<IAPV4.IAPV4Type>?) {
        LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $marketId")
        initializedMarketCount++
        if (result.isSuccess) {
            // Only the first entry of a successful answer is kept; a success with a null list
            // still counts but adds nothing.
            if (marketId != null) marketIds.add(marketId[0])
        }
        if (result.errorCode == ResultAPI.RESPONSE_FAIL) {
            when (result.code) {
                ResultAPI.Code.IAPV4OneStoreNeedSignIn -> {
                    val message = "[HiveIAP] ResponseMarket need Onestore login"
                    LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: need Onestore SignIn")
                    listener.onIAPV4MarketInfo(
                        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4OneStoreNeedSignIn, message),
                        null
                    )
                    // Returns before the completion check unless this is the last answer, so the
                    // combined report still fires once every market has answered.
                    if (initializedMarketCount != consumableMarketList.size) return
                }
                else -> {}
            }
        }
        // All markets have answered: report the combined result on the handler's thread
        if (initializedMarketCount == consumableMarketList.size) {
            handler.post {
                val values = ArrayList<IAPV4.IAPV4Type>(marketIds.size)
                // Example: three markets with two successes give size 2, so the else branch
                // forwards both types; no successes give a NETWORK failure and clear
                // isInitialized.
                when (marketIds.size) {
                    0 -> {
                        val message = "[HiveIAP] ResponseMarket market initialize error"
                        IAPV4Impl.isInitialized = false
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.NETWORK,
                                ResultAPI.Code.IAPV4FailMarketConnect,
                                message
                            ), null
                        )
                    }
                    1 -> {
                        // The lone market's value becomes selectedMarket, which the product-info
                        // ready runnables use to look up IAPV4Impl.markets.
                        IAPV4Impl.selectedMarket = marketIds[0].value
                        values.add(0, marketIds[0])
                        IAPV4Impl.isInitialized = true
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: ${IAPV4Impl.selectedMarket}")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "success"
                            ), values
                        )
                        IAPV4LogSender.doWork()
                    }
                    else -> {
                        // Copies every collected type in order; selectedMarket is left as it was
                        // in this branch.
                        var index = 0
                        for (i in marketIds) {
                            values.add(index, i)
                            index++
                        }
                        IAPV4Impl.isInitialized = true
                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "success"
                            ), values
                        )
                        IAPV4LogSender.doWork()
                    }
                }
            }
        }
    }
}
