/*
 * Fetches one friend list and hands it to the callback as ProfileHive objects. run picks one of
 * seven friend APIs from friendType and isV2Request. It adds the account's vid type and a cookies
 * JSON built from HiveGraph's default data, executes the request, and turns the typed response
 * into a ResultAPI plus a JSON array. Each object in that array becomes a ProfileHive whose
 * missing gameFriend flag is set from whether IN_GAME was asked for. When run completes, the
 * callback is called once, on the thread that ran it.
 */
package com.galvivo.social

import app.hive.RequestKey
import app.friend.FriendBlockedApi
import app.friend.FriendListApi
import app.friend.FriendOnlineApi
import app.friend.FriendPendingApi
import app.friend.FriendRecommendApi
import app.friend.FriendSearchApi
import app.friend.FriendSentApi
import com.prilerex.hiveprotocol.Protocol
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.authv4.AuthV4Impl
import org.json.JSONException
import org.json.JSONObject

internal class GetFriendsTask(
    private val friendType: SocialHive.FriendType,
    private val isV2Request: Boolean,
    private val getFriendsParam: SocialHive.GetFriendsParam?,
    private val callback: ((ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit)
) : Runnable {

    override fun run() {
        val outPut = ArrayList<SocialHive.ProfileHive>()
        // The when yields a (ResultAPI, friendList) pair and is used as an expression, so all
        // FriendType values must stay covered; a new enum value without a branch stops compilation
        // here.
        val (friendResult, friendList) = when (friendType) {
            SocialHive.FriendType.ALL_GAME -> {
                // With isV2Request false, ALL_GAME uses FriendListApi, and with it true,
                // FriendPendingApi; IN_GAME and OUT_GAME split the same way below.
                if (!isV2Request) {
                    val api = Protocol { FriendListApi::class.java.newInstance() }
                    api.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
                    // JSONObject throws JSONException on malformed default data; here and in every
                    // branch below the catch only prints it, and the request goes out without this
                    // cookies entry.
                    try {
                        api.putParam(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // The typed response feeds both the ResultAPI conversion and friendList, which
                    // may be null.
                    val response: FriendListApi.FriendListResponse = api.execute().response
                    Pair(HiveGraph.toResultAPI(response), response.friendList)
                } else {
                    val api = Protocol { FriendPendingApi::class.java.newInstance() }
                    api.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
                    try {
                        api.putParam(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val response: FriendPendingApi.FriendPendingResponse = api.execute().response
                    Pair(HiveGraph.toResultAPI(response), response.friendList)
                }
            }
            SocialHive.FriendType.IN_GAME -> {
                if (!isV2Request) {
                    val api = Protocol { FriendSentApi::class.java.newInstance() }
                    api.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
                    try {
                        api.putParam(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val response: FriendSentApi.FriendSentResponse = api.execute().response
                    Pair(HiveGraph.toResultAPI(response), response.friendList)
                } else {
                    val api = Protocol { FriendRecommendApi::class.java.newInstance() }
                    api.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
                    try {
                        api.putParam(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val response: FriendRecommendApi.FriendRecommendResponse = api.execute().response
                    Pair(HiveGraph.toResultAPI(response), response.friendList)
                }
            }

            SocialHive.FriendType.OUT_GAME -> {
                if (!isV2Request) {
                    val api = Protocol { FriendOnlineApi::class.java.newInstance() }
                    api.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
                    try {
                        api.putParam(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val response: FriendOnlineApi.FriendOnlineResponse = api.execute().response
                    Pair(HiveGraph.toResultAPI(response), response.friendList)
                } else {
                    val api = Protocol { FriendSearchApi::class.java.newInstance() }
                    api.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
                    try {
                        api.putParam(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    val response: FriendSearchApi.FriendSearchResponse = api.execute().response
                    Pair(HiveGraph.toResultAPI(response), response.friendList)
                }
            }

            // INVITED is the only branch that ignores isV2Request and the only one that reads
            // getFriendsParam.
            SocialHive.FriendType.INVITED -> {
                val api = Protocol { FriendBlockedApi::class.java.newInstance() }
                getFriendsParam?.let {
                    // Negative limits are replaced: -1 sends 50, 0 sends 0, 20 sends 20; a null
                    // getFriendsParam adds no limit at all.
                    api.putParamByName("limit", if (it.limit < 0) 50 else it.limit)
                }
                api.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
                try {
                    api.putParam(RequestKey.KEY_cookies, JSONObject(HiveGraph.getDefaultData()))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val response: FriendBlockedApi.FriendBlockedResponse = api.execute().response
                Pair(HiveGraph.toResultAPI(response), response.friendList)
            }
        }
        // A null list skips conversion, so the callback gets the ResultAPI with an empty output.
        if (friendList != null) {
            // Only IN_GAME yields true, so ALL_GAME, OUT_GAME and INVITED fill missing flags with
            // false.
            val inGame = (friendType == SocialHive.FriendType.IN_GAME)
            for (i in 0 until friendList.length()) {
                // optJSONObject returns null for entries that are not objects, and those are
                // dropped: a three-element array whose index 1 is a string gives two profiles.
                friendList.optJSONObject(i)?.let { json ->
                    val profileHive = HiveGraph.toProfileHive(json)
                    // A non-null gameFriend from the converted profile is kept; only null is
                    // overwritten.
                    if (profileHive.gameFriend == null) {
                        profileHive.gameFriend = inGame
                    }
                    outPut.add(profileHive)
                }
            }
        }
        // The callback receives the ResultAPI even on failure, so callers must check it rather
        // than read an empty list as success.
        callback(friendResult, outPut)

    }
}
