package com.galvivo.iapv4

import android.net.Uri
import android.os.Handler
import com.galvivo.IAPV4.IAPV4MarketInfoListener
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property

internal class MarketSelectionResultCallback(private val handler:Handler, private val listener:IAPV4MarketInfoListener) : (String?) -> Unit {

    override fun invoke(selectedUrl: String?) {

        // Cleared on every path, including a null URL and parse failures, before any runnable is
        // posted.
        IAPV4Impl.isShowPayment = false

        if (selectedUrl == null)
        {
            handler.post(MarketSelectionNullRunnable(listener))
            return
        }

        try {
            val uri = Uri.parse(selectedUrl) // c2s://marketSelectResult?result=xxx
            // A URL with any other scheme or host falls through without posting, so the listener
            // is not called for it.
            if ("c2s" == uri.scheme && "marketSelectResult" == uri.host)
            {
                val queryParameterName = uri.getQueryParameter("result")
                LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryParameterName")

                var resultAPI: ResultAPI
                var resultIAPV4Type: IAPV4Type? = null
                // Matching is exact and case-sensitive: a missing parameter (null) or a value such
                // as "Google" lands in the else branch.
                when {
                    "apple" == queryParameterName -> {
                        resultIAPV4Type = IAPV4Type.APPLE_APPSTORE
                        resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "[HiveIAP] showPayment scheme success: $queryParameterName")
                    }
                    "google" == queryParameterName -> {
                        resultIAPV4Type = IAPV4Type.GOOGLE_PLAYSTORE
                        resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "[HiveIAP] showPayment scheme success: $queryParameterName")
                    }
                    "lebi" == queryParameterName -> {
                        resultIAPV4Type = IAPV4Type.HIVE_LEBI
                        resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "[HiveIAP] showPayment scheme success: $queryParameterName")
                    }
                    "onestore" == queryParameterName -> {
                        resultIAPV4Type = IAPV4Type.ONESTORE
                        resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "[HiveIAP] showPayment scheme success: $queryParameterName")
                    }
                    "amazon" == queryParameterName -> {
                        resultIAPV4Type = IAPV4Type.AMAZON_APPSTORE
                        resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "[HiveIAP] showPayment scheme success: $queryParameterName")
                    }
                    "huawei" == queryParameterName -> {
                        resultIAPV4Type = IAPV4Type.HUAWAI_APPGALLERY
                        resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "[HiveIAP] showPayment scheme success: $queryParameterName")
                    }
                    else -> {
                        resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.IAPV4CancelMarketSelect,
                                "[HiveIAP] showPayment scheme fail: $queryParameterName")
                    }
                }

                val selectedIAPV4Type = arrayListOf<IAPV4Type>()

                // Both checks hold only in the six named branches; for example, result=onestore
                // gives a list holding just IAPV4Type.ONESTORE.
                if (resultAPI.isSuccess && resultIAPV4Type != null)
                {
                    selectedIAPV4Type.add(resultIAPV4Type)

                    // Remember the chosen market for later sessions
                    IAPV4Impl.selectedMarket = selectedIAPV4Type[0].value
                    // Stored as the string form of selectedMarket and written to disk at once.
                    Property.INSTANCE.setValue("iapv4.selected_market", IAPV4Impl.selectedMarket.toString())
                    Property.INSTANCE.writeProperties()
                }

                handler.post(MarketSelectionResultRunnable(resultAPI, listener, selectedIAPV4Type))
            }
        } catch (e: Exception) {
            LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
            handler.post(MarketSelectionExceptionRunnable(listener, e))
        }
    }
}
