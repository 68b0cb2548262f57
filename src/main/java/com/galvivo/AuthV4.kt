/*
 * Exposes account sign-in, provider linking, conflict handling, profile, inquiry, terms and
 * maintenance checks, plus a Helper facade for the same flows and for achievements and
 * leaderboards. Almost every method writes a call log, passes its arguments on to AuthV4Impl or
 * AuthV4HelperImpl, then writes a return log, so the real work and any listener callback are left
 * to those objects. The few getters read a value from AuthV4Impl, AuthV4HelperImpl or
 * Configuration, log it and return it unchanged. The nested data types carry results to listeners,
 * and PlayerInfo can be turned into a string and back through Android.serialize and
 * Android.deserialize.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4HelperImpl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import java.io.Serializable
import org.json.JSONObject

object AuthV4 {
    /**
     * Resolves to the simple class name and tags every log line written by the outer object's
     * methods; Helper has its own tag, so its log lines can be told apart.
     */
    val TAG: String = AuthV4::class.java.simpleName

    /**
     * Each constant's value string is spelled the same as the constant name, which is what lets
     * getProviderType turn a stored or received name back into a constant.
     */
    enum class ProviderType(val value: String) : Serializable {
        GUEST("GUEST"),
        HIVE("HIVE"),
        FACEBOOK("FACEBOOK"),
        GOOGLE("GOOGLE"),
        QQ("QQ"),
        WEIBO("WEIBO"),
        VK("VK"),
        WECHAT("WECHAT"),
        APPLE("APPLE"),
        SIGNIN_APPLE("SIGNIN_APPLE"),
        LINE("LINE"),
        TWITTER("TWITTER"),
        WEVERSE("WEVERSE"),
        AUTO("AUTO");

        companion object {
            /**
             * Filled once, when the companion is first initialised; since every value string is
             * distinct, each constant gets exactly one entry and none overwrites another.
             */
            private val map = HashMap<String, ProviderType>()

            init {
                for (value in ProviderType.values()) {
                    map[value.value] = value
                }
            }

            /**
             * Exact, case-sensitive lookup: "GOOGLE" returns GOOGLE, but "google" or an unknown
             * name returns null, so callers must handle the null.
             */
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

    /**
     * AuthV4 초기화 및 디바이스 자동 로그인 정보를 획득한다.
     */
    fun setup(listener: AuthV4SetupListener?) {
        // The setup outcome, including whether auto sign-in applies, reaches the caller only
        // through listener.onAuthV4Setup, not through a return value.
        AuthV4Impl.setup(listener)

        LoggerImpl.apiReturnLog(TAG,"")
    }

    /**
     * Only providerType.value is logged, so the log shows a provider name such as "GUEST", not the
     * enum's toString.
     */
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "ProviderType = %s, listener = %s",
                providerType.value, listener
            )
        )

        AuthV4Impl.signIn(providerType, listener)

        LoggerImpl.apiReturnLog(TAG,"")
    }

    fun signOut(listener: AuthV4SignOutListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.signOut(listener)

        LoggerImpl.apiReturnLog(TAG,"")
    }

    fun showSignIn(listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.showSignIn(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The provider may be null here, unlike signIn; the log text is built by string concatenation,
     * so a null provider shows up as "null".
     */
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("ProviderType = " + providerType + ", listener = " + listener)
        )

        AuthV4Impl.connect(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("ProviderType = " + providerType + ", listener = " + listener)
        )

        // Any conflicting player found while linking is reported through AuthV4ConnectListener;
        // disconnect only reports a ResultAPI.
        AuthV4Impl.disconnect(providerType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.resolveConflict(listener)
        LoggerImpl.apiReturnLog(TAG,"")
    }

    /**
     * The selected id is logged under the label "PlayerInfo", although only the numeric player id
     * is passed on.
     */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("PlayerInfo = %s, listener = %s", selectedPlayerId, listener)
        )

        AuthV4Impl.selectConflict(selectedPlayerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The id list is passed through as given and may be null; only the listener appears in the
     * log.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.getProfile(playerIdList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener))

        AuthV4Impl.showProfile(playerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.showInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.showMyInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * additionalInfo is forwarded but left out of the log.
     */
    fun showChatbotInquiry(
        additionalInfo: String,
        listener: AuthV4ShowChatbotInquiryListener?
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.showAdultConfirm(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showTerms(listener: AuthV4ShowTermsListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.showTerms(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * isShow is formatted with %b, so the log reads "isShow = true" or "isShow = false"; results
     * arrive as a list of AuthV4MaintenanceInfo on the maintenance listener.
     */
    fun checkBlacklist(
        isShow: Boolean,
        listener: AuthV4MaintenanceListener?
    ) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "isShow = %b, listener = %s",
                isShow, listener
            )
        )

        AuthV4Impl.checkBlacklist(isShow, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Shares AuthV4MaintenanceListener with checkBlacklist, so a single listener implementation
     * can handle both checks.
     */
    fun checkMaintenance(
        isShow: Boolean,
        listener: AuthV4MaintenanceListener?
    ) {
        LoggerImpl.apiCalledLog(
            TAG, String.format(
                "isShow = %b, listener = %s",
                isShow, listener
            )
        )

        AuthV4Impl.checkMaintenance(isShow, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The provider may be null; login state for that provider comes back as a ProviderInfo on
     * onDeviceProviderInfo.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("ProviderType = " + providerType + ", listener = " + listener)
        )

        AuthV4Impl.checkProvider(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * providerType is forwarded but not logged; the listener receives a map from provider user id
     * to player id.
     */
    fun getProviderFriendsList(
        providerType: ProviderType,
        listener: AuthV4ProviderFriendsListener?
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.getProviderFriendsList(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * No listener is involved, so the caller gets no completion signal from this method.
     */
    fun reset() {
        LoggerImpl.apiCalledLog(TAG, "")

        AuthV4Impl.reset()

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The permission list is forwarded as is and is not written to the log.
     */
    fun setFacebookPermission(permission: List<String>) {
        LoggerImpl.apiCalledLog(TAG, "")

        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Registers a long-lived listener rather than answering a single call; it uses the same
     * callback type as checkProvider.
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.setProviderChangedListener(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

        AuthV4Impl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * apply logs the flag and then returns the same Boolean, so logging never changes the value
     * the caller sees.
     */
    fun getAgeGateU13(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        return Configuration.ageGateU13.apply {
            LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $this")
        }
    }

    fun getIdpList(): List<ProviderType> {
        LoggerImpl.apiCalledLog(TAG, "")
        // The list comes straight from AuthV4Impl; the return log records only the method name,
        // not the providers.
        return AuthV4Impl.getIdpList().apply {
            LoggerImpl.apiReturnLog(TAG, "getIDPList")
        }
    }

    /**
     * apply also runs when playerInfo is null, so the logs read "null" and the caller receives
     * null; the full dump uses PlayerInfo.toString, which masks the token.
     */
    fun getPlayerInfo(): PlayerInfo? {
        LoggerImpl.apiCalledLog(TAG, "")
        return AuthV4Impl.playerInfo.apply {
            LoggerImpl.iL(TAG, "PlayerInfo : $this")
            LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : ${this?.playerId}")
        }
    }

    /**
     * Both data maps may be null and are forwarded without being logged.
     */
    fun showConflictSelection(
        currentPlayerData: Map<String, Any?>?,
        conflictPlayerData: Map<String, Any?>?, listener: AuthV4SignInListener?
    ) {
        LoggerImpl.apiCalledLog(
            TAG,
            String.format("listener = %s", listener)
        )

        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun isAutoSignIn(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // The flag comes from AuthV4Impl at call time, so its value can differ between calls made
        // before and after setup.
        return AuthV4Impl.isAutoSignIn.apply {
            LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $this")
        }
    }

    /**
     * PlayerInfo 타입직렬화 클래스, 직접사용 권고 안함, AuthV4.getPlayerInfo 사용권장
     */
    class PlayerInfo : ProfileInfo, Serializable {
        /**
         * Starts empty; toString prints it as "****" once it holds any text, and as an empty
         * string while it is still empty.
         */
        var playerToken = ""
        var did =""
        /**
         * Keyed by ProviderType, so a player holds at most one ProviderInfo per provider; a second
         * put for the same provider replaces the first.
         */
        var providerInfoData: HashMap<ProviderType, ProviderInfo> = hashMapOf()

        /**
         * Leaves the inherited defaults in place: playerId 0 and empty name, image URL, token and
         * did, with no provider entries.
         */
        constructor()

        constructor(
            playerId: Long,
            playerName: String,
            playerImageUrl: String,
            playerToken: String,
            did: String,
            providerInfoData: HashMap<ProviderType, ProviderInfo>
        ) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            // Stores the caller's map reference itself, so later changes the caller makes to that
            // map are visible through this player.
            this.providerInfoData = providerInfoData
        }

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(PlayerInfo::class.java.simpleName)
            sb.append(" =\n")
            sb.append("    playerId : ").append(playerId).append("\n")
            sb.append("    playerName : ").append(playerName).append("\n")
            sb.append("    playerImageUrl : ").append(playerImageUrl).append("\n")
            // 토큰은 로그에 남지 않도록 가린다
            sb.append("    playerToken : ").append(if (playerToken.isEmpty()) "" else "****").append("\n")
            sb.append("    did : ").append(did).append("\n")
            sb.append("    providerInfoData : ").append("\n\n")
            // The map is a HashMap, so providers are printed in no fixed order; each
            // ProviderInfo.toString begins with a newline and nests under its key.
            for (`object` in this.providerInfoData) {
                sb.append("    " + `object`.key + " : ").append(`object`.value).append("\n")
            }
            return sb.toString()
        }

        /**
         * PlayerInfo 직렬화 메소드
         */
        fun serialize() : String? {
            // Whatever string Android.serialize produces is what deserialize expects back, so the
            // two must be used as a pair.
            return Android.serialize(this)
        }

        companion object {
            /**
             * Fixed so Java serialization treats strings written by earlier builds as the same
             * class; changing it makes those strings fail to load, and deserialize then yields
             * null.
             */
            private const val serialVersionUID = 3738492374234L

            /**
             * PlayerInfo 역직렬화 메소드
             * @param hexString 직렬화된 문자열
             * @return PlayerInfo, 실패 시 null
             */
            fun deserialize(hexString: String?) : PlayerInfo? {
                // null, "" and "   " all return null at once, without calling Android.deserialize.
                if (hexString.isNullOrBlank()) {
                    return null
                }
                var cklass : Any? = null
                try {
                    // Any exception from deserialising is swallowed and leaves cklass null, so a
                    // corrupt string gives the same null result as a blank one.
                    cklass = Android.deserialize(hexString)
                } catch (e : Exception) {
                }
                // The safe cast also returns null when the string holds some other object, for
                // example a ProfileInfo that is not a PlayerInfo.
                return cklass as? PlayerInfo
            }

        }
    }

    /**
     * 플레이어 프로필 정보
     */
    open class ProfileInfo : DataModel, Serializable {
        /**
         * Defaults are empty strings and id 0, so an instance made with the no-arg constructor
         * holds no player.
         */
        var playerName: String = ""
        var playerImageUrl: String = ""
        var playerId: Long = 0

        constructor()

        constructor(playerId: Long, playerName: String, playerImageUrl: String) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        /**
         * Uses the runtime class name, so a plain ProfileInfo prints "ProfileInfo ="; PlayerInfo
         * replaces this with its own longer toString.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append(this::class.java.simpleName)
            sb.append(" =\n")
            sb.append("    playerId: ").append(playerId).append("\n")
            sb.append("    playerName: ").append(playerName).append("\n")
                .append("    playerImageUrl: ").append(playerImageUrl).append("\n\n")

            return sb.toString()
        }

        companion object {
            /**
             * Fixed for the same reason as in PlayerInfo, since ProfileInfo's fields are
             * serialised as part of every PlayerInfo.
             */
            private const val serialVersionUID = 4839752348329L
        }
    }

    /**
     * Provider Type별 ProviderInfo 정보
     */
    class ProviderInfo: DataModel, Serializable {
        /**
         * Has no default value; both shorter constructors delegate to the three-argument one, so
         * it is always set before the object is used.
         */
        var providerType: ProviderType
        var providerUserId = ""
        /**
         * Null unless the three-argument constructor is given an app id; toString then prints
         * "null".
         */
        var providerAppId : String? = null
        /**
         * (오버로딩)ProviderInfo생성자
         */
        constructor(providerType: ProviderType) :this (providerType, "", null)

        /**
         * (오버로딩)ProviderInfo생성자
         * @param providerType 프로바이더타입
         * @param providerUserId 프로바이더 유저 아이디
         */
        constructor(providerType: ProviderType, providerUserId: String) :this (providerType, providerUserId, null)

        /**
         * ProviderInfo생성자
         * @param providerType 프로바이더타입
         * @param providerUserId 프로바이더 유저 아이디
         * @param providerAppId 프로바이더 앱 아이디
         */
        constructor(providerType: ProviderType, providerUserId: String, providerAppId : String?) : super() {
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        companion object {
            private const val serialVersionUID = 9834592837492L
        }

        override fun toString(): String {
            val sb = StringBuilder()
            // The leading newline puts this block on its own lines when PlayerInfo.toString prints
            // it after a provider key.
            sb.append("\n      providerType: ").append(providerType).append("\n")
            sb.append("      providerUserId: ").append(providerUserId).append("\n")
            sb.append("      providerAppId: ").append(providerAppId).append("\n")

            return sb.toString()
        }
    }

    /**
     * open, so other classes may extend it; only customerButton, customerLink and exButtons have
     * defaults, and each constructor fills in the other eight fields.
     */
    open class AuthV4MaintenanceInfo : DataModel {
        var title: String
        var message: String
        var button: String
        var action : AuthV4MaintenanceActionType
        var url: String
        var remainingTime: Int
        var startDate: String
        var endDate: String
        /**
         * Stays "" unless the ten-argument constructor is used; toString prints it either way.
         */
        var customerButton = ""
        var customerLink = ""
        /**
         * Set only by the constructor that takes extra buttons; otherwise it stays null, so
         * readers must check for null.
         */
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        /**
         * Instantiates a new dataModel maintainer info.
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthV4MaintenanceActionType,
            url: String,
            remainingTime: Int,
            startDate: String,
            endDate: String
        ) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }

        /**
         * Adds customer button text and link to the base eight fields; exButtons stays null.
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthV4MaintenanceActionType,
            url: String,
            remainingTime: Int,
            startDate: String,
            endDate: String,
            customerButton: String,
            customerLink: String
        ) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * Adds extra buttons; the customer fields keep their "" defaults.
         */
        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthV4MaintenanceActionType,
            url: String,
            remainingTime: Int,
            startDate: String,
            endDate: String,
            exButtons: List<AuthV4MaintenanceExtraButton>
        ) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }

        override fun toString(): String {
            // exButtons is left out of this text, so extra buttons never show up in logs that
            // print this object.
            val sb = StringBuilder("AuthV4MaintenanceInfo: \n")
            sb.append("    title: ").append(title).append("\n")
                .append("    message: ").append(message).append("\n")
                .append("    button: ").append(button).append("\n")
                .append("    action: ").append(action).append("\n")
                .append("    url: ").append(url).append("\n")
                .append("    remainingTime: ").append(remainingTime).append("\n")
                .append("    startDate: ").append(startDate).append("\n")
                .append("    endDate: ").append(endDate).append("\n")
                .append("    customerButton: ").append(customerButton).append("\n")
                .append("    customerLink: ").append(customerLink).append("\n")
                .append("\n")
            return sb.toString()
        }
    }
    /**
     * One extra button in a maintenance notice: its label, the action it triggers and the url that
     * goes with that action.
     */
    class AuthV4MaintenanceExtraButton(
        var action: AuthV4MaintenanceActionType,
        var url: String, var button: String
    )

    /**
     * 점검 및 블랙리스트 작업 유형
     */
    enum class AuthV4MaintenanceActionType(val value: Int) {
        /**
         * -1: UNDEFINED
         */
        UNDEFINED(-1),

        /**
         * 0: TIMEOVER 게임이 종료되거나, AuthV4와 관련한 Activity가 Foreground에 있던 것이 Background로 변환되는 Event가 발생된 것은 해당 액션을 사용한다.
         */
        TIMEOVER(0),

        /**
         * 1: OPEN_URL 사용자의 동의를 얻어 외부 url을 Open하여 특정 웹페이지로 연결하고자 하는 액션이
         */
        OPEN_URL(1),

        /**
         * 2: EXIT 로비 이동, 사용자의 명시적인 행위 등으로 서비스를 종료하고자 할 때, 해당 액션을 사용한다.
         */
        EXIT(2),

        /**
         * 3: DONE 작업이 종료되었을 때, 해당 액션을 사용한다.
         */
        DONE(3);

        /**
         * Returns the numeric code as text: DONE gives "3", UNDEFINED gives "-1".
         */
        fun getStringValue(): String {
            return value.toString()
        }

        companion object {
            /**
             * Maps 0 to 3 to their constants; any other code, including -1, returns null, so
             * UNDEFINED is never produced by this lookup.
             */
            fun findValue(value: Int): AuthV4MaintenanceActionType? {
                when (value) {
                    0 -> return TIMEOVER
                    1 -> return OPEN_URL
                    2 -> return EXIT
                    3 -> return DONE
                }
                return null
            }
        }
    }

    /**
     * The interface com.galvivo.Auth v4 setup listener.
     */
    interface AuthV4SetupListener {
        /**
         * 세팅완료 및 isAutoSignIn 결과 반환
         */
        fun onAuthV4Setup(
            result: ResultAPI,
            isAutoSignIn: Boolean, did: String?,
            providerTypeList: ArrayList<ProviderType>?
        )
    }

    /**
     * The interface com.galvivo.Auth v4 sign in listener.
     */
    interface AuthV4SignInListener {
        /**
         * OnAuthV4SignIn 사인인 결과 반환
         */
        fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?)
    }

    /**
     * The interface com.galvivo.Auth v4 sign out listener.
     */
    interface AuthV4SignOutListener {
        /**
         * OnAuthV4SignOut 사인아웃 결과 반환
         */
        fun onAuthV4SignOut(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 connect listener.
     */
    interface AuthV4ConnectListener {
        /**
         * OnAuthV4Connect 연동 결과 반환
         */
        fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?)
    }

    /**
     * The interface com.galvivo.Auth v4 disconnect listener.
     */
    interface AuthV4DisconnectListener {
        /**
         * OnAuthV4Disconnect 연동 해제 결과 반환
         */
        fun onAuthV4Disconnect(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 resolve conflict listener.
     */
    interface AuthV4ResolveConflictListener {
        /**
         * OnAuthV4ResolveConflict 충돌 처리 결과 반환
         */
        fun onAuthV4ResolveConflict(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 get profile listener.
     */
    interface AuthV4GetProfileListener {
        /**
         * OnAuthV4GetProfile 프로 파일 가져 오기 결과 반환
         */
        fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?)
    }

    /**
     * The interface com.galvivo.Auth v4 show profile listener.
     */
    interface AuthV4ShowProfileListener {
        /**
         * OnAuthV4ShowProfile 표시 프로파일 결과 반환
         */
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 show inquiry listener.
     */
    interface AuthV4ShowInquiryListener {
        /**
         * OnAuthV4ShowInquiry show inquiry 결과 반환
         */
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 show my Inquiry listener.
     */
    interface AuthV4ShowMyInquiryListener {
        /**
         * OnAuthV4ShowMyInquiry show my Inquiry 결과 반환
         */
        fun onAuthV4ShowMyInquiry(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 show chatbot inquiry listener.
     */
    interface AuthV4ShowChatbotInquiryListener {
        /**
         * OnAuthV4ShowChatbotInquiry chatbot inquiry 결과 반환
         */
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 show terms listener.
     */
    interface AuthV4ShowTermsListener {
        /**
         * OnAuthV4ShowTerms 약관 표시 결과 반환
         */
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 adult confirm listener.
     */
    interface AuthV4AdultConfirmListener {
        /**
         * OnAuthV4AdultConfirm 성인인증 결과 반환
         */
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    /**
     * The interface com.galvivo.Auth v4 maintenance listener.
     */
    interface AuthV4MaintenanceListener {
        /**
         * OnAuthV4Maintenance 점검 및 블랙리스트 결과 반환
         */
        fun onAuthV4Maintenance(
            result: ResultAPI,
            maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?
        )
    }

    /**
     * The interface com.galvivo.Auth v4 check provider listener.
     */
    interface AuthV4CheckProviderListener {
        /**
         * OnDeviceProviderInfo provider별 로그인 여부 결과 반환
         */
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?)
    }

    /**
     * The interface com.galvivo.Auth v4 provider friends list listener.
     */
    interface AuthV4ProviderFriendsListener {
        /**
         * onGetProviderFriendsList 제공자 친구 목록 결과 반환
         */
        fun onGetProviderFriendsList(
            result: ResultAPI,
            providerType: ProviderType,
            providerUserIdList: Map<String, Long>?
        )
    }

    /**
     * The HIVE V4 helper container
     */
    object Helper{
        /**
         * Resolves to "Helper", so log lines from the helper methods below are tagged apart from
         * those of the outer object.
         */
        val TAG : String = Helper::class.java.simpleName

        /**
         * Every helper operation reports back through this one callback, and each callback carries
         * a possibly null PlayerInfo.
         */
        interface AuthV4HelperListener {
            /**
             * OnAuthV4Helper 헬퍼 연결 결과 반환
             */
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?)
        }

        /**
         * Unlike most helper methods, signIn and the overloads that add a listener accept a null
         * one; here the listener type is non-null.
         */
        fun resolveConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun showConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        //충돌 정보 상세
        class ConflictSingleViewInfo {
            /**
             * playerId is fixed when the object is created; player and game data start as empty
             * insertion-ordered maps.
             */
            constructor(playerId: Long) {
                this.playerId = playerId
            }
            val playerId: Long
            /**
             * LinkedHashMap keeps insertion order, so keys come out in the order they were added
             * when ToJSONObject walks them.
             */
            private var playerData: MutableMap<String, Any> = LinkedHashMap()
            private var gameData: MutableMap<String, Any> = LinkedHashMap()

            /**
             * Builds {"playerId": id, "conflictSingleViewInfo": {...}} from the entries of
             * playerData only; game data is included only if getPlayerData has already placed it
             * under "game_data".
             */
            fun ToJSONObject(): JSONObject {
                val singleViewInfo = JSONObject()
                try {
                    singleViewInfo.put("playerId", playerId)
                    val conflictSingleViewInfo = JSONObject()

                    val iterator: Iterator<String> = playerData.keys.iterator()
                    if (iterator != null) {
                        while (iterator.hasNext()) {
                            val key = iterator.next()
                            conflictSingleViewInfo.put(key, playerData[key])
                        }
                    }
                    singleViewInfo.put("conflictSingleViewInfo", conflictSingleViewInfo)
                } catch (e: Exception) {
                    // If any put throws, the object built so far is returned, for example one that
                    // holds playerId but no conflictSingleViewInfo.
                    return singleViewInfo
                }

                return singleViewInfo
            }

            /**
             * Stores the current gameData map object under "game_data" and returns the live
             * playerData map, so the caller's edits change what ToJSONObject later writes.
             */
            fun getPlayerData(): MutableMap<String, Any> {
                playerData["game_data"] = gameData
                return playerData
            }

            /**
             * Replaces the field with the caller's map; a "game_data" entry stored earlier by
             * getPlayerData still points to the previous map until getPlayerData runs again.
             */
            fun setGameData(gameData: MutableMap<String, Any>) {
                this.gameData = gameData
            }

            /**
             * Writes into the current gameData map; an existing key is overwritten.
             */
            fun setValue(key: String, value: String) {
                gameData[key] = value
            }

            /**
             * Stored as Kotlin's text form: 1.5 becomes "1.5" and 3.0 becomes "3.0".
             */
            fun setValue(key: String, value: Double) {
                setValue(key, value.toString())
            }

            /**
             * Stored as text, so 42 becomes "42".
             */
            fun setValue(key: String, value: Int) {
                setValue(key, value.toString())
            }
        }

        /**
         * Overload of showConflict that also passes caller-built conflict details on to
         * AuthV4HelperImpl.
         */
        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.showConflict(conflictData, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Accepts a null listener, in which case the sign-in outcome has nowhere to be reported
         * from this call.
         */
        fun signIn(listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun signOut(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.connect(providerType,listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.disconnect(providerType,listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun switchAccount(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        fun syncAccount(providerType: ProviderType, listener : AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")

        }

        fun showAchievements(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Passes a null listener on, so the caller gets no result; the log records only the
         * achievement id.
         */
        fun achievementsReveal(achievementId : String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            AuthV4HelperImpl.achievementsReveal(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")

        }

        fun achievementsReveal(achievementId : String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            AuthV4HelperImpl.achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")

        }

        /**
         * Same as the listener overload except that null is passed as the listener.
         */
        fun achievementsUnlock(achievementId : String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            AuthV4HelperImpl.achievementsUnlock(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")

        }
        fun achievementsUnlock(achievementId : String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)

            AuthV4HelperImpl.achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        fun achievementsIncrement(incrementalAchievementId: String, value : Int) {
            // The log records the id and the step joined by a comma, for example "id, 5".
            LoggerImpl.apiCalledLog(TAG, incrementalAchievementId + ", " + value)
            AuthV4HelperImpl.achievementsIncrement(incrementalAchievementId, value, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        fun achievementsIncrement(incrementalAchievementId: String, value : Int, listener : AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, incrementalAchievementId + ", " + value)
            AuthV4HelperImpl.achievementsIncrement(incrementalAchievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }


        fun showLeaderboard(listener: AuthV4HelperListener){
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))

            AuthV4HelperImpl.showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Only the leaderboard id is logged; the score is forwarded but not written to the log.
         */
        fun leaderboardsSubmitScore(leaderboardId : String, score : Long) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)

            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }
        fun leaderboardsSubmitScore(leaderboardId : String, score : Long, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)

            AuthV4HelperImpl.leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }


        /**
         * Unlike AuthV4.getIdpList, this returns an ArrayList taken from AuthV4HelperImpl, and the
         * return log records only the method name.
         */
        fun getIdpList() : ArrayList<ProviderType> {
            LoggerImpl.apiCalledLog(TAG, "")
            return AuthV4HelperImpl.getIdpList().apply {
                LoggerImpl.apiReturnLog(TAG, "getIDPList")
            }

        }

    }

}
