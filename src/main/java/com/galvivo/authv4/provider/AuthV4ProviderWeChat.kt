/*
 * Signs a user in through the WeChat app and turns the returned authorization code into an access
 * token and a profile. login sends a SendAuth request that carries a fresh random state. The reply
 * arrives as an intent passed to onActivityCreated or onActivityNewIntent, and handleIntent routes
 * it to mIWXAPILoginHandler. When the state matches, WeChatAccessToken.getAccessToken exchanges
 * the code on a worker thread and reports to getAccessTokenListener, which marks the provider
 * logged in. getProfile then uses UserInfo to verify or refresh that token before loading the
 * nickname and avatar.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast
import app.hive.NetworkSync
import com.prilerex.hivecore.Request
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom

/**
 * A single shared instance for provider type WECHAT, so the listeners, login state and token below
 * are shared by every caller.
 */
internal object AuthV4ProviderWeChat : AuthV4ProviderAdapter(AuthV4.ProviderType.WECHAT) {

    /**
     * Keys looked up in providerJsonObject for the app id and the app secret.
     */
    private const val KEY_id: String = "@id"
    private const val KEY_secret: String = "@secret"

    /**
     * Holds the caller of the login in progress. setProviderLoginListener refuses a second
     * listener while this is non-null, and each completion or failure path sets it back to null.
     */
    private var providerLoginListener: ProviderLoginListener? = null
    private var providerLogoutListener: ProviderLogoutListener? = null

    /**
     * The state sent with the current request. onResp accepts ERR_OK only when the response
     * carries this same value, and it is cleared after one match.
     */
    private var loginState: String? = null

    /**
     * Formats 16 random bytes as two lowercase hex digits each, giving 32 characters; for example,
     * byte 0x0A becomes "0a", and a negative byte such as -1 becomes "ff".
     */
    private fun newLoginState(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Lazy, so the id is read on first use, and that first read also stores it in
     * myProviderInfo.providerAppId. A missing key gives "", which isProvisionalKey treats as not
     * configured.
     */
    private val WECHAT_ID : String by lazy {
        val appId = providerJsonObject.optString(KEY_id, "")
        myProviderInfo.providerAppId = appId
        appId
    }

    /**
     * Defaults to "" when the key is absent, which also makes isProvisionalKey false.
     */
    private val WECHAT_SECRET : String by lazy {
        providerJsonObject.optString(KEY_secret, "")
    }

    /**
     * Evaluated once, when the object is initialized rather than lazily, so it forces both lazy
     * keys and is fixed after that. Missing keys are logged as a warning and give false instead of
     * throwing.
     */
    private val isWeChatInitialized : Boolean = run {
        return@run try {
            if(isProvisionalKey())  true
            else throw java.lang.Exception("WeChat ID is empty.")
        } catch (e: Exception) {
            LoggerImpl.w("WeChatImpl", e.toString())
            false
        }
    }

    /**
     * 안드로이드 SDK 에서 WX SDK 연동을 위해 사용할 API
     *
     * @return WX SDK 연동을 위해 사용할 API
     */
    private val iwxApi : IWXAPI by lazy {
        // Built from the application context and the app id. registerApp is called before the
        // instance is returned, so every sendReq and handleIntent goes through a registered API.
        val api = WXAPIFactory.createWXAPI(Configuration.context, WECHAT_ID, false)
        api.registerApp(WECHAT_ID)
        api
    }

    /**
     * One token holder is reused across logins; logout clears it with resetAllMembers rather than
     * replacing it.
     */
    private val mWeChatAccessToken : WeChatAccessToken by lazy { WeChatAccessToken() }
    private val myInfo : UserInfo by lazy { UserInfo() }

    /**
     * Called on the HandlerThread that getAccessToken starts. On success it copies the openid and
     * app id into provider info and sets isLogIn before posting the result. In both outcomes it
     * releases the pending login listener. onRefreshAccessToken is empty because this listener is
     * only passed to getAccessToken.
     */
    private val getAccessTokenListener : AccessTokenListener by lazy {
        object : AccessTokenListener {
            override fun onGetAccessToken(resultApi: ResultAPI) {
                // If no login is waiting, the result is dropped and nothing is reported.
                val listener = providerLoginListener  ?: return

                if(resultApi.isSuccess) {
                    myProviderInfo.providerUserId = mWeChatAccessToken.mOpenId ?: ""
                    myProviderInfo.providerAppId = WECHAT_ID
                    isLogIn = true

                    toMainThread(ResultAPI(), listener)
                } else {
                    toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), listener)
                }
                providerLoginListener = null
            }

            override fun onRefreshAccessToken(resultApi: ResultAPI) {}
        }
    }

    private val mIWXAPILoginHandler : IWXAPIEventHandler by lazy {
        object : IWXAPIEventHandler {
            override fun onReq(baseReq: BaseReq) {
            }

            /**
             * Receives replies dispatched by handleIntent. Only a SendAuth.Resp is treated as a
             * login answer; the answer is decided by errCode and the state check.
             */
            override fun onResp(baseResp: BaseResp) {
                when (baseResp) {
                    is SendAuth.Resp -> {
                        val authResp: SendAuth.Resp = baseResp
                        val code = authResp.code
                        val state = authResp.state
                        val expectedState = loginState

                        when (baseResp.errCode) {
                            BaseResp.ErrCode.ERR_OK -> {
                                // Both states must be non-null and equal. For example, login
                                // stored a 32-character value and the reply echoes it, so the code
                                // is exchanged. A reply that arrives after loginState was cleared,
                                // or that carries another value, fails with "Response's state
                                // error".
                                if (state != null && expectedState != null && state == expectedState) {
                                    // Cleared before the network exchange starts, so a second
                                    // delivery of the same reply no longer matches.
                                    loginState = null
                                    // The login listener stays set here; getAccessTokenListener
                                    // reports the outcome and releases it.
                                    mWeChatAccessToken.getAccessToken(code, getAccessTokenListener)
                                } else {
                                    // Returns quietly when no login is waiting.
                                    val listener = providerLoginListener  ?: return

                                    toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "Response's state error"), listener)
                                    providerLoginListener = null
                                }
                            }
                            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                val listener = providerLoginListener  ?: return

                                toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "User Canceled"), listener)
                                providerLoginListener = null
                            }
                            else -> {
                                val listener = providerLoginListener  ?: return

                                toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), listener)
                                providerLoginListener = null
                            }
                        }
                    }
                    else -> {
                        // Any other response type is reported as an unsupported request.
                        val listener = providerLoginListener  ?: return

                        toMainThread(ResultAPI(ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Response is Not a member of SendAuth."), listener)
                        providerLoginListener = null
                    }
                }
            }
        }
    }

    /**
     * Clearing with null always succeeds, but a non-null listener never replaces another non-null
     * one. The false return lets logout answer IN_PROGRESS.
     */
    private fun setProviderLogoutListener(listener: ProviderLogoutListener?): Boolean {
        if (listener != null && providerLogoutListener != null) {
            return false
        }
        providerLogoutListener = listener
        return true
    }

    private fun setProviderLoginListener(listener: ProviderLoginListener?): Boolean {
        if (listener != null && providerLoginListener != null) {
            return false
        }
        providerLoginListener = listener
        return true
    }

    /**
     * The getter returns the current access token, or "" before login and after logout. The setter
     * forwards to the adapter's storage, which this getter does not read.
     */
    override var userToken : String?
        get() = mWeChatAccessToken.mAccessToken ?: ""
        set(value) {
            super.userToken = value
        }

    /**
     * Always reports NOT_SUPPORTED, posted to the main thread, with a null friend list.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] WeChat is not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] WeChat is not supported provider."), null)
        }
    }

    /**
     * Same as getProfile with a null listener, so the profile fields are refreshed and nothing is
     * notified.
     */
    override fun getProfile() {
        this.getProfile(null)
    }

    /**
     * Checks the keys first, then initialization, and posts each of those failures to the main
     * thread. Otherwise UserInfo verifies or refreshes the token and fetches the profile, and its
     * callback runs on a worker thread. A failure there goes to the listener directly from that
     * thread, not through mainThreadHandler.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        if(!isProvisionalKey())
        {
            mainThreadHandler.post {
                val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
                listener?.onProviderGetProfileListener(result)
            }
            return
        }

        if(!isWeChatInitialized) {
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"))
            }
        }
        else {
            myInfo.getUserInfo(mWeChatAccessToken, object: UserInfoListener {
                override fun onGetUserInfo(resultApi: ResultAPI) {
                    if (resultApi.isFailure) {
                        listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, ""))
                    } else {
                        userProfileImage = myInfo.mHeadimgurl ?: ""
                        userName = myInfo.mNickname ?: ""

                        // The adapter's getProfile finishes the report after userProfileImage and
                        // userName have been set from the fetched profile.
                        super@AuthV4ProviderWeChat.getProfile(listener)
                    }
                }
            })
        }
    }

    /**
     * True only when both the id and the secret are non-blank; reading them triggers their lazy
     * loading.
     */
    override fun isProvisionalKey(): Boolean {
        return !(WECHAT_ID.isBlank() || WECHAT_SECRET.isBlank())
    }

    /**
     * Claims the single listener slot first, so a second login during one in progress gets
     * IN_PROGRESS without disturbing the first. Each early failure below releases the slot again.
     */
    override fun login(listener: ProviderLoginListener) {
        if (!setProviderLoginListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        if(!isProvisionalKey())
        {
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist")
            toMainThread(result, listener)
            providerLoginListener = null
            return
        }

        if(!isWeChatInitialized) {
            toMainThread(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"), listener)
            providerLoginListener = null
            return
        }

        val req = SendAuth.Req()
        // The scope requested for the authorization; getProfile later calls the user info endpoint
        // with the token that results from it.
        req.scope = "snsapi_userinfo"
        // A new state is made for each attempt and stored before sendReq, so a quick reply can
        // already be matched against it.
        val state = newLoginState()
        loginState = state
        req.state = state
        // The returned boolean only tells whether the request was handed to the app; the login
        // result comes later through onResp.
        var sendReq = iwxApi.sendReq(req)

        // When the handoff fails, the most specific reason is chosen: app not installed first,
        // then a supported API level below the threshold, otherwise a generic error. The slot is
        // released so login can be tried again.
        if (!sendReq) {
            val resultAPI =
                if (!iwxApi.isWXAppInstalled) {
                    ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "WX App is not installed")
                } else if (iwxApi.wxAppSupportAPI < 570425345) {
                    // minimum WX app API version required for this request
                    ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Request is not supported by this version of WX App")
                } else {
                    ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatResponseError, "not supported (Unknown reason)")
                }
            toMainThread(resultAPI, listener)
            providerLoginListener = null
        }
        // With logging enabled, a short toast on the most recent activity shows the handoff
        // result.
        if(Configuration.useLog) {
            Toast.makeText(HiveActivity.recentActivity, "sendReq(req) result = $sendReq", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the same single-slot rule as login. No remote call is made: the provider user id, app
     * id and all token fields are cleared locally, and success is reported.
     */
    override fun logout(listener: ProviderLogoutListener) {
        if (!setProviderLogoutListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }
        LoggerImpl.w(AuthV4.TAG, "[Logout] WeChat is not supported provider.")
        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        mWeChatAccessToken.resetAllMembers()
        // providerLogoutListener still holds the listener passed in here, because
        // setProviderLogoutListener just stored it.
        toMainThread(ResultAPI(), providerLogoutListener)
        providerLogoutListener = null
    }

    /**
     * bRemoveProviderAlso has no effect; this behaves like the one-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /**
     * Passes the intent that launched the activity to handleIntent, which dispatches a WeChat
     * reply to mIWXAPILoginHandler. Returning early when not initialized also keeps iwxApi from
     * ever being created.
     */
    fun onActivityCreated(activity: Activity) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityCreated")
        if (!isWeChatInitialized) return
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : " + iwxApi.handleIntent(activity.intent, mIWXAPILoginHandler))
    }

    /**
     * Does the same for an intent delivered to an activity that is already running.
     */
    fun onActivityNewIntent(intent: Intent): Unit {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityNewIntent")
        if (!isWeChatInitialized) return
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : " + iwxApi.handleIntent(intent, mIWXAPILoginHandler))
    }

    /**
     * getAccessToken answers through onGetAccessToken, and refreshAccessTokenIfRequired answers
     * through onRefreshAccessToken.
     */
    interface AccessTokenListener {
        fun onGetAccessToken(resultApi: ResultAPI)
        fun onRefreshAccessToken(resultApi: ResultAPI)
    }

    /**
     * Holds the fields of a token response. updateMembers fills them, and both the provider and
     * UserInfo read them.
     */
    class WeChatAccessToken : DataModel() {
        var mAccessToken: String? = null
        var mExpiresIn = 0

        /**
         * 인증 갱신용 token
         */
        var mRefreshToken: String? = null
        var mOpenId: String? = null
        var mScope: String? = null
        var mUnionId: String? = null
        var mValidity = false

        fun resetAllMembers() {
            mAccessToken = null
            mExpiresIn = 0
            mRefreshToken = null
            mOpenId = null
            mScope = null
            mUnionId = null
            mValidity = false
        }

        /**
         * Clears the fields first so old and new values never mix. getString and getInt throw on a
         * missing field, which resets everything and returns false. unionid uses optString, so it
         * becomes "" when absent. For example, a response without refresh_token leaves every field
         * null and returns false.
         */
        fun updateMembers(jsonObject: JSONObject): Boolean {
            resetAllMembers()
            var successfulUpdate = true
            try {
                mAccessToken = jsonObject.getString("access_token")
                mExpiresIn = jsonObject.getInt("expires_in")
                mRefreshToken = jsonObject.getString("refresh_token")
                mOpenId = jsonObject.getString("openid")
                mScope = jsonObject.getString("scope")
                mUnionId = jsonObject.optString("unionid")
            } catch (e: JSONException) {
                e.printStackTrace()
                successfulUpdate = false
                resetAllMembers()
            }
            return successfulUpdate
        }

        /**
         * Runs on the worker thread of refreshAccessTokenIfRequired, because performRequest
         * returns the finished response. The token counts as valid only when the body parses with
         * errcode 0 and errmsg "ok". An HTTP failure, an empty body or a parse error gives false,
         * which leads to a refresh.
         */
        private fun verifyAccessToken() : Boolean {
            val request = Request(
                "https://api.weixin.qq.com/sns/auth"
                , Request.HttpMethod.GET
                , contentType = Request.ContentType.URL_ENCODING
            )

            request.addQueryParam("access_token", mAccessToken ?: "")
            request.addQueryParam("openid", mOpenId ?: "")

            val response = NetworkSync.performRequest(request)
            if (!response.isSuccess) return false

            val content = response.content
            if(content == null) return false
            var validity = false
            try {
                val jsonObject = JSONObject(String(content))
                val errCode = jsonObject.getInt("errcode")
                val errMsg = jsonObject.getString("errmsg")
                if (errCode == 0 && errMsg != null && errMsg == "ok") validity = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return validity
        }

        /**
         * Starts a one-off HandlerThread and exchanges the code using the app id and secret.
         * Success requires a successful response, a body and a response that updateMembers
         * accepts; every other case becomes one UNKNOWN failure. The listener runs on that worker
         * thread.
         */
        fun getAccessToken(code: String, listener: AccessTokenListener) {
            val handlerThread = HandlerThread("WeChatGetAccessToken")
            handlerThread.start()
            val handler = Handler(handlerThread.looper)
            handler.post {
                val request = Request(
                    "https://api.weixin.qq.com/sns/oauth2/access_token"
                    , Request.HttpMethod.GET
                    , contentType = Request.ContentType.URL_ENCODING)

                request.addQueryParam("appid", WECHAT_ID)
                request.addQueryParam("secret", WECHAT_SECRET)
                request.addQueryParam("code", code)
                request.addQueryParam("grant_type", "authorization_code")
                val response = NetworkSync.performRequest(request)
                var resultAPI: ResultAPI? = null
                if (response.isSuccess) {
                    val content = response.content
                    if (content != null) {
                        try {
                            val jsonObject = JSONObject(String(content))
                            if (updateMembers(jsonObject)) {
                                resultAPI = ResultAPI()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                listener.onGetAccessToken(resultAPI ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""))
                // Quits only after the callback returns, so the thread ends once its single task
                // has run.
                handlerThread.quit()
            }
        }

        /**
         * Runs synchronously on the calling worker thread. On success the fields are replaced. On
         * a response that fails to parse, updateMembers leaves them all cleared, and the result
         * uses the FailUserInfo code that getUserInfo passes on.
         */
        private fun refreshAccessToken(listener: AccessTokenListener) {
            val request = Request(
                "https://api.weixin.qq.com/sns/oauth2/refresh_token"
                , Request.HttpMethod.GET
                , contentType = Request.ContentType.URL_ENCODING)

            request.addQueryParam("appid", WECHAT_ID)
            request.addQueryParam("grant_type", "refresh_token")
            request.addQueryParam("refresh_token", mRefreshToken ?: "")

            val response = NetworkSync.performRequest(request)

            var resultAPI: ResultAPI? = null
            if (response.isSuccess) {
                val content = response.content
                if (content != null) {
                    try {
                        val jsonObject = JSONObject(String(content))
                        if (this.updateMembers(jsonObject)) {
                            resultAPI = ResultAPI()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            listener.onRefreshAccessToken(resultAPI
                ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""))
        }

        /**
         * Refreshes only when verifyAccessToken fails; otherwise it reports success with an
         * explanatory message. Either answer arrives on this worker thread, which quits
         * afterwards.
         */
        fun refreshAccessTokenIfRequired(listener: AccessTokenListener) {
            val handlerThread = HandlerThread("WeChatRefreshAccessTokenIfRequired")
            handlerThread.start()
            val handler = Handler(handlerThread.looper)
            handler.post {
                if (!verifyAccessToken()) {
                    refreshAccessToken(listener)
                } else {
                    listener.onRefreshAccessToken(ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"))
                }
                handlerThread.quit()
            }
        }
    }

    interface UserInfoListener {
        fun onGetUserInfo(resultApi: ResultAPI)
    }

    /**
     * Profile fields parsed from the user info response; getProfile copies the nickname and
     * headimgurl into the provider.
     */
    class UserInfo : DataModel() {
        var mOpenID: String? = null
        internal var mNickname: String? = null
        internal var mSex: Int = 0
        internal var mProvince: String? = null
        internal var mCity: String? = null
        internal var mCountry: String? = null
        internal var mHeadimgurl: String? = null
        internal var mPrivileges: JSONArray? = null
        var mUnionID: String? = null

        private fun resetAllMembers() {
            mOpenID = null
            mNickname = null
            mSex = 0
            mProvince = null
            mCity = null
            mCountry = null
            mHeadimgurl = null
            mPrivileges = null
            mUnionID = null
        }

        /**
         * All nine fields are required, including privilege and unionid. If any one is missing,
         * every field is reset and the method returns false.
         */
        fun updateUserInfo(jsonObject: JSONObject): Boolean {
            var successfulUpdate = true
            try {
                resetAllMembers()
                this.mOpenID = jsonObject.getString("openid")
                this.mNickname = jsonObject.getString("nickname")
                this.mSex = jsonObject.getInt("sex")
                this.mProvince = jsonObject.getString("province")
                this.mCity = jsonObject.getString("city")
                this.mCountry = jsonObject.getString("country")
                this.mHeadimgurl = jsonObject.getString("headimgurl")
                this.mPrivileges = jsonObject.getJSONArray("privilege")
                this.mUnionID = jsonObject.getString("unionid")
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
                successfulUpdate = false
            }
            return successfulUpdate
        }

        /**
         * Chains two worker threads: the token check or refresh runs on the first, and its
         * callback starts a second thread for the user info request. The listener runs on the
         * second thread, or on the first if the refresh failed.
         */
        fun getUserInfo(accessToken: WeChatAccessToken, listener: UserInfoListener) {
            accessToken.refreshAccessTokenIfRequired(object : AccessTokenListener {
                // Empty because only the refresh callback is used here.
                override fun onGetAccessToken(resultApi: ResultAPI) {}

                override fun onRefreshAccessToken(resultApi: ResultAPI) {
                    if (resultApi.isSuccess) {
                        val handlerThread = HandlerThread("WeChatGetUserInfo")
                        handlerThread.start()
                        val handler = Handler(handlerThread.looper)
                        handler.post {
                            val request = Request(
                                "https://api.weixin.qq.com/sns/userinfo"
                                , Request.HttpMethod.GET
                                , contentType = Request.ContentType.URL_ENCODING)
                            // Reads the token fields after the refresh, so a newly refreshed token
                            // is used.
                            request.addQueryParam("access_token", accessToken.mAccessToken ?: "")
                            request.addQueryParam("openid", accessToken.mOpenId ?: "")
                            val response = NetworkSync.performRequest(request)

                            var resultAPI: ResultAPI? = null
                            if (response.isSuccess) {
                                val content = response.content
                                if (content != null) {
                                    try {
                                        val jsonObject = JSONObject(String(content))
                                        if (updateUserInfo(jsonObject)) {
                                            resultAPI = ResultAPI()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            listener.onGetUserInfo(resultAPI
                                ?: ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, "")
                            )
                            handlerThread.quit()
                        }
                    } else {
                        listener.onGetUserInfo(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""))
                    }
                }
            })
        }
    }
}
