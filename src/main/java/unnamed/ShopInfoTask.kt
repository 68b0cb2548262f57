/*
 * Runs one of two deferred shop-info steps chosen by type. Type 0 casts target and payload to
 * location code and listener, type 1 to listener and ResultAPI; other types do nothing, and
 * mismatched arguments throw ClassCastException.
 */
package unnamed

import com.galvivo.ResultAPI

internal class ShopInfoTask(val type: Int, val target: Any?, val payload: Any?) : Runnable
{
    /**
     * type
     *      0: getShopInfo
     *      1: error
     */
    override fun run() {
        when(type)
        {
            0 -> {
                IAPV2Impl.marketProviders[IAPV2Impl.selectedMarket].getShopInfo(target as String, payload as com.galvivo.IAP.IAPShopInfoListener)
            }
            1 -> {
                (target as com.galvivo.IAP.IAPShopInfoListener).onIAPShopInfo(payload as ResultAPI, null, 0)
            }
        }
    }
}
