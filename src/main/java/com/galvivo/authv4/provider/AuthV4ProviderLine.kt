/*
 * Signs a user in through LINE and keeps the resulting token, user ID and profile on this provider
 * object. login first makes two calls on the LINE API client from a background thread and, if both
 * report success, reports success at once. Otherwise it launches the LINE login activity, whose
 * result comes back through onResult and goes to the listener that login saved. The channel ID
 * from the provider JSON gates every login and is built into the lazily created client. Logout
 * clears the same shared state that login and onResult fill.
 */
package com.galvivo.authv4.provider

import android.content.Intent

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginResult

import java.security.SecureRandom
import java.util.Arrays

import m.g.b.e
import m.g.b.k_2

object AuthV4ProviderLine: AuthV4ProviderAdapter(AuthV4.ProviderType.LINE) {
    private val KEY_channelId = "@channelId"

    /**
     * Read once on first use and defaults to an empty string when the key is absent. The first
     * read also copies the value into providerAppId, so touching this property has that side
     * effect.
     */
    private val CHANNEL_ID by lazy {
        providerJsonObject.optString(KEY_channelId,"").apply{
            myProviderInfo.providerAppId = this
        }
    }

    /**
     * Built on first use with the channel ID. When the ID is blank, login returns at the key check
     * before it ever touches the client.
     */
    private val lineApiClient by lazy {
        val apiClient = LineApiClientBuilder(Configuration.context, CHANNEL_ID).build()
        apiClient
    }

    var lineProfile: LineProfile? = null
    /**
     * Fixed for the life of the process on first use; nextInt(65500) yields 0 to 65499. onResult
     * only treats results tagged with this code as LINE login results.
     */
    private val REQUEST_CODE by lazy { SecureRandom().nextInt(65500).let{if(it < 0){ -it } else{it} } }

    override fun getProfile(listener:ProviderGetProfileListener?){
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        // With no stored profile, the name becomes an empty string and the image null before the
        // base class reports them.
        userName = lineProfile?.displayName?:""
        userProfileImage = lineProfile?.pictureUrl?.toString()
        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider Line] getFriends() - not supported.")

        // Always reports NOT_SUPPORTED. The result is posted to the main thread so the listener
        // runs there, even though the outcome is known at once.
        AuthV4ProviderAdapter.mainThreadHandler.post(Runnable {
            listener.onProviderFriendsListener(
                    ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[Provider Line] getFriends() - not supported."), null)
        })
    }

    override fun onResult(requestCode: Int, responseCode: Int, data: Intent?) {
        // Results with any other request code are passed on to the base adapter.
        if (requestCode == REQUEST_CODE) {
            val result =
                if (data == null) {
                    LineLoginResult.c("Callback intent is null")
                } else {
                    data.getParcelableExtra<LineLoginResult>("authentication_result")
                        ?: LineLoginResult.c("Authentication result is not found.")
                }

            LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - ResponseCode : ${result.responseCode}")

            // Response codes are matched by their enum position: success, cancel, network failure.
            val resultApi = when (result.responseCode.ordinal) {
                0 -> {
                    // The token and the profile are each null-checked. Success is still reported
                    // when the profile is missing, and in that case lineProfile keeps its earlier
                    // value.
                    userToken = result.lineCredential?.accessToken?.tokenString
                    result.lineProfile?.let{
                        myProviderInfo.providerUserId = it.userId
                        myProviderInfo.providerAppId = CHANNEL_ID
                        lineProfile = it

                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")
                    }
                    isLogIn = true
                    ResultAPI()
                }
                1 -> {
                    ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4LineCancel, "LINE Login Canceled by user.")
                }
                2 -> {
                    ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4LineNetworkError, "LINE login failed because the SDK could not connect to the LINE Platform.")
                }
                else -> {
                    ResultAPI(ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4LineResponseError, "LINE Login canceled due to other error. - ${result.responseCode}")
                }
            }

            // Goes to the listener saved by login, because this callback arrives after login has
            // already returned.
            AuthV4ProviderAdapter.toMainThread(resultApi, loginListener)
        } else {
            super.onResult(requestCode, responseCode, data)
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun isProvisionalKey(): Boolean {
        // True only when the channel ID has a non-whitespace character, so both "" and " " fail.
        return !CHANNEL_ID.isBlank()
    }

    private var loginListener: ProviderLoginListener? = null

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - channel_id : $CHANNEL_ID")

        // Saved so that onResult can reach it. Every path that reports directly from login clears
        // it again.
        loginListener = listener

        // Already signed in with a profile, so success is reported without calling the client.
        if(isLogIn && lineProfile != null){
            AuthV4ProviderAdapter.toMainThread(ResultAPI(), listener)
            this.loginListener = null
            return
        }

        if (!isProvisionalKey()) {
            val resultAPI = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key" + " does not exist")
            AuthV4ProviderAdapter.toMainThread(resultAPI, listener)
            this.loginListener = null
            return
        }

        // Client calls run off the main thread, and every outcome is reported back through
        // toMainThread.
        val loginThread = Thread {
            try {
                val loginResultSilent = lineApiClient.i()
                var isLoginApp = false
                // Both client results must equal e.SUCCESS. If either does not, isLoginApp stays
                // false and the interactive login below runs instead.
                if(loginResultSilent.a_4 == e.SUCCESS) {
                    val loginProfile = lineApiClient.j()
                    if(loginProfile.a_4 == e.SUCCESS) {
                        isLoginApp = true
                        userToken = (loginResultSilent.c() as LineCredential).accessToken.tokenString
                        myProviderInfo.providerUserId = (loginProfile.c() as LineProfile).userId
                        myProviderInfo.providerAppId = CHANNEL_ID
                        lineProfile = loginProfile.c() as LineProfile

                        LoggerImpl.dL(AuthV4.TAG, "[Provider Line] Login - lineProfile : $lineProfile")

                        isLogIn = true
                        AuthV4ProviderAdapter.toMainThread(ResultAPI(), listener)
                        this.loginListener = null
                    }
                }

                if(!isLoginApp) {
                    val loginIntent = com.linecorp.linesdk.auth.LineLoginApi.getLoginIntent(
                            HiveActivity.recentActivity,
                            CHANNEL_ID,
                            LineAuthenticationParams.Builder().run {
                                botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                                scopes(Arrays.asList(k_2.c))
                                build()
                            }
                    )

                    // The result returns later through onResult with this request code, so
                    // loginListener is left set for it.
                    HiveActivity.recentActivity.startActivityForResult(loginIntent, REQUEST_CODE)
                }
            } catch (e: Exception) {
                // Any exception, including a ClassCastException from the casts above, ends in
                // RESPONSE_FAIL.
                LoggerImpl.w(AuthV4.TAG, "[Provider Line] login failed - $e")
                val resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineInvalidParam, "[Provider Line] login failed - $e")

                AuthV4ProviderAdapter.toMainThread(resultAPI, listener)
                loginListener = null
            }
        }
        loginThread.start()
    }

    override fun logout(logoutListener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Line logout.")

        val logoutThread = Thread {
            try {
                // Exceptions from this call are swallowed, so local state is always cleared and
                // success is always reported.
                lineApiClient.a()
            } catch (e: Exception) {
            }

            userToken = null
            myProviderInfo.providerUserId = ""
            lineProfile = null
            isLogIn = false

            AuthV4ProviderAdapter.toMainThread(ResultAPI(), logoutListener)
        }
        logoutThread.start()
    }

    /**
     * The flag is ignored, and both overloads behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
