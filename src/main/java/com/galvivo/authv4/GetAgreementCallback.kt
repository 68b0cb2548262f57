/*
 * Turns a finished GetAgreement request into a ResultAPI plus a maintenance list and passes both,
 * with the request, to the caller's callback. The list is parsed only when the converted result is
 * a success, so a failed response arrives with an empty list.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetAgreement
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class GetAgreementCallback(private val callback: ((ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit)): Function1<GetAgreement, Unit> {
    override fun invoke(request: GetAgreement) {
        var resultAPI = AuthV4Network.toResultAPI(request.response)
        // Starts empty so the callback gets a list, not null, even on failure.
        var maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo> = ArrayList()
        if (resultAPI.isSuccess) {
            // A null maintenance list keeps the result a success. A parse exception turns it into
            // AuthV4InvalidResponseData with the list left empty.
            try {
                request.response.maintenance?.let {
                    maintenanceInfoList = AuthV4Network.getMaintenanceInfoList(request.response, it)
                }
            } catch (ex: Exception) {
                val message = "[AuthV4Network] getAgreement response Exception: $ex, \n${request.response}"
                LoggerImpl.w(message)
                // Replaces the converted result; the message carries the exception text and the
                // raw response.
                resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild GetAgreement data: $message")
            }
        }
        callback.invoke(resultAPI, request, maintenanceInfoList)
    }
}
