/*
 * Resolves message recipients, then sends the message. If uid is blank, the comma-separated vids
 * are resolved to uids, first from HiveUserCache and then from the login center for the rest. The
 * joined uids are written back into messageContent before HiveGraph.messageWrite runs with a
 * SendMessageCallback. Each failure reports through the listener and returns.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

class SendMessageRunnable(private val messageContent: SocialHive.MessageContent, private val listener: SocialHive.SendMessageListener): Runnable
{
    override fun run() {
        // uid가 없으면 vid로 캐시와 서버에 질의해서 해당 uid list를 가져온다.
        if (messageContent.uid.isBlank()) {

            // Neither uid nor vid is set, so the call fails at once as an invalid parameter.
            if (messageContent.vid.isBlank()) {
                val resultAPI = ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.SocialHIVEInvalidParamSendMessage,
                    "uid or vid must input."
                )
                listener.onSendMessage(resultAPI)
                return
            }

            // Example: vid "a,b,c" gives the mutable list [a, b, c]; cache hits are removed below,
            // so only misses reach the server.
            val vidList = ArrayList(messageContent.vid.split(","))
            val uidList = mutableListOf<String>()

            // 캐시에 있는 vid는 서버 질의 목록에서 제외한다.
            for (vid in vidList.toList()) {
                // The loop walks a copy, so vids can be removed from vidList safely during
                // iteration. A cached profile with a null uid still adds an empty string.
                val current = HiveUserCache.getProfileByVID(vid) ?: continue
                vidList.remove(vid)
                uidList.add(current.uid ?: "")
            }

            if (vidList.isNotEmpty()) {
                val response = AuthNetwork.LoginCenter.getUid(vidList).execute()

                if (!response.response.isSuccess) {
                    ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, "").let {
                        listener.onSendMessage(it)
                        return
                    }
                }
                else {
                    // Server uids are kept only when their count equals the vids sent. On a
                    // mismatch they are dropped and only cached uids remain.
                    if (vidList.size == response.response.uidList.size) {
                        uidList.addAll(response.response.uidList)
                    }
                }
            }

            // Cached uids come first, then server uids. If nothing resolved, this is an empty
            // string, which the blank check below rejects.
            messageContent.uid = uidList.joinToString(",")
        }

        //uid 가 없는 경우

        if (messageContent.uid.isBlank()) {
            listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"))
        }
        else {
            HiveGraph.messageWrite(messageContent, false,  SendMessageCallback(listener))
        }
    }
}
