/*
 * Handles the result of one market-list request by issuing a second request for the consumable
 * market list, then works on both results together. When both succeed, it picks
 * IAPV4Impl.selectedMarket and copies each subscription entry's pid list onto the consumable entry
 * of the same type. It then stores a market object for each entry in IAPV4Impl.markets and starts
 * that market's connection. Every market reports to one shared MarketConnectInnerMarketListener,
 * while failures reach the caller's listener through runnables posted on the given handler. The
 * shared IAPV4Impl fields isMarketConnect, selectedMarket, marketSelectUrl and isInitialized are
 * written here.
 */
package com.galvivo.iapv4

import android.os.Handler

import com.prilerex.hiveprotocol.iapv4.Market
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.amazon.Amazon
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.huawei.Huawei
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.iapv4.onestore.OneStore

import java.util.ArrayList

/**
 * Used as a plain function value whose four arguments are the result, market response, entry list
 * and selection URL of the subscription request.
 */
internal class MarketConnectCallback(
    private val handler: Handler,
    private val listener: IAPV4.IAPV4MarketInfoListener
) : (ResultAPI, Market, ArrayList<IAPV4Impl.IAPV4Market>?, String?) -> Unit {
    override fun invoke(
        subscriptionResultApi: ResultAPI,
        subscriptionMarket: Market,
        subscriptionMarketList: ArrayList<IAPV4Impl.IAPV4Market>?,
        marketSelectUrl: String?
    ) {
        // The lambda's own marketSelectUrl parameter shadows the outer one, so the URL stored
        // below comes from this consumable response, not from the subscription one.
        IAPV4Network.market(
            "consumable"
        ) { consumableResultApi: ResultAPI, consumableMarket: Market, list: ArrayList<IAPV4Impl.IAPV4Market>?, marketSelectUrl: String? ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET")
            // Cleared as soon as the response arrives, before success or failure is decided.
            IAPV4Impl.isMarketConnect = false
            // Both requests must succeed with non-null lists; otherwise initialization fails and
            // the failing result is reported.
            if (consumableMarket.response.isSuccess && list != null && subscriptionMarket.response.isSuccess && subscriptionMarketList != null) {
                // Any size other than one, including zero, goes through the property match; an
                // empty list leaves selectedMarket at its earlier value because the loop never
                // runs.
                if (list.size != 1) {
                    var iapType = 0
                    // A missing, blank or non-numeric property leaves iapType at 0.
                    val propertyValue = Property.INSTANCE.getValue("iapv4.selected_market")
                    if (propertyValue != null && !propertyValue.isBlank()) {
                        try {
                            iapType = propertyValue.toInt()
                        } catch (ignored: NumberFormatException) {
                        }
                    }
                    // Stops at the first entry whose type value equals the property, and each
                    // entry before it resets selectedMarket to 0. For types [2, 4] and property
                    // "4", the first pass sets 0 and the second sets 4; with property "5" the loop
                    // ends at 0.
                    for (market in list) {
                        if (market.iapType.value == iapType) {
                            IAPV4Impl.selectedMarket = iapType
                            LoggerImpl.d("[HiveIAP] match with selected market property.")
                            break
                        } else {
                            IAPV4Impl.selectedMarket = 0
                        }
                    }
                    if (IAPV4Impl.selectedMarket == 0) {
                        LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                    }
                } else {
                    LoggerImpl.i("[HiveIAP] Market list length: 1")
                    // A single entry is selected even when the property names another market.
                    IAPV4Impl.selectedMarket = list[0].iapType.value
                }
                LoggerImpl.i("[HiveIAP] selectedMarket: " + IAPV4Impl.selectedMarket)
                IAPV4Impl.marketSelectUrl = marketSelectUrl
                LoggerImpl.i("[HiveIAP] marketSelectUrl: " + IAPV4Impl.marketSelectUrl)
                // One listener instance is shared by every market started below and also receives
                // the not-supported results.
                val innerListener = MarketConnectInnerMarketListener(listener, list, handler)
                if (list.isEmpty()) {
                    IAPV4Impl.isInitialized = false
                    handler.post(MarketConnectNoResponseRunnable(listener))
                } else {
                    for (default in list) {
                        LoggerImpl.i("[HiveIAP] Market: $default")
                        // When several subscription entries share the type, the last one's pid
                        // list wins; with none, marketSubscriptionPidList is left as it was.
                        for (iapv4Market in subscriptionMarketList) {
                            if (iapv4Market.iapType == default.iapType) {
                                default.marketSubscriptionPidList = iapv4Market.marketPidList
                            }
                        }
                        // Ordinals of IAPV4Type: 2 Google Play, 3 Lebi, 4 ONE store, 5 Amazon, 7 Huawei
                        when (default.iapType.ordinal) {
                            2 -> {
                                // The same PlayStore instance serves every entry with this
                                // ordinal, so a repeated type overwrites its market field and
                                // replaces its map entry; the other branches behave the same way.
                                val googleMarket = PlayStore
                                googleMarket.market = default
                                IAPV4Impl.markets.put(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.value, googleMarket)
                                googleMarket.marketConnect(innerListener)
                            }
                            3 -> {
                                val onePurchaseMarket = LebiStore
                                onePurchaseMarket.market = default
                                IAPV4Impl.markets.put(IAPV4.IAPV4Type.HIVE_LEBI.value, onePurchaseMarket)
                                onePurchaseMarket.marketConnect(innerListener)
                            }
                            4 -> {
                                val oneStoreMarket = OneStore
                                oneStoreMarket.market = default
                                IAPV4Impl.markets.put(IAPV4.IAPV4Type.ONESTORE.value, oneStoreMarket)
                                oneStoreMarket.marketConnect(innerListener)
                            }
                            5 -> {
                                val amazonMarket = Amazon
                                amazonMarket.market = default
                                IAPV4Impl.markets.put(IAPV4.IAPV4Type.AMAZON_APPSTORE.value, amazonMarket)
                                amazonMarket.marketConnect(innerListener)
                            }
                            7 -> {
                                val huaweiMarket = Huawei
                                huaweiMarket.market = default
                                IAPV4Impl.markets.put(IAPV4.IAPV4Type.HUAWAI_APPGALLERY.value, huaweiMarket)
                                huaweiMarket.marketConnect(innerListener)
                            }
                            else -> {
                                // Unknown types are still registered, as NotSupportMarket, and the
                                // inner listener is told at once with NOT_SUPPORTED and a
                                // one-element list holding that type.
                                IAPV4Impl.markets.put(default.iapType.value, NotSupportMarket)
                                val marketList = ArrayList<IAPV4.IAPV4Type>()
                                marketList.add(default.iapType)
                                innerListener.onIAPV4MarketInfo(
                                    ResultAPI(
                                        ResultAPI.NOT_SUPPORTED,
                                        ResultAPI.Code.IAPV4NotSupportedMarket,
                                        "[HiveIAP] initialize not supported market"
                                    ), marketList
                                )
                            }
                        }
                    }
                }
            } else {
                // The subscription result is forwarded when only the subscription request failed.
                IAPV4Impl.isInitialized = false
                // A consumable failure takes precedence: when both requests failed, the consumable
                // result is the one reported.
                val errorResultApi = if (consumableMarket.response.isSuccess && list != null) subscriptionResultApi else consumableResultApi
                // Posted so the listener runs on the handler's thread rather than inside the
                // network callback.
                handler.post(MarketConnectInstanceErrorRunnable(errorResultApi, listener))
            }
        }
    }
}
