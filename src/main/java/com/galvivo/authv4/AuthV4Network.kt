/*
 * Builds and sends the SDK's authentication, provisioning, profile and membership requests, and
 * maps server result codes to ResultAPI values. Each request method creates a Protocol from a
 * factory and fills it with the stored device id, configuration values and Android device values
 * inside a try that only logs failures. It then sends the request asynchronously with a callback
 * object, which hands the parsed response to the caller's lambda. Several calls read the stored
 * agreement JSON from Property and send it, or JSON null, as the agreement parameter.
 * getMaintenanceInfoList and getBlacklistData turn response JSON into maintenance info objects,
 * and showBlacklistDialog uses the latter to open the blacklist screen.
 */
package com.galvivo.authv4

import android.content.Intent
import android.util.Base64

import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.authv4.AuthV4.AuthV4Response
import com.prilerex.hiveprotocol.authv4.Blacklist
import com.prilerex.hiveprotocol.authv4.Connect
import com.prilerex.hiveprotocol.authv4.Disconnect
import com.prilerex.hiveprotocol.authv4.GetIdpUid
import com.prilerex.hiveprotocol.authv4.GetPolicy
import com.prilerex.hiveprotocol.authv4.Idp
import com.prilerex.hiveprotocol.authv4.IsGamerId
import com.prilerex.hiveprotocol.authv4.SelectIdp
import com.prilerex.hiveprotocol.authv4.SignIn
import com.prilerex.hiveprotocol.authv4.SignInIdp
import com.prilerex.hiveprotocol.authv4.SignInPlayer
import com.prilerex.hiveprotocol.membership.GetSession
import com.prilerex.hiveprotocol.membership.Membership.MembershipResponse
import com.prilerex.hiveprotocol.profileapi.GetPlayer
import com.prilerex.hiveprotocol.profileapi.ProfileApi.ProfileApiResponse
import com.prilerex.hiveprotocol.profileapi.Upload
import com.prilerex.hiveprotocol.profileapi.UploadFile
import com.prilerex.hiveprotocol.provision.AddDownload
import com.prilerex.hiveprotocol.provision.AddSetInfo
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.GetBlockedCountry
import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.prilerex.hiveprotocol.provision.GetWhitelistDomain
import com.prilerex.hiveprotocol.provision.Integration
import com.prilerex.hiveprotocol.provision.Provision.ProvisionResponse
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceExtraButton
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Configuration
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Util

import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

import app.hive.RequestKey.*

import json.util.initJsonObject
import json.util.putJsonField

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own apart from the nested getIdpUid latch. Every method reads
 * configuration, Property and Android values at call time, so a request carries the state of the
 * moment it is built, not the state when the object was loaded.
 */
internal object AuthV4Network {

    /**
     * Maps a core result plus a server result code to one ResultAPI, grouping codes by their
     * thousands digit. For example, 7001 / 1000 = 7 gives InvalidSession, 1002 gives
     * ConflictPlayer, 1003 gives AlreadyAuthorized and 3005 falls to the else branch as
     * ServerResponseError.
     */
    fun toResultAPI(coreResult: Result, resultCode: Int, resultMsg: String): ResultAPI {
        // A transport-level failure wins over any code. The server's resultCode and resultMsg are
        // ignored here, and the core result's message is used instead.
        if (coreResult.isFailure) {
            return ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError, coreResult.message)
        }
        val errorCode: Int
        val code: ResultAPI.Code
        // Kotlin integer division truncates toward zero, so every code from -999 to 999, negative
        // ones included, lands in bucket 0 and maps to Success.
        when (resultCode / 1000) {
            0 -> {
                errorCode = ResultAPI.SUCCESS
                code = ResultAPI.Code.Success
            }
            1 -> {
                // Inside the 1xxx range only 1002 is a player conflict; every other 1xxx code maps
                // to already-authorized.
                if (resultCode == 1002) {
                    errorCode = ResultAPI.CONFLICT_PLAYER
                    code = ResultAPI.Code.AuthV4ConflictPlayer
                } else {
                    errorCode = ResultAPI.AUTHORIZED
                    code = ResultAPI.Code.AuthV4AlreadyAuthorized
                }
            }
            2 -> {
                // 2004 is the one 2xxx code treated as success; every other 2xxx code maps to the
                // blacklist result. Callers that react to AuthV4UserInBlacklist therefore never
                // see 2004.
                if (resultCode == 2004) {
                    errorCode = ResultAPI.SUCCESS
                    code = ResultAPI.Code.Success
                } else {
                    errorCode = ResultAPI.BLACKLIST
                    code = ResultAPI.Code.AuthV4UserInBlacklist
                }
            }
            4 -> {
                // Only 4002 maps to invalid certification with INVALID_PARAM; the rest of the 4xxx
                // range is a generic server response error.
                if (resultCode == 4002) {
                    errorCode = ResultAPI.INVALID_PARAM
                    code = ResultAPI.Code.AuthV4InvalidCertification
                } else {
                    errorCode = ResultAPI.RESPONSE_FAIL
                    code = ResultAPI.Code.AuthV4ServerResponseError
                }
            }
            // Every 7xxx code, whatever its last three digits, maps to an invalid session.
            7 -> {
                errorCode = ResultAPI.INVALID_SESSION
                code = ResultAPI.Code.AuthV4InvalidSession
            }
            8 -> {
                // 8005 is the single 8xxx code treated as success; any other 8xxx code is a
                // response error.
                if (resultCode == 8005) {
                    errorCode = ResultAPI.SUCCESS
                    code = ResultAPI.Code.Success
                } else {
                    errorCode = ResultAPI.RESPONSE_FAIL
                    code = ResultAPI.Code.AuthV4ServerResponseError
                }
            }
            else -> {
                errorCode = ResultAPI.RESPONSE_FAIL
                code = ResultAPI.Code.AuthV4ServerResponseError
            }
        }
        // On every non-network path the server's own message is passed through unchanged, even for
        // codes mapped to Success.
        return ResultAPI(errorCode, code, resultMsg)
    }

    /**
     * Each overload pulls the core result, the code and the message out of one protocol response
     * type and defers to the mapping above. The Membership response names its message field
     * resultMessage rather than resultMsg.
     */
    fun toResultAPI(response: AuthV4Response): ResultAPI = toResultAPI(response.response.result, response.resultCode, response.resultMsg)

    fun toResultAPI(response: MembershipResponse): ResultAPI = toResultAPI(response.response.result, response.resultCode, response.resultMessage)

    fun toResultAPI(response: ProfileApiResponse): ResultAPI = toResultAPI(response.response.result, response.resultCode, response.resultMsg)

    fun toResultAPI(response: ProvisionResponse): ResultAPI = toResultAPI(response.response.result, response.resultCode, response.resultMsg)

    /**
     * Sends the device and app description to the blacklist endpoint. A null playerInfo is
     * allowed, and it only drops the player id parameter and the Authorization header; the device
     * fields are sent either way.
     */
    fun blacklist(playerInfo: PlayerInfo?, callback: (ResultAPI, Blacklist, AuthV4MaintenanceInfo?) -> Unit) {
        val request = Protocol(BlacklistFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        // Any exception while adding parameters is only logged. The request is still sent with
        // whatever parameters were added before the throw, and the same pattern holds for every
        // request builder below.
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            // The SDK version literal and the os value "A" are repeated in most builders here, so
            // changing what the server receives means editing each builder.
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os_api_level, Android.getOSVersionCode())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            if (playerInfo != null) {
                request.putParam(KEY_player_id, playerInfo.playerId)
                request.putHeader(KEY_Authorization, playerInfo.playerToken)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] blacklist Exception: $e")
        }
        // The request is sent without blocking. BlacklistCallback turns the response into the
        // result, the Blacklist object and an optional maintenance info, and passes them to the
        // lambda.
        request.requestAsyncDefault(BlacklistCallback(callback))
    }

    /**
     * The callback's PlayerInfo is the conflict player's on AuthV4ConflictPlayer and null otherwise.
     */
    fun connect(playerInfo: PlayerInfo, provider: AuthV4ProviderAdapter,
                callback: (ResultAPI, Connect, PlayerInfo?) -> Unit) {
        // Links an identity provider account to the current player. The provider adapter supplies
        // the idp type, its user id, its token and its app id; the player supplies its id and the
        // token for the header.
        val request = Protocol(ConnectFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os_api_level, Android.getOSVersionCode())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            request.putParam(KEY_idp_id, provider.idpType.value)
            request.putParam(KEY_idp_user_id, provider.userId)
            request.putParam(KEY_idp_token, provider.userToken)
            request.putParam(KEY_player_id, playerInfo.playerId)
            request.putParam(KEY_idp_appid, provider.idpAppId)
            request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] connect Exception: $e")
        }
        request.requestAsyncDefault(ConnectCallback(callback))
    }

    /**
     * Unlike connect, this takes a ProviderInfo rather than a live adapter, so no idp token is
     * sent, only the provider type, its user id and its app id.
     */
    fun disconnect(playerInfo: PlayerInfo, providerInfo: ProviderInfo,
                   callback: (ResultAPI, Disconnect) -> Unit) {
        val request = Protocol(DisconnectFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os_api_level, Android.getOSVersionCode())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            request.putParam(KEY_idp_id, providerInfo.providerType.value)
            request.putParam(KEY_idp_user_id, providerInfo.providerUserId)
            request.putParam(KEY_player_id, playerInfo.playerId)
            request.putParam(KEY_idp_appid, providerInfo.providerAppId)
            request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] disconnect Exception: $e")
        }
        // The response is routed through the OnResponse class nested in DisconnectCallback rather
        // than through a top-level callback class.
        request.requestAsyncDefault(DisconnectCallback.OnResponse(callback))
    }

    /**
     * Returns a JSON body for a web view post instead of sending a request. There is no try block
     * here, so anything thrown while filling the object reaches the caller.
     */
    fun getGamerIdWebViewPostData(idpUserId: String, signature: String): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.initJsonObject()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        jsonObject.putJsonField(KEY_appid, ConfigurationImpl.appId)
        jsonObject.putJsonField(KEY_did, did)
        jsonObject.putJsonField(KEY_sdk_version, "4.15.2.1")
        jsonObject.putJsonField(KEY_os_version, Android.getOSVersion())
        jsonObject.putJsonField(KEY_os, "A")
        jsonObject.putJsonField(KEY_device_model, Android.deviceModel)
        // This body uses the configured hive country, not the device country the request builders
        // send, and it has no os_api_level field.
        jsonObject.putJsonField(KEY_hive_country, ConfigurationImpl.hiveCountry)
        jsonObject.putJsonField(KEY_game_language, ConfigurationImpl.hiveLanguage)
        jsonObject.putJsonField(KEY_idp_user_id, idpUserId)
        jsonObject.putJsonField(KEY_signature, signature)
        return jsonObject
    }

    /**
     * providerUserIds is passed through unchanged as a single idp_user_id string. The callback's
     * map holds each idp_user_id's player_id from the response.
     */
    fun getIdpUid(playerInfo: PlayerInfo, providerType: ProviderType, providerUserIds: String,
                  callback: (ResultAPI, GetIdpUid, HashMap<String, Long>) -> Unit) {
        val request = Protocol(GetIdpUidFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            // Unlike connect, this request carries no idp_appid and no os_api_level; the provider
            // type is given directly rather than through an adapter.
            request.putParam(KEY_player_id, playerInfo.playerId)
            request.putParam(KEY_idp_id, providerType.value)
            request.putParam(KEY_idp_user_id, providerUserIds)
            request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getIdpUid Exception: $e")
        }
        request.requestAsyncDefault(GetIdpUidCallback(callback))
    }

    /**
     * Sends only the app id, the player id and the policy type, plus the player's token in the
     * header. There is no device id or device description in this request.
     */
    fun getPolicy(playerInfo: PlayerInfo, policyType: String, callback: (ResultAPI, GetPolicy) -> Unit) {
        val request = Protocol(GetPolicyFactory())
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_player_id, playerInfo.playerId)
            request.putParam(KEY_policy_type, policyType)
            request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getPolicy Exception: $e")
        }
        request.requestAsyncDefault(GetPolicyCallback(callback))
    }

    /**
     * The callback's provider list is read from the Idp response; it is empty when that failed.
     */
    fun idp(callback: (ResultAPI, Idp, ArrayList<ProviderType>) -> Unit) {
        // Asks the server for the identity providers available to this device and carries the
        // stored agreement data along with the device fields.
        val request = Protocol(IdpFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        // A missing stored value skips the let and yields null; a blank string also gives null,
        // and text that is not a JSON array is logged and gives null. For example, "[]" becomes an
        // empty JSONArray and is sent as such, while "{}" fails to parse and becomes null.
        val jsonObjectAgreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let { jsonString ->
            try {
                if (jsonString.isBlank()) null else JSONArray(jsonString)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: ${e}")
                null
            }
        }
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os_api_level, Android.getOSVersionCode())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            // JSONObject.NULL keeps the agreement key present with a JSON null value when no
            // agreement array is available.
            request.putParam(KEY_agreement, jsonObjectAgreement ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] idp Exception: $e")
        }
        request.requestAsyncDefault(IdpCallback(callback))
    }

    /**
     * Checks whether a provider account is a gamer id using only the app id, the provider type,
     * the provider user id and the configured hive country. No device id, device fields or
     * Authorization header are sent. IsGamerIdCallback produces the Boolean and the two strings
     * the lambda receives.
     */
    fun isGamerId(provider: AuthV4ProviderAdapter, callback: (ResultAPI, Boolean, String, String) -> Unit) {
        val request = Protocol<IsGamerId>(IsGamerIdFactory())
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_idp_id, provider.idpType.value)
            request.putParam(KEY_idp_user_id, provider.userId)
            request.putParam(KEY_hive_country, ConfigurationImpl.hiveCountry)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] isGamerId Exception: $e")
        }
        request.requestAsyncDefault(IsGamerIdCallback(callback))
    }

    /**
     * Resolves an idp conflict between two players. The outer player_id is the current player, who
     * also signs the request, and the nested player object names the conflict player together with
     * the same provider type and user id.
     */
    fun selectIdp(playerInfo: PlayerInfo, conflictPlayer: PlayerInfo, providerInfo: ProviderInfo,
                  callback: (ResultAPI, SelectIdp, PlayerInfo) -> Unit) {
        val request = Protocol<SelectIdp>(SelectIdpFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os_api_level, Android.getOSVersionCode())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            request.putParam(KEY_idp_id, providerInfo.providerType.value)
            request.putParam(KEY_idp_user_id, providerInfo.providerUserId)
            request.putParam(KEY_player_id, playerInfo.playerId)

            // the player chosen to keep the idp
            val jsonObjectPlayer = JSONObject()
            jsonObjectPlayer.putJsonField(KEY_player_id, conflictPlayer.playerId)
            jsonObjectPlayer.putJsonField(KEY_idp_id, providerInfo.providerType.value)
            jsonObjectPlayer.putJsonField(KEY_idp_user_id, providerInfo.providerUserId)
            request.putParam(KEY_player, jsonObjectPlayer)

            request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] selectIdp Exception: $e")
        }
        // The current playerInfo is handed to SelectIdpCallback, which is where the callback's
        // PlayerInfo argument comes from.
        request.requestAsyncDefault(SelectIdpCallback(callback, playerInfo))
    }

    /**
     * Opens the blacklist screen built from the response's data block, then reports back through
     * the listener.
     */
    fun showBlacklistDialog(response: AuthV4Response, resultApi: ResultAPI, listener: AuthV4MaintenanceListener) {
        val blacklistData = getBlacklistData(response)
        // When the response has no usable blacklist data, no screen is shown. The listener gets a
        // default ResultAPI and null info at once, and resultApi is not used on this path.
        if (blacklistData == null) {
            listener.onAuthV4Maintenance(ResultAPI(), null)
            return
        }
        val intent = Intent()
        // The screen orientation extra follows the most recent activity: 7 when it is portrait, 6
        // otherwise.
        intent.putExtra("hive_ui_activity_orientation",
                if (Util.isPortrait(HiveActivity.getRecentActivity())) 7 else 6)
        // BlacklistDialogLifecycle receives the parsed data, the listener and the caller's
        // resultApi. What the listener is finally told therefore depends on that lifecycle object,
        // not on this method.
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, BlacklistDialogLifecycle(blacklistData, listener, resultApi))
    }

    /**
     * Signs in with the device alone, without a player or an identity provider. Only the device
     * fields and the stored agreement data are sent, and SignInCallback may yield a null
     * PlayerInfo.
     */
    fun signIn(callback: (ResultAPI, SignIn, PlayerInfo?) -> Unit) {
        val request = Protocol<SignIn>(SignInFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val jsonObjectAgreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let { jsonString ->
            try {
                if (jsonString.isBlank()) null else JSONArray(jsonString)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: ${e}")
                null
            }
        }
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os_api_level, Android.getOSVersionCode())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            request.putParam(KEY_agreement, jsonObjectAgreement ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] agreement Exception: $e")
        }
        request.requestAsyncDefault(SignInCallback(callback))
    }

    /**
     * The idp token comes from the idpUserToken argument, not from provider.userToken as it does
     * in connect. The player string is passed to putParam as given, null included.
     */
    fun signInIdp(provider: AuthV4ProviderAdapter, idpUserToken: String, player: String?,
                  callback: (ResultAPI, SignInIdp, PlayerInfo?) -> Unit) {
        val request = Protocol<SignInIdp>(SignInIdpFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val jsonObjectAgreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let { jsonString ->
            try {
                if (jsonString.isBlank()) null else JSONArray(jsonString)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: ${e}")
                null
            }
        }
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os_api_level, Android.getOSVersionCode())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            request.putParam(KEY_idp_id, provider.idpType.value)
            request.putParam(KEY_idp_user_id, provider.userId)
            request.putParam(KEY_idp_token, idpUserToken)
            request.putParam(KEY_idp_appid, provider.idpAppId)
            request.putParam(KEY_agreement, jsonObjectAgreement ?: JSONObject.NULL)
            request.putParam(KEY_player, player)
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] signInIdp Exception: $e")
        }
        request.requestAsyncDefault(SignInIdpCallback(callback))
    }

    /**
     * Signs in an existing player by id, with the player's token in the header and the stored
     * agreement data in the body.
     */
    fun signInPlayer(playerInfo: PlayerInfo, callback: (ResultAPI, SignInPlayer, PlayerInfo) -> Unit) {
        val request = Protocol<SignInPlayer>(SignInPlayerFactory())
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val jsonObjectAgreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let { jsonString ->
            try {
                if (jsonString.isBlank()) null else JSONArray(jsonString)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: ${e}")
                null
            }
        }
        try {
            request.putParam(KEY_appid, ConfigurationImpl.appId)
            request.putParam(KEY_did, did)
            request.putParam(KEY_sdk_version, "4.15.2.1")
            request.putParam(KEY_os_version, Android.getOSVersion())
            request.putParam(KEY_os_api_level, Android.getOSVersionCode())
            request.putParam(KEY_os, "A")
            request.putParam(KEY_device_model, Android.deviceModel)
            request.putParam(KEY_country, Android.getCountry())
            request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
            request.putParam(KEY_player_id, playerInfo.playerId)
            request.putParam(KEY_agreement, jsonObjectAgreement ?: JSONObject.NULL)
            request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] authSignInPlayer Exception: $e")
        }
        // SignInPlayerHandler is given the request object itself along with the callback and the
        // player, so it holds a reference to the exact request that was sent.
        request.requestAsyncDefault(SignInPlayerHandler(request, callback, playerInfo))
    }

    /** provision 호출 */
    object Provision {

        /**
         * Reports device and install information to provisioning. isFinishLogined chooses which
         * agreement flag is read, whether player_id is sent, and whether the device and download
         * blocks can be sent at all.
         */
        fun addSetInfo(playerInfo: PlayerInfo?, isFinishLogined: Boolean, callback: (ResultAPI, AddSetInfo) -> Unit) {
            val request = Protocol(AddSetInfoFactory())

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            // Both checks run before anything is built, and their results only take effect here
            // when isFinishLogined is false.
            val isChangeDevice = AuthV4Verifier.checkDeviceChanged()
            val isDownload = AuthV4Verifier.checkDownload(false)
            // Kotlin's toBoolean is true only for "true", ignoring case. After login the agreement
            // counts as unsent unless AGREEMENT_IS_SENT is stored as "true", and a missing value
            // means unsent. Before login a missing AGREEMENT_IS_SENT_BEFORE_LOGIN defaults to
            // "true", so it counts as sent and agreement is not sent.
            var isSentAgreement = if(isFinishLogined) {
                !Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT, "false").toBoolean()
            } else {
                !Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "true").toBoolean()
            }
            // Both blocks are sent only before login finishes. After login they always go out as
            // JSON null, even when the device changed or a download was detected.
            val isSentAgreementWithChangeDevice = isChangeDevice && !isFinishLogined
            val isSentAgreementWithDownload = isDownload && !isFinishLogined
            // A missing, blank or unparseable player list becomes an empty JSONObject, so a bad
            // stored value never stops the request.
            var jsonObjectPlayerList = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST).let { jsonString ->
                try {
                    if (jsonString.isNullOrBlank()) JSONObject() else JSONObject(jsonString)
                } catch (e: Exception) {
                    JSONObject()
                }
            }

            // If the player's id appears as a key in the stored list, agreement is not sent for
            // this player, whatever the flags said. For example, player 42 and a stored {"42":...}
            // give isSentAgreement false.
            if (null != playerInfo) {
                val iterator = jsonObjectPlayerList.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    if (key == playerInfo.playerId.toString()) {
                        isSentAgreement = false
                    }
                }
            }

            //null이면 0을 아니면 Int에 대한 문자열을 Int로
            val strApiLevel = AuthV4Verifier.osApiLevel
            // osApiLevel must be null or a decimal integer string. Any other text makes toInt
            // throw here, outside the try below, so the exception reaches the caller and no
            // request is sent.
            val intOSApiLevel = if(strApiLevel == null) 0 else strApiLevel.toInt()

            // The referrer is read once and used only when the download block is built.
            val referrer = AnalyticsReferrerSender.referrer

            val jsonObjectAgreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let { jsonString ->
                try {
                    if (jsonString.isBlank()) null else JSONArray(jsonString)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: ${e}")
                    null
                }
            }

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_did, did)
                // player_id is JSON null before login finishes or when no player is given, so the
                // key is always present.
                request.putParam(
                        KEY_player_id,
                        if (null == playerInfo || !isFinishLogined) {
                            JSONObject.NULL
                        } else {
                            playerInfo.playerId
                        }
                )

                val jsonObjectDevice =
                        if (!isSentAgreementWithChangeDevice) {
                            JSONObject.NULL
                        } else {
                            JSONObject().apply {
                                putJsonField(KEY_app_version, AuthV4Verifier.curVersion)
                                putJsonField(KEY_country, AuthV4Verifier.country)
                                putJsonField(KEY_language, AuthV4Verifier.language)
                                putJsonField(KEY_game_language, AuthV4Verifier.gameLanguage)
                                putJsonField(KEY_device_model, AuthV4Verifier.deviceModel)
                                putJsonField(KEY_os_version, AuthV4Verifier.osVersion)
                                // An API level of 0, which includes the null case above, is sent
                                // as JSON null rather than as 0.
                                putJsonField(KEY_os_api_level, if (intOSApiLevel == 0) JSONObject.NULL else intOSApiLevel)
                                putJsonField(KEY_is_hack, AuthV4Verifier.isRooting)
                                putJsonField(KEY_emulator, AuthV4Verifier.emulator)
                                putJsonField(KEY_advertising_id, AuthV4Verifier.advertisingId)
                                putJsonField(KEY_android_id, AuthV4Verifier.androidId)
                                putJsonField(KEY_mdn, AuthV4Verifier.mdn)
                                putJsonField(KEY_zone, AuthV4Verifier.zone)
                                putJsonField(KEY_did, AuthV4Verifier.did)
                            }
                        }
                request.putParam(KEY_device, jsonObjectDevice)

                val jsonObjectDownload =
                        if (!isSentAgreementWithDownload) {
                            JSONObject.NULL
                        } else {
                            JSONObject().apply {
                                putJsonField(KEY_app_version, AuthV4Verifier.curVersion)
                                putJsonField(KEY_os, "A")
                                putJsonField(KEY_os_version, AuthV4Verifier.osVersion)
                                putJsonField(KEY_os_api_level, if (intOSApiLevel == 0) JSONObject.NULL else intOSApiLevel)
                                putJsonField(KEY_device_model, AuthV4Verifier.deviceModel)
                                putJsonField(KEY_country, AuthV4Verifier.country)
                                putJsonField(KEY_device_country, AuthV4Verifier.country)
                                putJsonField(KEY_language, AuthV4Verifier.language)
                                putJsonField(KEY_game_language, AuthV4Verifier.gameLanguage)
                                putJsonField(KEY_referrer, referrer)
                                putJsonField(KEY_advertising_id, AuthV4Verifier.advertisingId)
                                putJsonField(KEY_android_id, AuthV4Verifier.androidId)
                                putJsonField(KEY_mdn, AuthV4Verifier.mdn)
                                putJsonField(KEY_vendor_id, JSONObject.NULL)
                                putJsonField(KEY_device_token, JSONObject.NULL)
                                putJsonField(KEY_is_hack, AuthV4Verifier.isRooting)
                                putJsonField(KEY_emulator, AuthV4Verifier.emulator)

                                // The outer putJsonField call resolves to the download object
                                // built by apply, so module_version is nested inside the download
                                // block, not added to the request.
                                JSONObject().also {
                                    it.put("hivev4", "4.15.2.1KS")
                                    it.put("core", "1.0.0")
                                    putJsonField(KEY_module_version, it)
                                }
                            }
                        }
                request.putParam(KEY_download, jsonObjectDownload)

                // Agreement is added only when the stored array parsed and the checks above left
                // isSentAgreement true; otherwise the key is left out entirely rather than sent as
                // null.
                jsonObjectAgreement?.let {
                    if (isSentAgreement) {
                        request.putParam(KEY_agreement, it)
                    }
                }

                request.putParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                // The theme is sent in its lower-case form.
                request.putParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)

            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] addSetInfo Exception: $e")
            }
            request.requestAsyncDefault(AddSetInfoCallback(callback))
        }

        /**
         * Builds the download report but does not send it. The caller owns the returned Protocol
         * and must send it and handle the response itself.
         */
        fun addDownload(): Protocol<AddDownload> {
            val request = Protocol(AddDownloadFactory())
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val referrer = AnalyticsReferrerSender.referrer
            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_did, did)
                request.putParam(KEY_app_version, Android.getAppVersion())
                request.putParam(KEY_os, "A")
                request.putParam(KEY_os_version, Android.getOSVersion())
                request.putParam(KEY_os_api_level, Android.getOSVersionCode())
                request.putParam(KEY_device_model, Android.deviceModel)
                request.putParam(KEY_country, Android.getCountry())
                request.putParam(KEY_language, Android.getLanguage())
                request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)
                request.putParam(KEY_referrer, referrer)

                // Here module_version is a top-level parameter of the request, unlike in
                // addSetInfo, where it sits inside the download block.
                JSONObject().also {
                    it.putJsonField(KEY_hivev4, "4.15.2.1KS")
                    it.put("core", "1.0.0")
                    request.putParam(KEY_module_version, it)
                }

                request.putParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)


            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] addDownload Exception: $e")
            }
            return request
        }

        /**
         * The callback's maintenance list is read from the Integration response through
         * getMaintenanceInfoList.
         */
        fun integration(callback: (ResultAPI, Integration, ArrayList<AuthV4MaintenanceInfo>) -> Unit) {
            // Sends the first provisioning call, with device identifiers, agreement data when not
            // already sent and download data when a download is detected. IntegrationCallback
            // turns the response into the maintenance list.
            val request = Protocol(IntegrationFactory())

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            // The offset is in milliseconds at the current instant, so it includes daylight saving
            // when that is in effect. UTC+9 gives 32,400,000.
            val intTimezoneOffSet = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val intApiLevel = Android.getOSVersionCode()

            // A missing flag defaults to "false", so the stored agreement is sent unless an
            // earlier step stored "true" under the pre-login flag.
            val isSentAgreementBeforeLogin = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false").toBoolean()
            val jsonObjectAgreement =
                    if (isSentAgreementBeforeLogin) {
                        null
                    } else {
                        Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let { jsonString ->
                            try {
                                if (jsonString.isBlank()) null else JSONArray(jsonString)
                            } catch (e: Exception) {
                                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: ${e}")
                                null
                            }
                        }
                    }

            val referrer = AnalyticsReferrerSender.referrer

            // The download object exists only when checkDownload(false) reports a download. A
            // throw while filling it is printed and turns the whole object into null, which is
            // then sent as JSON null.
            val jsonObjectDownload =
            JSONObject().let { jsonObject->
                if (AuthV4Verifier.checkDownload(false)) {
                    try {
                        jsonObject.putJsonField(KEY_referrer, referrer)
                        jsonObject.putJsonField(KEY_is_hack, AuthV4Verifier.isRooting)
                        jsonObject.putJsonField(KEY_emulator, AuthV4Verifier.emulator)

                        JSONObject().also {
                            it.putJsonField(KEY_hivev4, "4.15.2.1KS")
                            it.put("core", "1.0.0")
                            jsonObject.putJsonField(KEY_module_version, it)
                        }

                        jsonObject
                    }catch (e: Exception){
                        e.printStackTrace()
                        null
                    }
                }else{
                    null
                }
            }

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_did, did)

                request.putParam(KEY_app_version, Android.getAppVersion())
                request.putParam(KEY_sdk_version, "4.15.2.1")
                request.putParam(KEY_os, "A")
                request.putParam(KEY_os_version, Android.getOSVersion())
                // An API level of 0 is sent as JSON null instead of 0.
                request.putParam(KEY_os_api_level, if (intApiLevel == 0) JSONObject.NULL else intApiLevel)
                request.putParam(KEY_device_model, Android.deviceModel)
                request.putParam(KEY_advertising_id, Android.getAdvertisingId())
                request.putParam(KEY_is_limit_ad_tracking, Android.isLimitAdTracking)
                request.putParam(KEY_android_id, Android.getAndroidId())
                request.putParam(KEY_mdn, Android.getMobileDeviceNumber())
                // Integer division turns the millisecond offset into whole seconds: 32,400,000
                // gives 32400 for UTC+9, and UTC-3:30 gives -12600.
                request.putParam(KEY_timezone_offset, intTimezoneOffSet / 1000)

                request.putParam(KEY_agreement, jsonObjectAgreement ?: JSONObject.NULL)
                request.putParam(KEY_download, jsonObjectDownload ?: JSONObject.NULL)

                request.putParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                request.putParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] integration Exception: $e")
            }

            request.requestAsyncDefault(IntegrationCallback(callback))
        }

        /**
         * Asks provisioning for the agreement to show, sending the stored agreement data and
         * whether a phone number is known. GetAgreementCallback supplies the maintenance list.
         */
        fun getAgreement(callback: (ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>) -> Unit) {
            val request = Protocol(GetAgreementFactory())

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val jsonObjectAgreement = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)?.let { jsonString ->
                try {
                    if (jsonString.isBlank()) null else JSONArray(jsonString)
                } catch (e: Exception) {
                    LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: ${e}")
                    null
                }
            }

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_did, did)

                // Presence is judged by internalGetMobileDeviceNumber, while the mdn value comes
                // from getMobileDeviceNumber. A null or blank internal value sends false.
                request.putParam(KEY_is_exist_mdn, Android.internalGetMobileDeviceNumber()?.isNotBlank() ?: false)
                request.putParam(KEY_mdn, Android.getMobileDeviceNumber())
                request.putParam(KEY_agreement, jsonObjectAgreement ?: JSONObject.NULL)

                request.putParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
                request.putParam(KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)

            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getAgreement Exception: $e")
            }
            request.requestAsyncDefault(GetAgreementCallback(callback))
        }

        /**
         * The callback's maintenance list is parsed from the GetMaintenance response.
         */
        fun getMaintenance(callback: (ResultAPI, GetMaintenance, ArrayList<AuthV4MaintenanceInfo>) -> Unit) {
            // Asks provisioning whether maintenance is in effect, identifying the app, the
            // version, the server id, the locale and the local time.
            val request = Protocol(GetMaintenanceFactory())

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            // The timestamp is local wall-clock time expressed in epoch form, the UTC milliseconds
            // plus the offset. With 1,000,000,000,000 ms and an offset of 3,600,000, the value
            // sent below is 1,000,003,600 seconds.
            val timestamp = System.currentTimeMillis() + timezoneOffset

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_app_version, Android.getAppVersion())
                request.putParam(KEY_did, did)
                request.putParam(KEY_server_id, ConfigurationImpl.serverId)
                request.putParam(KEY_country, Android.getCountry())
                request.putParam(KEY_language, Android.getLanguage())
                request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                request.putParam(KEY_timestamp, timestamp / 1000)
                request.putParam(KEY_timezone_offset, timezoneOffset / 1000)

                request.putParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }
            request.requestAsyncDefault(GetMaintenanceCallback(callback))
        }

        /**
         * Fetches the allowed domain list. No device id is sent, only app, OS and SDK versions,
         * the local time and the certification key.
         */
        fun getWhitelistDomain(callback: (ResultAPI, GetWhitelistDomain) -> Unit) {
            val request = Protocol(WhitelistDomainFactory())

            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = System.currentTimeMillis() + timezoneOffset
            val osVersionCode = Android.getOSVersionCode()

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)

                request.putParam(KEY_app_version, Android.getAppVersion())
                request.putParam(KEY_os, "A")

                request.putParam(KEY_sdk_version, "4.15.2.1")
                request.putParam(KEY_os_version, Android.getOSVersion())
                // An OS version code of 0 is sent as JSON null.
                request.putParam(KEY_os_api_level, if (osVersionCode == 0) JSONObject.NULL else osVersionCode)

                request.putParam(KEY_timestamp, timestamp / 1000)
                request.putParam(KEY_timezone_offset, timezoneOffset / 1000)

                request.putParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getWhitelistDomain Exception: $e")
            }
            request.requestAsyncDefault(WhitelistDomainCallback(callback))
        }

        /**
         * Sends only the app id, the local timestamp, the offset and the certification key. The
         * callback's list is parsed from the response.
         */
        fun getBlockedCountry(callback: (ResultAPI, GetBlockedCountry, ArrayList<AuthV4MaintenanceInfo>) -> Unit) {
            val request = Protocol(GetBlockedCountryFactory())

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            // The timestamp and offset are computed as in getMaintenance, so both are converted
            // from milliseconds to seconds below.
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timestamp = System.currentTimeMillis() + timezoneOffset

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)

                request.putParam(KEY_timestamp, timestamp / 1000)
                request.putParam(KEY_timezone_offset, timezoneOffset / 1000)

                request.putParam(KEY_hive_certification_key, ConfigurationImpl.hiveCertificationKey)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthV4Network] getMaintenance Exception: $e")
            }
            request.requestAsyncDefault(GetBlockedCountryCallback(callback))
        }
    }

    /**
     * An object that shares its name with the getIdpUid function above; Kotlin resolves the two
     * separately by use.
     */
    object getIdpUid {

        /**
         * One mutable, nullable latch reference shared by everything in the process through this
         * singleton. It starts null, and this object only stores it.
         */
        var loopLatch: CountDownLatch? = null

    }

    /**
     * Groups the profile requests: reading player profiles and uploading a profile picture either
     * as a URL or as raw image bytes.
     */
    object ProfileApi {
        /**
         * player_id is sent as a JSON array of ids; an empty list sends an empty array. The
         * callback's profile list is read from the response, and is null when it failed.
         */
        fun getPlayer(playerIdList: ArrayList<Long>, callback: (ResultAPI,ArrayList<ProfileInfo>?) -> Unit) {
            val request = Protocol(GetPlayerFactory())

            // JSONArray.put keeps the list order, so the ids reach the server in the order given.
            val playerList = JSONArray().apply {
                try {
                    playerIdList.forEach {
                        put(it)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_country, Android.getCountry())
                // The ids are sent as one JSON array under player_id, not as separate parameters.
                // No device id or Authorization header is included.
                request.putParam(KEY_player_id, playerList)
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] getPlayer Exception: $e")
            }
            request.requestAsyncDefault(GetPlayerCallback(callback))
        }

        /**
         * Sends the profile image as a URL string, together with the profile name, for the given
         * provider type; uploadFile below sends the image bytes instead.
         */
        fun upload(playerInfo: PlayerInfo, providerType: ProviderType, profileImageUrl: String, profileName:String,
                   callback: (ResultAPI,Upload) -> Unit) {
            val request = Protocol(UploadFactory())

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            try {

                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_did, did)
                request.putParam(KEY_sdk_version, "4.15.2.1")

                request.putParam(KEY_os_version, Android.getOSVersion())
                request.putParam(KEY_os_api_level, Android.getOSVersionCode())
                request.putParam(KEY_os, "A")

                request.putParam(KEY_device_model, Android.deviceModel)
                request.putParam(KEY_country, Android.getCountry())

                request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                request.putParam(KEY_player_id, playerInfo.playerId)
                request.putParam(KEY_idp_id, providerType.value)

                request.putParam(KEY_profile_img, profileImageUrl)
                request.putParam(KEY_profile_name, profileName)

                request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] upload Exception: $e")
            }
            request.requestAsyncDefault(UploadCallback(callback))
        }

        fun uploadFile(playerInfo: PlayerInfo, providerType: ProviderType, profileImageData:ByteArray, profileName:String,
                       callback: (ResultAPI,UploadFile) -> Unit) {
            val request = Protocol(UploadFileFactory())

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            // Base64 with the CRLF flag and no NO_WRAP flag wraps the output into lines and ends
            // each line with CRLF. Those line breaks become part of the image_data value.
            val imageData = Base64.encodeToString(profileImageData, Base64.CRLF)

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_did, did)
                request.putParam(KEY_sdk_version, "4.15.2.1")

                request.putParam(KEY_os_version, Android.getOSVersion())
                request.putParam(KEY_os_api_level, Android.getOSVersionCode())
                request.putParam(KEY_os, "A")

                request.putParam(KEY_device_model, Android.deviceModel)
                request.putParam(KEY_country, Android.getCountry())

                request.putParam(KEY_game_language, ConfigurationImpl.hiveLanguage)

                request.putParam(KEY_player_id, playerInfo.playerId)
                request.putParam(KEY_idp_id, providerType.value)

                request.putParam(KEY_image_data, imageData)
                request.putParam(KEY_profile_name, profileName)

                request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] uploadFile Exception: $e")
            }
            request.requestAsyncDefault(UploadFileCallback(callback))
        }
    }

    /**
     * Holds the membership session request, which turns a player id and token into session
     * strings.
     */
    object Membership {
        /**
         * The token is sent both as player_token and in the Authorization header. The two strings
         * in the callback are the response's session key and member session.
         */
        fun getSession(playerInfo: PlayerInfo, callback: (ResultAPI, GetSession,String,String) -> Unit) {
            // Unlike the profile calls, this request sends no game language, only the device
            // fields, the player id and the token.
            val request = Protocol(GetSessionFactory())

            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)

            try {
                request.putParam(KEY_appid, ConfigurationImpl.appId)
                request.putParam(KEY_did, did)
                request.putParam(KEY_sdk_version, "4.15.2.1")

                request.putParam(KEY_os_version, Android.getOSVersion())
                request.putParam(KEY_os_api_level, Android.getOSVersionCode())
                request.putParam(KEY_os, "A")

                request.putParam(KEY_device_model, Android.deviceModel)
                request.putParam(KEY_country, Android.getCountry())

                request.putParam(KEY_player_id, playerInfo.playerId)
                request.putParam(KEY_player_token,playerInfo.playerToken)

                request.putHeader(KEY_Authorization, playerInfo.playerToken)//토큰값 넣기
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[ProfileNetwork] getSession Exception: $e")
            }
            request.requestAsyncDefault(GetSessionCallback(callback))
        }
    }

    /**
     * Turns a JSON array of maintenance entries into AuthV4MaintenanceInfo objects. Entries that
     * are not objects, or that fail to parse, are skipped, so the result can be shorter than the
     * array.
     */
    fun getMaintenanceInfoList(response: ProvisionResponse, maintenanceInfoJSONArray: JSONArray): ArrayList<AuthV4MaintenanceInfo> {
        val maintenanceInfoList = ArrayList<AuthV4MaintenanceInfo>()
        val count = maintenanceInfoJSONArray.length()
        // The do-while would otherwise run once on an empty array; with this guard an empty array
        // returns an empty list.
        if (count > 0) {

            var index = 0
            do {
                val maintenanceInfoJSONObject =
                    maintenanceInfoJSONArray.optJSONObject(index)
                if (maintenanceInfoJSONObject != null) {
                    try {
                        var buttonList : ArrayList<AuthV4MaintenanceExtraButton>?=null

                        // optString gives an empty string for a missing key, so a sparse entry
                        // still builds an object, with "" fields and 0 for missing numbers.
                        val title = maintenanceInfoJSONObject.optString("title")
                        val message = maintenanceInfoJSONObject.optString("message")
                        val button = maintenanceInfoJSONObject.optString("button")
                        // An action value that findValue does not recognise, which includes a
                        // missing one read as 0 when 0 is not a known value, falls back to DONE.
                        val actionType = AuthV4MaintenanceActionType.findValue(maintenanceInfoJSONObject.optInt("action"))
                            ?: AuthV4MaintenanceActionType.DONE
                        val redirectUrl = maintenanceInfoJSONObject.optString("url")
                        val remainingTime = maintenanceInfoJSONObject.optInt("remaining_time")
                        val startDate = maintenanceInfoJSONObject.optString("start_date")
                        val endDate = maintenanceInfoJSONObject.optString("end_date")

                        // isNull is true both for a missing key and for a JSON null, so either
                        // case leaves buttonList null.
                        if(maintenanceInfoJSONObject.isNull("button_list").not()) {
                            // getJSONArray throws when button_list is not an array. The catch
                            // below then drops the whole maintenance entry, not just its buttons.
                            val buttonListArray = maintenanceInfoJSONObject.getJSONArray("button_list")
                            // An empty button array also leaves buttonList null, so the entry is
                            // built without extra buttons rather than with an empty list.
                            if(null != buttonListArray && buttonListArray.length() >= 1 ) {
                                buttonList = ArrayList<AuthV4MaintenanceExtraButton>().also { list->
                                    val count = buttonListArray.length()
                                    if (count > 0) {
                                        var index = 0
                                        do {
                                            // getJSONObject throws for a non-object element, and
                                            // that drops the whole maintenance entry. It is
                                            // stricter than the optJSONObject used for the outer
                                            // array.
                                            val obj = buttonListArray.getJSONObject(index)
                                            if (obj != null) {
                                                val buttonActionType =AuthV4MaintenanceActionType.findValue(obj.optInt("action"))?: AuthV4MaintenanceActionType.DONE
                                                val buttonRedirectUrl=obj.optString("url")
                                                // This title shadows the entry's title and holds the
                                                // button's own label, read from its "button" key.
                                                val title=obj.optString("button")

                                                list.add(AuthV4MaintenanceExtraButton(buttonActionType,buttonRedirectUrl,title))
                                            }
                                            index++
                                        } while (index < count)
                                    }
                                }
                            }
                        }

                        // With no extra buttons the shorter constructor is used; otherwise the
                        // parsed button list is passed as the last argument.
                        if (buttonList == null) {
                            maintenanceInfoList.add(AuthV4MaintenanceInfo(title,message,button,actionType,redirectUrl,remainingTime,startDate,endDate))
                        } else {
                            maintenanceInfoList.add(AuthV4MaintenanceInfo(title,message,button,actionType,redirectUrl,remainingTime,startDate,endDate,buttonList))
                        }
                    } catch (e: Exception) {
                        // Any parse failure inside one entry is logged, and that entry is left out
                        // of the result.
                        LoggerImpl.w(AuthV4.TAG, "ResponseProvisionMaintenance data exception: $e")
                    }
                }
                // Runs for skipped entries as well, so one bad element never stalls the loop.
                index++
            } while (index < count)
        }
        return maintenanceInfoList
    }

    /**
     * Parses the blacklist block of a response into the response's own mutable fields, then builds
     * the info object from those fields. Once parsing has succeeded, isDecrypted is true, and
     * later calls skip straight to building from the cached values.
     */
    fun getBlacklistData(response: AuthV4Response): AuthV4Impl.AuthV4MaintenanceInfoInternal? = with(response) {
        // parsed fields are cached on the response; parsing is only retried while not yet decrypted
        var hasBlacklistData = true
        if (!isDecrypted) {
            // With no data block this returns null, and isDecrypted stays false, so a later call
            // on the same response checks again.
            if (this.json.isNull("data")) {
                isDecrypted = false
                hasBlacklistData = false
            } else {
                try {
                    this.json.getJSONObject("data")?.let { json ->
                        subMessage = json.optString("block_category_title")
                        extraMessage= json.optString("block_msg")
                        timestamp= json.optString("block_html_msg")

                        salt = json.optString("block_category_url")
                        // When the key is absent the action level defaults to 2 and the remaining
                        // time defaults to -1.
                        errorLevel = json.optInt("block_category_action", 2)
                        errorCode = json.optInt("remaining_time", -1)
                        json.optString("remaining_time_msg", "")

                        signatureKey = json.optString("block_button")
                        publicKey = json.optString("customerButton")
                        token = json.optString("customerLink")

                        // A blank button label falls back to the platform's OK string upper-cased
                        // with Locale.US. If that string is blank too, the literal "OK" is used.
                        if(signatureKey.isBlank()) {
                            val defaultOkButtonText = HiveCoreInitProvider.initContext.resources.getString(android.R.string.ok)
                            signatureKey = if (defaultOkButtonText.isBlank()) "OK" else defaultOkButtonText.uppercase(
                                Locale.US
                            )
                        }

                        if(extraMessage.isBlank()) {
                            extraMessage= json.optString("block_msg")
                            extraMessage = extraMessage.replace("\n", "<br>")
                        }

                        // Set only after every field above has been assigned, so a throw part-way
                        // leaves it false.
                        isDecrypted = true
                    }
                } catch (e: Exception) {
                    // After a throw the method still goes on to build an object, from the fields
                    // assigned before the throw plus any values the response already held, because
                    // hasBlacklistData is still true.
                    Logger.logHiveProtocol("invaild blacklist data: $e", Logger.LogType.Warning)
                    isDecrypted = false
                }
            }
        }
        // Reached with false only when the data block was missing or null on a call where the
        // response was not yet parsed.
        if (!hasBlacklistData) {
            return@with null
        }
        // The arguments follow the constructor's order, not the JSON order. The action comes from
        // errorLevel, and an unknown level falls back to EXIT here, not DONE as in
        // getMaintenanceInfoList. The two empty strings fill the eighth and ninth positions.
        AuthV4Impl.AuthV4MaintenanceInfoInternal(
            subMessage,
            extraMessage,
            timestamp,
            signatureKey,
            AuthV4MaintenanceActionType.findValue(errorLevel) ?: AuthV4MaintenanceActionType.EXIT,
            salt,
            errorCode,
            "",
            "",
            publicKey,
            token
        )
    }
}
