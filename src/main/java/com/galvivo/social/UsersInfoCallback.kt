/*
 * Handles a finished UsersInfo request: each JSON object in the response's user list becomes a
 * ProfileHive, then the wrapped callback gets the converted result, the request and those
 * profiles.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UsersInfo
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UsersInfoCallback(private val callback: (result: ResultAPI, request: UsersInfo, users: ArrayList<SocialHive.ProfileHive>) -> Unit) :
    (UsersInfo) -> Unit {
    override fun invoke(state: UsersInfo) {
        val users = ArrayList<SocialHive.ProfileHive>()

        /* Работаем со списком профилей */
        state.response.userList?.let { list ->
            for (i in 0 until list.length()) {
                // Entries that are not JSON objects yield null here and are left out.
                list.optJSONObject(i)?.let {
                    users.add(HiveGraph.toProfileHive(it))
                }
            }
        }

        // A missing userList still reaches the callback, as an empty list.
        callback.invoke(HiveGraph.toResultAPI(state.response), state, users)
    }
}
