/*
 * Wraps Google Sign-In and Google Play Games as a login provider and as a gateway to achievements,
 * leaderboards and the Games player id. A login goes from login into signInSilently, falls back to
 * the interactive sign-in activity when silent sign-in fails, and comes back through onResult into
 * onConnected. onConnected builds the Games clients, fetches the current player id, caches it with
 * the server auth code in Property, and then calls the one-shot InternalConnectedListener. The
 * pending login and logout listeners and the request codes of the started activities are shared
 * state: each listener is cleared after its first callback, and onResult only handles the latest
 * codes generated.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesActivityResultCodes
import com.google.android.gms.games.GamesClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle.GoogleAchievementsListener
import com.galvivo.ProviderGoogle.GoogleLeaderboardsListener
import com.galvivo.ProviderGoogle.GooglePlayerIdListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.ui.Resource
import java.security.SecureRandom

object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {

    /**
     * Keys read from providerJsonObject; the two prefixes below are joined with the Google account
     * id to form per-account keys in Property.
     */
    private const val KEY_googlePlayAppId: String = "@playAppId"
    private const val KEY_googleServerClientId: String = "@serverClientId"
    private const val PLAYER_ID_PREFIX_KEY = "playerId@"
    private const val AUTH_CODE_PREFIX_KEY = "authCode@"
    /**
     * Computed on first access; reading it also writes the app id into
     * myProviderInfo.providerAppId, so that field is only set once something touches this value,
     * such as isProvisionalKey.
     */
    private val GOOGLE_PLAY_APP_ID by lazy {
        val gamePlayAppId = providerJsonObject.optString(KEY_googlePlayAppId, "")
        myProviderInfo.providerAppId = gamePlayAppId
        gamePlayAppId
    }

    /**
     * Prefers the google_server_client_id string resource and falls back to the provider JSON only
     * when the resource is null or blank; the value is fixed after the first read.
     */
    private val GOOGLE_SERVER_CLIENT_ID : String by lazy {
        val gameServerClientId = Resource.getString("google_server_client_id")
        if( gameServerClientId.isNullOrBlank()) {
            providerJsonObject.optString(KEY_googleServerClientId, "")
        }
        else
        {
            gameServerClientId
        }
    }

    val TAG = AuthV4ProviderGoogle::class.java.simpleName

    /**
     * Turns the task's status code into its CommonStatusCodes name for the debug log; a task
     * without an exception is logged with the fallback code from getTaskErrorCode.
     */
    internal fun logTaskError(task: Task<*>) {
        val errorCode = getTaskErrorCode(task)
        val statusCodeString = CommonStatusCodes.getStatusCodeString(errorCode)
        LoggerImpl.d(TAG, "TaskError: " + statusCodeString)
    }


    private val STATE_RESOLVING_ERROR = "resolving_error"
    /**
     * Set only by initialize(); isInitialized() checks this field before anything may use it,
     * because reading an unset lateinit throws.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private lateinit var mGoogleSignInOptions : GoogleSignInOptions
    /**
     * Set in onConnected and cleared in onStop; signInSilently only takes its already-signed-in
     * branch while this is non-null.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null

    // Client used to load achievements
    private var mAchievementsClient: AchievementsClient? = null

    // Client used to load leaderboards and submit new scores
    private var mLeaderboardsClient: LeaderboardsClient? = null

    // Client to get player info
    private var mPlayersClient: PlayersClient? = null

    private var mGamesClient: GamesClient? = null

    private var savedUserToken: String? = null

    //For Internal signInSilently
    internal var mInternalConnectedListener: InternalConnectedListener? = null
    /**
     * One-shot callback for the end of a sign-in attempt; onConnected and onResult clear
     * mInternalConnectedListener after calling it, so each attempt reports once.
     */
    interface InternalConnectedListener {
        fun onSuccess(googleSignInAccount: GoogleSignInAccount)
        fun onFailure()
    }

    /**
     * Pending callbacks of login() and logout(); each is set to null right after it is called, so
     * a second callback for the same request is never delivered.
     */
    internal var mLoginListener: ProviderLoginListener? = null
    internal var mLogoutListener: ProviderLogoutListener? = null
    /**
     * Starting values are negative, while generated codes lie in 0..65499, so onResult cannot
     * match a code before the matching activity has been started.
     */
    private var mRequestCodeSignIn = -1
    internal var mRequestCodeAchievement = -2
    internal var mRequestCodeLeaderboards = -3
    /**
     * Kept so that onResult can deliver the result of the achievements or leaderboards screen
     * after it closes.
     */
    private var googleAchievementsListener: GoogleAchievementsListener? = null
    private var googleLeaderboardsListener: GoogleLeaderboardsListener? = null

    // Random non-negative request code for the activities started by this provider
    private fun generatorRequestCode(): Int {
        // The bound keeps the code below 65500, e.g. 65499 at most.
        val requestCode = SecureRandom().nextInt(65500)
        return if (requestCode < 0) -requestCode else requestCode
    }

    /**
     * Called after any successful sign-in; it binds every Games client to the given account and
     * then reads the player id asynchronously.
     */
    internal fun onConnected(googleSignInAccount: GoogleSignInAccount) {
        LoggerImpl.i(TAG, "GoogleSignIn : call onConnected()")
        mGoogleSignInAccount = googleSignInAccount
        mAchievementsClient = Games.getAchievementsClient(Configuration.context, googleSignInAccount)
        mLeaderboardsClient = Games.getLeaderboardsClient(Configuration.context, googleSignInAccount)
        val gamesClient: GamesClient = Games.getGamesClient(Configuration.context, googleSignInAccount)
        // Pop-ups shown by the Games client are attached to the content view of the activity
        // current at connect time.
        val contentView = HiveActivity.recentActivity.findViewById<View>(android.R.id.content)
        gamesClient.setViewForPopups(contentView)
        mGamesClient = gamesClient
        val playersClient = Games.getPlayersClient(Configuration.context, googleSignInAccount)
        // Runs when the player-id request ends and decides the outcome of the whole sign-in
        // attempt.
        val onCompleteListener = OnCompleteListener<String> { task ->
            if (task.isSuccessful) {
                val userId = googleSignInAccount.id
                val gameServerAuthCode = googleSignInAccount.serverAuthCode
                // get the playerId from the PlayersClient
                if (!userId.isNullOrBlank() && !gameServerAuthCode.isNullOrBlank() && !task.result.isNullOrBlank()) {
                    val playerId = task.result
                    Property.INSTANCE.setValue(PLAYER_ID_PREFIX_KEY + userId, playerId)
                    Property.INSTANCE.setValue(AUTH_CODE_PREFIX_KEY + userId, gameServerAuthCode)
                    // The properties are persisted before isLogIn = true and the listener call, so
                    // anything reacting to the login can already read the cached ids.
                    Property.INSTANCE.writeProperties()
                    isLogIn = true

                    LoggerImpl.iL(TAG,
                        "GoogleSignIn : call onConnected() - " +
                                "\nGoogleSignInAccountId (Provider UserId) : $userId" +
                                "\nGoogleGamesPlayerId : $playerId"
                    )
                    mInternalConnectedListener?.onSuccess(googleSignInAccount)
                }
                else
                {
                    // A player-id task can succeed with a blank result, so this path disconnects
                    // just like a failed task.
                    logTaskError(task) // If it is failing, print error log
                    onDisconnected()
                    mInternalConnectedListener?.onFailure()
                }
            } else {
                onDisconnected()
                mInternalConnectedListener?.onFailure()
            }
            // Cleared after either outcome, so a later connect without a new listener reports to
            // nobody.
            mInternalConnectedListener = null
        }
        // The client is stored after the listener is attached, and the listener does not read the
        // field.
        playersClient.currentPlayerId.addOnCompleteListener(onCompleteListener)
        mPlayersClient = playersClient
    }

    /**
     * Used both for sign-out and for failed sign-in paths; the player id and leaderboard clients
     * are dropped, but the Games and players clients are kept.
     */
    internal fun onDisconnected() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call onDisconnected()")
        mAchievementsClient = null
        mLeaderboardsClient = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        // A pending logout listener always gets success here, including when this runs from a
        // failed sign-in.
        mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
        mLogoutListener = null
    }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * Refreshes userProfileImage and userName from the signed-in account; with no account the name
     * becomes empty and the image null.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        userProfileImage = mGoogleSignInAccount?.photoUrl?.toString()
        userName = mGoogleSignInAccount?.displayName ?: ""

        var resultAPI = ResultAPI()
        if (userProfileImage.isNullOrBlank()) {
            val errorMessage = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(errorMessage)
            resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailUploadProfile, errorMessage)
        }


        // The listener is always called later on the main thread, never before this method
        // returns.
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(resultAPI)
        }
    }

    /**
     * Returns the account's id token only while isLogIn is true; otherwise, or without an account,
     * it yields null. The setter only keeps the value in savedUserToken.
     */
    override var userToken: String?
        get() {
        var userToken: String? = null
        if (isLogIn) {
            userToken = mGoogleSignInAccount?.idToken
        }
        return userToken
    }

        set(token) {
        savedUserToken = token
    }

    /**
     * Builds the sign-in options and client; the options ask for email, id, profile, an id token
     * and a server auth code, all for GOOGLE_SERVER_CLIENT_ID.
     */
    fun initialize() : Boolean {
        LoggerImpl.i("GoogleSignIn : Create the Google Api Client with access to Games")
        // Returns false without building anything when Play Services is not available, so
        // mGoogleSignInClient stays unset and a later isInitialized() call tries again.
        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)) {
            return false
        }

        try {
            // Any exception from the builder or getClient is logged and turned into false rather
            // than thrown to the caller.
            mGoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestProfile()
                .requestIdToken(GOOGLE_SERVER_CLIENT_ID)
                .requestServerAuthCode(GOOGLE_SERVER_CLIENT_ID)
                .build()

            mGoogleSignInClient = GoogleSignIn.getClient(HiveActivity.recentActivity, mGoogleSignInOptions)
        } catch (e: Exception) {
            LoggerImpl.e("GoogleSignIn : Create the Google Api Client failed. - $e")
            return false
        }

        return true
    }

    /**
     * True only when a last signed-in account exists and that account has been granted every scope
     * in the options.
     */
    fun isConnected() : Boolean {
        val gsa = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
        // The account is checked first, so initialize() is attempted here only when a last
        // signed-in account exists.
        return if (gsa != null && isInitialized()) {
            // hasPermissions takes varargs, so the scope array is copied and spread into the call.
            val scopes = mGoogleSignInOptions.scopeArray.copyOf()
            GoogleSignIn.hasPermissions(gsa, *scopes)
        } else {
            false
        }
    }

    /**
     * Initializes lazily: when the client is unset it returns the result of initialize(), so
     * calling this can have the side effect of building the client.
     */
    private fun isInitialized() : Boolean {
        val isInitialized = this::mGoogleSignInClient.isInitialized
        if(!isInitialized)
            return this.initialize()

        return isInitialized
    }

    /**
     * Gives -99 when the task holds no exception.
     */
    private fun getTaskErrorCode(task: Task<*>) : Int {
        val apiException = task.exception as ApiException?
        return apiException?.statusCode ?: -99
    }

    /**
     * Starts the interactive Google sign-in activity with a newly generated request code.
     */
    internal fun signInInteractively() {
        LoggerImpl.i(TAG,"GoogleSignIn : call signInInteractively()")
        // A new code is drawn for each attempt, so onResult only reacts to the latest sign-in
        // activity.
        mRequestCodeSignIn = generatorRequestCode()
        HiveActivity.recentActivity.startActivityForResult(mGoogleSignInClient.signInIntent, mRequestCodeSignIn)
    }

    /**
     * The listener is stored before any work begins, because onConnected and onResult report
     * through the field, not through the parameter.
     */
    private fun signInSilently(internalConnectedListener: InternalConnectedListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInSilently()")
        mInternalConnectedListener = internalConnectedListener

        // Needs both a granted last account and a cached account; after onStop clears the cache,
        // the silent sign-in request below is used instead.
        if (isConnected() && mGoogleSignInAccount != null) {
            LoggerImpl.i(TAG, "GoogleSignIn : signInSilently() - Already signed in")
            GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)?.let{ onConnected(it) }
        } else {
            // A failed silent sign-in or a null account opens the interactive activity, whose
            // result returns through onResult.
            mGoogleSignInClient.silentSignIn().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    LoggerImpl.i(TAG, "GoogleSignIn : success signInSilently()")
                    val googleSignInAccount = task.result
                    if (googleSignInAccount != null) {
                        onConnected(googleSignInAccount)
                    } else {
                        signInInteractively()
                    }
                } else {
                    LoggerImpl.i(null, "GoogleSignIn : failure signInSilently()")
                    signInInteractively()
                }
            }
        }
    }


    /**
     * Needs a connected and initialized client; otherwise it reports a default ResultAPI at once
     * and does not touch the Google client.
     */
    private fun signOut() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call signOut()")
        // On success onDisconnected reports to mLogoutListener; on failure the listener gets a
        // failure result here and is cleared.
        if( isConnected() && isInitialized()) {
            mGoogleSignInClient.signOut().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    onDisconnected()
                } else {
                    logTaskError(task)
                    mLogoutListener?.onProviderLogoutListener(
                        ResultAPI(
                            ResultAPI.RESPONSE_FAIL,
                            ResultAPI.Code.AuthV4GoogleResponseFailLogout
                        )
                    )
                    mLogoutListener = null
                }
            }
        }
        else
        {
            LoggerImpl.i(TAG, "GoogleSignIn : Nothing to signOut()")
            mLogoutListener?.onProviderLogoutListener(ResultAPI())
            mLogoutListener = null
        }
    }


    /**
     * For Achievements
     */
    private fun toMainThread(result: ResultAPI, listener: GoogleAchievementsListener) {
        toMainThread(result, listener, null)
    }

    /**
     * Posts one result to the main thread for whichever listener is non-null; when both are given,
     * only the achievements listener is called.
     */
    private fun toMainThread(result: ResultAPI, achievementListener: GoogleAchievementsListener?,
                             leaderboardListener: GoogleLeaderboardsListener?) {
        mainThreadHandler.post{
            // apply returns its receiver, so the elvis branch runs only when the achievements
            // listener is null.
            achievementListener?.apply {
                this.onAchievementsResult(result)
            } ?: leaderboardListener?.apply {
                this.onLeaderboardsResult(result)
            }
        }
    }

    private fun toMainThread(result: ResultAPI, listener: GoogleLeaderboardsListener) {
        toMainThread(result, null, listener)
    }

    /**
     * A null listener uses the fire-and-forget unlock; a listener asks for the immediate variant,
     * whose outcome is mapped to success or an unlock failure code.
     */
    @JvmOverloads
    fun achievementsUnlock(achievementId : String, listener: GoogleAchievementsListener? = null) {
        if(achievementId.isNullOrBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsUnlock - achievementId is empty")
            return
        }
        if (isConnected()) {
            try {
                // When not connected and with no listener the call is only logged, and a blank id
                // returns before any check.
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlock()")
                    mAchievementsClient?.unlock(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlockImmediate()")
                    // When mAchievementsClient is null no task exists, so the elvis branch posts a
                    // need-sign-in result instead.
                    mAchievementsClient
                            ?.unlockImmediate(achievementId)
                        ?.addOnCompleteListener { task ->
                            val res: ResultAPI = if ( task.isSuccessful ) {
                                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
                            } else {
                                logTaskError(task) // If it is failing, print error log
                                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock)
                            }
                            listener.onAchievementsResult(res)
                        } ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        else
        {
            if (listener != null) {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } else {
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            }
        }
    }

    /**
     * Same structure as achievementsUnlock, using reveal and revealImmediate and the reveal
     * failure code.
     */
    @JvmOverloads
    fun achievementsReveal(
        achievementId: String,
        listener: GoogleAchievementsListener? = null
    ) {
        if (achievementId.isNullOrBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsReveal - achievementId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call reveal()")
                    mAchievementsClient?.reveal(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call revealImmediate()")
                    mAchievementsClient
                            ?.revealImmediate(achievementId)
                        ?.addOnCompleteListener { task ->
                            val res: ResultAPI = if ( task.isSuccessful ) {
                                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
                            } else {
                                logTaskError(task) // If it is failing, print error log
                                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal)
                            }
                            listener.onAchievementsResult(res)
                        } ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        else
        {
            if (listener != null) {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } else {
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            }
        }
    }

    /**
     * Same structure as achievementsUnlock; value is passed to Games unchanged, and only the id is
     * checked for blank.
     */
    @JvmOverloads
    fun achievementsIncrement(
        incrementalAchievementId: String, value: Int,
        listener: GoogleAchievementsListener? = null
    ) {
        if (incrementalAchievementId.isNullOrBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsIncrement - incrementalAchievementId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call increment()")
                    mAchievementsClient?.increment(incrementalAchievementId, value)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call incrementImmediate()")
                    mAchievementsClient
                            ?.incrementImmediate(incrementalAchievementId, value)
                        ?.addOnCompleteListener { task ->
                            val res: ResultAPI = if (task.isSuccessful) {
                                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
                            } else {
                                logTaskError(task) // If it is failing, print error log
                                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement)
                            }
                            listener.onAchievementsResult(res)
                        } ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        else
        {
            if (listener != null) {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } else {
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            }
        }
    }



    /**
     * For Leaderboards
     */
    @JvmOverloads
    fun leaderboardsSubmitScore(
        leaderboardId : String, score : Long,
        listener: GoogleLeaderboardsListener? = null
    ) {
        // Same structure as the achievement calls, using submitScore and submitScoreImmediate and
        // reporting through onLeaderboardsResult.
        if (leaderboardId.isNullOrBlank()) {
            LoggerImpl.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty")
            return
        }
        if (isConnected()) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScore()")
                    mLeaderboardsClient?.submitScore(leaderboardId,score)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScoreImmediate()")
                    mLeaderboardsClient
                            ?.submitScoreImmediate(leaderboardId,score)
                        ?.addOnCompleteListener { task ->
                            val res: ResultAPI = if ( task.isSuccessful ) {
                                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success)
                            } else {
                                logTaskError(task) // If it is failing, print error log
                                ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore)
                            }
                            listener.onLeaderboardsResult(res)
                        } ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        else
        {
            if (listener != null) {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } else {
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            }
        }
    }


    /**
     * For Friends
     */
    override fun getFriends(listener: ProviderFriendsListener)
    {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Google is not supported provider.")
        // Google always answers NOT_SUPPORTED with a null friend list, posted to the main thread.
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] Google is not supported provider."),
                null)
        }
    }


    /**
     * For player id
     */
    fun getGooglePlayerId(listener: GooglePlayerIdListener) {
        // Reads the ids cached by onConnected from Property under the Google provider user id of
        // the current player, and calls the listener at once on the caller's thread.
        var resAPI: ResultAPI = ResultAPI()
        var gamePlayerId = ""
        var gameServerAuthCode = ""

        val playerInfo: AuthV4.PlayerInfo? = AuthV4.getPlayerInfo()
        val playerProviderInfo: HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>? = playerInfo?.providerInfoData
        if (playerInfo != null && playerProviderInfo != null) {
            val myIDPUserId = playerProviderInfo[AuthV4.ProviderType.GOOGLE]?.providerUserId
            // When the player has no Google entry, myIDPUserId is null and string concatenation
            // gives the key "playerId@null", which normally holds nothing, so the empty default is
            // returned.
            gamePlayerId = Property.INSTANCE.getValue(PLAYER_ID_PREFIX_KEY + myIDPUserId, "")
            gameServerAuthCode = Property.INSTANCE.getValue(AUTH_CODE_PREFIX_KEY + myIDPUserId, "")
        }

        // NOT_SUPPORTED is reported only when no id is cached and no Google provider is
        // registered; a blank id with a Google provider still comes with the default result.
        if (gamePlayerId.isBlank() && !AuthV4Impl.hasGoogleProvider)
        {
            resAPI = ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported)
        }

        LoggerImpl.iL(TAG,
            "GoogleSignIn : getGooglePlayerId - " +
                    "\nGoogleGamesPlayerId : $gamePlayerId"
        )


        listener.onPlayerIdResult(resAPI, gamePlayerId, gameServerAuthCode)
    }



    /**
     * True only when both the Play app id and the server client id are non-blank; the first call
     * also evaluates both lazy values.
     */
    override fun isProvisionalKey(): Boolean =
        GOOGLE_PLAY_APP_ID.isNotBlank() && GOOGLE_SERVER_CLIENT_ID.isNotBlank()

    /**
     * Three results: no Play Services, missing keys, or the asynchronous sign-in whose result
     * comes later through mLoginListener.
     */
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(TAG,"GoogleSignIn: Login()")

        // The Play Services check runs before the key check, so a device without it reports
        // AuthV4GoogleNotSupported even when keys are missing.
        val res:ResultAPI = if(!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, true)){
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleNotSupported)
        }
        else if (isProvisionalKey()) {
            // A failed client build is reported straight to the caller, without storing the
            // listener.
            if(isInitialized()) {
                mLoginListener = listener
                // On success the Google account id becomes the provider user id before the login
                // listener is told.
                signInSilently(object : InternalConnectedListener {
                    override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
                        googleSignInAccount.id?.let { myProviderInfo.providerUserId = it }
                        mLoginListener?.onProviderLoginListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                        mLoginListener = null
                    }

                    override fun onFailure() {
                        mLoginListener?.onProviderLoginListener(
                            ResultAPI(
                                ResultAPI.RESPONSE_FAIL,
                                ResultAPI.Code.AuthV4GoogleResponseFailLogin
                            )
                        )
                        mLoginListener = null
                    }
                })
            }
            else
            {
                listener.onProviderLoginListener(
                    ResultAPI(
                        ResultAPI.INVALID_PARAM,
                        ResultAPI.Code.AuthV4GoogleNotSupported,
                        "Create the Google Api Client failed."
                    )
                )
            }
            // Returns here because this branch has already answered or will answer asynchronously;
            // only the other two branches reach the final call.
            return
        } else {
            ResultAPI(
                ResultAPI.INVALID_PARAM,
                ResultAPI.Code.AuthV4ProviderMissingKey,
                "Provisional key does not exist"
            )
        }

        listener.onProviderLoginListener(res)
    }

    /**
     * The listener must be stored before signOut(), which reports through mLogoutListener.
     */
    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(TAG, "GoogleSignIn: Logout()")
        mLogoutListener = listener
        signOut()
    }

    /**
     * Delegates to the one-argument logout whatever the flag is.
     */
    override fun logout(
        listener: ProviderLogoutListener,
        bRemoveProviderAlso: Boolean
    ) {
        logout(listener)
    }


    /**
     * Override function
     */
    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        // The base class sees every result first; this provider then handles only the three
        // request codes it generated.
        super.onResult(requestCode, responseCode, intent)
        LoggerImpl.d(TAG, "GoogleSignIn : onResult responseCode= $responseCode, intent=$intent")
        // For sign-in, a successful task with an account connects; a null account disconnects
        // without telling mInternalConnectedListener, while a failed task disconnects and tells
        // it.
        if (requestCode == mRequestCodeSignIn) {
            GoogleSignIn.getSignedInAccountFromIntent( intent ).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // On success the internal listener is left in place, because onConnected
                    // reports to it after the player-id request.
                    task.result?.let { onConnected(it) } ?: onDisconnected()
                }
                else
                {
                    logTaskError(task)
                    onDisconnected()
                    mInternalConnectedListener?.onFailure()
                    mInternalConnectedListener = null
                }
            }
        } else if (requestCode == mRequestCodeAchievement) {
            // The reconnect-required code of the Games screen becomes AuthV4GoogleLogout; any
            // other response, cancel included, gives a default ResultAPI.
            val res: ResultAPI = if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "")
            } else {
                ResultAPI()
            }
            googleAchievementsListener?.onAchievementsResult(res)
        } else if(requestCode == mRequestCodeLeaderboards) {
            val res: ResultAPI = if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "")
            } else {
                ResultAPI()
            }
            googleLeaderboardsListener?.onLeaderboardsResult(res)
        }
    }

    /**
     * When the app returns to the foreground, signs in silently again to detect that the Google
     * account differs from the linked one.
     */
    override fun onStart() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStart()")
        super.onStart()
        val playerInfo: AuthV4.PlayerInfo? = AuthV4Impl.playerInfo
        val playerProviderInfo: HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>? = playerInfo?.providerInfoData

        // True only when the current player has a Google entry with a non-blank provider user id.
        val isProviderLogedIn = null != playerProviderInfo
                && playerProviderInfo[AuthV4.ProviderType.GOOGLE]?.providerUserId?.isNotBlank() == true

        if( isSetCheckProviderListener()       // 체크 리스너가 있고
            && isLogIn                         // 로그인 상태이고
            && isProviderLogedIn               // 멤버에 연동되 있고
            && isInitialized()                 // 초기화되어 있고
        ) {
            // A failed silent check is ignored, so the linked state stays as it was.
            signInSilently(object : InternalConnectedListener {
                override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
                    googleSignInAccount.id?.let {
                        // A change is reported only when a previous userId exists and differs,
                        // e.g. a stored id of "A" with a signed-in account "B".
                        if( !userId.isNullOrBlank() && userId != it) {
                            LoggerImpl.d(TAG, "GoogleSignIn: notifyChangedProviderInfo()")
                            notifyChangedProviderInfo()
                        }
                    } ?: LoggerImpl.d(TAG,"mGoogleSignInAccountId is null")
                }

                override fun onFailure() {
                }
            })
        }
    }

    /**
     * Dropping the cached account makes the next signInSilently request a fresh silent sign-in and
     * leaves getProfile with empty values.
     */
    override fun onStop() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStop()")
        mGoogleSignInAccount = null
        super.onStop()
    }

    /**
     * Opens the achievements screen; the listener is stored first so that onResult can report how
     * the screen closed.
     */
    fun showAchievements(listener: GoogleAchievementsListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showAchievements()")
        googleAchievementsListener = listener
        if (isConnected()) {
            try {
                // The code is drawn before the intent is requested, so onResult matches the
                // activity started in the callback.
                mRequestCodeAchievement = generatorRequestCode()
                mAchievementsClient?.achievementsIntent?.addOnCompleteListener { task ->
                    if ( task.isSuccessful ) {
                        HiveActivity.recentActivity.startActivityForResult(
                            task.result,
                            mRequestCodeAchievement
                        )
                    } else {
                        logTaskError(task) // If it is failing, print error log
                        listener.onAchievementsResult(ResultAPI( ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements ))
                    }
                } ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } catch (e: Exception) {
                e.printStackTrace()
                toMainThread( ResultAPI( ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements,e.toString() ) , listener)
            }
        }
        else
        {
            toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

    /**
     * Mirrors showAchievements for the all-leaderboards screen, with its own request code and
     * listener.
     */
    fun showLeaderboards(listener: GoogleLeaderboardsListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showLeaderboards()")
        googleLeaderboardsListener = listener
        if (isConnected()) {
            try {
                mRequestCodeLeaderboards = generatorRequestCode()
                mLeaderboardsClient
                        ?.allLeaderboardsIntent?.addOnCompleteListener { task ->
                    if ( task.isSuccessful ) {
                        HiveActivity.recentActivity.startActivityForResult(
                            task.result,
                            mRequestCodeLeaderboards
                        )
                    } else {
                        logTaskError(task) // If it is failing, print error log
                        listener.onLeaderboardsResult(ResultAPI( ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards ))
                    }
                } ?: toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } catch (e: Exception) {
                e.printStackTrace()
                toMainThread( ResultAPI( ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards,e.toString() ) , listener)
            }
        }
        else
        {
            toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

}
