/*
 * Continues guest creation. A response holding both public_key and signature becomes a guest
 * generate request that reports to the same listener. A null response, a missing field or an
 * exception while building it reports a guest create error with null data.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class GuestCreateListener(private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        if (responseJsonData == null) {
            // A null response reports a guest creation error to listener.
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, ""), null)
            return
        }
        // The incoming result is ignored; success depends only on the two fields being present and
        // readable.
        var apiResult: ResultAPI? = null
        if (responseJsonData.has("public_key") && responseJsonData.has("signature")) {
            val param = SocialHive.GuestGenerateParam()
            try {
                param.publicKey = responseJsonData.getString("public_key")
                param.signature = responseJsonData.getString("signature")
                SocialHiveImpl.requestGuestGenerate(param, listener)
                // Returning skips the error report below, so the listener hears only from the
                // generate request.
                return
            } catch (e: Exception) {
                e.printStackTrace()
                apiResult = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, "")
            }
        } else {
            apiResult = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, "")
        }
        listener.onComplete(apiResult, null)
    }
}
