/*
 * Turns a finished Users request into a call of the wrapped callback with the converted result,
 * the request itself and a list of ProfileHive objects built from the response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.Users
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UsersCallback(private val callback: (result: ResultAPI, request: Users, users: ArrayList<SocialHive.ProfileHive>) -> Unit) :
    (Users) -> Unit {
    override fun invoke(state: Users) {
        val user = ArrayList<SocialHive.ProfileHive>()

        /* Работаем со списком профилей */
        state.response.userList?.let { list ->
            for (i in 0 until list.length()) {
                // optJSONObject gives null for entries that are not JSON objects, so those are
                // skipped and the list can be shorter than length().
                list.optJSONObject(i)?.let {
                    user.add(HiveGraph.toProfileHive(it))
                }
            }
        }

        // Runs even when userList is null, in which case the profile list is empty.
        callback.invoke(HiveGraph.toResultAPI(state.response), state, user)
    }
}
