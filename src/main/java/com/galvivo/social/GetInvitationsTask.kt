/*
 * Sends a FriendBlockedApi request with an optional limit and the default cookies, then passes the
 * converted ResultAPI and the response's whole JSON to the callback. Unlike the INVITED branch of
 * GetFriendsTask, it sets no vid type and parses no profiles.
 */
package com.galvivo.social

import app.friend.FriendBlockedApi
import app.hive.RequestKey
import com.prilerex.hiveprotocol.Protocol
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONException
import org.json.JSONObject

internal class GetInvitationsTask(
    private val getFriendsParam: SocialHive.GetFriendsParam?,
    private val callback: ((ResultAPI, JSONObject) -> Unit)
) : Runnable {

    override fun run() {
        var resultJson = JSONObject()
        val api = Protocol { FriendBlockedApi::class.java.newInstance() }
        getFriendsParam?.let {
            // A negative limit is sent as 50.
            api.putParamByName("limit", if (it.limit < 0) 50 else it.limit)
        }
        try {
            api.putParam(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val response: FriendBlockedApi.FriendBlockedResponse = api.execute().response
        val friendResult = HiveGraph.toResultAPI(response)
        resultJson = response.json
        callback(friendResult, resultJson)
    }
}
