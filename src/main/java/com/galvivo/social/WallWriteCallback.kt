/*
 * Wall-write callbacks: one converts the finished request's response into a ResultAPI, and the
 * other hands a result and the response JSON to an AsyncRequestListener.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class WallWriteCallback(private val callback: (result: ResultAPI, request: WallWrite) -> Unit) :
    (WallWrite) -> Unit {
    override fun invoke(state: WallWrite) {
        callback.invoke(HiveGraph.toResultAPI(state.response), state)
    }
}

class RequestWallWriteCallback(
    val listener: SocialHive.AsyncRequestListener
) : (ResultAPI, WallWrite) -> Unit {

    override fun invoke(resultApi: ResultAPI, wallWrite: WallWrite) {
        // Any unsuccessful result is replaced by the wall-write network error code with an empty
        // message; the raw response JSON is passed either way.
        listener.onComplete(
            if( resultApi.isSuccess )
                resultApi
            else
                ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorWallWrite, "")
            ,wallWrite.response.json
        )
    }

}
