/*
 * Connects the Tencent QQ SDK to the AuthV4 provider contract for login, logout and profile fetch.
 * Each public operation first checks that a QQ app id exists, then creates the Tencent instance if
 * needed, and only then calls the SDK. Login results come back through one shared IUiListener.
 * That listener is reached either directly from the SDK or through onResult forwarding activity
 * results. It updates the shared provider info, the isLogIn flag and userToken, then reports to
 * the listener stored by the latest login call. The profile fetch stores the image URL and
 * nickname before handing off to the base implementation.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject

object AuthV4ProviderQQ : AuthV4ProviderAdapter(AuthV4.ProviderType.QQ) {

    /**
     * Key in providerJsonObject that QQ_ID falls back to when the qq_appid string resource is
     * blank.
     */
    private const val KEY_id = "@id"

    /**
     * Created only by initialize; isQQSdkInitialized checks isInitialized so no method touches it
     * before creation.
     */
    private lateinit var mTencent: Tencent
    var mUserInfo: UserInfo? = null
    /**
     * The shared loginListener reads this field when a result arrives, so each result goes to
     * whichever listener the most recent login call stored.
     */
    var listener: ProviderLoginListener? = null
    /**
     * Read when the object is first used, and refreshed from recentActivity before each SDK
     * login.
     */
    var activity: Activity = HiveActivity.recentActivity

    /**
     * Lazy, so the same instance is passed both to mTencent.login and to
     * Tencent.onActivityResultData in onResult.
     */
    private val loginListener: IUiListener by lazy {
        object : IUiListener {
            override fun onCancel() {
                myProviderInfo.providerUserId = ""
                myProviderInfo.providerAppId = null
                isLogIn = false
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4QQCancel, "Canceled."), listener)
            }

            /**
             * Success needs "ret" equal to 0. A missing access_token only prints the exception and
             * leaves userToken unchanged.
             */
            override fun onComplete(response: Any) {
                var bIsOK = false
                var openId = ""

                try {
                    val jsonResponse = response as JSONObject
                    bIsOK = (jsonResponse.getInt("ret") == 0)

                    openId = jsonResponse.getString("openid")
                    try {
                        userToken = jsonResponse.getString("access_token")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Unlike onCancel and onError, the failure branch leaves myProviderInfo and
                // isLogIn as they were.
                if (bIsOK) {
                    val message = "[Provider QQ] login succeeded\nplayerId: $openId"
                    LoggerImpl.d(AuthV4.TAG, message)

                    myProviderInfo.providerUserId = openId
                    myProviderInfo.providerAppId = QQ_ID
                    isLogIn = true
                    toMainThread(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, message), listener)
                } else {
                    val message = "[Provider QQ] login Failed"
                    LoggerImpl.d(AuthV4.TAG, message)
                    toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQInvalidResponseData, message), listener)
                }
            }

            override fun onError(uiError: UiError) {
                val message = "[Provider QQ] login Failed\n${uiError.errorMessage}"
                LoggerImpl.w(AuthV4.TAG, message)

                myProviderInfo.providerUserId = ""
                myProviderInfo.providerAppId = null
                isLogIn = false
                toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQInvalidResponseData, message), listener)
            }
        }
    }

    private val QQ_ID: String? by lazy {
        val qqAppId = if (sdkv1QQAppId.isNullOrBlank().not()) {
            sdkv1QQAppId!!
        } else {
            providerJsonObject.optString(KEY_id, "")
        }

        myProviderInfo.providerAppId = qqAppId

        qqAppId
    }

    /**
     * A getter, so the resource is looked up again on every access.
     */
    private val sdkv1QQAppId: String?
        get() = Resource.getString("qq_appid")

    /**
     * Returns false in three cases: the app id is blank, the Tencent class cannot be loaded
     * (Class.forName throws), or createInstance returns null.
     */
    private fun initialize(): Boolean {
        if (QQ_ID.isNullOrBlank()) {
            LoggerImpl.e("[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml")
            return false
        }

        try {
            Class.forName("com.tencent.tauth.Tencent")
            mTencent = Tencent.createInstance(QQ_ID, activity.applicationContext) ?: return false
        } catch (e: Exception) {
            if (Configuration.useLog) {
                e.printStackTrace()
            }

            return false
        }

        return true
    }

    /**
     * Retries initialize on every call until one succeeds, so a failed first attempt does not
     * disable the provider for good.
     */
    private fun isQQSdkInitialized(): Boolean {
        var result = ::mTencent.isInitialized

        if (result.not()) {
            result = initialize()
        }

        return result
    }

    /**
     * The first call forces the QQ_ID lazy value, which is also what sets providerAppId.
     */
    override fun isProvisionalKey(): Boolean =
        !QQ_ID.isNullOrBlank()

    /**
     * Get Profile
     */
    override fun getProfile() {
        getProfile(null)
    }

    /**
     * The same two guards as login run in the same order: a missing key reports INVALID_PARAM, and
     * a failed SDK setup reports AuthV4QQNotInitialized. A UserInfo built from the current qqToken
     * is kept in mUserInfo, and every SDK callback posts to mainThreadHandler.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        if (!isProvisionalKey()) {
            listener?.onProviderGetProfileListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )

            return
        }

        if (!isQQSdkInitialized()) {
            listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        val applicationContext = activity.applicationContext
        val userInfo = UserInfo(applicationContext, mTencent.qqToken)
        mUserInfo = userInfo
        userInfo.getUserInfo(object : IUiListener {
            override fun onComplete(response: Any) {
                // Posting moves both JSON parsing and the listener call onto the main thread.
                mainThreadHandler.post {
                    var bIsOK: Boolean
                    val jsonResponse = response as JSONObject
                    try {
                        bIsOK = jsonResponse.getInt("ret") == 0
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        val message = "[ProviderQQ] Failed to upload profile. $e"
                        listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, message))
                        return@post
                    }

                    // The check is on "figureurl", but the code reads "figureurl_qq_2" and
                    // "nickname". If either is missing, the catch reports RESPONSE_FAIL instead of
                    // delegating.
                    if (bIsOK && jsonResponse.has("figureurl")) {
                        try {
                            userProfileImage = jsonResponse.getString("figureurl_qq_2")
                            userName = jsonResponse.getString("nickname")
                            // Delegates to the base class getProfile with the same listener once
                            // userProfileImage and userName are set.
                            super@AuthV4ProviderQQ.getProfile(listener)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            listener?.onProviderGetProfileListener(
                                ResultAPI(
                                    ResultAPI.RESPONSE_FAIL,
                                    ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                                    e.toString()
                                )
                            )
                        }
                    } else {
                        // Falls back to the exception text when the response has no "msg" field.
                        var errorMsg: String

                        try {
                            errorMsg = jsonResponse.getString("msg")
                        } catch (e: JSONException) {
                            errorMsg = e.toString()
                        }

                        listener?.onProviderGetProfileListener(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4QQResponseFailUploadProfile,
                                errorMsg
                            )
                        )
                    }
                }
            }

            override fun onError(uiError: UiError) {
                LoggerImpl.w("[Provider QQ] getProfile failed.")
                mainThreadHandler.post {
                    listener?.onProviderGetProfileListener(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile,
                            uiError.errorMessage
                        )
                    )
                }
            }

            override fun onCancel() {
                LoggerImpl.w("[Provider QQ] getProfile cancled.")
                mainThreadHandler.post {
                    listener?.onProviderGetProfileListener(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQCancelUploadProfile, "[Provider QQ] getProfile cancled."
                        )
                    )
                }
            }
        })
    }

    /**
     * Always reports NOT_SUPPORTED with a null friend list, posted to the main thread.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] QQ is not supported provider.")

        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] QQ is not supported provider."),
                null
            )
        }
    }

    /**
     * The guard order is: key present, then SDK ready, then store the listener. Both early
     * failures reply synchronously without storing the listener.
     */
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] Login")

        if (!isProvisionalKey()) {
            listener.onProviderLoginListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )

            return
        }

        if (!isQQSdkInitialized()) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        this.listener = listener

        // When already logged in with a non-null token, this returns a default ResultAPI at once
        // and makes no SDK call.
        if (isLogIn && userToken != null) {
            listener.onProviderLoginListener(ResultAPI())
        } else {
            // Refreshed so the SDK login screen starts from the activity that is current now, not
            // the one seen when the object was first used.
            activity = HiveActivity.recentActivity
            mTencent.login(activity, "get_user_info", loginListener)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout")

        if (!isProvisionalKey()) {
            listener.onProviderLogoutListener(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )

            return
        }

        if (!isQQSdkInitialized()) {
            listener.onProviderLogoutListener(ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""))
            return
        }

        // Logs out of the SDK first, then clears local state. The same guards as login mean an app
        // with no key or no SDK never reaches this call.
        mTencent.logout(activity.applicationContext)

        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        isLogIn = false
        // Set to "" rather than null; the login shortcut also needs isLogIn, which is now false.
        userToken = ""

        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider QQ] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {

    }


    /**
     * Only these two request codes are handed to the SDK with loginListener; every code still
     * reaches super.onResult.
     */
    override fun onResult(requestCode: Int, responseCode: Int, data: Intent?) {
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, responseCode, data, loginListener)
        }

        super.onResult(requestCode, responseCode, data)
    }

}
