/*
 * Adapts a badge-count callback to SocialBadgeListener. On success the incoming result and badge
 * pass through unchanged. On failure the result becomes a SocialHIVEResponseFailGetBadgeInfo code
 * and the badge becomes null.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.galvivo.ResultAPI
import com.galvivo.SocialHive.SocialBadge
import com.galvivo.SocialHive.SocialBadgeListener


class BadgeInfoListener(private val listener: SocialBadgeListener): Function3<ResultAPI, MessageNotiCount, SocialBadge, Unit> {
    override fun invoke(resultApi: ResultAPI, count: MessageNotiCount, badge: SocialBadge) {
        var rlt = resultApi
        var bg: SocialBadge? = badge

        if (!resultApi.isSuccess) {
            rlt = ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetBadgeInfo, "")
            bg = null
        }

        listener.onSocialBadge(rlt, bg)
    }
}
