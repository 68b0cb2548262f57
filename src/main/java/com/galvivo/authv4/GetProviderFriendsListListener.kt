/*
 * Receives a provider's friend-ID list and packs the IDs into comma-joined strings of at most 100
 * IDs each. It stores them in the shared ref, then counts down the latch so a thread awaiting it
 * can read the chunks. An empty list or a failed call is reported to the friends listener straight
 * from here.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch

class GetProviderFriendsListListener(val mUids: Ref.ObjectRef<ArrayList<String>>, val listener: AuthV4.AuthV4ProviderFriendsListener, val providerType: AuthV4.ProviderType, val getProviderFriendsListLatch: CountDownLatch) : AuthV4ProviderAdapter.ProviderFriendsListener {
    override fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?) {
        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "Result Success........... + " + providerUserIdList?.size)
            // Drops any chunks from an earlier call before the new ones are built.
            mUids?.element?.clear()
            if (providerUserIdList?.isNotEmpty() == true) {
                // NOTE: split UID into 100
                val list = ArrayList<String>()
                var index = 0
                var buffer = StringBuffer()
                providerUserIdList.forEachIndexed { i, providerUserId ->
                    buffer.append(providerUserId)
                    // No comma goes after the 100th ID of a chunk or after the last ID. For
                    // example, 250 IDs close chunks at i = 99, 199 and 249, giving three strings
                    // of 100, 100 and 50 IDs.
                    if ((i + 1) % 100 != 0 && i + 1 != providerUserIdList.size) {
                        buffer.append(",")
                    }
                    LoggerImpl.iL(AuthV4.TAG, " check Buffer $buffer")
                    if ((i + 1) % 100 == 0 || i + 1 == providerUserIdList.size) {
                        list.add(buffer.toString())
                        LoggerImpl.iL(AuthV4.TAG, " complete uids $index = ${list.get(index)}")
                        // After the final ID neither index nor buffer moves on, so index always
                        // equals list.size - 1 and the log above reads the chunk just added.
                        if (i + 1 != providerUserIdList.size) {
                            index++
                            buffer = StringBuffer()
                        }
                    }
                }
                mUids.element = list
            } else {
                // NOTE: 친구 목록이 없는 경우...
                LoggerImpl.i(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.")
                val result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[getProviderFriendsList] provider getFriend Friend : 0.")
                // The ref stays cleared here, so anything reading the chunks finds none.
                listener.onGetProviderFriendsList(result, providerType, HashMap())
            }
            // Counted down only after the ref holds the new list, so a thread released by the
            // latch sees every chunk.
            getProviderFriendsListLatch.countDown()
        } else {
            mUids?.element?.clear()
            getProviderFriendsListLatch.countDown()
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.")
            val result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailGetFriendList, "[getProviderFriendsList] provider getFriend Fail.")
            listener.onGetProviderFriendsList(result, providerType, null)
        }
    }

}
