/*
 * Looks up the uids of a vid list over the signed, encrypted transport of Sha1SignedRequest, and
 * exposes the reply's uid_list once onResponse has run.
 */
package app.net.device

import app.endpoint.EndpointResolver
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import util.json.addKey

/**
 * Login center lookup of the uids of a list of vids (the counterpart of logincenter GetVid).
 */
class UidListRequest : Sha1SignedRequest() {

    lateinit var response: UidListResponse

    init {
        // These keys go into jsonData, after the superclass init has required its five fields in
        // jsonBody.
        addKey(jsonData, RequestKey.KEY_vid)
        addKey(jsonData, RequestKey.KEY_sessionkey)
        addKey(jsonData, RequestKey.KEY_platform)
        addKey(jsonData, RequestKey.KEY_vid_list)
    }

    override fun buildRequest(): Request {
        // The URL has to be in place before super.buildRequest, which encrypts the body and builds
        // the request.
        request.url = EndpointResolver.LoginApiHosts.getUidPath
        return super.buildRequest()
    }

    override fun onResponse(coreResponse: Response) {
        // response is lateinit, so reading it before this callback throws
        // UninitializedPropertyAccessException.
        response = UidListResponse(coreResponse)
    }

    class UidListResponse(coreResponse: Response) : BlockResponse(coreResponse) {

        /** The uids in the order of the vids asked for. */
        val uidList = ArrayList<String>()

        val ids: ArrayList<String>
            get() = uidList

        val message: String
            get() = errorMessage

        init {
            // Runs after BlockResponse's init, so isSuccess already reflects errno 0 and json is
            // the decrypted body; a missing uid_list leaves the list empty, and numeric entries
            // are added as their text.
            if (isSuccess) {
                try {
                    json.optJSONArray("uid_list")?.let { array ->
                        for (i in 0 until array.length()) uidList.add(array.optString(i))
                    }
                } catch (ex: Exception) {
                    Logger.logHiveProtocol(ex.toString(), Logger.LogType.Warning)
                    errorCode = -1
                    errorMessage = "[Exception] $ex"
                }
            }
        }
    }
}
