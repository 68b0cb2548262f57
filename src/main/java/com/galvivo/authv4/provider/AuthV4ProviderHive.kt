/*
 * Acts as the Hive sign-in provider, whose credentials and profile live in the shared Property
 * store rather than coming from a separate profile API. Login builds a JSON request describing the
 * app, device, player and any registered member session. It then opens a UI activity hosting a web
 * view dialog that posts the request to the main login path. When the web view finishes, success
 * is decided by re-reading the uid, session and member session from Property. Logout blanks those
 * same three keys and persists them, so later reads of the token and later login checks see an
 * empty state.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4WebViewDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import app.hive.RequestKey
import app.endpoint.EndpointResolver
import lib.json.putRequestValue
import lib.json.initRequestJson
import org.json.JSONObject

object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {

    override var userToken: String? = null
        get() {
        // 하이브는 userToken이 session 이다.
        return Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
    }
        set(userToken) {
        field = userToken
    }

    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * Hive has no profile call, so the image and name are copied from Property, defaulting to
     * empty strings when unset, before the adapter's getProfile handles the listener.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // HIVE 는 별도의 프로파일 API가 제공 안됨.
        // application property 에 저장된 값을 getter 로 꺼내와 setter로 매핑 해 줌.
        userProfileImage = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_IMG) ?: ""
        userName = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_NAME) ?: ""

        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Hive is not supported provider.")
        // The not-supported result is posted to the main thread with a null friend list, so the
        // listener is never called synchronously from inside this method.
        AuthV4ProviderAdapter.mainThreadHandler.post(Runnable {
            listener.onProviderFriendsListener(
                ResultAPI(
                    ResultAPI.NOT_SUPPORTED,
                    ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                    "[getFriends] Hive is not supported provider."
                ), null
            )
        })
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] Login")

        val playerInfo = AuthV4Impl.playerInfo
        // member 가 사라지면 init 처럼 보여 야 한다. 서버에서.
        var registeredMember = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION);
        // A null or blank stored member session is sent as "init", so a missing member looks like
        // a fresh start to the server.
        if (null == registeredMember || registeredMember.isBlank()) {
            registeredMember = "init"
        }
        val deviceId = Property.INSTANCE.getValue(AuthV4Keys.DID)

        // Make login post data for server.
        // App ID:appid
        // Device ID:did
        // SDK version:sdk_version
        // OS version:os_version
        // OS version code(int32):os_api_level
        // OS info: android or ios
        // Device info: model
        // Country: country code
        // Game language: etl. ko
        // Player ID: player id
        // Registered member session
        val jsonPostData = JSONObject()
        // Any exception while filling the request is caught below, so the listener gets an
        // INVALID_PARAM result and no UI is launched.
        initRequestJson(jsonPostData)
        try {
            putRequestValue(jsonPostData, RequestKey.KEY_appid, ConfigurationImpl.appId)
            putRequestValue(jsonPostData, RequestKey.KEY_did, deviceId)
            putRequestValue(jsonPostData, RequestKey.KEY_sdk_version, "4.15.2.1")
            putRequestValue(jsonPostData, RequestKey.KEY_os_version, Android.getOSVersion())
            putRequestValue(jsonPostData, RequestKey.KEY_os_api_level, Android.getOSVersionCode().toString())
            putRequestValue(jsonPostData, RequestKey.KEY_os, "A")
            putRequestValue(jsonPostData, RequestKey.KEY_device_model, Android.deviceModel)
            putRequestValue(jsonPostData, RequestKey.KEY_country, Android.getCountry())

            putRequestValue(jsonPostData, RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // Without player info, an explicit JSON null is sent rather than leaving the key out.
            putRequestValue(jsonPostData, RequestKey.KEY_player_id, playerInfo?.playerId ?: JSONObject.NULL)
            putRequestValue(jsonPostData, RequestKey.KEY_member, registeredMember)

            LoggerImpl.d(AuthV4.TAG, "[Provider HIVE] Login, post data. \n\n${jsonPostData.toString(4)}\n\n")
        } catch (e: Exception) {
            val message = "[Provider HIVE] Login, invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, message)
            val apiReturn =
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4HIVEInvalidParam,
                    message
                )
            AuthV4ProviderAdapter.toMainThread(apiReturn, listener)
            return
        }

        val postData: String = jsonPostData.toString()
        val withInitIntent = Intent()
        // This extra is passed to the launched HiveUiActivity; the dialog is created only once
        // that activity's onCreate runs.
        withInitIntent.putExtra("hive_ui_clear_background", true)

        // show dialog.
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), withInitIntent, object : OnActivityLifecycle() {
            // Assigned only in onCreate; onPause, onResume and onDestroy assume onCreate has
            // already run, otherwise reading this lateinit field throws.
            lateinit var dialog: AuthV4WebViewDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                dialog = AuthV4WebViewDialog(activity
                    ,EndpointResolver.MainLoginHosts.mainLoginPath
                    , postData
                    , ""
                    , ""
                    , AuthV4WebViewDialog.CloseButtonType.TYPE_THEME
                    , object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                        //webview onFinish
                        override fun onWebViewFinish(scheme: String?) {
                            //chec param 에 따라 로그인 성공 실패 처리.

                            // check property information what we want
                            val uuid = Property.INSTANCE.getValue(AuthV4Keys.HIVE_UID)
                            val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                            val member = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
                            val apiReturn : ResultAPI
                            // All three values must be non-blank. For example, a uid and session
                            // with a blank member session still yield CANCELED, and isLogIn stays
                            // unchanged.
                            if (uuid != null && !uuid.isBlank()
                                && session != null && !session.isBlank()
                                && member != null && !member.isBlank()) {
                                // The uid becomes the provider user id only on success; on cancel
                                // the previous value is left as it was.
                                myProviderInfo.providerUserId = uuid
                                isLogIn = true
                                apiReturn = ResultAPI()
                            } else {
                                apiReturn = ResultAPI(
                                    ResultAPI.CANCELED,
                                    ResultAPI.Code.AuthV4HIVECancel,
                                    "Canceled."
                                )
                            }
                            toMainThread(apiReturn, listener)
                            // The result is handed to the listener first, then the hosting
                            // activity is closed.
                            activity.finish()
                        }

                        // A web view load error is reported as a NETWORK failure carrying the
                        // error code, description and failing URL, and the hosting activity is
                        // closed as on a normal finish.
                        override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                            val errorMsg = "[selectLogin] webView Error : errorCode : $errorCode decsription : $description failingURL : $failingUrl"
                            LoggerImpl.d(AuthV4.TAG, errorMsg)
                            val apiReturn = ResultAPI(
                                ResultAPI.NETWORK,
                                ResultAPI.Code.AuthV4HIVEResponseError,
                                errorMsg
                            )
                            toMainThread(apiReturn, listener)
                            activity.finish()
                        }
                    }
                )
                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                // The dialog is dismissed here only when the activity is torn down without finish
                // having been called.
                if (!this.isCalledFinish) {
                   dialog.dismiss()
                }
                super.onDestroy(activity)
            }

            override fun onPause(activity: Activity) {
                // The dialog pauses before the activity's own pause and resumes after it,
                // mirroring the lifecycle order.
                dialog.onPause()
                super.onPause(activity)
            }

            override fun onResume(activity: Activity) {
                super.onResume(activity)
                dialog.onResume()
            }
        })

    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] logout")
        // remove property
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, "")
        // Writing the properties persists the cleared values before the success result is posted.
        Property.INSTANCE.writeProperties()
        // clear providerUserId and set login flag = false
        myProviderInfo.providerUserId = ""
        isLogIn = false
        // return success
        AuthV4ProviderAdapter.mainThreadHandler.post(object : Runnable {
            override fun run() {
                LoggerImpl.d(AuthV4.TAG, "[Provider HIVE] logout success.")
                val apiReturn = ResultAPI()
                toMainThread(apiReturn, listener)
            }
        })
    }

    // not supported.
    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }
}
