/*
 * Passes a save-data delete response to the listener. On success the given result is kept; on
 * failure it is replaced by the save-data-delete network error code with an empty message. In both
 * cases the JSON of deleteConnection.response is delivered.
 */
package com.galvivo.social

import app.endpoint.JsonResponse
import com.prilerex.hiveprotocol.socialapi.SaveDataDelete
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

class RequestDeleteSaveDataResult(private val listener: SocialHive.AsyncRequestListener)
    : Function2<ResultAPI, SaveDataDelete, Unit> {

    override fun invoke(resultApi: ResultAPI, deleteConnection: SaveDataDelete) {
        val result: ResultAPI
        val jsonResponse: JsonResponse

        if (resultApi.isSuccess) {
            result = resultApi
            jsonResponse = deleteConnection.response
        } else {
            result = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSaveDataDelete, "")
            jsonResponse = deleteConnection.response
        }

        listener.onComplete(result, jsonResponse.json)
    }
}
