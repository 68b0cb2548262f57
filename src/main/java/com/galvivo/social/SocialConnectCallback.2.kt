package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import kotlin.jvm.functions.Function2

internal class SocialConnectCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, SocialConnect, Unit> {

    override fun invoke(resultApi: ResultAPI, socialConnect: SocialConnect) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> socialConnect.response.json
                else -> {
                    // Failures here use the guest-login error code with an empty message, while
                    // the response JSON is still forwarded.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, "")
                    socialConnect.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
