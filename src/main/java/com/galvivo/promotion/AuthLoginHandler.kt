/*
 * Turns the end of an auth login view into promotion engagement data and hands it to
 * PromotionImpl, then runs the queued promotion events; a failed login sends an empty JSON object.
 */
package com.galvivo.promotion

import com.galvivo.Auth
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.userengagement.UserEngagementEvent
import util.json.putNullable
import org.json.JSONObject

class AuthLoginHandler : Auth.AuthLoginListener {
    override fun onAuthLogin(result: ResultAPI, loginType: Auth.LoginType?, currentAccount: Auth.Account?, usedAccount: Auth.Account?) {
        val engagementData = JSONObject()
        // Only a successful login adds the login type name and both accounts; a missing type or
        // account is passed to putNullable as null.
        if (result.isSuccess) {
            engagementData.putNullable("loginType", loginType?.name)
            engagementData.putNullable("currentAccount", currentAccount?.toJSON())
            engagementData.putNullable("usedAccount", usedAccount?.toJSON())
        }
        UserEngagementEvent.clearQueryParameters()
        PromotionImpl.onEngagementEnd(result, Promotion.EngagementEventType.AUTH_LOGIN_VIEW, engagementData)
        PromotionImpl.handleEvents()
    }
}
