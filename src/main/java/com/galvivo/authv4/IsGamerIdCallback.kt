package com.galvivo.authv4

import com.prilerex.hiveprotocol.authv4.IsGamerId
import com.galvivo.ResultAPI

internal class IsGamerIdCallback(private val callback: (ResultAPI, Boolean, String, String) -> Unit): (IsGamerId) -> Unit {
    override fun invoke(it: IsGamerId) {
        var resultApi = AuthV4Network.toResultAPI(it.response)
        var done = false

        if (it.response.response.result.isSuccess && it.response.isSuccess) {
            // A successful reply with a blank signature or url is reported as invalid response
            // data, and done stays false.
            if (!it.response.signature.isBlank() && !it.response.url.isBlank()) {
                done = true
            } else {
                resultApi = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
            }
        }

        callback(resultApi, done, it.response.signature, it.response.url)
    }
}
