/*
 * Posted to the main looper by notifyRestoreFinish; it passes the result, game products, receipts
 * and tokens to InternalRestoreListener.deliverReceipts.
 */
package unnamed

import com.galvivo.ResultAPI
import com.galvivo.iapv4.MarketProduct

internal class RestoreFinishRunnable(val listener: IAPV2Impl.InternalRestoreListener, val result: ResultAPI, val marketProducts: ArrayList<MarketProduct>?, val gameProducts: ArrayList<com.galvivo.IAP.IAPProduct>?, val receipts: ArrayList<String>?, val purchaseTokens: ArrayList<String>?) : Runnable
{
    override fun run()
    {
        listener.deliverReceipts(result, gameProducts, receipts, purchaseTokens);
    }
}
