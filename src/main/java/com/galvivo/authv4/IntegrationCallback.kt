/*
 * Converts an Integration response into a ResultAPI plus a list of maintenance info, then invokes
 * the callback. Only a successful response is parsed for maintenance entries; a non-success result
 * keeps the empty list. If building the list throws, the result becomes an invalid-response-data
 * failure and the list stays empty.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

internal class IntegrationCallback(private val callback: (ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) : Function1<Integration, Unit> {

    override fun invoke(it: Integration) {
        var resultAPI = AuthV4Network.toResultAPI(it.response)
        var gameSupportse = arrayListOf<AuthV4.AuthV4MaintenanceInfo>()
        if (resultAPI.isSuccess) {
            try {
                // getMaintenanceInfoList builds the list from both the response and this array,
                // and its result replaces the empty default.
                val data = it.response.maintenance
                // A null maintenance list keeps the result successful with an empty list.
                data?.let { array ->
                    gameSupportse = AuthV4Network.getMaintenanceInfoList(it.response, array)
                }
            } catch (e: Exception) {
                val message =
                    "[AuthV4Network] getAgreement response Exception: $e, \n${it.response}"
                LoggerImpl.w(message)
                resultAPI =
                    ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4InvalidResponseData,
                        "invaild GetAgreement data: $message"
                    )
            }
        }
        callback(resultAPI, it, gameSupportse)
    }
}
