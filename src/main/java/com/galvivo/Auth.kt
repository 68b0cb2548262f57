/*
 * Forwards each v1 auth call to AuthImpl between an apiCalledLog entry listing the arguments and
 * an empty apiReturnLog entry. The return entry is written as soon as the AuthImpl call returns,
 * so it marks the call, not the listener's result. The nested types carry login types, accounts,
 * initialize and maintenance results, and one listener interface per callback.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.base.DataModel
import com.galvivo.standalone.HiveLifecycle

/**
 * Auth v1: initialize, guest/account login, logout and the v1 dialogs. Each call forwards to
 * [AuthImpl].
 */
object Auth {
    /**
     * simpleName of the object's class, so every log line here is tagged "Auth".
     */
    val TAG: String = Auth::class.java.simpleName

    /**
     * Read from AuthImpl on every access; nothing is cached here.
     */
    val account: Account
        get() = AuthImpl.account

    fun initialize(listener: AuthInitializeListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.initializeV4(listener, null)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun login(loginType: LoginType?, listener: AuthLoginListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("loginType = %s, listener = %s", loginType, listener))
        AuthImpl.login(loginType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun logout(listener: AuthLogoutListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.logout(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showLoginSelection(currentAccount: Map<String, Any>?, willChangedData: Map<String, Any>?, listener: AuthLoginListener?) {
        // Only the listener is logged; the two maps are forwarded but left out of the log.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.showLoginSelection(currentAccount, willChangedData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * selectedVid is non-null here and is logged in full with the listener.
     */
    fun bindLogin(selectedVid: String, listener: AuthLoginListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("selectedVid = %s, listener = %s", selectedVid, listener))
        AuthImpl.bindLogin(selectedVid, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unlike the other calls, the listener here is non-null; isShow is passed through unchanged.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthMaintenanceListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %s, listener = %s", isShow, listener))
        AuthImpl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showAdultConfirm(listener: AuthAdultConfirmListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.showAdultConfirm(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showTerms(listener: AuthShowTermsListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthImpl.showTerms(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * value is the integer form of each login type, 0 to 3 in declaration order.
     */
    enum class LoginType(val value: Int) {
        ACCOUNT(0),
        GUEST(1),
        AUTO(2),
        SELECT(3)
    }

    /**
     * A v1 account. vidType and uidSession are set after login; accessToken is the session key.
     */
    open class Account() : HiveLifecycle.HiveAccount() {
        /**
         * uid goes through setUid, while the other three are assigned directly.
         */
        constructor(vid: String?, uid: String?, did: String?, accessToken: String?) : this() {
            this.vid = vid
            setUid(uid)
            this.did = did
            this.accessToken = accessToken
        }

        override fun toString(): String {
            // accessToken is left out of the text.
            return "Account(vid=$vid, uid=$uid, did=$did, vidType=$vidType)"
        }

        /** vid, uid, did and vidType as JSON (the user engagement login event carries it). */
        fun toJSON(): org.json.JSONObject = org.json.JSONObject()
            .put("vid", vid).put("uid", uid).put("did", did).put("vidType", vidType)
    }

    /**
     * The result of initialize: the device's did, whether it is authorized and how it logs in.
     */
    class AuthInitResult() : DataModel() {
        /**
         * Defaults for the plain constructor: not authorized, no login type, no did and no PGS
         * login.
         */
        var isAuthorized = false
        var loginType: LoginType? = null
        var did: String? = null
        var isPGSLogin = false
        var pgsPlayerName: String? = null
        var pgsPlayerId: String? = null

        /**
         * Sets only did; the other fields keep the defaults above.
         */
        constructor(did: String?) : this() {
            this.did = did
        }

        constructor(
            isAuthorized: Boolean,
            loginType: LoginType?,
            did: String?,
            isPGSLogin: Boolean,
            pgsPlayerName: String?,
            pgsPlayerId: String?
        ) : this() {
            this.isAuthorized = isAuthorized
            this.loginType = loginType
            this.did = did
            this.isPGSLogin = isPGSLogin
            this.pgsPlayerName = pgsPlayerName
            this.pgsPlayerId = pgsPlayerId
        }

        override fun toString(): String {
            // pgsPlayerName and pgsPlayerId are left out of the text.
            return "AuthInitResult(isAuthorized=$isAuthorized, loginType=$loginType, did=$did, isPGSLogin=$isPGSLogin)"
        }
    }

    /**
     * The two constructors fill different fields: the first sets customerLink and leaves exButtons
     * null, and the second sets exButtons and leaves customerLink empty. startDate and endDate
     * start empty in both and change only through later assignment.
     */
    open class AuthMaintenanceInfo : DataModel {
        var title: String
        var message: String
        var button: String
        var action: AuthMaintenanceActionType
        var url: String
        var remainingTime: Int
        var startDate = ""
        var endDate = ""
        var customerButton = ""
        var customerLink = ""
        var exButtons: List<AuthMaintenanceExtraButton>? = null

        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            customerButton: String,
            customerLink: String
        ) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        constructor(
            title: String,
            message: String,
            button: String,
            action: AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            exButtons: List<AuthMaintenanceExtraButton>,
            customerButton: String
        ) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
            this.customerButton = customerButton
        }

        override fun toString(): String {
            // startDate, endDate, the customer fields and exButtons are left out of the text.
            return "AuthMaintenanceInfo(title=$title, message=$message, button=$button, action=$action, url=$url, remainingTime=$remainingTime)"
        }
    }

    /**
     * Holds one extra button's action, url and label, as listed in exButtons.
     */
    class AuthMaintenanceExtraButton(
        var action: AuthMaintenanceActionType,
        var url: String, var button: String
    )

    enum class AuthMaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        companion object {
            /**
             * Only 0 to 3 map to a constant; any other number gives null.
             */
            fun findValue(value: Int): AuthMaintenanceActionType? {
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else -> null
                }
            }
        }
    }

    /**
     * Each listener is a fun interface, so Kotlin callers can pass a lambda for its single method.
     */
    fun interface AuthInitializeListener {
        fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?)
    }

    fun interface AuthLoginListener {
        fun onAuthLogin(result: ResultAPI, loginType: LoginType?, currentAccount: Account?, usedAccount: Account?)
    }

    fun interface AuthLogoutListener {
        fun onAuthLogout(result: ResultAPI)
    }

    fun interface AuthMaintenanceListener {
        /**
         * authMaintenanceInfo is nullable, so a result can arrive without maintenance details.
         */
        fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    fun interface AuthAdultConfirmListener {
        fun onAuthAdultConfirm(result: ResultAPI)
    }

    fun interface AuthShowTermsListener {
        fun onAuthShowTerms(result: ResultAPI)
    }
}
