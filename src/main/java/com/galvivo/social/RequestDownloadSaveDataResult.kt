/*
 * Passes a save-data download response to the listener. On success the given result is kept; on
 * failure it is replaced by the save-data-download network error code with an empty message. In
 * both cases the JSON of downloadConnection.response is still delivered.
 */
package com.galvivo.social

import app.endpoint.JsonResponse
import com.prilerex.hiveprotocol.socialapi.SaveDataDownload
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

class RequestDownloadSaveDataResult (private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, SaveDataDownload, Unit> {

    override fun invoke(resultApi: ResultAPI, downloadConnection: SaveDataDownload) {
        val result: ResultAPI
        val jsonResponse: JsonResponse

        if (resultApi.isSuccess) {
            result = resultApi
            jsonResponse = downloadConnection.response
        } else {
            result = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSaveDataDownload, "")
            jsonResponse = downloadConnection.response
        }

        listener.onComplete(result, jsonResponse.json)
    }
}
