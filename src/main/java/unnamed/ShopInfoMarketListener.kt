/*
 * Resumes getShopInfo after market selection. Success posts ShopInfoTask type 0, which queries the
 * now-selected provider, and failure posts type 1, which passes the error on. Note that target and
 * payload swap roles between the two types.
 */
package unnamed

import android.os.Handler
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class ShopInfoMarketListener(val handler: Handler, val locationCode: String, val listener: com.galvivo.IAP.IAPShopInfoListener) : com.galvivo.IAP.IAPMarketInfoListener
{
    override fun onIAPMarketInfo(result: ResultAPI, marketProvider: ArrayList<com.galvivo.IAP.IAPType>?) {
        if (result.isSuccess) {
            handler.post(ShopInfoTask(0, locationCode, listener))
        } else {
            LoggerImpl.e("[HiveIAP] shopInfo showPayment failed")
            handler.post(ShopInfoTask(1, listener, result))
        }
    }
}
