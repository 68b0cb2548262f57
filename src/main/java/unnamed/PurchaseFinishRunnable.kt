/*
 * Posted by notifyPurchaseFinish; it hands the receipt listener, if one is set, an IAPReceipt of
 * product, pid and additionalInfo.
 */
package unnamed

import com.galvivo.ResultAPI

internal class PurchaseFinishRunnable(val listener: IAPV2Impl.InternalPurchaseListener, val result: ResultAPI, val product: com.galvivo.IAP.IAPProduct?, val pid: String?) : Runnable
{
    override fun run()
    {
        val receipt = com.galvivo.IAP.IAPReceipt(product, pid, listener.additionalInfo)
        listener.receiptListener?.onIAPPurchaseReceipt(result, receipt);
    }
}
