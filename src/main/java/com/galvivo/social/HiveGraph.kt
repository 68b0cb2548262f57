/*
 * Builds requests to the social and friend servers through Protocol objects, then turns the
 * replies into ResultAPI values and profile objects. Most request methods follow one pattern: make
 * a Protocol from a factory, put the endpoint parameters, attach the cookies object from
 * getDefaultData, and pass a callback wrapper to requestAsyncDefault. profileGetUser and
 * profileGetUserEx instead call execute and invoke the callback themselves. The guest key, guest
 * generate, guest login, social connect and undefined requests attach no cookies.
 * additionalDefaultData is mutable shared state merged into every cookies map, and the three
 * methods that touch it synchronize on the object.
 */
package com.galvivo.social

import android.os.Build
import android.text.TextUtils
import android.util.Base64

import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.socialapi.DeviceRegistered
import com.prilerex.hiveprotocol.socialapi.DeviceUsePgs
import com.prilerex.hiveprotocol.socialapi.GuestGenerate
import com.prilerex.hiveprotocol.socialapi.GuestKey
import com.prilerex.hiveprotocol.socialapi.GuestLogin
import com.prilerex.hiveprotocol.socialapi.GuestStatusSaveData
import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.prilerex.hiveprotocol.socialapi.SaveDataDelete
import com.prilerex.hiveprotocol.socialapi.SaveDataDownload
import com.prilerex.hiveprotocol.socialapi.SaveDataUpload
import com.prilerex.hiveprotocol.socialapi.SocialApi
import com.prilerex.hiveprotocol.socialapi.SocialConnect
import com.prilerex.hiveprotocol.socialapi.UndefinedRequest
import com.prilerex.hiveprotocol.socialapi.UploadImage
import com.prilerex.hiveprotocol.socialapi.UserMe
import com.prilerex.hiveprotocol.socialapi.UserMeEx
import com.prilerex.hiveprotocol.socialapi.UserMeNotification
import com.prilerex.hiveprotocol.socialapi.UserModify
import com.prilerex.hiveprotocol.socialapi.Users
import com.prilerex.hiveprotocol.socialapi.UsersInfo
import com.prilerex.hiveprotocol.socialapi.WallWrite
import com.prilerex.hiveprotocol.socialfriendapi.FriendsFacebookRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsReceiveList
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRejectRequest
import com.prilerex.hiveprotocol.socialfriendapi.FriendsRequest
import com.prilerex.hiveprotocol.socialfriendapi.MessageNotiCount
import com.prilerex.hiveprotocol.socialfriendapi.MessageWrite
import com.prilerex.hiveprotocol.socialfriendapi.SocialFriendApi
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.base.Android
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.userengagement.appendQueryParameters

import app.hive.RequestKey

import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object HiveGraph {
    /**
     * Extra pairs copied into every cookies map by getDefaultData; built-in keys written there
     * afterwards replace an entry with the same name. Change it through addDefaultData and
     * removeDefaultData, which hold the same lock as getDefaultData.
     */
    var additionalDefaultData = HashMap<String, String>()
    val PEPPERMINT_QPYOU_COOKIE_URL = ".cookie-domain.example"

    // Maps the server's response code onto a ResultAPI
    private fun toResultAPI(result: Result, responseCode: Int, msg: String?): ResultAPI {
        // A transport failure takes precedence over any response code: the result's own message is
        // returned with NETWORK, and responseCode and msg are ignored.
        if (result.isFailure) {
            return ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.SocialHIVEResponseFail, result.message)
        }

        val response: Int
        val code: ResultAPI.Code
        var errorMsg = msg
        // Code 0 is the only success. 1101, 1201 and 1300 replace the server message with fixed
        // text, and any other code keeps msg; e.g. responseCode 42 with msg "x" gives
        // RESPONSE_FAIL, SocialHIVEResponseFail and "x".
        when (responseCode) {
            0 -> {
                response = ResultAPI.SUCCESS
                code = ResultAPI.Code.Success
            }
            1101 -> {
                response = ResultAPI.RESPONSE_FAIL
                code = ResultAPI.Code.SocialHIVEResponseFail
                errorMsg = "hive-DB ERROR Failed"
            }
            1201 -> {
                response = ResultAPI.RESPONSE_FAIL
                code = ResultAPI.Code.SocialHIVEResponseFail
                errorMsg = "hive-Server ERROR failed"
            }
            1300 -> {
                response = ResultAPI.RESPONSE_FAIL
                code = ResultAPI.Code.SocialHIVEResponseFail
                errorMsg = "hive-Authorization Failed"
            }
            else -> {
                response = ResultAPI.RESPONSE_FAIL
                code = ResultAPI.Code.SocialHIVEResponseFail
            }
        }

        return ResultAPI(response, code, errorMsg)
    }

    /**
     * execute returns the reply directly, so this method does not return until the reply is in
     * hand, and it invokes the callback on the calling thread. Ids always go as a JSON array, even
     * a single one. An exception while putting parameters is only printed, and the request is
     * still sent with whatever was put before it.
     */
    fun profileGetUser(uidList: Collection<String>, callback: (ResultAPI, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val protocol = Protocol(ProfileGetUserRequestFactory())

        try {
            protocol.putParamByName("user_id", JSONArray(uidList))
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val response = protocol.execute() as ProfileGetUser
        val list = ArrayList<SocialHive.ProfileGetUser>()

        // A null data array yields an empty list. Entries that are not JSON objects are skipped,
        // so the list can be shorter than data.
        val userList = response.response.data
        if (userList != null) {
            val count = userList.length()
            for (i in 0 until count) {
                val item = userList.optJSONObject(i) ?: continue
                list.add(item.toProfileGetUser())
            }
        }
        callback(response.response.toResultAPI(), response, list)
    }

    /**
     * Works like profileGetUser, but the callback receives response.resultCode as an Int instead
     * of the ResultAPI mapping. That means the NETWORK case from the private mapper is not applied
     * here.
     */
    fun profileGetUserEx(uidList: Collection<String>, callback: (Int, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val protocol = Protocol(ProfileGetUserExRequestFactory())

        try {
            // A single id is sent as a bare value, not a one-element array. Zero or several ids go
            // as an array; e.g. ["a"] sends "a", ["a","b"] sends ["a","b"], and an empty list
            // sends [].
            if (uidList.size == 1)
                protocol.putParamByName("user_id", JSONArray(uidList)[0])
            else
                protocol.putParamByName("user_id", JSONArray(uidList))
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val response = (protocol.execute() as ProfileGetUser)
        val list = ArrayList<SocialHive.ProfileGetUser>()

        val userList = response.response.data
        if (userList != null) {
            val count = userList.length()
            for (i in 0 until count) {
                val item = userList.optJSONObject(i) ?: continue
                list.add(item.toProfileGetUser())
            }
        }
        callback(response.response.resultCode, response, list)
    }

    /**
     * This function and the extension below both compile to toResultAPI taking a
     * SocialApiResponse, so the JvmName keeps their JVM signatures distinct.
     */
    @JvmName("socialApiResult")
    fun toResultAPI(response: SocialApi.SocialApiResponse): ResultAPI = response.toResultAPI()

    /**
     * Needed for the same reason: it would clash on the JVM with the JSONObject.toProfileHive
     * extension.
     */
    @JvmName("profileHiveOf")
    fun toProfileHive(json: JSONObject): SocialHive.ProfileHive = json.toProfileHive()

    /**
     * Distinct JVM name, so it does not clash with the friend-response extension below.
     */
    @JvmName("socialFriendApiResult")
    fun toResultAPI(response: SocialFriendApi.SocialFriendApiResponse): ResultAPI = response.toResultAPI()

    /**
     * Feeds the nested transport result, plus the top-level errorCode and errorMessage, into the
     * private mapper.
     */
    fun SocialApi.SocialApiResponse.toResultAPI(): ResultAPI {
        return toResultAPI(response.result, errorCode, errorMessage)
    }

    /**
     * Same mapping for friend API replies, whose message field is named errorMsg.
     */
    fun SocialFriendApi.SocialFriendApiResponse.toResultAPI(): ResultAPI {
        return toResultAPI(response.result, errorCode, errorMsg)
    }

    /**
     * Every field passes null as the fallback, so a missing key leaves the property null instead
     * of an empty string.
     */
    private fun JSONObject.toProfileGetUser() = SocialHive.ProfileGetUser().also { profile ->
        profile.playerId = this.optString("player_id", null)
        profile.userId = this.optString("user_id", null)
        profile.publisherId = this.optString("publisher_id", null)
        profile.idpIndex = this.optString("idp_index", null)
        profile.profileName = this.optString("profile_name", null)
        profile.defaultImg = this.optString("default_img", null)
        profile.profileImg = this.optString("profile_img", null)
        profile.imageType = this.optString("image_type", null)
        profile.status = this.optString("status", null)
        profile.adddate = this.optString("adddate", null)
        profile.moddate = this.optString("moddate", null)
        profile.idpId = this.optString("idp_id", null)
    }

    /**
     * uid and identifier fall back to an empty string when missing, while the other string fields
     * fall back to null. testAccount is true for any non-zero is_test_account, and a missing key
     * counts as 0. gameFriend is assigned only when the key exists; otherwise the ProfileHive
     * default stays.
     */
    fun JSONObject.toProfileHive() = SocialHive.ProfileHive().also { profile ->
        profile.uid = optString("uid")
        profile.identifier = optString("id")
        profile.userName = optString("name", null)
        profile.email = optString("email", null)
        profile.facebookId = optString("fbid", null)
        profile.profileImageUrl = optString("picture", null)
        profile.country = optString("country", null)
        profile.birthday = optString("birthday", null)
        profile.gender = optString("gender", null)
        profile.comment = optString("comment", null)
        profile.testAccount = optInt("is_test_account") != 0
        profile.cached = optBoolean("cached")
        profile.assnet = optString("assnet")
        if (has("game_friend")) {
            profile.gameFriend = optBoolean("game_friend")
        }
        // The first true flag wins, in the order hive, facebook, game, contact. For example,
        // is_facebook and is_game both true gives FACEBOOK, and no true flag gives DEFAULT.
        profile.relationRoute =
                if (optBoolean("is_hive")) SocialHive.HiveRelationRoute.HIVE
                else if (optBoolean("is_facebook")) SocialHive.HiveRelationRoute.FACEBOOK
                else if (optBoolean("is_game")) SocialHive.HiveRelationRoute.GAME
                else if (optBoolean("is_contact")) SocialHive.HiveRelationRoute.CONTACT
                else SocialHive.HiveRelationRoute.DEFAULT
    }

    /**
     * A null key is ignored, and an existing key is overwritten. Holding the object lock keeps
     * getDefaultData from copying the map halfway through an update.
     */
    @Synchronized
    fun addDefaultData(key: String?, value: String) {
        if (key != null) {
            additionalDefaultData[key] = value
        }
    }

    /**
     * Sends only the cookies. The reply reaches the caller through DeleteSaveDataCallback on the
     * asynchronous path.
     */
    fun deleteSaveData(callback: (ResultAPI, SaveDataDelete) -> Unit) {
        val protocol = Protocol(::DeleteSaveDataFactory)

        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(DeleteSaveDataCallback(callback))
    }

    fun deviceUsePgs(callback: (ResultAPI, DeviceUsePgs, Boolean, Int) -> Unit) {
        val protocol = Protocol(::DeviceUsePgsFactory)
        // RETRY_PGS is stored as text and defaults to "0". A stored value that is not an integer
        // makes toInt throw NumberFormatException before any request is built.
        val retryPgs = Property.INSTANCE.getValue(SocialKeys.RETRY_PGS, "0").toInt()

        protocol.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
        protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
        protocol.putParam(RequestKey.KEY_retrypgs, retryPgs)

        // Only JSONException is caught here, unlike the methods that also catch Exception, so
        // other exceptions from getDefaultData reach the caller.
        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(DeviceUsePgsCallback(callback))
    }

    fun downloadSaveData(callback: (ResultAPI, SaveDataDownload) -> Unit) {
        val protocol = Protocol(::DownloadSaveDataFactory)

        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(DownloadSaveDataCallback(callback))
    }

    // MD5 of the key, MD5 of the text, then the AES-encrypted text when available
    fun encodeHashAES(enKey: String, plainText: String): String {
        // All three steps encode their text as UTF-8. enKey feeds both the first hash and
        // encryptAES, while plainText feeds both the second hash and the encryption.
        val key = Crypto.createHash(HashType.MD5, enKey.toByteArray(Charset.forName("UTF-8")))
        val encText = Crypto.createHash(HashType.MD5, plainText.toByteArray(Charset.forName("UTF-8")))
        val encrypted = Crypto.encryptAES(HashType.MD5, enKey, plainText.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)

        // encryptAES receives the Base64.NO_WRAP flag, and its bytes are turned into a UTF-8
        // string before being appended. When it returns null, the token is just the two hashes.
        val token = if (encrypted != null)
            key + encText + String(encrypted, Charsets.UTF_8)
        else
            key + encText

        return token
    }

    /**
     * The token, app id, service and type come from the param object unchanged and are sent by
     * name alongside the cookies.
     */
    fun friendsFacebookRequest(friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam, callback: (ResultAPI, FriendsFacebookRequest) -> Unit) {
        val protocol = Protocol(::FriendsFacebookRequestFactory)

        try {
            protocol.putParamByName("token", friendsFacebookRequestParam.token)
            protocol.putParamByName("appid", friendsFacebookRequestParam.facebookAppId)
            protocol.putParamByName("service", friendsFacebookRequestParam.service)
            protocol.putParamByName("type", friendsFacebookRequestParam.type)
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(FriendsFacebookRequestCallback(callback))
    }

    /**
     * count is forwarded as supplied; no range check is made here.
     */
    fun friendsReceiveList(friendsReceiveListParam: SocialHive.FriendsReceiveListParam, callback: (ResultAPI, FriendsReceiveList) -> Unit) {
        val protocol = Protocol(::FriendsReceiveListFactory)

        try {
            protocol.putParamByName("count", friendsReceiveListParam.count)
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(FriendsReceiveListCallback(callback))
    }

    /**
     * The friend's uid and show_status are sent as supplied, followed by the cookies.
     */
    fun friendsRequest(friendsRequestParam: SocialHive.FriendsRequestParam, callback: (ResultAPI, FriendsRequest) -> Unit) {
        val protocol = Protocol(::FriendsRequestFactory)

        try {
            protocol.putParamByName("friend_uid", friendsRequestParam.friendUid)
            protocol.putParamByName("show_status", friendsRequestParam.showStatus)
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(FriendsRequestCallback(callback))
    }

    @Synchronized
    fun getDefaultData(): Map<String, String> {
        // Starting from a copy of additionalDefaultData means the built-in keys set below win over
        // a caller entry with the same name. For example, addDefaultData("platform", "x") still
        // yields platform=android.
        val data = HashMap<String, String>(additionalDefaultData)

        data["peppermint_version"] = ConfigurationImpl.peppermintNativeVersion
        data["appid"] = Configuration.appId
        data["device"] = Android.deviceModel ?: ""
        data["platform"] = "android"
        data["os_version"] = Build.VERSION.RELEASE
        // The DID under AuthKeys is preferred. Only when it is null does the AuthV4Keys value
        // apply, and that in turn defaults to an empty string.
        data["did"] = Property.INSTANCE.getValue(AuthKeys.DID) ?: Property.INSTANCE.getValue(AuthV4Keys.DID, "")
        data["enable_cookie"] = "no"

        // peppermint and peppermint_guest are added only when stored and not blank. A
        // whitespace-only value is therefore omitted, and an additionalDefaultData entry under
        // that key survives.
        var value: String? = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        if (value != null && !value.isBlank()) {
            data["peppermint"] = value
        }

        value = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST)
        if (value != null && !value.isBlank()) {
            data["peppermint_guest"] = value
        }

        // One timestamp serves as the key for all three encodings in this call, so hub_ck3 and
        // android_id are built from the same key and text.
        val currentTime = System.currentTimeMillis().toString()
        val androidId = Android.getAndroidId()
        val gaid = Android.getAdvertisingId()

        try {
            // A missing identifier is replaced by the text "null", so the encoding always has
            // input. If either call throws, neither hub_ck3 nor hub_ck4 is stored, because both
            // are written only after both succeed.
            val hub_ck3 = encodeHashAES(currentTime, androidId ?: "null")
            val hub_ck4 = encodeHashAES(currentTime, gaid ?: "null")
            data["hub_ck3"] = hub_ck3
            data["hub_ck4"] = hub_ck4
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Kept in a separate try, so a failure in the block above does not stop android_id
            // from being added.
            data["android_id"] = encodeHashAES(currentTime, androidId ?: "null")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // vid_type and vid are written only when non-null; otherwise any additionalDefaultData
        // value under those keys remains.
        AuthV4Impl.accountV4.let { account ->
            account.vidType?.let {
                data["vid_type"] = it
            }
            account.vid?.let {
                data["vid"] = it
            }
        }

        LoggerImpl.iL("androidId=$androidId")

        return data
    }

    /**
     * Returns at once. Each call starts a new thread running GetFriendsTask, which receives the
     * callback.
     */
    fun getFriends(isV2Request: Boolean, friendType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, callback: (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit) {
        Thread(GetFriendsTask(friendType, isV2Request, getFriendsParam, callback)).start()
    }

    /**
     * Like getFriends, this starts one new thread per call and returns immediately.
     */
    fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, callback: (ResultAPI, JSONObject?) -> Unit) {
        Thread(GetInvitationsTask(getFriendsParam, callback)).start()
    }

    /**
     * Sends the uid from the param and the cookies, then replies through
     * GuestStatusSaveDataCallback.
     */
    fun guestStatusSaveData(guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam, callback: (ResultAPI, GuestStatusSaveData) -> Unit) {
        val protocol = Protocol(GuestStatusSaveDataRequestFactory())

        try {
            protocol.putParamByName("uid", guestStatusSaveDataParam.uid)
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(GuestStatusSaveDataCallback(callback))
    }

    /**
     * vid_type from the current V4 account is put outside the try. Only a JSONException from
     * building the cookies is caught.
     */
    fun messageNotiCount(callback: (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit) {
        val protocol = Protocol(MessageNotiCountRequestFactory())

        protocol.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        protocol.requestAsyncDefault(MessageNotiCountCallback(callback))
    }

    /**
     * Message fields come from messageContent, with isInvite sent as the invite flag. Only the
     * cookies step sits inside the try.
     */
    fun messageWrite(messageContent: SocialHive.MessageContent, isInvite: Boolean, callback: (ResultAPI, MessageWrite) -> Unit) {
        val protocol = Protocol(MessageWriteRequestFactory())

        protocol.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
        protocol.putParam(RequestKey.KEY_uid, messageContent.uid)
        protocol.putParam(RequestKey.KEY_text, messageContent.message)
        protocol.putParam(RequestKey.KEY_picture, messageContent.imageUrl)
        protocol.putParam(RequestKey.KEY_thumbnail, messageContent.thumbnailUrl)
        protocol.putParam(RequestKey.KEY_push, messageContent.usePush)
        protocol.putParam(RequestKey.KEY_invite, isInvite)

        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // appendQueryParameters is called with the protocol as both receiver and argument. It runs
        // after every parameter, including cookies, is in place.
        protocol.appendQueryParameters(protocol)
        protocol.requestAsyncDefault(MessageWriteCallback(callback))
    }

    /**
     * Sends the uid from the param plus the cookies.
     */
    fun rejectRequest(friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam, callback: (ResultAPI, FriendsRejectRequest) -> Unit) {
        val protocol = Protocol(FriendsRejectRequestFactory())

        try {
            protocol.putParamByName("uid", friendsRejectRequestParam.uid)
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(RejectRequestCallback(callback))
    }

    /**
     * A null key, or a key that is not present, changes nothing. This holds the same lock as
     * getDefaultData.
     */
    @Synchronized
    fun removeDefaultData(key: String?) {
        if (key != null) {
            additionalDefaultData.remove(key)
        }
    }

    /**
     * Sends only the cookies and replies through DeviceRegisteredCallback.
     */
    fun requestDeviceRegistered(callback: (ResultAPI, DeviceRegistered) -> Unit) {
        val protocol = Protocol(DeviceRegisteredRequestFactory())

        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(DeviceRegisteredCallback(callback))
    }

    /**
     * No cookies are attached. appid comes from getPeppermintInitAppId, not the
     * Configuration.appId used in getDefaultData. expire_time is the current time in whole
     * seconds; e.g. 1700000000123 ms becomes "1700000000". The request goes through requestAsync
     * with 1 and an empty sub-path instead of requestAsyncDefault.
     */
    fun requestGuestGenerate(guestGenerateParam: SocialHive.GuestGenerateParam, callback: (ResultAPI, GuestGenerate) -> Unit) {
        val protocol = Protocol(GuestGenerateFactory())

        protocol.putParamByName("public_key", guestGenerateParam.publicKey)
        protocol.putParamByName("signature", guestGenerateParam.signature)
        protocol.putParamByName("appid", ConfigurationImpl.getPeppermintInitAppId())
        protocol.putParamByName("did", AuthImpl.getDID())
        protocol.putParamByName("native_version", ConfigurationImpl.peppermintNativeVersion)
        protocol.putParamByName("hive_country", ConfigurationImpl.hiveCountry)
        protocol.putParamByName("expire_time", (System.currentTimeMillis() / 1000).toString())

        protocol.requestAsync(1, "", GuestGenerateCallback(callback))
    }

    /**
     * An empty guestUid omits guest_uid altogether rather than sending an empty value. No cookies
     * are attached.
     */
    fun requestGuestKey(guestUid: String, callback: (ResultAPI, GuestKey) -> Unit) {
        val protocol = Protocol(GuestKeyFactory())

        if (!TextUtils.isEmpty(guestUid)) {
            protocol.putParamByName("guest_uid", guestUid)
        }

        protocol.requestAsyncDefault(GuestKeyCallback(callback))
    }

    fun requestGuestLogin(guestLoginParam: SocialHive.GuestLoginParam, callback: (ResultAPI, GuestLogin) -> Unit) {
        val protocol = Protocol(GuestLoginFactory())

        // The parameters match requestGuestGenerate, plus guest_uid, and the request is sent
        // through the same requestAsync call with 1 and an empty sub-path.
        protocol.putParamByName("public_key", guestLoginParam.publicKey)
        protocol.putParamByName("signature", guestLoginParam.signature)
        protocol.putParamByName("appid", ConfigurationImpl.getPeppermintInitAppId())
        protocol.putParamByName("did", AuthImpl.getDID())
        protocol.putParamByName("native_version", ConfigurationImpl.peppermintNativeVersion)
        protocol.putParamByName("hive_country", ConfigurationImpl.hiveCountry)
        protocol.putParamByName("expire_time", (System.currentTimeMillis() / 1000).toString())
        protocol.putParamByName("guest_uid", guestLoginParam.guestUid)

        // Set before the request is sent, so peppermintCurrentUid already holds the guest uid
        // while the login is in flight, whatever its outcome.
        AuthImpl.peppermintCurrentUid = guestLoginParam.guestUid
        protocol.requestAsync(1, "", GuestLoginCallback(callback))
    }

    /**
     * Every top-level key of jsonData is copied as a parameter with its raw value, nested objects
     * included. A null jsonData sends the request with no parameters, and no cookies are attached
     * in either case.
     */
    fun requestSocialConnect(jsonData: JSONObject?, callback: (ResultAPI, SocialConnect) -> Unit) {
        val protocol = Protocol(SocialConnectFactory())

        if (jsonData != null) {
            val keys = jsonData.keys()
            var key: String

            while (keys.hasNext()) {
                key = keys.next()
                protocol.putParamByName(key, jsonData.opt(key))
            }
        }

        protocol.requestAsyncDefault(SocialConnectCallback(callback))
    }

    /**
     * Only the sub-path varies. No parameters or cookies are added, and requestAsync receives 2
     * where the guest requests pass 1.
     */
    fun requestUndefinedRequest(subPath: String, callback: (ResultAPI, UndefinedRequest) -> Unit) {
        val protocol = Protocol(UndefinedRequestFactory())

        protocol.requestAsync(2, subPath, UndefinedRequestCallback(callback))
    }

    /**
     * The image from the param is sent as is, together with the cookies.
     */
    fun uploadImage(uploadImageParam: SocialHive.UploadImageParam, callback: (ResultAPI, UploadImage) -> Unit) {
        val protocol = Protocol(UploadImageFactory())

        try {
            protocol.putParamByName("image", uploadImageParam.image)
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(UploadImageCallback(callback))
    }

    /**
     * data and hash are sent exactly as supplied; no hash is computed or checked here.
     */
    fun uploadSaveData(uploadSaveDataParam: SocialHive.UploadSaveDataParam, callback: (ResultAPI, SaveDataUpload) -> Unit) {
        val protocol = Protocol(SaveDataUploadFactory())

        try {
            protocol.putParamByName("data", uploadSaveDataParam.data)
            protocol.putParamByName("hash", uploadSaveDataParam.hash)
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(SaveDataUploadCallback(callback))
    }

    /**
     * Adds vid_type from the current V4 account before the cookies. The callback also receives a
     * nullable ProfileHive.
     */
    fun userMe(callback: (ResultAPI, UserMe, SocialHive.ProfileHive?) -> Unit) {
        val protocol = Protocol(UserMeFactory())

        protocol.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(UserMeCallback(callback))
    }

    /**
     * Unlike userMe, no vid_type is put; only the cookies are sent.
     */
    fun userMeEx(callback: (ResultAPI, UserMeEx, SocialHive.ProfileHive?) -> Unit) {
        val protocol = Protocol(UserMeExFactory())

        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(UserMeExCallback(callback))
    }

    /**
     * Sends only the cookies and replies through UserMeNotificationCallback.
     */
    fun userMeNotification(callback: (ResultAPI, UserMeNotification) -> Unit) {
        val protocol = Protocol(UserMeNotificationFactory())

        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(UserMeNotificationCallback(callback))
    }

    /**
     * The comment is sent as given, together with vid_type and the cookies.
     */
    fun userModify(comment: String, callback: (ResultAPI, UserModify) -> Unit) {
        val protocol = Protocol(UserModifyFactory())

        protocol.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
        protocol.putParam(RequestKey.KEY_comment, comment)
        try {
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(UserModifyCallback(callback))
    }

    /**
     * The uid list always goes as an array, even for one id, unlike profileGetUserEx. vid_type is
     * put here but not in usersInfo.
     */
    fun users(uidList: Collection<String>, callback: (ResultAPI, Users, ArrayList<SocialHive.ProfileHive>) -> Unit) {
        val protocol = Protocol(UsersRequestFactory())

        try {
            protocol.putParam(RequestKey.KEY_vid_type, AuthV4Impl.accountV4.vidType)
            protocol.putParam(RequestKey.KEY_uid_list, JSONArray(uidList))
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(UsersCallback(callback))
    }

    /**
     * Same shape as users, without vid_type. Only a JSONException is caught.
     */
    fun usersInfo(uidList: Collection<String>, callback: (ResultAPI, UsersInfo, ArrayList<SocialHive.ProfileHive>) -> Unit) {
        val protocol = Protocol(UsersInfoRequestFactory())

        try {
            protocol.putParam(RequestKey.KEY_uid_list, JSONArray(uidList))
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(UsersInfoCallback(callback))
    }

    /**
     * text, picture and video_link come from the param and are sent by name before the cookies.
     */
    fun wallWrite(wallWriteParam: SocialHive.WallWriteParam, callback: (ResultAPI, WallWrite) -> Unit) {
        val protocol = Protocol(WallWriteRequestFactory())

        try {
            protocol.putParamByName("text", wallWriteParam.text)
            protocol.putParamByName("picture", wallWriteParam.picture)
            protocol.putParamByName("video_link", wallWriteParam.videoLink)
            protocol.putParam(RequestKey.KEY_cookies, JSONObject(getDefaultData()))

        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        protocol.requestAsyncDefault(WallWriteCallback(callback))
    }
}
