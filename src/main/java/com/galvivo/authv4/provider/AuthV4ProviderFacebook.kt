/*
 * Connects the Facebook social SDK wrapper to the AuthV4 provider interface. login fetches the
 * user's own profile, stores its uid in myProviderInfo and caches the profile. getProfile later
 * copies that cached profile into userName and userProfileImage before passing control to the base
 * class, so both stay null until a login succeeds. SDK result codes are rewritten into AuthV4
 * codes. isLogIn and userToken are read live from the SDK, and every listener reply is sent to the
 * main thread.
 */
package com.galvivo.authv4.provider

import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.social.SocialFacebookImpl

object AuthV4ProviderFacebook : AuthV4ProviderAdapter(AuthV4.ProviderType.FACEBOOK) {
    /**
     * Only a successful single-profile login sets this, and logout leaves it in place.
     */
    private var profileFacebook: SocialFacebook.ProfileFacebook? = null
    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login")
        SocialFacebookImpl.getInstance().getMyProfile(object : SocialFacebook.ProfileListener {
            override fun onProfile(result: ResultAPI, profileFacebooks: MutableList<SocialFacebook.ProfileFacebook>?) {
                LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login" + result)
                var result = result
                if (result.isSuccess && profileFacebooks != null) {
                    // A response is accepted only if it holds exactly one profile, so zero or
                    // several profiles leave the provider state unchanged.
                    if (!profileFacebooks.isEmpty() && profileFacebooks.size == 1) {
                        val profileFacebook = profileFacebooks[0]
                        myProviderInfo.providerUserId = profileFacebook.uid
                        isLogIn = true
                        this@AuthV4ProviderFacebook.profileFacebook = profileFacebook
                    }
                    // This tests the stored id, so a success whose profile uid is empty becomes
                    // RESPONSE_FAIL with AuthV4FacebookInvalidResponseData.
                    if (TextUtils.isEmpty(myProviderInfo.providerUserId)) {
                        result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4FacebookInvalidResponseData,
                            "facebook profile uid is empty."
                        )
                    }
                } else {
                    // Get-profile errors keep the SDK's message, and cancellation becomes CANCELED
                    // with AuthV4FacebookCancel. Any other code passes through unchanged.
                    when (result.code) {
                        ResultAPI.Code.SocialFacebookResponseFailGetProfile -> result = ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4FacebookResponseError,
                            result.errorMessage
                        )
                        ResultAPI.Code.SocialFacebookCancelGetProfile -> result = ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.AuthV4FacebookCancel,
                            "Login is canceled!"
                        )
                        else -> {
                        }
                    }
                }
                LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] providerInfo: $myProviderInfo")
                toMainThread(result,listener)
            }
        })
    }

    public override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] getFriends")
        SocialFacebookImpl.getInstance().getFriends(object : SocialFacebook.ProfileListener {
            override fun onProfile(result: ResultAPI, profileFacebooks: MutableList<SocialFacebook.ProfileFacebook>) {
                var result = result
                // On success uids is non-null even when there are zero friends, and it is null
                // only on failure.
                val uids: ArrayList<String>? = if (result.isSuccess) {
                    val uids = ArrayList<String>()
                    if (profileFacebooks.size > 0) {
                        for (profile in profileFacebooks) {
                            uids.add(profile.uid)
                        }
                        // A default ResultAPI replaces the SDK result, which drops any message the
                        // SDK attached.
                        result = ResultAPI()
                    } else {
                        LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Friend : 0.")
                        result = ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "[Provider Facebook] getFriends Friend : 0."
                        )
                    }
                    uids
                } else {
                    LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Fail.")
                    result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4FacebookResponseFailGetFriends,
                        "[Provider Facebook] getFriends Fail."
                    )
                    null
                }
                // Posted so the listener runs on the main thread, whatever thread the SDK callback
                // used.
                mainThreadHandler.post(object : Runnable {
                    override fun run() {
                        listener.onProviderFriendsListener(result, uids)
                    }
                })
            }
        })
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Logout")
        SocialFacebookImpl.getInstance().disconnect()
        // Clearing the id means the empty-uid check in a later login starts from scratch.
        myProviderInfo.providerUserId = ""
        isLogIn = false
        toMainThread(ResultAPI(),listener)
    }
    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // When true, it only disconnects the SDK and returns without calling the listener or
        // clearing the stored id. Otherwise it runs the full logout.
        if(bRemoveProviderAlso)
            SocialFacebookImpl.getInstance().disconnect()
        else
            logout(listener)
    }

    override var userToken: String? = null
        get() {
        // Each read refreshes the field from the SDK access token, so a value assigned through the
        // setter lasts only until the next read.
        field = SocialFacebookImpl.getInstance().accessToken
        return field
    }
        set(userToken) {
        field = userToken
    }

    override var isLogIn: Boolean = false
        get() {
        // Each read also refreshes this from the SDK connection state, so the true set in login
        // and the false set in logout are replaced by whatever the SDK reports.
        field = SocialFacebookImpl.getInstance().isConnected
        return field
    }
        set(isLogIn) {
        field = isLogIn
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG,"[Provider $idpType] getProfile.")
        // This is null until a login has cached a profile.
        userProfileImage = profileFacebook?.profileImageUrl
        userName = profileFacebook?.username
        super.getProfile(listener)
    }
}
