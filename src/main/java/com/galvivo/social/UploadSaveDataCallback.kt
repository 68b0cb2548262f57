/*
 * Adapts a save-data upload's completion into an AsyncRequestListener call. On failure the result
 * becomes a fixed upload network error with an empty message, but the response JSON is still
 * passed along.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.SaveDataUpload
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UploadSaveDataCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, SaveDataUpload, Unit> {

    override fun invoke(resultApi: ResultAPI, saveDataUpload: SaveDataUpload) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> saveDataUpload.response.json
                else -> {
                    // This replaces the original result, discarding its code and message.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSaveDataUpload, "")
                    saveDataUpload.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
