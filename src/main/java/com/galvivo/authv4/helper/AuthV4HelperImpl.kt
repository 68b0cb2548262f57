/*
 * Adds a higher-level sign-in, provider-linking and player-conflict flow on top of AuthV4Impl, and
 * relays Google achievement and leaderboard calls to ProviderGoogle. Entry points such as signIn,
 * connect and syncAccount check setup and session state, start an asynchronous AuthV4Impl or
 * provider call, and report through a Helper.AuthV4HelperListener. The object keeps shared state
 * between calls. signInListener and connectListener hold the single pending sign-in and connect
 * caller, and each is cleared after its one result. conflictPlayerInfo and conflictProviderType
 * record a detected conflict until a resolve, a switch or a conflict selection clears them, so
 * internalConnect or checkProvider must record a conflict before showConflict, resolveConflict or
 * switchAccount can act on it.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

/**
 * As a Kotlin object, it has exactly one instance, so every field below is shared by all callers
 * of the helper for the life of the process.
 */
internal object AuthV4HelperImpl
{
    // Holds the caller of the pending connect. While it is non-null, connect refuses a second
    // request with IN_PROGRESS. connectResult delivers the result and then sets it back to null.
    internal var connectListener : Helper.AuthV4HelperListener? = null

    // Holds the caller of the pending signIn. While it is non-null, signIn answers any new request
    // with IN_PROGRESS. signInResult delivers the result and then clears it.
    internal var signInListener  : Helper.AuthV4HelperListener? = null

    // showConflict sets this before launching the dialog activity, and only the dialog's dismiss
    // listener resets it. While it is true, further showConflict calls return without calling
    // their listener.
    internal var isInProgressConflict : Boolean = false

    // Holds the other player found by internalConnect or checkProvider. Being non-null is the
    // whole test in hasConflict, and switchAccount takes its playerId.
    internal var conflictPlayerInfo : AuthV4.PlayerInfo? = null

    // Holds the provider whose account caused the conflict. It is written alongside
    // conflictPlayerInfo and cleared with it. showConflict also needs this to be non-null because
    // the dialog is built for that provider.
    internal var conflictProviderType : ProviderType? = null

    // Chooses what syncAccount and handleHiveConflict do with a conflict. NONE hands it back to
    // the caller, SELECT opens the conflict dialog, and SWITCH signs in as the conflicting player.
    // The numbers start at 1, not 0.
    enum class AuthV4HelperResolveMode(val value: Int)
    {
        NONE(1),
        SELECT(2),
        SWITCH(3);

        /**
         * Gives the number in decimal text form; for example, SWITCH gives "3".
         */
        val stringValue: String
            get()
            {
                return value.toString()
            }

        companion object
        {
            // Reverses value. Any integer other than 1, 2 or 3, including 0 or a negative number,
            // returns null instead of throwing.
            fun findValue(value: Int): AuthV4HelperResolveMode?
            {
                return when (value)
                {
                    1   -> AuthV4HelperResolveMode.NONE
                    2   -> AuthV4HelperResolveMode.SELECT
                    3   -> AuthV4HelperResolveMode.SWITCH
                    else -> null
                }
            }
        }
    }

    /**
     * hasConflict
     */
    private fun hasConflict(): Boolean
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[hasConflict]")

        // Only the player info is tested, so this can be true while conflictProviderType is null.
        // That is why showConflict also checks the provider type itself.
        return conflictPlayerInfo != null
    }

    /**
     * cleanUpConflictInfo
     */
    internal fun cleanUpConflictInfo()
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[cleanUpConflictInfo]")

        // Both fields are cleared together so hasConflict and showConflict agree that no conflict
        // exists. This runs after a successful resolve or switch, after every conflict-selection
        // result, and when a provider uid maps to no player.
        conflictPlayerInfo = null
        conflictProviderType = null
    }

    /**
     * currentPlayer
     *
     * @return PlayerInfo
     */
    internal fun currentPlayer(): AuthV4.PlayerInfo?
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[currentPlayer]")

        // Reads the in-memory player straight from AuthV4Impl. Null means nobody is signed in,
        // which signInStatus requires before a new sign-in can start.
        return AuthV4Impl.playerInfo
    }

    /**
     * cancelResultCodeBy(ProviderType)
     *
     * @return Code
     */
    private fun cancelResultCodeBy(providerType: ProviderType): Code
    {
        // Maps six providers to their own cancel codes. Any other provider type, AUTO for example,
        // falls back to the generic AuthV4ProviderLoginCancel.
        return when (providerType)
        {
            ProviderType.HIVE -> Code.AuthV4HIVEDialogCancel
            ProviderType.GOOGLE -> Code.AuthV4GoogleLoginCancel
            ProviderType.FACEBOOK -> Code.AuthV4FacebookUserCanceled
            ProviderType.WECHAT -> Code.AuthV4WechatLoginCancel
            ProviderType.VK -> Code.AuthV4VKCancelLogin
            ProviderType.QQ -> Code.AuthV4QQCancelLogin
            else -> Code.AuthV4ProviderLoginCancel
        }
    }

    /**
     * syncAccountStatus
     *
     * @return ResultAPI
     */
    private fun syncAccountStatus(type: ProviderType): ResultAPI
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccountStatus] ProviderType : $type")

        // The type argument only appears in the log. The result depends only on setup and the
        // stored player.
        if (!AuthV4Impl.isSetup)
        {
            LoggerImpl.w(AuthV4.Helper.TAG, "Need AuthV4 setup first")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized)
        }

        // Session state here comes from the persisted serialized player, not from
        // AuthV4Impl.playerInfo, so this check can disagree with currentPlayer.
        val playerInfoData = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        val playerInfo     = AuthV4.PlayerInfo.deserialize(playerInfoData)

        // If deserializing gives null, the user counts as signed out, and callers receive
        // INVALID_SESSION with AuthV4SigninFirst.
        if(playerInfo == null)
        {
            LoggerImpl.w(AuthV4.Helper.TAG, "User not authorized.")

            return ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4SigninFirst)
        }

        // Callers treat a default ResultAPI as success and go on, as syncAccount and
        // checkGoogleAccount do.
        return ResultAPI()
    }

    /**
     * getProviderInfo(PlayerInfo, ProviderType)
     *
     * @return ProviderInfo
     */
    private fun getProviderInfo(playerInfo: AuthV4.PlayerInfo?, providerType: ProviderType): AuthV4.ProviderInfo?
    {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : $playerInfo\nProviderType : $providerType")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[getProviderInfo] PlayerInfo : ${playerInfo?.playerId}\nProviderType : $providerType")

        if (playerInfo != null)
        {
            // Scanning the keys this way works like a direct lookup by providerType. The result is
            // null when the player is null or has no entry for that provider.
            for (type: ProviderType in playerInfo.providerInfoData.keys)
            {
                if (providerType == type)
                {
                    return playerInfo.providerInfoData[type]
                }
            }
        }

        return null
    }

    /**
     * getGoogleProviderInfo(PlayerInfo)
     *
     * @return ProviderInfo
     */
    internal fun getGoogleProviderInfo(playerInfo: AuthV4.PlayerInfo?): AuthV4.ProviderInfo?
    {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo ?: "playerInfo is null"}")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[getGoogleProviderInfo] PlayerInfo : ${playerInfo?.playerId ?: "playerInfo is null"}")

        // Used by checkGoogleAccount to decide between syncing and connecting, and by signIn's
        // auto path to decide whether the Google account needs checking.
        return getProviderInfo(playerInfo, ProviderType.GOOGLE)
    }

    /**
     * signInResult(ResultAPI, PlayerInfo)
     *
     * @param result
     * @param currentPlayerInfo
     */
    internal fun signInResult(result: ResultAPI, currentPlayerInfo: AuthV4.PlayerInfo?)
    {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : $currentPlayerInfo")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : ${currentPlayerInfo?.playerId}")

        if (result.isSuccess)
        {
        }

        // The listener is called before the field is cleared. So if the listener starts a new
        // signIn from inside its callback, it still sees a pending sign-in and gets IN_PROGRESS.
        signInListener?.onAuthV4Helper(result, currentPlayerInfo)
        // Clearing the field ends the sign-in. A later signIn can now register a new listener.
        signInListener = null
    }

    /**
     * signInStatus
     *
     * @return ResultAPI
     */
    private fun signInStatus(): ResultAPI
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signInStatus]")

        // Checked before the listener null test in signIn, so a caller that has not set up
        // AuthV4Impl gets NEED_INITIALIZE.
        if(!AuthV4Impl.isSetup)
        {
            LoggerImpl.w(AuthV4.Helper.TAG, "[SignIn] Need AuthV4 setup first")
            return ResultAPI(ResultAPI.NEED_INITIALIZE, Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first")
        }

        val currentPlayer = currentPlayer()

        // Being already signed in is reported as INVALID_PARAM with AuthV4AlreadyAuthorized, so
        // signIn never replaces an existing session.
        if(currentPlayer != null)
        {
            return ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4AlreadyAuthorized)
        }

        return ResultAPI()
    }

    /**
     * showConflict()
     */
    fun showConflict(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showConflict]")

        // A local copy keeps the smart cast to non-null valid inside the activity and dialog
        // callbacks below, even if the shared field is cleared in the meantime.
        val conflictProviderType = conflictProviderType

        if(!hasConflict() || conflictProviderType == null)
        {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }

        // A second call made while the dialog is up returns here without calling its listener, so
        // only the first caller receives a result.
        if(isInProgressConflict)
        {
            LoggerImpl.w(AuthV4.Helper.TAG, "[showConflict] is in progress.")
            return
        }

        // Set before the activity launch, and reset only when the dialog is dismissed.
        isInProgressConflict = true

        val launchIntent        = Intent()
        // The host activity copies the orientation of the most recent activity. Portrait becomes
        // sensor portrait, and anything else becomes sensor landscape.
        val currentOrientation  = if (Util.isPortrait(HiveActivity.recentActivity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        launchIntent.putExtra("hive_ui_activity_orientation", currentOrientation)

        // The dialog is created in the launched activity's onCreate, so the dialog belongs to that
        // activity's window and lifecycle.
        HiveUiActivity.launch(HiveActivity.recentActivity, launchIntent, object : OnActivityLifecycle()
        {
            // Assigned in onCreate. onDestroy reads it, which assumes onCreate ran first.
            lateinit var conflictDialog : AuthV4HelperConflictDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?)
            {
                super.onCreate(activity, savedInstanceState)

                conflictDialog = AuthV4HelperConflictDialog(
                    activity,
                    conflictProviderType,
                    object : Helper.AuthV4HelperListener
                    {
                        override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
                        {
                            // If the dialog returns success, the current player is kept through
                            // resolveConflict. Any other dialog result switches to the conflicting
                            // player through switchAccount. Either way, the caller's listener gets
                            // the outcome.
                            if(result.isSuccess)
                                resolveConflict(object : Helper.AuthV4HelperListener
                                {
                                    override fun onAuthV4Helper(resolveResult: ResultAPI, resolvePlayerInfo: AuthV4.PlayerInfo?)
                                    {
                                        listener.onAuthV4Helper(resolveResult, resolvePlayerInfo)
                                    }
                                })
                            else
                                switchAccount(object : Helper.AuthV4HelperListener
                                {
                                    override fun onAuthV4Helper(switchResult: ResultAPI, switchPlayerInfo: AuthV4.PlayerInfo?)
                                    {
                                        listener.onAuthV4Helper(switchResult, switchPlayerInfo)
                                    }
                                })

                            // The host activity is finished right after resolve or switch starts,
                            // without waiting for their asynchronous result. That result still
                            // reaches the captured listener.
                            activity.finish()
                        }
                    }
                )
                // The only place that re-enables showConflict. It runs whenever the dialog is
                // dismissed, whether by a choice or by onDestroy.
                conflictDialog.setOnDismissListener({
                    isInProgressConflict = false
                })
                conflictDialog.show()
            }

            override fun onDestroy(activity: Activity)
            {
                // If the system destroys the activity without finish() being called, the dialog is
                // dismissed with false. isCalledFinish comes from OnActivityLifecycle.
                if(!isCalledFinish)
                    conflictDialog.dismiss(false)

                super.onDestroy(activity)
            }
        })
    }

    /**
     * connectResult(ResultAPI, PlayerInfo)
     *
     * @param result
     * @param playerInfo
     */
    internal fun connectResult(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
    {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : $playerInfo")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : ${playerInfo?.playerId}")

        // Calls the listener first and clears it afterwards, the same order as signInResult, so a
        // connect started from inside the callback gets IN_PROGRESS.
        connectListener?.onAuthV4Helper(result, playerInfo)
        connectListener = null
    }

    /**
     * internalImplifiedLogin
     */
    private fun internalImplifiedLogin()
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalImplifiedLogin]")

        // The implicit attempt uses the Google provider. If it fails for any reason, explicitLogin
        // runs, so signIn still finishes through signInResult.
        AuthV4Impl.signIn(ProviderType.GOOGLE, object : AuthV4.AuthV4SignInListener
        {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
            {
                if(result.isFailure)
                    explicitLogin()
                else
                {
                    // Writes and persists the flag. Later implifiedLogin calls then skip the
                    // Google attempt and go straight to explicitLogin.
                    Property.INSTANCE.setValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "true")
                    Property.INSTANCE.writeProperties()
                    signInResult(result, playerInfo)
                }
            }
        })
    }

    /**
     * implifiedLogin
     */
    internal fun implifiedLogin()
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[implifiedLogin]")

        // The flag is stored as text. toBoolean returns true only for "true" in any letter case,
        // so a missing key reads the "false" default and an implicit attempt is allowed.
        val signedInEver = Property.INSTANCE.getValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "false").toBoolean()

        // An implicit Google sign-in is tried only when Google is configured and the flag is not
        // yet true. For example, a stored flag of "true", or no Google provider, leads directly to
        // explicitLogin.
        if (AuthV4Impl.hasGoogleProvider && !signedInEver)
            internalImplifiedLogin()
        else
            explicitLogin()
    }

    /**
     * explicitLogin
     */
    internal fun explicitLogin()
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[explicitLogin]")

        // The flag is set here as well, so once the explicit path is reached, no implicit Google
        // attempt runs again.
        Property.INSTANCE.setValue(AuthV4Keys.IMPLIFIED_SIGNED_IN_EVER, "true")
        Property.INSTANCE.writeProperties()

        // With custom UI, the pending signIn ends with INVALID_SESSION and
        // AuthV4HelperImplifiedLoginFail, which tells the caller to show its own login. Otherwise
        // AuthV4Impl's sign-in screen runs, and its result ends the signIn.
        if (useSignInCustomUI())
            signInResult(ResultAPI(ResultAPI.INVALID_SESSION, Code.AuthV4HelperImplifiedLoginFail, "Need explicit login."), null)
        else
            AuthV4Impl.showSignIn(object : AuthV4.AuthV4SignInListener
            {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
                {
                    signInResult(result, playerInfo)
                }
            })
    }

    /**
     * internalResolveConflict
     */
    private fun internalResolveConflict(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalResolveConflict]")

        // AuthV4Impl does the actual resolve. This wrapper only clears conflict state and rewrites
        // a success.
        AuthV4Impl.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener
        {
            override fun onAuthV4ResolveConflict(result: ResultAPI)
            {
                if (result.isSuccess)
                {
                    // A successful resolve is reported as CANCELED with AuthV4PlayerResolved,
                    // meaning the current player was kept. The listener receives the current
                    // player, not the conflicting one.
                    val resultAPI = ResultAPI(ResultAPI.CANCELED, Code.AuthV4PlayerResolved)

                    // The conflict is cleared before the listener runs, so a call made from the
                    // callback sees no conflict.
                    cleanUpConflictInfo()

                    listener.onAuthV4Helper(resultAPI, currentPlayer())
                }
                else
                    listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * internalSwitchAccount(Long, AuthV4HelperListener)
     *
     * @param conflictPlayerId
     * @param listener
     */
    private fun internalSwitchAccount(conflictPlayerId: Long, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalSwitchAccount]")

        // selectConflict signs in as the given player id. Only on success is conflict state
        // cleared.
        AuthV4Impl.selectConflict(conflictPlayerId, object : AuthV4.AuthV4SignInListener
        {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
            {
                if (result.isSuccess)
                {
                    cleanUpConflictInfo()

                    // Success becomes PLAYER_CHANGE with AuthV4PlayerChange, so callers can tell
                    // the active player changed. The new player from selectConflict goes with it.
                    val resultAPI  = ResultAPI(ResultAPI.PLAYER_CHANGE, Code.AuthV4PlayerChange)

                    listener.onAuthV4Helper(resultAPI, playerInfo)
                }
                else
                    listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * handleHiveConflict(PlayerInfo, AuthV4HelperResolveMode, ResultAPI, AuthV4HelperListener)
     *
     * @param conflictPlayer
     * @param resolveMode
     * @param result
     * @param listener
     */
    internal fun handleHiveConflict(conflictPlayer: AuthV4.PlayerInfo?, resolveMode: AuthV4HelperResolveMode, result: ResultAPI, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer ?: "conflictPlayer is null"}\nResolveMode : $resolveMode\nResultAPI : $result")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer?.playerId ?: "conflictPlayer is null"}\nResolveMode : $resolveMode\nResultAPI : $result")

        // SWITCH and SELECT ignore conflictPlayer and result and act on the stored conflict
        // fields, so those fields must be set before this call. NONE passes the original conflict
        // result and player straight through.
        when (resolveMode)
        {
            AuthV4HelperResolveMode.SWITCH -> switchAccount(object : Helper.AuthV4HelperListener
            {
                override fun onAuthV4Helper(switchResult: ResultAPI, switchPlayerInfo: AuthV4.PlayerInfo?)
                {
                    listener.onAuthV4Helper(switchResult, switchPlayerInfo)
                }
            })
            AuthV4HelperResolveMode.SELECT -> showConflict(
                object : Helper.AuthV4HelperListener
                {
                    override fun onAuthV4Helper(selectResult: ResultAPI, showConflictPlayerInfo: AuthV4.PlayerInfo?)
                    {
                        listener.onAuthV4Helper(selectResult, showConflictPlayerInfo)
                    }
                }
            )
            AuthV4HelperResolveMode.NONE -> listener.onAuthV4Helper(result, conflictPlayer)
        }
    }

    /**
     * createPlayer(PlayerId, ProviderInfo)
     *
     * @param playerId
     * @param providerInfo
     */
    internal fun createPlayer(playerId: Long, providerInfo: AuthV4.ProviderInfo?): AuthV4.PlayerInfo
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[createPlayer] PlayerId : $playerId\nProviderInfo : ${providerInfo ?: "providerInfo is null"}")

        // Builds a minimal player: only the id, and at most one provider entry.
        val playerInfo = AuthV4.PlayerInfo()
        playerInfo.playerId = playerId

        if(providerInfo != null)
        {
            // The entry is keyed by the provider info's own type, so getProviderInfo can find it
            // by that type later.
            playerInfo.providerInfoData[providerInfo.providerType] = providerInfo
        }

        return playerInfo
    }

    /**
     * checkGoogleAccount(AuthV4HelperListener)
     *
     * @param listener
     */
    private fun checkGoogleAccount(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[checkGoogleAccount]")

        val providerType = ProviderType.GOOGLE
        // The stored session is checked before Google is touched. A failure such as
        // AuthV4NotInitialized or AuthV4SigninFirst goes to the listener unchanged.
        val statusResult = syncAccountStatus(providerType)

        if (!statusResult.isSuccess)
        {
            listener.onAuthV4Helper(statusResult, null)
            return
        }

        if (AuthV4Impl.hasGoogleProvider)
        {
            // A plain relay to the caller, shared by all four Google paths below.
            val authv4HelperListener = object : Helper.AuthV4HelperListener
            {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
                {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }

            // There are four paths. If Google is already linked to the player, the account is
            // synced, with a Google provider login first when not connected. If it is not linked,
            // it is connected, again logging in first when needed. A failed provider login reports
            // its own result with a null player.
            val googleProviderInfo = getGoogleProviderInfo(currentPlayer())

            if (googleProviderInfo != null)
            {
                if (ProviderGoogle.isConnected)
                    // Uses SELECT, but since useAchievementCustomUI returns true, syncAccount
                    // hands any conflict back to the caller instead of showing the dialog.
                    syncAccount(providerType, useAchievementCustomUI(), AuthV4HelperResolveMode.SELECT, authv4HelperListener)
                else
                    AuthV4ProviderAdapter.login(ProviderType.GOOGLE, object : AuthV4ProviderAdapter.ProviderLoginListener
                    {
                        override fun onProviderLoginListener(result: ResultAPI)
                        {
                            if (result.isSuccess)
                                syncAccount(ProviderType.GOOGLE, useAchievementCustomUI(), AuthV4HelperResolveMode.SELECT, authv4HelperListener)
                            else
                                listener.onAuthV4Helper(result, null)
                        }
                    })
            }
            else
            {
                if (ProviderGoogle.isConnected)
                    // The custom-UI flag is true, so internalConnect returns a conflict to the
                    // caller rather than calling handleHiveConflict.
                    internalConnect(ProviderType.GOOGLE, useAchievementCustomUI(), authv4HelperListener)
                else
                    AuthV4ProviderAdapter.login(ProviderType.GOOGLE, object : AuthV4ProviderAdapter.ProviderLoginListener
                    {
                        override fun onProviderLoginListener(result: ResultAPI)
                        {
                            if (result.isSuccess)
                                internalConnect(ProviderType.GOOGLE, useAchievementCustomUI(), authv4HelperListener)
                            else
                                listener.onAuthV4Helper(result, null)
                        }
                    })
            }
        }
        else
            listener.onAuthV4Helper(ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4GoogleNotSupported), null)
    }

    /**
     * checkProvider(ProviderType, ProviderInfo, PlayerInfo, AuthV4HelperListener)
     *
     * @param providerType
     * @param currentProviderInfo
     * @param playerInfo
     * @param listener
     */
    private fun checkProvider(providerType: ProviderType, currentProviderInfo: AuthV4.ProviderInfo, playerInfo: AuthV4.PlayerInfo, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : $playerInfo")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : ${playerInfo.playerId}")

        // Asks AuthV4Impl which account the provider currently reports on this device, then
        // compares that account with the one linked to the player.
        AuthV4Impl.checkProvider(providerType, object : AuthV4.AuthV4CheckProviderListener
        {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?)
            {
                if (result.errorCode == ResultAPI.SUCCESS && providerInfo != null)
                {
                    // A different provider user id means the device account may belong to another
                    // player. The server is then asked which player owns that uid.
                    if (currentProviderInfo.providerUserId != providerInfo.providerUserId)
                    {
                        val conflictResult = ResultAPI(ResultAPI.CONFLICT_PLAYER, Code.AuthV4ConflictPlayer)

                        // The second argument of the callback is unused. The third maps each
                        // provider user id to a player id.
                        AuthV4Network.getIdpUid(playerInfo, providerType, providerInfo.providerUserId, { resultApi, _, mapIdpFromProviderUid ->
                            if(resultApi.isSuccess)
                            {
                                // Conflict info is stored only when a player id is mapped. Otherwise
                                // it is cleared, and a null player is reported.
                                // The map is keyed by provider user id, and a missing key yields a
                                // null player id.
                                val playerId: Long? = mapIdpFromProviderUid.get(providerInfo.providerUserId)

                                if (playerId != null)
                                {
                                    val player = createPlayer(playerId, providerInfo)
                                    // The conflicting player is recorded in AuthV4Impl and in this
                                    // object's fields, so resolve, switch and the dialog can act
                                    // on it later.
                                    AuthV4Impl.setRecentConflictPlayerInfo(player)
                                    conflictProviderType = providerType
                                    conflictPlayerInfo = player
                                }
                                else
                                    cleanUpConflictInfo()

                                // conflictResult was built before the lookup, so its code is
                                // AuthV4ConflictPlayer even when no player was mapped. In that
                                // case it carries the now-null conflictPlayerInfo.
                                listener.onAuthV4Helper(conflictResult, conflictPlayerInfo)
                            }
                            else
                                listener.onAuthV4Helper(resultApi, null)
                        })
                    }
                    else
                    {
                        // The same user id means no conflict. The original success result and the
                        // caller's player are passed back.
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                }
                else
                {
                    // Reached on any failure, and also when the code is SUCCESS but providerInfo
                    // is null. That success is then forwarded with a null player.
                    if (result.errorCode == ResultAPI.CANCELED)
                    {
                        listener.onAuthV4Helper(result, null)
                    }
                    else
                    {
                        listener.onAuthV4Helper(result, null)
                    }
                }
            }
        })
    }

    /**
     * connect(ProviderType, AuthV4HelperListener)
     *
     * @param providerType
     * @param listener
     */
    fun connect(providerType: ProviderType, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[connect] ProvideType : $providerType")

        // Only one connect may run at a time. A second caller gets IN_PROGRESS, and the first
        // connect continues.
        if (connectListener != null)
        {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgressSignIn), null)
            return
        }

        // Set before internalConnect starts, so a re-entrant connect is rejected until
        // connectResult clears the field.
        connectListener = listener

        // Every outcome is routed through connectResult, which both notifies the stored listener
        // and releases the in-progress slot.
        internalConnect(providerType, useConnectCustomUI(), object : Helper.AuthV4HelperListener
        {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
            {
                connectResult(result, playerInfo)
            }
        })
    }

    /**
     * disconnect(ProviderType, Helper.AuthV4HelperListener)
     *
     * @param providerType
     * @param listener
     */
    fun disconnect(providerType: ProviderType, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[disconnect] ProvideType : $providerType")

        // Unlike connect, there is no in-progress guard. The result is always forwarded with a
        // null player.
        AuthV4Impl.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener
        {
            override fun onAuthV4Disconnect(result: ResultAPI)
            {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * getIdpList()
     */
    fun getIdpList(): ArrayList<ProviderType>
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[getIDPList]")

        return AuthV4Impl.idpList
    }

    /**
     * internalConnect(ProviderType, Boolean, AuthV4HelperListener)
     *
     * @param providerType
     * @param useCustomUI
     * @param listener
     */
    internal fun internalConnect(providerType: ProviderType, useCustomUI: Boolean, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalConnect] ProviderType : $providerType\nuseCustomUI : $useCustomUI")

        // Captured before connecting, so a success reports the player as it was when the call
        // started, not the player passed to the callback.
        val playerInfo = AuthV4Impl.playerInfo

        AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener
        {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?)
            {
                LoggerImpl.i(AuthV4.Helper.TAG, "internalConnect result: $result")
                LoggerImpl.iL(AuthV4.Helper.TAG, "internalConnect playerInfo: $conflictPlayer")
                LoggerImpl.iR(AuthV4.Helper.TAG, "internalConnect playerInfo: ${conflictPlayer?.playerId}")

                when (result.code)
                {
                    // A Google login cancel is handled like success, reporting the captured
                    // player. Any code not listed reports a null player.
                    Code.Success, Code.AuthV4GoogleLoginCancel -> listener.onAuthV4Helper(result, playerInfo)
                    Code.AuthV4ConflictPlayer ->
                    {
                        // The conflict is recorded before it is handled, so the SELECT path of
                        // handleHiveConflict and later resolve or switch calls can find it.
                        conflictProviderType = providerType
                        conflictPlayerInfo = conflictPlayer

                        // Without custom UI, the conflict dialog is shown. With it, the caller
                        // receives the conflicting player and must call resolveConflict,
                        // switchAccount or showConflict itself.
                        if (!useCustomUI)
                            handleHiveConflict(conflictPlayer, AuthV4HelperResolveMode.SELECT, result, listener)
                        else
                            listener.onAuthV4Helper(result, conflictPlayerInfo)
                    }
                    else -> listener.onAuthV4Helper(result, null)
                }
            }

        })
    }

    /**
     * resolveConflict(AuthV4HelperListener)
     *
     * @param listener
     */
    fun resolveConflict(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[resolveConflict]")

        // Requires a conflict recorded earlier by internalConnect or checkProvider. Otherwise the
        // caller gets INVALID_PARAM with AuthV4InvalidConflictInfo.
        if (!hasConflict())
        {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }

        internalResolveConflict(listener)
    }

    /**
     * showAchievements()
     */
    fun showAchievements(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showAchievements]")

        // Achievements open only after checkGoogleAccount succeeds. Any other result from it,
        // including a conflict, goes back to the caller with its player.
        checkGoogleAccount(object : Helper.AuthV4HelperListener
        {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
            {
                if (result.isSuccess)
                {
                    ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener
                    {
                        override fun onAchievementsResult(resultAPI: ResultAPI)
                        {
                            // 구글 로그아웃 처리 한 경우
                            if(resultAPI.code == Code.AuthV4GoogleLogout)
                            {
                                // When the achievements screen reports a Google logout, the whole
                                // AuthV4 session is signed out. The caller receives the logout
                                // result, not the sign-out result.
                                internalSignOut(object :Helper.AuthV4HelperListener
                                {
                                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
                                    {
                                        listener.onAuthV4Helper(resultAPI, null)
                                        return
                                    }
                                })
                            }
                            else
                            {
                                listener.onAuthV4Helper(resultAPI, null)
                            }

                        }
                    })
                }
                else
                    listener.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    /**
     * achievementsReveal(String, AuthV4HelperListener?)
     *
     * @param achievementId
     * @param listener
     */
    fun achievementsReveal(achievementId: String, listener: Helper.AuthV4HelperListener?)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsReveal] achievementId : $achievementId")

        // Without a listener, the overload with no callback is used. With one, the Google result
        // is relayed with a null player.
        if (listener == null)
        {
            ProviderGoogle.achievementsReveal(achievementId)
        }
        else
        {
            ProviderGoogle.achievementsReveal(achievementId, object : ProviderGoogle.GoogleAchievementsListener
            {
                override fun onAchievementsResult(resultAPI: ResultAPI)
                {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * achievementsUnlock(String, Helper.AuthV4HelperListener?)
     *
     * @param achievementId
     * @param listener
     */
    fun achievementsUnlock(achievementId: String, listener: Helper.AuthV4HelperListener?)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsUnlock] achievementId : $achievementId")

        // Same split as achievementsReveal: with no listener the call has no callback, and
        // otherwise the result is relayed with a null player.
        if (listener == null)
        {
            ProviderGoogle.achievementsUnlock(achievementId)
        }
        else
        {
            ProviderGoogle.achievementsUnlock(achievementId, object : ProviderGoogle.GoogleAchievementsListener
            {
                override fun onAchievementsResult(resultAPI: ResultAPI)
                {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * achievementsIncrement(String, Int, Helper.AuthV4HelperListener?)
     *
     * @param achievementId
     * @param value
     * @param listener
     */
    fun achievementsIncrement(achievementId: String, value: Int, listener: Helper.AuthV4HelperListener?)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsIncrement] achievementId : $achievementId, value : $value")

        // The value is passed to ProviderGoogle unchanged. This method does no range check on it.
        if (listener == null)
        {
            ProviderGoogle.achievementsIncrement(achievementId, value)
        }
        else
        {
            ProviderGoogle.achievementsIncrement(achievementId, value, object : ProviderGoogle.GoogleAchievementsListener
            {
                override fun onAchievementsResult(resultAPI: ResultAPI)
                {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * showConflict(ConflictSingleViewInfo, AuthV4HelperListener)
     *
     * @param conflictData
     * @param listener
     */
    fun showConflict(conflictData: Helper.ConflictSingleViewInfo, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo : $conflictData")

        // A local copy lets the smart cast to non-null hold for the playerId read below.
        val conflictPlayerInfo      = AuthV4HelperImpl.conflictPlayerInfo

        if (hasConflict() && conflictPlayerInfo != null)
        {
            // player_id is filled from the stored conflict only when the caller left it null or an
            // empty string. A caller-supplied id is kept.
            if (conflictData.getPlayerData()["player_id"] == null || conflictData.getPlayerData()["player_id"] == "")
            {
                conflictData.getPlayerData()["player_id"] = conflictPlayerInfo.playerId
            }

            AuthV4Impl.showConflictSelection(null, conflictData.getPlayerData(), object : AuthV4.AuthV4SignInListener
            {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
                {
                    // Conflict state is cleared for every selection outcome, success or failure.
                    cleanUpConflictInfo()

                    if (result.isSuccess)
                    {
                        // A successful selection becomes PLAYER_CHANGE with AuthV4PlayerChange and
                        // carries the player returned by the selection.
                        listener.onAuthV4Helper(ResultAPI(ResultAPI.PLAYER_CHANGE, Code.AuthV4PlayerChange), playerInfo)
                    }
                    else
                        listener.onAuthV4Helper(result, playerInfo)
                }
            })
            return
        }

        listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
    }

    /**
     * showLeaderboard()
     */
    fun showLeaderboard(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showLeaderboard]")

        // Same shape as showAchievements: first the Google account check, then the leaderboards
        // screen, with a full sign-out if that screen reports a Google logout.
        checkGoogleAccount(object : Helper.AuthV4HelperListener
        {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
            {
                if (result.isSuccess)
                {
                    ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener
                    {
                        override fun onLeaderboardsResult(resultAPI: ResultAPI)
                        {
                            // 구글 로그아웃 처리 한 경우
                            if(resultAPI.code == Code.AuthV4GoogleLogout)
                            {
                                internalSignOut(object :Helper.AuthV4HelperListener
                                {
                                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
                                    {
                                        listener.onAuthV4Helper(resultAPI, null)
                                    }
                                })
                            }
                            else
                            {
                                listener.onAuthV4Helper(resultAPI, null)
                            }
                        }
                    })
                }
                else
                    listener.onAuthV4Helper(result, playerInfo)
            }
        })
    }

    /**
     * leaderboardsSubmitScore(String, Long, AuthV4HelperListener?)
     *
     * @param leaderboardId
     * @param score
     * @param listener
     */
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: Helper.AuthV4HelperListener?)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[leaderboardsSubmitScore] leaderboardId : $leaderboardId")

        // With a null listener, the score is sent without a callback. Otherwise the Google result
        // is relayed with a null player.
        if (listener == null)
        {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
        }
        else
        {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, object : ProviderGoogle.GoogleLeaderboardsListener
            {
                override fun onLeaderboardsResult(resultAPI: ResultAPI)
                {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * signIn(AuthV4HelperListener)
     *
     * @param listener
     */
    fun signIn(listener: Helper.AuthV4HelperListener?)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signIn]")

        // Fails fast when AuthV4Impl is not set up or a player is already signed in. A null
        // listener makes that failure silent.
        val statusResult = signInStatus()

        if (!statusResult.isSuccess)
        {
            LoggerImpl.w(AuthV4.Helper.TAG, "$statusResult")

            listener?.onAuthV4Helper(statusResult, null)
            return
        }

        // A null listener is rejected only after the status check, so no sign-in starts without a
        // listener to receive signInResult.
        if (listener == null)
        {
            LoggerImpl.e(AuthV4.Helper.TAG, "[SignIn] AuthV4HelperInListener is null")
            return
        }

        // Only one sign-in at a time. The second caller gets IN_PROGRESS and does not replace the
        // pending listener.
        if (signInListener != null)
        {
            listener.onAuthV4Helper(ResultAPI(ResultAPI.IN_PROGRESS, Code.AuthV4InProgressSignIn), null)
            return
        }

        signInListener = listener

        // The auto path first tries to restore the previous session. If that fails, it falls back
        // to implifiedLogin, which may try Google and then explicit login.
        if (AuthV4Impl.isAutoSignIn)
        {
            AuthV4Impl.signIn(ProviderType.AUTO, object : AuthV4.AuthV4SignInListener
            {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
                {
                    if (result.isSuccess)
                    {
                        // If the restored player has Google linked, the device's Google account is
                        // checked. syncAccount treats AUTO as GOOGLE.
                        if (getGoogleProviderInfo(playerInfo) != null)
                        {
                            syncAccount(ProviderType.AUTO, useSignInCustomUI(), AuthV4HelperResolveMode.SELECT, object : Helper.AuthV4HelperListener
                            {
                                override fun onAuthV4Helper(syncAccountResult: ResultAPI, syncAccountPlayerInfo: AuthV4.PlayerInfo?)
                                {
                                    // Success or a conflict is passed through. Any other sync
                                    // failure is replaced by a plain success with the current
                                    // player, because the auto sign-in itself worked.
                                    if(syncAccountResult.isSuccess || syncAccountResult.code == Code.AuthV4ConflictPlayer)
                                    {
                                        signInResult(syncAccountResult, syncAccountPlayerInfo)
                                    }
                                    else
                                    {
                                        signInResult(ResultAPI(), currentPlayer())
                                    }
                                }
                            })
                        }
                        else
                            signInResult(result, playerInfo)
                    }
                    else
                    {
                        // Both the failed-auto path and the non-auto path end through
                        // implifiedLogin, which calls signInResult and so releases signInListener.
                        implifiedLogin()
                    }
                }
            })
        }
        else
        {
            implifiedLogin()
        }
    }

    /**
     * signOut()
     *
     * @param listener
     */
    fun signOut(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signOut]")

        // The listener always receives a null player, whatever AuthV4Impl reports.
        internalSignOut(object : Helper.AuthV4HelperListener
        {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
            {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * internalSignOut(AuthV4HelperListener)
     *
     * @param listener
     */
    internal fun internalSignOut(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalSignOut]")

        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener
        {
            override fun onAuthV4SignOut(result: ResultAPI)
            {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * switchAccount(AuthV4HelperListener)
     *
     * @param listener
     */
    fun switchAccount(listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[switchAccount]")

        // Null when no conflict is stored, which is the case that reaches the error below.
        val conflictPlayerId: Long? = conflictPlayerInfo?.playerId

        // The switch depends only on conflictPlayerId being non-null. The return inside let exits
        // switchAccount itself, so the "Not conflicted" error runs only when the id is null.
        hasConflict().let()
        {
            conflictPlayerId?.let()
            {
                internalSwitchAccount(conflictPlayerId, listener)
                return
            }
        }

        listener.onAuthV4Helper(ResultAPI(ResultAPI.INVALID_PARAM, Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
    }

    /**
     * syncAccount(ProviderType, AuthV4HelperListener)
     *
     * @param providerType
     * @param listener
     */
    fun syncAccount(providerType: ProviderType, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccount] ProvideType : $providerType")

        // The public form uses NONE, so a conflict comes back to the caller unresolved and stays
        // recorded for a later resolveConflict or switchAccount.
        syncAccount(providerType, useSyncAccountCustomUI(), AuthV4HelperResolveMode.NONE, listener)
    }

    /**
     * syncAccount(ProviderType, Boolean, AuthV4HelperResolveMode, AuthV4HelperListener)
     *
     * @param providerType
     * @param useCustomUI
     * @param resolveMode
     * @param listener
     */
    internal fun syncAccount(providerType: ProviderType, useCustomUI: Boolean, resolveMode: AuthV4HelperResolveMode, listener: Helper.AuthV4HelperListener)
    {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccount] ProviderType : $providerType\nuseCustomUI : $useCustomUI\nResolveMode : $resolveMode")

        // Needs setup and a stored player. Otherwise the listener gets the status failure with a
        // null player, and no provider check is made.
        val statusResult = syncAccountStatus(providerType)

        if (statusResult.isFailure)
        {
            listener.onAuthV4Helper(statusResult, null)
            return
        }

        var playerInfo    = currentPlayer()
        // AUTO is mapped to GOOGLE. For example, signIn's auto path passes AUTO, and the player's
        // Google entry is the one compared.
        val tmpProviderType     = if (providerType == ProviderType.AUTO) ProviderType.GOOGLE else providerType
        val tmpProviderInfo      = getProviderInfo(playerInfo, tmpProviderType)

        // Created up front but used only when the player or its entry for this provider is
        // missing.
        val notSupportedResult   = ResultAPI(ResultAPI.NOT_SUPPORTED, Code.AuthV4NotSupportedProviderType, "Connected provider not found")

        if (tmpProviderInfo != null && playerInfo != null)
        {
            checkProvider(tmpProviderType, tmpProviderInfo, playerInfo, object : Helper.AuthV4HelperListener
            {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?)
                {
                    // A conflict without custom UI is handed to handleHiveConflict in the chosen
                    // mode. Everything else, including a conflict when custom UI is on, goes
                    // straight to the caller.
                    if (result.code == Code.AuthV4ConflictPlayer && !useCustomUI)
                    {
                        handleHiveConflict(playerInfo, resolveMode, result, listener)
                    }
                    else
                    {
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                }
            })

            // Returns here so the not-supported result is not reported as well once the
            // asynchronous check has started.
            return
        }

        // Reported with the current player, which may be null when nobody is signed in.
        listener.onAuthV4Helper(notSupportedResult, playerInfo)
    }

    /**
     * useAchievementCustomUI
     *
     * @return Boolean
     */
    fun useAchievementCustomUI(): Boolean
    {
        // Always true, so checkGoogleAccount's sync and connect paths return conflicts to the
        // caller instead of opening the conflict dialog.
        return true
    }

    /**
     * useConnectCustomUI
     *
     * @return Boolean
     */
    fun useConnectCustomUI(): Boolean
    {
        // Always true, so a conflict from connect goes back to connectListener with the
        // conflicting player, and no dialog is shown.
        return true
    }

    /**
     * useSignInCustomUI
     *
     * @return Boolean
     */
    fun useSignInCustomUI(): Boolean
    {
        // Always true, so explicitLogin ends with AuthV4HelperImplifiedLoginFail, and signIn's
        // auto-path sync returns conflicts instead of showing the dialog.
        return true
    }

    /**
     * useSyncAccountCustomUI
     *
     * @return Boolean
     */
    fun useSyncAccountCustomUI(): Boolean
    {
        // Always true, so syncAccount without the flag hands conflicts back with their player and
        // never calls handleHiveConflict.
        return true
    }
}
