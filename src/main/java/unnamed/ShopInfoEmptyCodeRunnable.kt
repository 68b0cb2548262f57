/*
 * Posted by getShopInfo for a blank location code; it reports INVALID_PARAM to the listener with
 * null and 0.
 */
package unnamed

import com.galvivo.ResultAPI

internal class ShopInfoEmptyCodeRunnable(val listener: com.galvivo.IAP.IAPShopInfoListener) : Runnable
{
    override fun run() {
        listener.onIAPShopInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParamLocationCode,
            "[HiveIAP] shopInfo need locationCode"), null, 0)
    }
}
