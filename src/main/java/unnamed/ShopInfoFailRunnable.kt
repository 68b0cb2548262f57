/*
 * Posts a checkParams failure from getShopInfo to the listener, with null and 0.
 */
package unnamed

import com.galvivo.ResultAPI

internal class ShopInfoFailRunnable(val listener: com.galvivo.IAP.IAPShopInfoListener, val result: ResultAPI) : Runnable
{
    override fun run() {
        listener.onIAPShopInfo(result, null, 0)
    }
}
