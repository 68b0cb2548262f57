/*
 * Defines the shared base for sign-in provider adapters, plus a companion that acts as their
 * registry and dispatcher. Each adapter adds itself to a map keyed by its provider type when it is
 * constructed. The companion's login and logout look an adapter up in that map, or create one
 * through getInstance, which first checks that the provider's optional SDK class can be loaded.
 * Activity lifecycle events are passed on to every adapter already in the map. Results are
 * re-posted to listeners through a main-looper Handler, so callbacks always run on the main
 * thread.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject

/**
 * AuthV4 Provider Adapter.
 *
 */
abstract class AuthV4ProviderAdapter(providerType: AuthV4.ProviderType) {
    /**
     * Implementations report the outcome through the listener. The companion's login wraps that
     * listener so the caller's callback is posted to the main thread.
     */
    internal abstract fun login(listener: ProviderLoginListener)

    internal abstract fun logout(listener: ProviderLogoutListener)

    internal abstract fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)

    internal abstract fun getFriends(listener: ProviderFriendsListener)

    internal abstract fun isProvisionalKey(): Boolean

    // region:: Provider Lifecycle
    internal open fun onCreate(savedInstanceState: Bundle?) {}

    internal open fun onStart() {}
    internal open fun onStop() {}

    internal open fun onResume() {}

    internal open fun onSaveInstanceState(outState: Bundle?) {}

    /**
     * The companion passes every activity result to every registered adapter, so each
     * implementation has to ignore request codes that are not its own.
     */
    internal open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}

    internal open fun onDestroy() {}

    internal open fun onNewIntent(intent: Intent?) {}
    //endregion

    //region:: Profile
    open var userName: String? = null
        internal set

    open var userProfileImage: String? = null
        internal set

    /**
     * Unlike the other profile fields, the setter is public here.
     */
    open var userToken: String? = null

    open var isLogIn = false
        internal set

    /**
     * Lazy, so the configuration is read once, on first access. A missing provider entry is cached
     * as an empty object and is not looked up again.
     */
    val providerJsonObject: JSONObject by lazy { getProviderFromHiveConfig() ?: JSONObject() }

    /**
     * Looks up this provider's entry by the numeric value of idpType and returns null when there
     * is none. It is open, so a subclass can supply its own source.
     */
    open fun getProviderFromHiveConfig(): JSONObject? {
        return ConfigurationImpl.getProviderFromHiveConfig(idpType.value)
    }

    /**
     * Read from myProviderInfo on each access, so it follows any replacement of that object.
     */
    open val userId: String? get() = myProviderInfo.providerUserId

    internal open fun getProfile() {
        getProfile(null)
    }

    /**
     * Success depends only on userProfileImage being non-blank. For example, "" or "  " gives
     * INVALID_SESSION with AuthV4ProfileResponseFail. The result is posted to the main thread, and
     * nothing is delivered when the listener is null.
     */
    internal open fun getProfile(listener: ProviderGetProfileListener?) {

        val result: ResultAPI = if (userProfileImage.isNullOrBlank()) {
            val errorMsg = "[Provider ${idpType}] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(errorMsg)
            ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4ProfileResponseFail, errorMsg)
        } else {
            ResultAPI()
        }

        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(result)
        }
    }
    //endregion

    //region:: Devise Provider Info
    // provider의 고유 정보를 나타내는 myProviderInfo를 생성, 이 변수를 이용해 DeviceProviderInfo Get을 위한 데이터를 관리한다.
    var myProviderInfo = AuthV4.ProviderInfo(providerType)
        internal set

    /**
     * Property initializers and init blocks run in textual order, so myProviderInfo already exists
     * here. A later adapter with the same provider type replaces the earlier one in the map.
     */
    init {
        providerMap[myProviderInfo.providerType] = this
    }
    //endregion

    //region:: Interface
    fun interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    fun interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    /**
     * This is not declared as a fun interface, so Kotlin callers cannot pass a lambda and must use
     * an object expression.
     */
    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    fun interface ProviderFriendsListener {
        /**
         * The id list is nullable, so callers must handle null.
         */
        fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?)
    }
    //endregion

    //region:: Util
    fun isSetCheckProviderListener(): Boolean {
        return AuthV4Impl.checkProviderListener != null
    }

    /**
     * Derived from myProviderInfo, so it reflects the providerType of the current ProviderInfo.
     */
    val idpType: AuthV4.ProviderType
        get() {
        return myProviderInfo.providerType
    }

    val idpAppId: String?
        get() {
        return myProviderInfo.providerAppId
    }
    //endregion

    /**
     * 변경된 provider info(myProviderInfo)를 checkProviderListener에 전달한다.
     */
    fun notifyChangedProviderInfo() {
        // Always reports a default ResultAPI. Nothing happens when no checkProviderListener is
        // set.
        AuthV4Impl.checkProviderListener?.onDeviceProviderInfo(ResultAPI(), myProviderInfo)
    }

    //region:: Companion
    companion object {
        /**
         * Holds at most one adapter per type and is filled only by the base init. Lifecycle
         * forwarding and allLogout reach only the adapters stored here.
         */
        private val providerMap = HashMap<ProviderType, AuthV4ProviderAdapter>()
        /**
         * Posting through this handler defers each callback to a later main-loop turn, even when
         * the caller is already on the main thread.
         */
        internal val mainThreadHandler = Handler(Looper.getMainLooper())


        /**
         * Any Exception from Class.forName gives false, so a missing optional SDK makes the
         * provider unavailable instead of failing.
         */
        private fun findClassForName(name: String): Boolean {
            var bRet = true

            try {
                Class.forName(name)
            } catch (ex: Exception) {
                /**
                 * Provider lib. 이 없는 경우엔 Exception 이 발생한다.
                 */
                bRet = false
            }

            return bRet
        }

        //region:: Provider Factory
        fun getInstance(providerType: ProviderType): AuthV4ProviderAdapter? {
            // FACEBOOK, GOOGLE, QQ, VK, WECHAT and LINE are returned only when their SDK class is
            // present. HIVE, WEIBO, APPLE, SIGNIN_APPLE, WEVERSE and TWITTER are returned without
            // a check, and any other type gives null. For example, GOOGLE without the GoogleSignIn
            // class returns null.
            var thisWrapper: AuthV4ProviderAdapter? = null

            when (providerType) {
                ProviderType.HIVE -> thisWrapper = AuthV4ProviderHive


                ProviderType.FACEBOOK -> if (findClassForName("com.facebook.FacebookSdk")) {
                    thisWrapper = AuthV4ProviderFacebook
                }


                ProviderType.GOOGLE -> if (findClassForName("com.google.android.gms.auth.api.signin.GoogleSignIn")) {
                    thisWrapper = AuthV4ProviderGoogle
                }


                ProviderType.QQ -> if (findClassForName("com.tencent.tauth.Tencent")) {
                    thisWrapper = AuthV4ProviderQQ
                }


                ProviderType.WEIBO -> thisWrapper = AuthV4ProviderWeibo


                ProviderType.VK -> if (findClassForName("com.vk.sdk.VKSdk")) {
                    thisWrapper = AuthV4ProviderVK
                }


                ProviderType.WECHAT -> if (findClassForName("com.tencent.mm.opensdk.openapi.IWXAPI")) {
                    thisWrapper = AuthV4ProviderWeChat
                }

                ProviderType.APPLE -> thisWrapper = AuthV4ProviderApple

                ProviderType.SIGNIN_APPLE -> thisWrapper = AuthV4ProviderSignInApple


                ProviderType.LINE -> if (findClassForName("com.linecorp.linesdk.api.LineApiClientBuilder")) {
                    thisWrapper = AuthV4ProviderLine
                }
                ProviderType.WEVERSE -> thisWrapper = AuthV4ProviderWeverse

                ProviderType.TWITTER -> thisWrapper = AuthV4ProviderTwitter

                else -> thisWrapper = null
            }

            return thisWrapper
        }
        //endregion


        //region:: Functions
        fun login(providerType: ProviderType, listener: ProviderLoginListener) {
            // The map is checked first. Falling back to getInstance reaches the adapter object,
            // whose construction adds it to the map, so later calls find it there.
            var thisProvider: AuthV4ProviderAdapter? = providerMap[providerType]

            if (thisProvider == null) {
                thisProvider = getInstance(providerType)
            }

            // No adapter means the type is unsupported or its SDK is absent. The caller gets
            // INVALID_PARAM with AuthV4InvalidProviderType, posted on the main thread.
            if (thisProvider == null) {
                val errorMsg = "[login] this provider type is invalid. : $providerType"
                LoggerImpl.w(AuthV4.TAG, errorMsg)
                toMainThread(ResultAPI(
                    ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, errorMsg), listener)
                return
            }

            // The wrapper re-posts the adapter's result, so the caller's callback runs on the main
            // thread whatever thread the adapter answers from.
            thisProvider.login(object : ProviderLoginListener {
                override fun onProviderLoginListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        /**
         * Uses the same lookup and error path as login, but calls the one-argument logout.
         */
        fun logout(providerType: ProviderType, listener: ProviderLogoutListener) {
            var thisProvider: AuthV4ProviderAdapter? = providerMap[providerType]

            if (thisProvider == null) {
                thisProvider = getInstance(providerType)
            }

            if (thisProvider == null) {
                val errorMsg = "[logout] this provider type is invalid. : $providerType"
                LoggerImpl.w(AuthV4.TAG, errorMsg)
                toMainThread(ResultAPI(
                    ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, errorMsg), listener)
                return
            }

            thisProvider.logout(object : ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        /**
         * Each adapter's own logout result is discarded. The success result is posted right after
         * the calls start, without waiting for adapter callbacks. If one adapter throws, the loop
         * ends and later adapters are skipped, yet the listener still receives success.
         */
        fun allLogout(listener: ProviderLogoutListener) {
            try {
                providerMap.values.forEach {
                    it.logout(object : ProviderLogoutListener {
                        override fun onProviderLogoutListener(result: ResultAPI) {}
                    })
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "ProviderImpl all logout exception: $e")
            }

            toMainThread(ResultAPI(), listener)
        }
        //endregion


        //region:: Lifecycle
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only adapters already in providerMap receive lifecycle events, so one created later
            // misses earlier calls such as onCreate.
            providerMap.values.forEach {
                it.onCreate(savedInstanceState)
            }
        }

        fun onActivityStopped() {
            providerMap.values.forEach {
                it.onStop()
            }
        }

        fun onActivityStarted() {
            providerMap.values.forEach {
                it.onStart()
            }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            providerMap.values.forEach {
                it.onSaveInstanceState(outState)
            }
        }

        fun onActivityResumed(activity: Activity) {
            providerMap.values.forEach {
                it.onResume()
            }
        }

        /**
         * The same result is offered to all registered adapters in map order.
         */
        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
            providerMap.values.forEach {
                it.onResult(requestCode, responseCode, intent)
            }
        }

        fun onActivityDestroyed() {
            providerMap.values.forEach {
                it.onDestroy()
            }
        }

        fun onActivityNewIntent(intent: Intent?) {
            providerMap.values.forEach {
                it.onNewIntent(intent)
            }
        }
        //endregion

        //region:: Util
        internal fun toMainThread(result: ResultAPI, loginListener: ProviderLoginListener?) {
            // Routes to the shared poster with no logout listener.
            toMainThread(result, loginListener, null)
        }

        /**
         * Routes to the shared poster with no login listener.
         */
        internal fun toMainThread(result: ResultAPI, logoutListener: ProviderLogoutListener?) {
            toMainThread(result, null, logoutListener)
        }

        /**
         * The listeners are checked inside the posted block, so when both are null, the post still
         * happens but nothing is called.
         */
        private fun toMainThread(result: ResultAPI, loginListener: ProviderLoginListener?, logoutListener: ProviderLogoutListener?) {
            mainThreadHandler.post {
                // 2개 리스너 중 loginListener가 있으면 login쪽만 처리
                if (loginListener == null) {
                    logoutListener?.onProviderLogoutListener(result)
                } else {
                    loginListener.onProviderLoginListener(result)
                }
            }
        }
        //endregion
    }
    //endregion
}
