/*
 * Builds and sends the coupon-consumption request. A ConsumeCoupon protocol is filled with the
 * account's identifiers when present, along with server, language, coupon, platform, app and
 * device values. It is then sent asynchronously, and the completed protocol is handed to the
 * callback for UserEngagementCoupon.consume to interpret.
 */
package com.galvivo.userengagement

import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.userengagement.ConsumeCoupon
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionImpl

import app.hive.RequestKey

import hive.json.putKey

import org.json.JSONObject

internal object UserEngagementNetwork {
    fun consumeCoupon(couponCode: String, callback: (ConsumeCoupon) -> Unit) {
        val protocol = Protocol(
            { ConsumeCoupon::class.java.newInstance() }
        )
        val accountV4 = AuthV4Impl.accountV4
        val vid = accountV4.vid
        // The vid and its type are sent together, and a missing vid type defaults to "v1".
        if (vid != null) {
            protocol.putParam(RequestKey.KEY_k, vid)
            protocol.putParam(RequestKey.KEY_vid_type, accountV4.vidType ?: "v1")
        }

        val uid = accountV4.uid
        if (uid != null)
            protocol.putParam(RequestKey.KEY_h, uid)
        val userInfo = JSONObject()
        userInfo.apply {
            // Falls back to "ko" when the server id is blank.
            this.putKey(RequestKey.KEY_server, ConfigurationImpl.serverId.takeIf { it.isNotBlank() } ?: "ko")
        }
        // Server info is sent as a serialized JSON object under the etc key rather than as a
        // separate parameter.
        protocol.putParam(RequestKey.KEY_etc, userInfo.toString())

        protocol.apply {
            this.putParam(RequestKey.KEY_lang, ConfigurationImpl.hiveLanguage)
            this.putParam(RequestKey.KEY_coupon, couponCode)
            this.putParam(RequestKey.KEY_platform, UserEngagementCoupon.PlatformType.K.value)
            this.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
            this.putParam(RequestKey.KEY_did, Property.INSTANCE.getValue(AuthKeys.DID))
            this.putParam(RequestKey.KEY_additionalinfo, PromotionImpl.additionalInfo)
            // A current timestamp is attached as the dummy value, so each request carries
            // different parameters.
            this.putParam(RequestKey.KEY_dummy, System.currentTimeMillis().toString())
            this.requestAsyncDefault { callback.invoke(it) }
        }
    }
}
