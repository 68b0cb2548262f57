/*
 * Requests the vid list for a set of uids from the login API host. Construction registers the
 * keys, buildRequest sets the vid path before the signed superclass builds the request, and
 * onResponse wraps the reply in VidListResponse, which reads vid_list only on success.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.device.Sha1SignedRequest
import util.json.addKey

class GetVid : Sha1SignedRequest() {

    lateinit var response: VidListResponse

    init {
        addKey(jsonData, RequestKey.KEY_vid)
        addKey(jsonData, RequestKey.KEY_sessionkey)
        addKey(jsonData, RequestKey.KEY_platform)
        addKey(jsonData, RequestKey.KEY_uid_list)
    }

    override fun buildRequest(): Request {
        request.url = EndpointResolver.LoginApiHosts.getVidPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        response = VidListResponse(coreResponse)
    }

    class VidListResponse : BlockResponse {

        val vids = ArrayList<String>()

        constructor(coreResponse: Response) : super(coreResponse) {
            if (!isSuccess) return
            try {
                val array = json.optJSONArray("vid_list") ?: return
                val count = array.length()
                // Needed because the do-while body runs before its test: with an empty array it
                // would add the empty string optString returns for index 0. For ["a","b"], count
                // is 2 and idx takes 0 then 1.
                if (count <= 0) return

                var idx = 0
                do {
                    vids.add(array.optString(idx))
                    idx++
                } while (idx < count)

            } catch (ex: Exception) {
                Logger.logHiveProtocol(ex.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMessage = "[Exception] $ex"
            }
        }
    }
}
