/*
 * Looks up users by a uid list on the profile host and keeps the reply's data array. uid_list is
 * registered as required when the object is constructed, ahead of buildRequest, which adds common
 * fields and serializes jsonData.
 */
package com.prilerex.hiveprotocol.socialapi

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import lib.json.addRequiredKey
import org.json.JSONArray

/**
* =================================================================================================
* PROFILE GET USER
* =================================================================================================
*/
class ProfileGetUser : SocialApi() {
    lateinit var response: ProfileGetUserResponse
    class ProfileGetUserResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {
        /**
         * Stays -1 unless result_code reads as 0. optInt also returns 0 for a missing key, so a
         * reply without result_code passes the check and sets this to 0.
         */
        var resultCode = -1
        var data: JSONArray? = null

        init {
            // This gate uses result_code, independent of the error_code-based isSuccess from the
            // base class.
            if (json!!.optInt("result_code") == 0) {
                try {
                    data = json!!.optJSONArray("data")
                    resultCode = json!!.optInt("result_code")
                } catch (e: Exception) {
                    Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMessage = "[Exception] $e"
                }
            }
        }
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.ProfileApiHosts.getUserPath
        return super.buildRequest()
    }

    init {
        jsonData!!.addRequiredKey(RequestKey.KEY_uid_list)
    }
    override fun onResponse(coreResponse: Response) {
        response = ProfileGetUserResponse(coreResponse)
    }
}
