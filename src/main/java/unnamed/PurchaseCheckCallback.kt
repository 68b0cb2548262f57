/*
 * Continues IAPV2Impl.purchase after the server purchase check. On success it looks in
 * TransactionInfo for a stored transaction on the same market that matches pid. If none is found
 * the selected provider runs the purchase; otherwise the caller gets NEED_RESTORE. A failed check
 * returns the request's ResultAPI through replyPurchase.
 */
package unnamed

import com.prilerex.hiveprotocol.iapv2.PurchaseCheck
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class PurchaseCheckCallback(val pid: String, val listener: IAPV2Impl.InternalPurchaseListener) : (ResultAPI, PurchaseCheck) -> Unit
{
    override fun invoke(resultAPI: ResultAPI, purchaseCheck: PurchaseCheck)
    {
        LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: $resultAPI");

        val resultAPIInfo = purchaseCheck.response
        // Success is read from purchaseCheck.response rather than the resultAPI argument.
        if (resultAPIInfo.isSuccess) {
            // With orderId null, this probe equals any stored entry on the same market whose
            // orderId is null or whose productId is pid: (2, "o1", "p1") matches pid "p1", (2,
            // "o1", "p2") does not.
            val transaction = IAPV2Impl.TransactionInfo.Transaction().apply {
                marketId = IAPV2Impl.selectedMarket
                orderId = null
                productId = pid
            }
            // Reloads from Property when the list is empty, so persisted transactions are seen.
            if (IAPV2Impl.TransactionInfo.transactions.isEmpty()) {
                IAPV2Impl.TransactionInfo.loadTransactions()
            }
            val isExistSimilarTransaction = IAPV2Impl.TransactionInfo.transactions.contains(transaction)

            if (!isExistSimilarTransaction) {
                IAPV2Impl.marketProviders[IAPV2Impl.selectedMarket].purchase(pid, listener)
            } else {
                val transactionMarket = when (IAPV2Impl.selectedMarket) {
                    1 -> IAP.IAPType.APPLE_APPSTORE
                    2 -> IAP.IAPType.GOOGLE_PLAYSTORE
                    3 -> IAP.IAPType.HIVE_LEBI
                    else -> null
                }
                LoggerImpl.i("[HiveIAP] purchase transaction market id: $transactionMarket")
                IAPV2Impl.replyPurchase(ResultAPI(ResultAPI.NEED_RESTORE, ResultAPI.Code.IAPNeedRestore,
                    "[HiveIAP] purchase need restore, market id: $transactionMarket"),
                    null, listener)
            }
        } else {
            LoggerImpl.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: $resultAPI");

            IAPV2Impl.replyPurchase(resultAPI, null, listener)
        }
    }
}
