/*
 * Reports a timeout for every requested market ID at once, building one TIMEOUT result per ID and
 * passing that list with the original IDs to the listener.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4.IAPV4TransactionMultiFinishListener
import com.galvivo.ResultAPI

internal class TransactionMultiFinishTimeout(private val marketPidList:ArrayList<String>, private val listener: IAPV4TransactionMultiFinishListener) : Runnable {
    override fun run() {
        val resultAPIList = arrayListOf<ResultAPI>()

        marketPidList.forEach { _ ->
            resultAPIList.add(ResultAPI(ResultAPI.TIMEOUT, ResultAPI.Code.IAPV4ResponseError))
        }

        listener.onIAPV4TransactionMultiFinish(resultAPIList, marketPidList)
    }
}
