package unnamed

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

internal class PaymentSchemeCallback(val handler: Handler, val listener: IAP.IAPMarketInfoListener) : (String?) -> Unit {

    override fun invoke(url: String?) {
        // Cleared first, so every outcome, including a null URL or a parse error, allows the next
        // showMarketSelection.
        IAPV2Impl.marketSelectInProgress = false

        if (url != null) {
            try {
                val uri = Uri.parse(url)

                if ("c2s" == uri.scheme && "marketSelectResult" == uri.host) {
                    val queryParam = uri.getQueryParameter("result")

                    LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryParam")

                    val resultAPI: ResultAPI
                    val iapShopInfo: IAP.IAPType?
                    if ("apple" == queryParam) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple")
                        iapShopInfo = IAP.IAPType.APPLE_APPSTORE
                    } else if ("google" == queryParam) {
                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google")
                        iapShopInfo = IAP.IAPType.GOOGLE_PLAYSTORE
                    } else if ("lebi" == queryParam) {
                        // Lebi needs an AuthV4 login; without one the error is reported from
                        // PurchaseErrorLifecycle.onCreate, not through the handler.
                        if (AuthV4Impl.accountV4.uid.isNullOrBlank()) {
                            val errorResult = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, "")
                            val intent = Intent()
                            // The error activity keeps the orientation of the most recent
                            // activity.
                            val requestedOrientation = if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            intent.putExtra("hive_ui_activity_orientation", requestedOrientation)

                            HiveUiActivity.launch(HiveActivity.recentActivity, intent, PurchaseErrorLifecycle(listener, errorResult))

                            return
                        }

                        resultAPI = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi")
                        iapShopInfo = IAP.IAPType.HIVE_LEBI
                    } else {
                        // Any other value, including a missing result parameter, fails with
                        // IAPFailPayment.
                        resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: $queryParam")
                        iapShopInfo = null
                    }

                    val list: ArrayList<IAP.IAPType> = arrayListOf()
                    if (resultAPI.isSuccess && iapShopInfo != null) {
                        list.add(iapShopInfo)

                        // Stored as the type's integer in text form, which MarketResponseCallback
                        // parses back on the next initialize.
                        IAPV2Impl.selectedMarket = list[0].value
                        Property.INSTANCE.setValue("iap.selected_market", IAPV2Impl.selectedMarket.toString())
                        Property.INSTANCE.writeProperties()
                    }

                    // Failures are delivered with an empty list rather than null.
                    handler.post(ListDeliveryTask(resultAPI, listener, list))
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: " + e.toString())

                handler.post(PaymentSchemeFailTask(listener, e))
            }
        } else {
            handler.post(PaymentSchemeNullTask(listener))
        }
    }
}

/**
 * Delivers the error in onCreate and then closes its own activity.
 */
private class PurchaseErrorLifecycle(val listener: IAP.IAPMarketInfoListener, val error: ResultAPI) : OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        listener.onIAPMarketInfo(error, null)
        finish()
    }
}

private class ListDeliveryTask(val resultAPI: ResultAPI, val listener: IAP.IAPMarketInfoListener, val marketProvider: ArrayList<IAP.IAPType>) : Runnable
{
    override fun run() {
        listener.onIAPMarketInfo(resultAPI, marketProvider)
    }
}

private class PaymentSchemeFailTask(val listener: IAP.IAPMarketInfoListener, val e: Exception) : Runnable
{
    override fun run() {
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: $e"), null)
    }
}

private class PaymentSchemeNullTask(val listener: IAP.IAPMarketInfoListener) : Runnable
{
    override fun run() {
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: null"), null);
    }
}
