/*
 * Finishes a list of purchase transactions one at a time through the selected market's
 * transactionFinish, blocking the calling thread on a latch after each call until its listener
 * fires. Results and market IDs are appended in completion order, and the multi-finish listener
 * receives both lists after the last ID is handled.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4TransactionFinishListener
import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

internal class TransactionMultiFinishTask(private val marketPidList:ArrayList<String>, private val listener: IAPV4TransactionMultiFinishListener) : Callable<Void?> {
    var resultAPIList = arrayListOf<ResultAPI>()
    var resultMarketPidList = arrayListOf<String>()

    override fun call(): Void? {
        // Finish each transaction one after another, waiting for every callback
        marketPidList.forEach { purchaseID ->
            val latch = CountDownLatch(1)
            (IAPV4Impl.markets[IAPV4Impl.selectedMarket] as BaseMarketAPI).transactionFinish(purchaseID, object : IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                    resultAPIList.add(result)
                    resultMarketPidList.add(marketPid)
                    latch.countDown()
                }
            })

            try {
                latch.await()
            } catch (e: Exception) {
                // An interrupted wait adds a failure result with no matching market ID, so the two
                // lists can differ in length.
                resultAPIList.add(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError))
            }
        }

        listener.onIAPV4TransactionMultiFinish(resultAPIList, resultMarketPidList)

        return null
    }
}
