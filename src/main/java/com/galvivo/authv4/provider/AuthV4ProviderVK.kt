/*
 * Connects the AuthV4 provider layer to the VK Android SDK: it reads the VK app id from the
 * provider JSON, sets up the SDK once when the object loads, and then serves login, logout,
 * profile and friends requests. Login first asks VKSdk.wakeUpSession for the current state. When
 * the state is LoggedOut, it launches VKServiceActivity with request code 10485, and onResult
 * later finishes that same pending login. Shared state lives in userToken, isLogIn and
 * myProviderInfo, which the token-change override, login, onResult and logout all write.
 * providerLoginListener and providerLogoutListener hold the request in flight, so a second login
 * or logout gets IN_PROGRESS until the first one clears them. Each public entry point checks
 * isVKSdkInitialized, directly or through the method it delegates to, before it uses VK classes.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKSdk
import com.vk.sdk.VKServiceActivity
import com.vk.sdk.api.VKError
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.VKResponse
import com.vk.sdk.api.model.VKUsersArray
import m.j.a.e
import m.j.a.f
import m.j.a.g
import m.j.a.h.b_2
import m.j.a.j.a
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * Singleton provider for AuthV4.ProviderType.VK. Its fields live as long as the process, so a
 * login that stays pending keeps blocking later login and logout calls.
 */
internal object AuthV4ProviderVK: AuthV4ProviderAdapter(AuthV4.ProviderType.VK) {
    /**
     * Key under which providerJsonObject holds the string used as vkId.
     */
    private const val KEY_id = "@id"
    /**
     * Read once, on first access; a missing key gives an empty string. That first read also copies
     * the value into myProviderInfo.providerAppId, so merely touching vkId, for example through
     * isProvisionalKey, has that side effect.
     */
    private val vkId:String by lazy {
        providerJsonObject.optString(KEY_id,"").also {providerId ->
            myProviderInfo.providerAppId = providerId
        }
    }

    /**
     * Computed once during object initialization and never updated. It is true only when vkId is
     * non-blank and the VKSdk class can be loaded, so a build without the VK library or without
     * the key yields false here instead of failing later. It must be declared before the init
     * block, which reads it.
     */
    private val isVKSdkInitialized: Boolean = try {
        if (!isProvisionalKey()) {
            throw Exception("VK ID is empty.")
        }

        // Class.forName throws ClassNotFoundException when the VK library isn't on the classpath;
        // the catch below turns that into false and logs a warning.
        Class.forName("com.vk.sdk.VKSdk")
        true
    } catch (e: Exception) {
        LoggerImpl.w("VKImpl", e.toString())
        false
    }

    init {
        if(isVKSdkInitialized){
            // Anonymous subclass of e whose override keeps userToken and myProviderInfo in step
            // with the VK access token. A null new token clears them, and a non-null one fills
            // them from the token's accessToken and userId plus vkId.
            object:e() {
                override fun onVKAccessTokenChanged(oldToken : VKAccessToken?, newToken : VKAccessToken?) {
                    LoggerImpl.i("VK", "onVKAccessTokenChanged")

                    when(newToken){

                        null->{
                            LoggerImpl.i("VK","onVKAccessTokenChanged : newToken not null")
                            // logged out
                            userToken = null
                            // providerUserId is reset to an empty string while providerAppId
                            // becomes null; logout applies the same pair of values.
                            myProviderInfo.providerUserId = ""
                            myProviderInfo.providerAppId = null
                        }

                        else->{
                            // logged in
                            userToken = newToken.accessToken
                            myProviderInfo.providerUserId = newToken.userId
                            myProviderInfo.providerAppId = vkId
                        }
                    }
                }
            }.startTracking()

            // vkId.toInt() throws NumberFormatException for a non-numeric id. The catch only logs,
            // so object creation continues and isVKSdkInitialized stays true even though
            // initialize never ran.
            try {
                VKSdk.initialize(Configuration.context, vkId.toInt(), null)
            } catch (e: Exception) {
                LoggerImpl.e("VK", "Can not get VKAppId. must set vkAppId Attribute in hive_config.xml")
            }
        }
    }

    /**
     * Non-null while a login is in flight. login sets it, and it is cleared when the final result
     * is delivered: in wakeUpSession's callback, or in onResult for the LoggedOut path. logout
     * also refuses to run while it is set.
     */
    private var providerLoginListener: ProviderLoginListener? = null

    /**
     * Non-null from the start of logout until the posted block that reports its result; a second
     * logout in that window gets IN_PROGRESS.
     */
    private var providerLogoutListener: ProviderLogoutListener? = null

    /**
     * Delegates with a null listener, so the outcome isn't reported to any caller.
     */
    override fun getProfile() {
        getProfile(null)
    }

    override fun isProvisionalKey(): Boolean {
        return vkId.isNotBlank()
    }

    override fun login(listener: ProviderLoginListener) {

        // The checks run in a fixed order: missing key, then SDK not ready, then login already
        // running. Each one reports and returns before providerLoginListener is touched.
        if (!isProvisionalKey()) {
            toMainThread(
                ResultAPI(
                    ResultAPI.INVALID_PARAM,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                ), listener
            )
            return
        }

        if (!isVKSdkInitialized) {
            toMainThread(
                ResultAPI(
                    ResultAPI.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4VKNotInitialized,
                    ""
                ), listener
            )
            return
        }

        // Only one login runs at a time. The running attempt keeps its stored listener, and the
        // new caller is told IN_PROGRESS without replacing it.
        if (providerLoginListener != null) {
            toMainThread(
                ResultAPI(
                    ResultAPI.IN_PROGRESS,
                    ResultAPI.Code.AuthV4VKInProgress,
                    ""
                ), listener
            )
            return
        }

        // Stored before posting, so a second call that arrives before the posted block runs is
        // already rejected.
        providerLoginListener = listener

        mainThreadHandler.post{
            // The session check runs against HiveActivity.recentActivity. Its callback reports to
            // the local listener, which is the same object as providerLoginListener at this point.
            VKSdk.wakeUpSession(HiveActivity.recentActivity ,object: f<VKSdk.LoginState>{
                override fun onResult(res: VKSdk.LoginState) {
                    when(res){
                        // Unknown is reported through the code-and-message ResultAPI constructor;
                        // after that, the reset at the end of onResult releases the login.
                        VKSdk.LoginState.Unknown->{
                            LoggerImpl.i("VK","wakeUpSession's onResult : Unknown")
                            toMainThread(
                                ResultAPI(
                                    ResultAPI.Code.AuthV4VKResponseFailLogin,
                                    "wakeUpSession's onResult : Unknown"
                                ),
                                listener
                            )
                        }

                        // Returning here skips the providerLoginListener reset at the end of
                        // onResult, so the login stays marked in progress.
                        VKSdk.LoginState.Pending->{
                            LoggerImpl.i("VK","wakeUpSession's onResult : Pending")
                            return
                        }

                        VKSdk.LoginState.LoggedIn->{
                            LoggerImpl.i("VK","wakeUpSession's onResult : LoggedIn")
                            // The token is accepted only when currentToken() and its accessToken
                            // are both non-null. In that case userToken, providerUserId and
                            // isLogIn are set and an empty ResultAPI() is reported as success.
                            // Otherwise nothing is stored and AuthV4VKTokenResponseError is
                            // reported.
                            val tempResultAPI = VKAccessToken.currentToken().run {
                                if (this != null && accessToken != null) {
                                    userToken = accessToken
                                    myProviderInfo.providerUserId = userId
                                    isLogIn = true
                                    ResultAPI()
                                } else {
                                    ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.AuthV4VKTokenResponseError,
                                        "wakeUpSession's onResult : LoggedIn. but AccessToken is invalid."
                                    )
                                }
                            }

                            toMainThread(tempResultAPI, listener)
                        }

                        VKSdk.LoginState.LoggedOut->{
                            LoggerImpl.i("VK","wakeUpSession's onResult : LoggedOut")


                            // Launching the authorization screen needs an Activity, and
                            // HiveActivity.recentActivity supplies both the context for the intent
                            // and the caller of startActivityForResult.
                            val activity = HiveActivity.recentActivity

                            // Enter your the VK API scope.
                            val scope = arrayOf(
                                "friends",
                                "wall",
                                "email",
                                "offline")


                            // Convert scope to ArrayList<String>.
                            val scopeArrayList = ArrayList(scope.asList())

                            // Check whether the "offline" scope exists.
                            if (!scopeArrayList.contains("offline")) {
                                // Insert the "offline" scope.
                                scopeArrayList.add("offline")
                            }

                            // Set the scope on VKSdk.
                            VKSdk.g = scopeArrayList

                               // Initialize the VKServiceActivity authorization intent.
                               val intent = VKServiceActivity.a(activity.applicationContext, VKServiceActivity.b_2.Authorization)

                               // Configure the "arg2" field in the authorization intent.
                               intent.putStringArrayListExtra("arg2", scopeArrayList)

                               // Run the authorization activity.
                               activity.startActivityForResult(intent, 10485)
                               // This return also skips the reset at the end of onResult. The
                               // stored providerLoginListener is completed later by onResult, when
                               // request code 10485 comes back.
                               return
                           }

                        else->{
                            LoggerImpl.i("VK","wakeUpSession's onResult : default")
                            toMainThread(
                                ResultAPI(
                                    ResultAPI.Code.AuthV4VKResponseFailLogin,
                                    "wakeUpSession's onResult : default"
                                ),
                                listener
                            )
                        }
                    }
                    // Reached only by the Unknown, LoggedIn and default branches, each of which
                    // has already reported its result.
                    providerLoginListener = null
                }

                override fun onError(error: VKError) {
                    LoggerImpl.i("VK","wakeUpSession's onError")
                    // Five fixed codes map to fixed messages, and -102 is the only one reported as
                    // CANCELED. Any other code is reported as RESPONSE_FAIL, with the raw e, f and
                    // g values embedded in the message text.
                    val result = when (error.e) {
                        -101 -> {
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4VKResponseError,
                                "VK API ERROR"
                            )
                        }
                        -102 -> {
                            ResultAPI(
                                ResultAPI.CANCELED,
                                ResultAPI.Code.AuthV4VKCancel,
                                "VK USER CANCELED"
                            )
                        }
                        -103 -> {
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4VKResponseError,
                                "VK REQUEST NOT PREPARED"
                            )
                        }

                        -104 -> {
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4VKResponseError,
                                "VK JSON FAILED"
                            )
                        }
                        -105 -> {
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4VKResponseError,
                                "VK REQUEST HTTP FAILED"
                            )
                        }
                        else -> {
                            // Might be http error.
                            val msg = "VK Unknown Error. Might be http error. " +
                                    "errorCode : ${error.e}, " +
                                    "errorMessage : ${error.f}, " +
                                    "errorReason : ${error.g}"
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4VKResponseError,
                                msg
                            )
                        }

                    }

                    // The error ends the login attempt, so clearing the listener afterwards lets a
                    // new login or logout start.
                    toMainThread(result, listener)
                    providerLoginListener = null
                }
            })
        }

        // Only logs the first element of the list returned by a.b; nothing else in login uses it.
        // It runs on the calling thread right after the block is posted, not inside that block.
        val fingerprints = a.b(Configuration.context, Android.getPackageName())
        LoggerImpl.i("VK", "fingerprints = ${fingerprints[0]}")
    }

    override fun getProfile(listener:  ProviderGetProfileListener?) {

        // The failure results here are posted without going through toMainThread, and listener may
        // be null, in which case they are dropped.
        if (!isProvisionalKey()) {
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.AuthV4ProviderMissingKey,
                        "Provisional key does not exist"
                    )
                )
            }
            return
        }

        if (!isVKSdkInitialized) {
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(
                    ResultAPI(
                        ResultAPI.NEED_INITIALIZE,
                        ResultAPI.Code.AuthV4VKNotInitialized,
                        "[Provider VK] need VK initialize"
                    )
                )
            }
        } else {
            // request the user's photo and nickname
            mainThreadHandler.post{
                // Asks users.get for the photo_100 and nickname fields, which onComplete reads
                // back.
                val vkRequestParam = b_2()
                vkRequestParam["fields"] = "photo_100, nickname"
                val parser = m.j.a.h.h.c()

                val responseVK = m.j.a.h.h.b_2(parser)


                // The method name is assembled as "users.get"; Locale.US keeps the formatting
                // independent of the device locale.
                val requestVK: VKRequest = VKRequest(String.format(Locale.US, "%s.%s", "users", "get"), vkRequestParam, null) // VK profile

                requestVK.j = responseVK
                requestVK.l0 = true
                // Every callback below posts to listener, so one request can produce several
                // listener calls: one per attemptFailed or onProgress event, plus whatever
                // onComplete or onError delivers.
                requestVK.g0 = object : VKRequest.b_2() {


                    override fun attemptFailed(request: VKRequest?, attemptNumber: Int, totalAttempts: Int) {
                        super.attemptFailed(request, attemptNumber, totalAttempts)
                        mainThreadHandler.post {
                            listener?.onProviderGetProfileListener(
                                ResultAPI(
                                    ResultAPI.UNKNOWN,
                                    ResultAPI.Code.AuthV4VKResponseFailUploadProfile,
                                    "[Provider VK] attemptFailed"
                                )
                            )
                        }
                    }

                    override fun onComplete(vkResponse: VKResponse) {
                        super.onComplete(vkResponse)

                        // vkResponse.a is read as a JSONObject whose "response" field must be an
                        // array of user objects.
                        val json = vkResponse.a              // returns org.json response
                        try {
                            val responseJsonArray = json.getJSONArray("response")
                            val length = responseJsonArray.length()
                            // If the array holds more than one user, the last user's values win.
                            // getString throws when a field is absent, which ends the loop through
                            // the catch. For example, a user with photo_100 but no nickname
                            // updates userProfileImage and keeps the previous userName.
                            for (i in 0 until length) {

                                val responseJsonObject = responseJsonArray.getJSONObject(i)

                                if (responseJsonObject != null ) {

                                    userProfileImage = responseJsonObject.getString("photo_100")
                                     userName = responseJsonObject.getString("nickname")
                                }
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        // Runs whether or not parsing succeeded, handing the same listener to the
                        // adapter's getProfile.
                        super@AuthV4ProviderVK.getProfile(listener)
                    }

                    // A VK error is reported with code CANCELED and
                    // AuthV4VKResponseFailUploadProfile, with the raw e, f and g values in the
                    // message.
                    override fun onError(error: VKError) {
                        super.onError(error)

                        val msg = "[Provider VK] errorCode : ${error.e}, " +
                                "errorMessage : ${error.f}, " +
                                "errorReason : ${error.g}"

                        mainThreadHandler.post {
                            listener?.onProviderGetProfileListener(
                                ResultAPI(
                                    ResultAPI.CANCELED,
                                    ResultAPI.Code.AuthV4VKResponseFailUploadProfile,
                                    msg
                                )
                            )
                        }
                    }

                    // Each progress event is posted to listener as a separate result with code
                    // UNKNOWN.
                    override fun onProgress(progressType: VKRequest.VKProgressType?, bytesLoaded: Long, bytesTotal: Long) {
                        super.onProgress(progressType, bytesLoaded, bytesTotal)
                        mainThreadHandler.post {
                            listener?.onProviderGetProfileListener(
                                ResultAPI(
                                    ResultAPI.UNKNOWN,
                                    ResultAPI.Code.AuthV4VKResponseFailUploadProfile,
                                    "[Provider VK] onProgress"
                                )
                            )
                        }
                    }
                }

                requestVK.j()
            }
        }
    }

        /**
         * Friends of the currently logged-in user.
         */
        override fun getFriends(listener: ProviderFriendsListener) {
            // Unlike login and logout, this method does not check isProvisionalKey itself. The
            // not-initialized and invalid-session results are delivered directly on the calling
            // thread instead of being posted.
            if (!isVKSdkInitialized) {
                listener.onProviderFriendsListener(
                    ResultAPI(
                        ResultAPI.Code.AuthV4VKNotInitialized,
                        ""
                    ),null)
                return
            }
            val currentToken = VKAccessToken.currentToken()
            // The request runs only when a current token exists and its b() returns false.
            // Otherwise the else branch reports AuthV4VKInvalidSession with a null list.
            if(currentToken != null && !currentToken.b()) {
                LoggerImpl.w(AuthV4.TAG, "[getFriends] VK is not supported provider.")
                mainThreadHandler.post{
                    val vkRequestParam = b_2()
                    // The fields and count parameters are sent as given; onComplete reads only
                    // "count" and the ids in "items".
                    vkRequestParam["fields"] = "uid, first_name, last_name, lists, contacts, education"
                    vkRequestParam["count"] = "100931731455"

                    val request: VKRequest = if (vkRequestParam["fields"] != null){
                        VKRequest(String.format(Locale.US, "%s.%s", "friends", "get"), vkRequestParam, VKUsersArray::class.java)
                    } else {
                        VKRequest(String.format(Locale.US, "%s.%s", "friends", "get"), vkRequestParam, null)
                    }

                    // Failure and progress callbacks hand the listener an empty list rather than
                    // null, while the early exits above pass null.
                    request.g0 = object : VKRequest.b_2() {

                        override fun attemptFailed(request: VKRequest?, attemptNumber: Int, totalAttempts: Int) {
                            super.attemptFailed(request, attemptNumber, totalAttempts)
                            mainThreadHandler.post {
                                listener.onProviderFriendsListener(
                                    ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                        "[Provider VK friends.get] attemptFailed"
                                    ), arrayListOf<String>()
                                )
                            }
                        }

                        override fun onComplete(response: VKResponse) {
                            super.onComplete(response)

                            val friendList = arrayListOf<String>()

                            var friendCount = 0
                            var friendItems: JSONArray? = null
                            try {
                                var json :JSONObject? = null
                                // response.a must hold a "response" object with an int "count"
                                // and, when count is positive, an "items" array. A JSONException
                                // leaves friendCount and friendItems at whatever they held when it
                                // was thrown.
                                json = response.a.getJSONObject("response")
                                friendCount = json.getInt("count")
                                if (friendCount > 0)
                                    friendItems = json.getJSONArray("items")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }

                            // Ids are collected only when the items array length equals count. For
                            // example, count 3 with two items yields an empty list, while count 2
                            // with [5, {"id": 7}] yields ["5", "7"].
                            if ((friendItems != null && friendItems.length() == friendCount) && friendCount > 0) {
                                for (i in 0 until friendCount) {
                                    try {
                                        val item = friendItems.get(i)
                                        // Items may be bare ids or objects carrying an "id" field;
                                        // both end up as decimal strings.
                                        val id = (when (item) {
                                            is JSONObject -> item.getInt("id")
                                            is Int -> item
                                            else -> item as Int
                                        }).toString()
                                        friendList.add(id)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }

                                }
                            }



                            // The result here is always success; a body that could not be parsed
                            // arrives as an empty list.
                            mainThreadHandler.post {
                                listener.onProviderFriendsListener(
                                    ResultAPI(),
                                    friendList
                                )
                            }
                        }

                        // A VK error is reported as RESPONSE_FAIL with an empty list and the raw
                        // e, f and g values in the message.
                        override fun onError(error: VKError) {
                            super.onError(error)

                            val msg = "[Provider VK friends.get] errorCode : ${error.e}, " +
                                    "errorMessage : ${error.f}, " +
                                    "errorReason : ${error.g}"

                            mainThreadHandler.post {
                                listener.onProviderFriendsListener(
                                    ResultAPI(
                                        ResultAPI.RESPONSE_FAIL,
                                        ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                        msg
                                    ), arrayListOf<String>()
                                )
                            }
                        }

                        override fun onProgress(progressType: VKRequest.VKProgressType?, bytesLoaded: Long, bytesTotal: Long) {
                            super.onProgress(progressType, bytesLoaded, bytesTotal)
                            mainThreadHandler.post {
                                listener.onProviderFriendsListener(
                                    ResultAPI(
                                        ResultAPI.UNKNOWN,
                                        ResultAPI.Code.AuthV4VKResponseFailGetFriends,
                                        "[Provider VK friend.get] onProgress"
                                    ), arrayListOf<String>()
                                )
                            }

                        }
                    }
                    request.j()
                }
            } else {
                listener.onProviderFriendsListener(
                    ResultAPI(
                        ResultAPI.Code.AuthV4VKInvalidSession,
                        ""
                    ),null)
            }
        }

        override fun logout(listener: ProviderLogoutListener) {

            // The checks mirror login's order, with one more at the end: a running login blocks
            // logout, and so does a running logout.
            if (!isProvisionalKey()) {
                toMainThread(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.AuthV4ProviderMissingKey,
                        "Provisional key does not exist"
                    ), listener
                )
                return
            }

            if (!isVKSdkInitialized) {
                toMainThread(
                    ResultAPI(
                        ResultAPI.Code.AuthV4VKNotInitialized,
                        ""
                    ), listener
                )
                return
            }

            // Logout is refused while a login is still pending, using the same IN_PROGRESS code as
            // a concurrent logout.
            if (providerLoginListener != null) {
                toMainThread(
                    ResultAPI(
                        ResultAPI.IN_PROGRESS,
                        ResultAPI.Code.AuthV4VKInProgress,
                        ""
                    ), listener
                )
                return
            }


            if (providerLogoutListener != null) {
                toMainThread(
                    ResultAPI(
                        ResultAPI.IN_PROGRESS,
                        ResultAPI.Code.AuthV4VKInProgress,
                        ""
                    ), listener
                )
                return
            }

            // Set before the token check so that both branches below clear it inside their posted
            // blocks.
            providerLogoutListener = listener

            val currentToken = VKAccessToken.currentToken()
            // Uses the same token condition as getFriends, so a logout without a usable session is
            // reported as a failure.
            if (currentToken != null && !currentToken.b()) {

                mainThreadHandler.post{

                    val activity = HiveActivity.recentActivity
                    val cookieManager = android.webkit.CookieManager.getInstance()
                    // removeAllCookies(null) clears every WebView cookie in the app, not only
                    // VK's, and asks for no completion callback.
                    cookieManager.removeAllCookies(null)

                    VKAccessToken.c(HiveActivity.recentActivity, null)
                    VKSdk.d(activity, null)

                    // The same reset as the token tracker's logged-out branch, plus isLogIn = false.
                    myProviderInfo.providerUserId = ""
                    myProviderInfo.providerAppId = null
                    isLogIn  = false
                    userToken = null
                    LoggerImpl.d(AuthV4.TAG, "[Provider VK] logout success.")
                    // Success is reported before providerLogoutListener is cleared on the next
                    // line.
                    toMainThread(
                        ResultAPI(),
                        listener
                    )
                    providerLogoutListener = null
                }



            } else {
                // Even the not-logged-in case goes through a posted block, so the failure arrives
                // asynchronously and the logout lock is released there.
                mainThreadHandler.post{
                    LoggerImpl.d(AuthV4.TAG, "[Provider VK] NOT logged in.")
                    toMainThread(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4VKResponseFailLogout,
                            "[Provider VK] NOT logged in."
                        ), listener)
                    providerLogoutListener = null
                }

            }
        }

    /**
     * bRemoveProviderAlso is ignored, so both overloads behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun onResult(requestCode: Int, responseCode: Int, data: Intent?) {

        // Without the SDK, nothing is handled here and super.onResult is not called either.
        if (!isVKSdkInitialized) return


        // Finishes the login that login's LoggedOut branch left pending. It reports to the stored
        // providerLoginListener, which is null if no login started the activity, and then clears
        // it.
        val callback = object: f<VKAccessToken> {
            override fun onResult(res: VKAccessToken) {
                LoggerImpl.i("VK","onActivityResult - onResult. VKAccessToken : ${res.accessToken}")
                // Stores the same values as the token-change override's logged-in branch; isLogIn
                // is left untouched here.
                userToken = res.accessToken
                myProviderInfo.providerUserId = res.userId
                myProviderInfo.providerAppId = vkId
                toMainThread(ResultAPI(), providerLoginListener)
                providerLoginListener = null
            }
            override fun onError(error: VKError) {
                LoggerImpl.i("VK","onActivityResult - onError. error : $error")

                // Same mapping as in login's wakeUpSession onError: -102 becomes CANCELED, and
                // every other code becomes RESPONSE_FAIL.
                val result = when (error.e) {
                    -101 -> {
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4VKResponseError,
                            "VK API ERROR"
                        )
                    }
                    -102 -> {
                        ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.AuthV4VKCancel,
                            "VK USER CANCELED"
                        )
                    }
                    -103 -> {
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4VKResponseError,
                            "VK REQUEST NOT PREPARED"
                        )
                    }

                    -104 -> {
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4VKResponseError,
                            "VK JSON FAILED"
                        )
                    }
                    -105 -> {
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4VKResponseError,
                            "VK REQUEST HTTP FAILED"
                        )
                    }
                    else -> {
                        // Might be http error.
                        val msg = "VK Unknown Error. Might be http error. " +
                                "errorCode : ${error.e}, " +
                                "errorMessage : ${error.f}, " +
                                "errorReason : ${error.g}"
                       ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4VKResponseError,
                            msg
                        )
                    }
                }
                toMainThread(result, providerLoginListener)
                providerLoginListener = null

            }
        }

        // Stays true for request code 10485 whatever the response code, so the adapter sees only
        // other request codes.
        var handled = true

        when (requestCode) {
            // 10485 is the request code that login passes to startActivityForResult.
            10485 -> {
                // Response codes other than RESULT_OK and RESULT_CANCELED match no branch, so
                // nothing is reported and the login stays pending.
                when (responseCode) {
                    Activity.RESULT_OK -> {
                        // On RESULT_OK the token is read from VKAccessToken.currentToken() rather
                        // than from data.
                        callback.onResult(VKAccessToken.currentToken())

                    }
                    Activity.RESULT_CANCELED -> {
                        // The error id comes from the "vk_extra_error_id" extra and defaults to 0
                        // when data or the extra is absent. It is passed through g.a and cast to
                        // VKError for the callback.
                        val cancelErrorCode = data?.getLongExtra("vk_extra_error_id", 0L) ?: 0L
                        callback.onError(g.a(cancelErrorCode) as VKError)

                    }
                }
            }
            else -> {
                handled = false
            }
        }

        if (!handled) {
            // Request codes this provider did not start are forwarded to the adapter's onResult.
            super.onResult(requestCode, responseCode, data)
        }
    }
}
