/*
 * Handles the market list requested by IAPV2Impl.initialize: it picks selectedMarket, stores the
 * selection URL, and registers and initializes a provider for each listed market. A list with one
 * market selects it outright. With several, the id that PaymentSchemeCallback saved under
 * "iap.selected_market" is kept only if one of them still has it. All provider replies go to one
 * MarketInfoCollector, and a failed response or a null list is posted to the listener as an error.
 */
package unnamed

import android.os.Handler
import com.prilerex.hiveprotocol.iapv2.Market
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv2.IAPV2NotSupportMarket
import com.galvivo.iapv2.google.PlayStore
import com.galvivo.iapv2.lebi.LebiStore

internal class MarketResponseCallback(val owner: IAPV2Impl, val handler: Handler, val listener: IAP.IAPMarketInfoListener) : (ResultAPI, Market, ArrayList<IAPV2Impl.IAPV2Market>?, String?) -> Unit
{
    override fun invoke(resultAPI: ResultAPI, market: Market, marketList: ArrayList<IAPV2Impl.IAPV2Market>?, url: String?)
    {
        LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: $resultAPI");

        // Success is judged by market.response, while the error posted on failure is the resultAPI
        // argument.
        if (market.response.isSuccess && marketList != null)
        {
            if (marketList.size == 1) {
                LoggerImpl.i("[HiveIAP] Market list length: ${marketList.size}")
                marketList[0].marketType?.let {
                    IAPV2Impl.selectedMarket = it.value
                }
            } else {
                // A missing or non-numeric stored value becomes 0, which matches no market whose
                // type value is non-zero.
                val staleMarketId = Property.INSTANCE.getValue("iap.selected_market")
                var selectedMarketId = 0
                if (!staleMarketId.isNullOrBlank()) {
                    try {
                        selectedMarketId = Integer.parseInt(staleMarketId)
                    } catch (e: NumberFormatException){
                        selectedMarketId = 0
                    }
                }

                // Non-matching entries reset the selection to 0 and a match stops the loop. With
                // types [2, 3] and "3" stored, the selection goes 0, then 3. An empty list leaves
                // the previous selection unchanged.
                for (iapV2Market in marketList) {
                    if (iapV2Market.marketType.value == selectedMarketId) {
                        IAPV2Impl.selectedMarket = selectedMarketId
                        LoggerImpl.d("[HiveIAP] match with selected market property.")
                        break
                    }
                    IAPV2Impl.selectedMarket = 0
                }

                if (IAPV2Impl.selectedMarket == 0) {
                    LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                }
            }
            LoggerImpl.i("[HiveIAP] selectedMarket: ${IAPV2Impl.selectedMarket}")
            IAPV2Impl.marketSelectUrl = url
            LoggerImpl.i("[HiveIAP] marketSelectUrl: ${owner.marketSelectUrl}")

            // A single collector is passed to every provider's initialize and to the not-supported
            // reply.
            val callback = MarketInfoCollector(marketList, handler, listener)

            for (item in marketList) {
                LoggerImpl.i("[HiveIAP] Market: $item");
                when (item.marketType) {
                    IAP.IAPType.GOOGLE_PLAYSTORE -> {
                        // PlayStore and LebiStore are object singletons, so each initialize
                        // replaces the market on the same shared instance.
                        val googlePlayStore = PlayStore;
                        googlePlayStore.market = item
                        IAPV2Impl.marketProviders.put(IAP.IAPType.GOOGLE_PLAYSTORE.value, googlePlayStore)
                        googlePlayStore.initialize(callback)
                    }
                    IAP.IAPType.HIVE_LEBI -> {
                        val lebiStore = LebiStore
                        lebiStore.market = item
                        IAPV2Impl.marketProviders.put(IAP.IAPType.HIVE_LEBI.value, lebiStore)
                        lebiStore.initialize(callback)
                    }
                    else -> {
                        // An unsupported type still gets an IAPV2NotSupportMarket entry, so
                        // lookups by its id find a provider, and the collector receives
                        // NOT_SUPPORTED synchronously.
                        val list = arrayListOf<IAP.IAPType>()

                        item.marketType?.let {
                            IAPV2Impl.marketProviders.put(it.value, IAPV2NotSupportMarket)
                            list.add(it)
                        }

                        callback.onIAPMarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket,
                            "[HiveIAP] initialize not supported market"), list)
                    }
                }
            }
        }
        else
        {
            // Clears the initialized flag so that requests fail checkParams after a failed market
            // request.
            IAPV2Impl.isInitialized = false
            handler.post(MarketErrorTask(resultAPI, listener));
        }
    }
}

private class MarketErrorTask(val error: ResultAPI, val listener: IAP.IAPMarketInfoListener) : Runnable
{
    override fun run() {
        listener.onIAPMarketInfo(error, null)
    }
}
