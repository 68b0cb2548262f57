package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class MessageNotiCountCallback(
    private val callback: ((ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit)
) : Function1<MessageNotiCount, Unit> {

    /**
     * Only messageCount is copied into the badge; other SocialBadge fields keep their constructor
     * defaults.
     */
    override fun invoke(it: MessageNotiCount) {
        val ret = SocialHive.SocialBadge()
        ret.messageCount = it.response.messageCount
        callback(HiveGraph.toResultAPI(it.response), it, ret)
    }
}
