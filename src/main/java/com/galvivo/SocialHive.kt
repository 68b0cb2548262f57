/*
 * Gives game code one object for reaching the social layer. Typed wrappers log each call with
 * LoggerImpl and forward it to SocialHiveImpl. Two string routers sit on top of them. asyncRequest
 * maps a server subPath and an optional JSON body onto a parameter model, fills it with that
 * model's toDataModel, then calls the matching wrapper. socialRequest picks SocialFacebookImpl or
 * SocialGoogleImpl by service and API name. The nested enums hold the lowercase strings for
 * friend, dialog and relation kinds, and the listener interfaces are the callback shapes the
 * wrappers accept.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.social.SocialGoogleImpl
import com.galvivo.social.SocialHiveImpl
import java.util.ArrayList
import org.json.JSONObject

/**
 * Holds no mutable state of its own: the only property is the constant TAG, and every method
 * either builds a parameter model or forwards a call.
 */
@Suppress("unused")
object SocialHive {

    /**
     * Passed as the tag to each LoggerImpl call in this object; it is the simple class name of the
     * object, SocialHive.
     */
    val TAG: String = SocialHive::class.java.simpleName

    /**
     *  서버 요청 구분
     */
    enum class FriendType(val value: String) {
        /**
         * asyncRequest maps "friends" to ALL_GAME, "friends/game" to IN_GAME and "friends/other"
         * to OUT_GAME; no route here uses INVITED. The wrappers log value, so ALL_GAME shows up in
         * the log as allgame.
         */
        IN_GAME("ingame"),
        OUT_GAME("outgame"),
        INVITED("invited"),
        ALL_GAME("allgame");
    }

    /**
     *  Hive UI 구분
     */
    enum class HiveDialogType(val value: String) {
        /**
         * The showHiveDialog wrappers here pass the enum itself on to SocialHiveImpl and never
         * read value or log it; several values are slash-separated paths such as
         * edit/profile/picture.
         */
        HOME("home"),
        GAME("game"),
        USER("user"),
        INQUIRY("inquiry"),
        MESSAGE("message"),
        CHATBOT("chatbot"),
        EDIT_PROFILE_PICTURE("edit/profile/picture"),
        EDIT_FACEBOOK("edit/facebook"),
        MYINQUIRY("myinquiry");
    }

    /**
     *  관계 경로
     */
    enum class HiveRelationRoute(val value: String) {
        /**
         * The type of ProfileHive.relationRoute; value gives the lowercase string for each route.
         */
        DEFAULT("default"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GAME("game"),
        CONTACT("contact");
    }

    /**
     * Element type of the list that ProfileListener.onProfile receives. Every field is nullable
     * and starts null, so readers must check each one before use.
     */
    class ProfileHive : DataModel() {

        var vid: String? = null
        var uid: String? = null
        var identifier: String? = null
        var userName: String? = null
        var profileImageUrl: String? = null //custom profile
        var assnet: String? = null
        var email: String? = null
        var picture: String? = null //default profile
        var country: String? = null
        var birthday: String? = null
        var gender: String? = null
        /**
         * testAccount, gameFriend and cached are nullable Booleans, so null (never set) is a
         * separate state from an explicit false.
         */
        var testAccount: Boolean? = null
        var relationRoute: HiveRelationRoute? = null
        var facebookId: String? = null
        var googleplusId: String? = null
        var comment: String? = null //프로필 메시지
        var gameFriend: Boolean? = null
        var cached: Boolean? = null
    }

    /**
     * A second profile shape with only String? fields, all starting null; no method in this object
     * builds or reads it.
     */
    class ProfileGetUser : DataModel() {

        var userId: String? = null //vid
        var profileName: String? = null
        var profileImg: String? = null
        var defaultImg: String? = null
        var status: String? = null
        var idpIndex: String? = null
        var idpId: String? = null
        var playerId: String? = null
        var adddate: String? = null
        var moddate: String? = null
        var imageType: String? = null //defaultImg, profileImg
        var publisherId: String? = null
    }

    class SocialBadge : DataModel() {

        /**
         * A non-null Int that starts at 0, so a badge whose count was never set reads as zero
         * messages, not as null.
         */
        var messageCount: Int = 0
    }

    /**
     * 커스텀 가이드 생성파라미터
     */
    class GuestGenerateParam(
            var signature: String = "",
            var publicKey: String = ""
    ) : DataModel()

    /**
     * 커스텀 가이드 로그인파라미터
     */
    class GuestLoginParam(
            var guestUid: String = "",
            var signature: String = "",
            var publicKey: String = ""
    ) : DataModel()

    /**
     * 커스텀 가이드 인증 파라미터
     */
    class GuestAuthParam(
            var guestUid: String = ""

    ) : DataModel() {

        /**
         * Reads "guest_uid" with optString, which gives an empty string instead of throwing when
         * the key is missing. A body without the key still produces a GuestAuthParam, and
         * asyncRequest forwards it to guestAuth.
         */
        fun toDataModel(jsonData: JSONObject) {

            guestUid = jsonData.optString("guest_uid")

        }
    }

    /**
     * 내 세이브 데이터 업로드 파라미터
     */
    class UploadSaveDataParam(
            var data: String = "",
            var hash: String = ""
    ) : DataModel() {

        /**
         * Both fields are always overwritten. Each missing key leaves its field empty, so a body
         * holding only "data" still reaches uploadSaveData with an empty hash.
         */
        fun toDataModel(jsonData: JSONObject) {

            data = jsonData.optString("data")
            hash = jsonData.optString("hash")

        }
    }

    /**
     * 이미지 업로드 파라미터
     */
    class UploadImageParam(
            var image: String = ""
    ) : DataModel() {

        /**
         * Only the "image" key is read; asyncRequest "upload/image_with_json" forwards the result
         * to uploadImage.
         */
        fun toDataModel(jsonData: JSONObject) {

            image = jsonData.optString("image")

        }
    }

    /**
     * 내 친구에게 글쓰기 파라미터
     */
    class WallWriteParam(
            var text: String = "",
            var picture: String = "",
            var videoLink: String = ""
    ) : DataModel() {

        /**
         * The JSON key for videoLink is the snake_case "video_link"; text and picture use keys
         * that match their field names.
         */
        fun toDataModel(jsonData: JSONObject) {

            text = jsonData.optString("text")
            picture = jsonData.optString("picture")
            videoLink = jsonData.optString("video_link")
        }
    }

    /**
     * 예약/초대 친구 목록 파라미터
     */
    class GetFriendsParam(
            /**
             * 조회친구 수 (default = 50)
             */
            var limit: Int = 50

    ) : DataModel() {

        /**
         * optInt returns 0 when "limit" is missing, so parsing the body {} sets limit to 0 and
         * drops the default of 50. The default survives only on an instance that is never passed
         * through this method.
         */
        fun toDataModel(jsonData: JSONObject) {

            limit = jsonData.optInt("limit")
        }
    }

    /**
     * 친구초대 파라미터
     */
    class FriendsFacebookRequestParam(
            var token: String = "",
            var facebookAppId: String = "",
            var service: String = "",
            var type: String = ""
    ) : DataModel() {

        /**
         * facebookAppId is read from the key "appid", not from a key named after the field; token,
         * service and type use matching keys.
         */
        fun toDataModel(jsonData: JSONObject) {

            token = jsonData.optString("token")
            facebookAppId = jsonData.optString("appid")
            service = jsonData.optString("service")
            type = jsonData.optString("type")
        }
    }

    /**
     * 친구요청 거절 파라미터
     */
    class FriendsRejectRequestParam(
            var uid: String = ""

    ) : DataModel() {

        /**
         * Only "uid" is read; a missing key leaves uid empty, and asyncRequest still forwards the
         * model to friendsRejectRequest.
         */
        fun toDataModel(jsonData: JSONObject) {

            uid = jsonData.optString("uid")
        }
    }

    /**
     * 친구요청 파라미터
     */
    class FriendsRequestParam(
            var friendUid: String = "",
            var showStatus: Boolean = true

    ) : DataModel() {

        /**
         * optBoolean yields false when "show_status" is absent. {"friend_uid":"a"} therefore gives
         * friendUid a and showStatus false, even though the constructor default is true.
         */
        fun toDataModel(jsonData: JSONObject) {

            friendUid = jsonData.optString("friend_uid")
            showStatus = jsonData.optBoolean("show_status")
        }
    }

    /**
     * 친구요청 수신리스트 파라미터
     */
    class FriendsReceiveListParam(
            /**
             * 조회요청 수 (default = 5)
             */
            var count: Int = 5

    ) : DataModel() {

        /**
         * A body without "count" sets count to 0 and replaces the default of 5, the same as limit
         * in GetFriendsParam.
         */
        fun toDataModel(jsonData: JSONObject) {

            count = jsonData.optInt("count")
        }
    }

    /**
     * 커스텀 가이드 세이브데이터 상태 파라미터
     */
    class GuestStatusSaveDataParam(
            var uid: String = ""
    ) : DataModel() {

        /**
         * Reads only "uid"; asyncRequest "guest/status_savedata" passes the result to
         * guestStatusSaveData.
         */
        fun toDataModel(jsonData: JSONObject) {

            uid = jsonData.optString("uid")
        }
    }

    /**
     * 메시지파라미터
     */
    class MessageContent(
            var vid: String = "",
            var uid: String = "",
            var message: String = "",
            var imageUrl: String = "",
            var thumbnailUrl: String = "",
            var usePush: Boolean = false,
            var invite: Boolean = false
    ) : DataModel() {

        /**
         * Six-argument form that always sets invite to false; the other six values go to the
         * primary constructor unchanged.
         */
        constructor(vid: String, uid: String, message: String, imageUrl: String, thumbnailUrl: String, usePush: Boolean)
                : this(vid, uid, message, imageUrl, thumbnailUrl, usePush, false)

        /**
         * vid is never read here, so a model built by asyncRequest keeps an empty vid. uid and
         * message (from "text") are read without a presence check. picture, thumbnail, push and
         * invite are read only when present and otherwise reset to empty or false. For
         * {"uid":"u1","text":"hi","push":true} the result is uid u1, message hi, usePush true,
         * with imageUrl and thumbnailUrl empty and invite false.
         */
        fun toDataModel(jsonData: JSONObject) {

            uid = jsonData.optString("uid")
            message = jsonData.optString("text")
            imageUrl = if (jsonData.has("picture")) jsonData.optString("picture") else ""
            thumbnailUrl = if (jsonData.has("thumbnail")) jsonData.optString("thumbnail") else ""
            usePush = if (jsonData.has("push")) jsonData.optBoolean("push") else false
            invite = if (jsonData.has("invite")) jsonData.optBoolean("invite") else false
        }
    }

    /**
     * 소셜 연동 실행 파라미터
     */
    class SocialConnectParam(
            var uid: String,
            var email: String,
            var screenName: String,
            var picture: String) : DataModel() {

        /**
         * Unlike the other models, a field is overwritten only when its key is present, so
         * constructor values survive for absent keys. screenName comes from "screen_name".
         * Exceptions are printed and swallowed, which keeps any fields assigned before the
         * failure. asyncRequest never builds this model: "social/connect" passes the raw JSON on.
         */
        fun toDataModel(jsonData: JSONObject) {
            try {
                if (jsonData.has("uid")) {
                    uid = jsonData.optString("uid")
                }
                if (jsonData.has("email")) {
                    email = jsonData.optString("email")
                }
                if (jsonData.has("screen_name")) {
                    screenName = jsonData.optString("screen_name")
                }
                if (jsonData.has("picture")) {
                    picture = jsonData.optString("picture")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * profileList is nullable, so an implementation must handle a null list as well as checking
     * the ResultAPI.
     */
    interface ProfileListener {
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }

    /**
     *  SocialRequest 리스너 콜백
     */
    interface SocialRequestListener {
        /**
         * responseJsonData is non-null here, unlike in AsyncRequestListener. The Google share
         * branch below builds a JSONObject for it even for an unsupported call.
         */
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject)
    }

    /**
     * The callback type for every asyncRequest route. Profile, friend, invitation and message
     * routes reach it through adapter objects built from the subPath and this listener; the other
     * routes receive it directly.
     */
    interface AsyncRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Taken by the subPath overload of showHiveDialog; jsonData may be null.
     */
    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?)
    }

    /**
     * No method in this object takes or calls this interface.
     */
    interface GetVidListener {

        fun onComplete(result: ResultAPI, vidList: ArrayList<String>?)
    }

    /**
     *  getBadgeInfo 리스너 콜백
     */
    interface SocialBadgeListener {
        /**
         * badge is nullable, so the ResultAPI has to be checked before the message count is read.
         */
        fun onSocialBadge(result: ResultAPI, badge: SocialBadge?)
    }

    /**
     *  showPeppermintDialog 리스너 콜백
     */
    interface ShowPeppermintDialogListener {
        /**
         * No method in this object takes or calls this interface.
         */
        fun onPeppermintDialog(result: ResultAPI, responseJsonData: JSONObject)
    }

    /**
     *  showHiveDialog 리스너 콜백
     */
    interface ShowHiveDialogListener {

        /**
         * Taken by both enum-based showHiveDialog overloads; it receives only a ResultAPI, with no
         * data.
         */
        fun onShowHiveDialog(result: ResultAPI)
    }

    interface SendMessageListener {

        /**
         * Taken by sendMessage and sendInvitationMessage, which return nothing, so this callback
         * is their only result channel.
         */
        fun onSendMessage(result: ResultAPI)
    }

    interface SendMessageListenerEx {

        /**
         * Taken by sendMessageEx; asyncRequest "message/write" reaches it by wrapping its own
         * listener in AsyncRequestSendMessage.
         */
        fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * 요청 호출
     * @param subPath String
     * @param jsonData JSONObject?
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int {

        // subPath must match one of these strings exactly; anything else goes to undefinedRequest
        // rather than failing here. Routes that need a body return -9 when jsonData is null, when
        // a key they test for is missing, or when parsing throws. Routes without a body ignore
        // jsonData.
        return when (subPath) {

            "user/me/notifications" -> userMeNotification(listener)

            "savedata/delete" -> deleteSaveData(listener)

            "message/noticount" -> messageNotiCount(listener)

            "device/registered" -> deviceRegistered(listener)

            "savedata/download" -> downloadSaveData(listener)

            "users" -> {

                // getJSONArray throws if "uid_list" is not an array, and the catch below turns
                // that into -9.
                try {

                    if (jsonData != null) {

                        if (jsonData.has("uid_list")) {

                            val uidArray = jsonData.getJSONArray("uid_list")

                            // The array is sized to the JSON array, filled with empty strings,
                            // then overwritten in order. optString converts a non-string element
                            // to text, so [7,"b"] becomes ["7","b"].
                            val uidList = Array(uidArray.length(), { "" })

                            for (i in 0 until uidArray.length()) {

                                uidList[i] = uidArray.optString(i)
                            }

                            // AsyncRequestUserProfile is passed where a ProfileListener is
                            // expected, so profile results arrive wrapped around the caller's
                            // AsyncRequestListener and subPath.
                            return usersInfoWithUidList(uidList, AsyncRequestUserProfile(subPath, listener))
                        }

                    }
                }
                catch (e: Exception) {

                    e.printStackTrace()
                    return -9
                }

                // Reached when jsonData is null or has no "uid_list" key.
                return -9
            }

            "friends" -> {

                // No GetFriendsParam is passed, so no limit comes from the body; jsonData is
                // ignored on all three friends routes. Each friend type uses its own adapter class
                // around subPath and the caller's listener.
                getFriendsEx(FriendType.ALL_GAME, null, AsyncRequestFriendProfile(subPath, listener))
            }

            "friends/game" -> {

                getFriendsEx(FriendType.IN_GAME, null, AsyncRequestFriendProfileA(subPath, listener))
            }

            "friends/other" -> {

                getFriendsEx(FriendType.OUT_GAME, null, AsyncRequestFriendProfileB(subPath, listener))
            }

            "message/write" -> {

                if (jsonData != null) {

                    // Built with all defaults; vid stays empty because toDataModel never sets it.
                    val messageParam = MessageContent()

                    try {
                        messageParam.toDataModel(jsonData)

                        // sendMessageEx expects a SendMessageListenerEx, so the caller's listener
                        // is wrapped together with subPath.
                        return sendMessageEx(messageParam, AsyncRequestSendMessage(subPath, listener))
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }

            "friends/facebook" -> {

                // Goes through SocialHiveImpl with the caller's listener passed as is, unlike the
                // Facebook routes of socialRequest, which use SocialFacebookImpl.
                if (jsonData != null) {

                    val requestParam = FriendsFacebookRequestParam()

                    try {
                        requestParam.toDataModel(jsonData)

                        return friendFacebookRequest(requestParam, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }

            "user/me" -> getMyProfileEx(AsyncRequestNestedUserProfile(subPath, listener))

            "user/modify_info" -> {

                try {

                    if (jsonData != null) {

                        if (jsonData.has("comment") && jsonData.optString("comment") != null) {

                            val comment = jsonData.optString("comment")
                            // The comment text is passed as the displayName argument of
                            // setMyProfileEx. The adapter also holds jsonData alongside subPath
                            // and the listener.
                            return setMyProfileEx(comment, AsyncRequestCommentProfile(subPath, jsonData, listener))
                        }
                    }
                }
                catch (e: Exception) {

                    e.printStackTrace()
                    return -9
                }

                // Reached when jsonData is null or has no "comment" key.
                return -9
            }

            "guest/create" -> guestCreate(listener)

            "guest/auth" -> {

                if (jsonData != null) {

                    val param = GuestAuthParam()

                    try {
                        param.toDataModel(jsonData)

                        // guestUid may be empty here if the body lacked "guest_uid"; the request
                        // is forwarded anyway.
                        return guestAuth(param, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }

                return -9
            }

            "upload/image_with_json" -> {

                if (jsonData != null) {

                    val param = UploadImageParam()

                    try {
                        param.toDataModel(jsonData)

                        // Forwards with the caller's listener unwrapped; the returned code goes
                        // straight back to the caller.
                        return uploadImage(param, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }

            "message/get_invitations" -> {

                if (jsonData != null) {

                    val param = GetFriendsParam()

                    try {
                        // limit comes from the body and becomes 0 when "limit" is missing, per
                        // GetFriendsParam.toDataModel.
                        param.toDataModel(jsonData)

                        // The invitations result goes through AsyncRequestComplete. Other
                        // parameterized routes hand the caller's listener on directly.
                        return getInvitations(param, AsyncRequestComplete(subPath, listener))
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }

                return -9
            }

            "friends/receive_list" -> {

                if (jsonData != null) {

                    val receiveListParam = FriendsReceiveListParam()

                    try {
                        receiveListParam.toDataModel(jsonData)

                        // count becomes 0 when the body has no "count" key.
                        return friendsReceiveList(receiveListParam, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }

            "friends/request" -> {

                //friends_request
                if (jsonData != null) {

                    val param = FriendsRequestParam()

                    try {
                        param.toDataModel(jsonData)

                        // showStatus is false unless the body sets "show_status" to true.
                        return friendsRequest(param, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }

            "friends/reject_request" -> {

                if (jsonData != null) {

                    val param = FriendsRejectRequestParam()

                    try {
                        param.toDataModel(jsonData)

                        // A missing "uid" still sends the rejection, with an empty uid.
                        return friendsRejectRequest(param, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }

            "savedata/upload" -> {

                if (jsonData != null) {

                    val param = UploadSaveDataParam()

                    try {
                        param.toDataModel(jsonData)

                        // data and hash are both empty strings when their keys are missing.
                        return uploadSaveData(param, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }

            "wall/write" -> {

                if (jsonData != null) {

                    val param = WallWriteParam()

                    try {
                        param.toDataModel(jsonData)

                        // Every WallWriteParam field is filled, empty when its key is absent,
                        // before the model is handed to wallWrite.
                        return wallWrite(param, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }

            "guest/status_savedata" -> {

                if (jsonData != null) {

                    val param = GuestStatusSaveDataParam()

                    try {
                        param.toDataModel(jsonData)

                        // Only uid is set from the body before the call.
                        return guestStatusSaveData(param, listener)
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                        return -9
                    }
                }
                return -9
            }


            "social/connect" -> socialConnect(jsonData, listener)

            else -> undefinedRequest(subPath, listener)
        }
    }

    /**
     * Returns nothing, so the caller learns the outcome only through the listener.
     */
    fun getBadgeInfo(listener: SocialBadgeListener) {

        // Every SocialHiveImpl wrapper here follows the same three steps: log the call, forward
        // it, then log the return. The return log therefore marks when the forwarded call comes
        // back, whenever the listener itself is invoked.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        SocialHiveImpl.getBadgeInfo(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }


    /**
     * Non-Ex form: no parameter model and no return code, unlike getFriendsEx.
     */
    fun getFriends(friendType: FriendType, listener: ProfileListener) {

        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType.value, listener))

        SocialHiveImpl.getFriends(friendType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 친구목록가지고오기
     */
    fun getFriendsEx(friendType: FriendType, getFriendsParam: GetFriendsParam?, listener: ProfileListener): Int {

        // friendType is logged by value, so ALL_GAME appears as allgame; getFriendsParam is not
        // logged.
        LoggerImpl.apiCalledLog(TAG, String.format("friendType = %s, listener = %s", friendType.value, listener))

        val code = SocialHiveImpl.getFriendsEx(friendType, getFriendsParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        // The code is whatever SocialHiveImpl.getFriendsEx returned; asyncRequest passes it back
        // to its own caller unchanged.
        return code
    }

    fun getMyProfile(listener: ProfileListener) {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Returns nothing; getMyProfileEx is the form that hands back the code.
        SocialHiveImpl.getMyProfile(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getMyProfileEx(listener: ProfileListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // asyncRequest "user/me" reaches this with an AsyncRequestNestedUserProfile as the
        // listener.
        val code = SocialHiveImpl.getMyProfileEx(listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    fun getProfiles(vidList: Array<String>, listener: ProfileListener) {

        // vidList is passed to SocialHiveImpl.getProfiles unchanged; this method returns no code.
        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", vidList, listener))

        SocialHiveImpl.getProfiles(vidList, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 커스텀 가이드 계정 발행
     * @param guestGenereateParam GuestGenerateParam
     * @param listener AsyncRequestListener
     */
    fun guestGenerate(guestGenereateParam: GuestGenerateParam, listener: AsyncRequestListener) {

        // Only the listener is logged; the signature and public key inside the param do not go to
        // the log.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        SocialHiveImpl.requestGuestGenerate(guestGenereateParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 커스텀 가이드 계정 로그인
     * @param guestLoginParam GuestLoginParam
     * @param listener AsyncRequestListener
     */
    fun guestLogin(guestLoginParam: GuestLoginParam, listener: AsyncRequestListener) {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // No asyncRequest route calls this, and it returns nothing.
        SocialHiveImpl.requestGuestLogin(guestLoginParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getInvitations(getFriendsParam: GetFriendsParam?, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // getFriendsParam may be null; asyncRequest "message/get_invitations" always passes a
        // parsed model.
        val code = SocialHiveImpl.getInvitations(getFriendsParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 커스텀 가이드 계정 만들기
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun guestCreate(listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Takes no body; asyncRequest "guest/create" calls it directly with the caller's listener.
        val code = SocialHiveImpl.requestGuestCreate(listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 커스텀 가이드 인증
     * @param guestAuthParam GuestAuthParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun guestAuth(guestAuthParam: GuestAuthParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Reached from asyncRequest "guest/auth" after GuestAuthParam is filled from the body.
        val code = SocialHiveImpl.requestGuestAuth(guestAuthParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }


    /**
     * 게스트키 요청
     */
    fun guestKey(guestUid: String, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Takes the uid directly, with no parameter model and no asyncRequest route.
        val code = SocialHiveImpl.requestGuestKey(guestUid, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 메시지 보내기
     * @param messageContent MessageContent
     * @param listener SendMessageListenerEx
     * @return Int
     */
    fun sendMessageEx(messageContent: MessageContent, listener: SendMessageListenerEx): Int {

        // The whole message model is logged through toString together with the listener.
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))

        val code = SocialHiveImpl.sendMessageEx(messageContent, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    fun sendInvitationMessage(messageContent: MessageContent, listener: SendMessageListener) {

        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))

        // Returns nothing; the SendMessageListener is the only result channel.
        SocialHiveImpl.sendInvitationMessage(messageContent, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun sendMessage(messageContent: MessageContent, listener: SendMessageListener) {

        // Returns nothing, unlike sendMessageEx, which also returns SocialHiveImpl's code.
        LoggerImpl.apiCalledLog(TAG, String.format("messageContent = %s, listener = %s", messageContent.toString(), listener))

        SocialHiveImpl.sendMessage(messageContent, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setMyProfile(displayName: String, listener: ProfileListener) {

        // displayName is not written to the log, only the listener.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        SocialHiveImpl.setMyProfile(displayName, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }


    fun setMyProfileEx(displayName: String, listener: ProfileListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // asyncRequest "user/modify_info" calls this with the profile comment as displayName.
        val code = SocialHiveImpl.setMyProfileEx(displayName, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * Hive 다이얼로그 표시
     * @param hiveDialogType
     * @param vid
     * @param listener
     */
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, listener: ShowHiveDialogListener) {

        LoggerImpl.apiCalledLog(TAG, String.format("vid = %s, listener = %s", vid, listener))

        // Uses SocialHiveImpl's four-argument form with additionalInfo set to null; the dialog
        // type is not logged.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, null, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) {

        LoggerImpl.apiCalledLog(TAG, String.format("vid = %s, listener = %s", vid, listener))

        // additionalInfo may be null and is passed through as is, the same as in the
        // three-argument overload.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, additionalInfo, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     *  subPath 로 지정한 페이지를 표시하고 종료시 데이터와 함께 콜백 반환
     */
    fun showHiveDialog(subPath: String, listener: ShowHiveDialogDataListener) {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Uses a separate SocialHiveImpl overload that takes the subPath and a data listener
        // instead of a dialog type and vid.
        SocialHiveImpl.showHiveDialog(subPath, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 포스팅 이미지 업로드
     * @param uploadImageParam UploadImageParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun uploadImage(uploadImageParam: UploadImageParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Reached from asyncRequest "upload/image_with_json" with the parsed image field.
        val code = SocialHiveImpl.requestUploadImage(uploadImageParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 소셜 연동
     * @param jsonData
     * @param listener
     * @return errorCode
     */
    fun socialConnect(jsonData: JSONObject?, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // jsonData goes through unparsed and may be null; no SocialConnectParam is built on this
        // path.
        val code = SocialHiveImpl.requestSocialConnect(jsonData, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    fun socialRequest(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {

        // service must be exactly "facebook" or "googleplus"; any other value returns -16 without
        // calling the listener. This router writes no LoggerImpl entries.
        return when (service) {

            "facebook" -> {
                // facebook
                socialRequestFacebook(service, apiName, jsonData, listener)
            }
            "googleplus" -> {
                // google
                socialRequestGoogle(service, apiName, jsonData, listener)
            }
            else -> -16
        }
    }

    fun socialRequestFacebook(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {

        // Never reassigned, so it is -9 both for an unknown apiName and for a route whose JSON
        // check fails.
        var errorCode = -9

        when (apiName) {

            "social/user_profile_image" -> {

                // Requires a "user_id" key; the whole jsonData then goes to SocialFacebookImpl
                // with the listener wrapped in FacebookUrlRequest.
                if (jsonData != null && jsonData.has("user_id")) {

                    return SocialFacebookImpl.getInstance().requestUserProfileImage(jsonData, FacebookUrlRequest(listener))
                }

            }

            "social/share_app_activity" -> {

                if (jsonData != null && jsonData.has("link")) {

                    // Only the "link" string is passed on, not the rest of the body; the adapter
                    // also keeps apiName.
                    return SocialFacebookImpl.getInstance().postFacebook(jsonData.optString("link"), FacebookPostRequest(apiName, listener))
                }
            }

            "social/invite_dialog" -> {

                if (jsonData != null) {

                    // Only the message field of this model is set below.
                    val socialFacebookMessage = SocialFacebook.SocialFacebookMessage()

                    try {
                        // 초대 리스펀스롤 보낼 데이터 모양 만들기
                        val responseJsonData = JSONObject()


                        if (jsonData.has("message")) {

                            socialFacebookMessage.message = jsonData.optString("message")

                            // The still-empty responseJsonData goes to FacebookInvitationRequest
                            // with apiName and the listener. Without a "message" key nothing is
                            // shown and the method returns -9.
                            return SocialFacebookImpl.getInstance().showInvitationDialog(socialFacebookMessage, FacebookInvitationRequest(responseJsonData, apiName, listener))
                        }
                    }
                    catch (e: Exception) {

                        e.printStackTrace()
                    }
                }
            }

            "social/is_authorized" -> {

                // Needs no body; jsonData is ignored.
                return SocialFacebookImpl.getInstance().isAuthorized(FacebookJsonRequest(listener))
            }

            "social/request_user_profile" -> {

                return SocialFacebookImpl.getInstance().getMyProfile(FacebookProfileRequest(apiName, listener))
            }

            "social/request_user_token" -> {

                // A name that only Facebook handles here; the same apiName with service googleplus
                // falls through to -9.
                return SocialFacebookImpl.getInstance().requestUserTokenWithResponseCallback(FacebookJsonRequestB(listener))
            }

            "social/received_invite" -> {

                // jsonData is passed even when it is null.
                return SocialFacebookImpl.getInstance().requestReceivedInvite(jsonData, FacebookJsonRequestC(listener))
            }

            "social/request_friends" -> {

                // apiName goes into the adapter alongside the listener, as in the other profile
                // and friends routes.
                return SocialFacebookImpl.getInstance().getFriends(FacebookFriendsRequest(apiName, listener))
            }

            "social/logout" -> {

                // Needs no body; jsonData is ignored here.
                return SocialFacebookImpl.getInstance().logout(FacebookJsonRequestD(listener))
            }
        }

        return errorCode
    }

    fun socialRequestGoogle(service: String, apiName: String, jsonData: JSONObject?, listener: SocialRequestListener): Int {

        // Only is_authorized, request_user_profile and connect reach SocialGoogleImpl. The image,
        // invite, received_invite, friends and logout names return -16, and names not listed, such
        // as social/request_user_token, return -9.
        when (apiName) {

            "social/user_profile_image" -> {

                return -16
            }

            "social/share_app_activity" -> {
                // google 에 없는 함수

                val responseData = JSONObject()

                try {
                    // The response mirrors the request: service googleplus, type set to apiName,
                    // error_code -101 and error_msg "not supported".
                    responseData.put("service", "googleplus")
                    responseData.put("type", apiName)
                    responseData.put("error_code", -101)
                    responseData.put("error_msg", "not supported")
                }
                catch (e: Exception) {

                    e.printStackTrace()
                }

                // The listener is called synchronously, from inside socialRequest. This branch has
                // no return, so control leaves the when afterwards and the method returns -9.
                listener.onComplete(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialGoogleCancelConnect), responseData)
            }

            "social/invite_dialog" -> {

                return -16
            }

            "social/is_authorized" -> {

                return SocialGoogleImpl.getInstance().isAuthorized(GoogleJsonRequest(listener))
            }

            "social/request_user_profile" -> {

                return SocialGoogleImpl.getInstance().getMyProfile(GoogleProfileRequest(apiName, listener))
            }

            "social/received_invite" -> {

                return -16
            }

            "social/request_friends" -> {

                return -16
            }

            "social/logout" -> {

                return -16
            }

            "social/connect" -> {

                // Only the Google router has a social/connect name, so the same apiName with
                // service facebook returns -9.
                return SocialGoogleImpl.getInstance().requestSocialConnect(SocialHiveGoogleRequestListener(listener))
            }
        }

        return -9
    }

    /**
     * 유저 알림 정보 요청
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun userMeNotification(listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Takes no body; reached from asyncRequest "user/me/notifications".
        val code = SocialHiveImpl.requestUserMeNotification(listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * uid 목록으로 유저 정보 요청
     * @param uidList Array<String>
     * @param listener ProfileListener
     * @return Int
     */
    fun usersInfoWithUidList(uidList: Array<String>, listener: ProfileListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", uidList, listener))

        // asyncRequest "users" reaches this with the uids from "uid_list" and an
        // AsyncRequestUserProfile adapter.
        val code = SocialHiveImpl.requestUsersInfoWithUidList(uidList, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * vid 목록으로 유저 정보 요청
     */
    fun usersInfo(vidList: Array<String>, listener: ProfileListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("vidList = %s, listener = %s", vidList, listener))

        // The vid-based counterpart of usersInfoWithUidList; no asyncRequest route calls it.
        val code = SocialHiveImpl.requestUsersInfo(vidList, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 담벼락 글쓰기
     * @param wallWriteParam WallWriteParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun wallWrite(wallWriteParam: WallWriteParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Reached from asyncRequest "wall/write" after text, picture and video_link are read.
        val code = SocialHiveImpl.requestWallWrite(wallWriteParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * Facebook 친구 요청
     * @param friendsFacebookRequestParam FriendsFacebookRequestParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun friendFacebookRequest(friendsFacebookRequestParam: FriendsFacebookRequestParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // The param carries the token, appid, service and type read by asyncRequest
        // "friends/facebook".
        val code = SocialHiveImpl.requestFriendsFacebook(friendsFacebookRequestParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 내게 등록된 친구수락 리스트 받기
     * @param friendsReceiveListParam FriendsReceiveListParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun friendsReceiveList(friendsReceiveListParam: FriendsReceiveListParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // A count of 0 reaches SocialHiveImpl unchanged when the body had no "count".
        val code = SocialHiveImpl.requestFriendsReceiveList(friendsReceiveListParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 친구 요청 거절
     * 거절_uid를 보낸다
     * @param friendsRejectRequestParam FriendsRejectRequestParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun friendsRejectRequest(friendsRejectRequestParam: FriendsRejectRequestParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Forwards the uid read from the body under "uid".
        val code = SocialHiveImpl.requestFriendsReject(friendsRejectRequestParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 친구 요청보내기
     * 해당 친구_uid에게 친구요청을 보낸다
     * @param friendsRequestParam FriendsRequestParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun friendsRequest(friendsRequestParam: FriendsRequestParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // friendUid and showStatus go together in one model.
        val code = SocialHiveImpl.requestFriends(friendsRequestParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 커스텀 가이드 세이브 데이터 상태
     * @param guestStatusSaveDataParam GuestStatusSaveDataParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun guestStatusSaveData(guestStatusSaveDataParam: GuestStatusSaveDataParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Reached from asyncRequest "guest/status_savedata".
        val code = SocialHiveImpl.requestGuestStatusSaveData(guestStatusSaveDataParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 쪽지 알람 개수
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun messageNotiCount(listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Takes no body; reached from asyncRequest "message/noticount".
        val code = SocialHiveImpl.requestMessageNotiCoount(listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 디바이스 등록 여부
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun deviceRegistered(listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Takes no body; reached from asyncRequest "device/registered".
        val code = SocialHiveImpl.getDeviceRegistered(listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 게임 데이터 다운로드
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun downloadSaveData(listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Takes no body; reached from asyncRequest "savedata/download".
        val code = SocialHiveImpl.requestDownloadSaveData(listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 게임 데이터 업로드
     * @param uploadSaveDataParam UploadSaveDataParam
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun uploadSaveData(uploadSaveDataParam: UploadSaveDataParam, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Reached from asyncRequest "savedata/upload" with data and hash from the body.
        val code = SocialHiveImpl.requestUploadSaveData(uploadSaveDataParam, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 게임 데이터 삭제
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun deleteSaveData(listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // Takes no body; reached from asyncRequest "savedata/delete".
        val code = SocialHiveImpl.requestDeleteSaveData(listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

    /**
     * 정의되지 않은 요청 처리
     * @param subPath String
     * @param listener AsyncRequestListener
     * @return Int
     */
    fun undefinedRequest(subPath:String, listener: AsyncRequestListener): Int {

        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        // The unmatched subPath is passed on as is, and the JSON body that came with it is not
        // forwarded.
        val code = SocialHiveImpl.requestUndefinedRequest(subPath, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return code
    }

}
