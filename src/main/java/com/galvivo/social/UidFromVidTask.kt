/*
 * Runs one blocking LoginCenter.getVid call for the whole uid list and calls the listener once.
 * The listener gets either the vids with a Success result, or null with a failure that names the
 * step that failed.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.logincenter.GetVid
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

/**
 * Looks up the VIDs of the given UIDs and reports them to the listener.
 */
class UidFromVidTask(private val uidList: ArrayList<String>, private val listener: SocialHive.GetVidListener)
    : Runnable {

    override fun run() {
        val returnList = ArrayList<String>()
        val result: ResultAPI

        // An empty list is rejected before any network call, as an invalid parameter.
        if (!uidList.isEmpty()) {
            val response = AuthNetwork.LoginCenter.getVid(uidList).execute() as GetVid
            if (response.response.isSuccess) {
                // The vid count must equal the uid count; for example, three uids with two vids
                // fails with "invalid vid included". Otherwise the vids are copied in the order
                // the server returns them.
                if (uidList.size == response.response.vids.size) {
                    for (vid in response.response.vids) {
                        returnList.add(vid)
                    }
                    listener.onComplete(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success), returnList)
                    return
                } else {
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFail,
                            "invalid vid included")
                }
            } else {
                // A failed server response is reported as INVALID_PARAM, the same kind as an empty
                // list, not as RESPONSE_FAIL.
                result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFail,
                        "getVid response fail")
            }
        } else {
            result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFail
                    , "invalid uid list")
        }
        listener.onComplete(result, null)
    }
}
