/*
 * Posted by IAPV2Impl.initialize when neither auth module is ready; it reports NEED_INITIALIZE to
 * the listener with no market list.
 */
package unnamed

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class MarketInitFailRunnable(val listener: IAP.IAPMarketInfoListener) : Runnable
{
    override fun run()
    {
        LoggerImpl.e("[HiveIAP] initialize : need auth initialize");
        listener.onIAPMarketInfo(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] initialize : need auth initialize"), null);
    }
}
