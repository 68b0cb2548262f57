/*
 * Runs the v1 authentication flow as one shared singleton: SDK initialization, the terms-agreement
 * decision, login, logout, account selection, maintenance checks, terms and adult-confirm screens,
 * and permission requests. The log labels number the initialize steps: permission check (1),
 * whitelist domain (1-1), get agreement (2), processAgreement (3), onAgreementUIFinish (4),
 * promotion download info (5-1) or PGS login proc (5-2), and processLoginType (6). Each step
 * passes its result to a listener or callback object. Public entry points check the mutable fields
 * isInitialize, isLoginInProgress and loginType before acting. Persistent data is read from and
 * written to Property.INSTANCE, including a per-country agreement JSON such as {"KR": {"version":
 * 8, "vid": []}}. Most results reach the caller's listener through runnables posted to the main
 * looper.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Configuration.ZoneType
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.GetAgreement.GetAgreementResponse
import com.galvivo.Auth
import com.galvivo.Auth.Account
import com.galvivo.Auth.AuthAdultConfirmListener
import com.galvivo.Auth.AuthInitResult
import com.galvivo.Auth.AuthInitializeListener
import com.galvivo.Auth.AuthLoginListener
import com.galvivo.Auth.AuthLogoutListener
import com.galvivo.Auth.AuthMaintenanceInfo
import com.galvivo.Auth.AuthMaintenanceListener
import com.galvivo.Auth.AuthShowTermsListener
import com.galvivo.Auth.LoginType
import com.galvivo.Auth.TAG
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.PlatformHelper
import com.galvivo.Promotion.EngagementListener
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.AuthInProgressLoginLogout
import com.galvivo.ResultAPI.Code.AuthInvalidAccountSession
import com.galvivo.ResultAPI.Code.AuthInvalidParamLoginType
import com.galvivo.ResultAPI.Code.AuthInvalidParamSessionKey
import com.galvivo.ResultAPI.Code.AuthInvalidParamVID
import com.galvivo.ResultAPI.Code.AuthInvalidSelectedAccountURL
import com.galvivo.ResultAPI.Code.AuthInvalidSelectedVID
import com.galvivo.ResultAPI.Code.AuthNotInitialized
import com.galvivo.ResultAPI.Companion.INVALID_PARAM
import com.galvivo.ResultAPI.Companion.INVALID_SESSION
import com.galvivo.ResultAPI.Companion.IN_PROGRESS
import com.galvivo.ResultAPI.Companion.NEED_INITIALIZE
import com.galvivo.ResultAPI.Companion.SUCCESS
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.social.SocialHiveImpl
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AuthImpl {
    /**
     * Result codes for AfterAgreementListener.onFinish. executeModules always reports
     * ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC.
     */
    const val ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC = 0
    const val ON_AGREEMENT_UI_FINISH_REQUEST_PROMOTION_DOWNLOAD_INFO = 1
    /**
     * Result codes processAgreement passes to ProcessAgreementListener. SHOW means a popup must be
     * displayed, IGNORE_SHOW means the popup is skipped, and NOT_TO_DO_ANYTHING means the server
     * answered with a non-zero error code.
     */
    const val PROCESS_AGREEMENT_SHOW_AGREEMENT = 0
    const val PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT = 1
    const val PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING = 2

    /**
     * onAgreementUIFinish reports USER_AGREE_SUCCESS to the user-agree listener whether or not the
     * agreement succeeded.
     */
    val USER_AGREE_SUCCESS = 0
    val USER_AGREE_PRIVACY_SUCCESS = 1000

    /**
     * The v1 account. It is written through setCurrentAccount so that every change also refreshes
     * the lifecycle account. memoryReset clears it.
     */
    var currentAccount: Account? = null
        internal set
    /**
     * Needed by showLoginSelection and bindLogin. When it is null or blank, both methods fail with
     * AuthInvalidSelectedAccountURL. memoryReset clears it.
     */
    var recentSelectAccountUrl: String? = null

    /**
     * The server's last "show" flag, saved by processAgreement. sendAgreementLogWithVid sends a
     * log only while this value is non-zero.
     */
    private var agreementShowValue = 0


    /**
     * Set from the init result in onInitializeFinish(AuthInitResult, String?). requestUpdate
     * refuses to run unless it is SELECT.
     */
    var loginType: LoginType? = null
    /**
     * Guards against overlapping login work. login and showLoginSelection set it. login, logout,
     * showLoginSelection, bindLogin and the accountV1 getter refuse to proceed while it is true.
     * Each early-reject branch in login clears it before reporting.
     */
    var isLoginInProgress: Boolean = false
    /**
     * Set at the start of initialize. In this object it is cleared only when the configuration XML
     * fails to parse, which allows the caller to retry. A concurrent second call receives
     * AuthInitInProgress.
     */
    var isInProgressInitialize: Boolean = false

    /**
     * One-shot wrapper around the caller's initialize listener. The finish and fail posts null it
     * out right after running their runnables.
     */
    internal var internalAuthInitializeListener: AuthInitializeListener? = null
    /**
     * The public APIs in this object reject calls with NEED_INITIALIZE / AuthNotInitialized while
     * this is false.
     */
    var isInitialize = false
    /**
     * Set by showTerms before it launches the terms UI. A second showTerms call gets IN_PROGRESS
     * while the flag is set.
     */
    internal var isInProgressTerms = false
    /**
     * Defaults to true. setShowNotice and setShowsNoticePopup both write this same field.
     */
    internal var showsNoticePopup = true
    private var isEmergencyMode = false
    /**
     * Holds the server's agreement version whenever processAgreement decides the popup must be
     * shown.
     */
    var checkedAgreementVersion = 0


    /**
     * An empty string means no value. shouldLoadUrlWithHiveLogo requires both of these to be
     * non-empty for its second true case.
     */
    var peppermintCurrentUid = ""
    var peppermintCurrentSession = ""

    private var userAgreeListener: UserAgreeListener? = null

    internal var internalAfterAgreementListener: AfterAgreementListener? = null

    /**
     * Records the vid that sendAgreementLogWithVid is about to log, just before the agreement
     * request is sent.
     */
    var loginedVid = ""

    /**
     * Clears only the in-memory login state. Stored Property values and isInitialize are left as
     * they are. setCurrentAccount(null) also pushes the v4 account to the lifecycle.
     */
    internal fun memoryReset() {
        loginType = null
        setCurrentAccount(null)
        recentSelectAccountUrl = null
        isLoginInProgress = false
    }


    /**
     * Returns the v4 account directly, with none of the initialization or in-progress checks that
     * accountV1 applies.
     */
    val account: Account
        get() {
            return AuthV4Impl.accountV4
        }

    /**
     * 내부 사용 전용. HIVE v1 계정.
     */
    val accountV1: Account?
        get() {
        // Returns null in two cases: before initialization, and while a login is running. Callers
        // therefore cannot tell "no account" apart from "not ready".
        if (!isInitialize) {
            LoggerImpl.e(TAG, "[getAccount] need initialize first")
            return null
        }

        if (isLoginInProgress) {
            LoggerImpl.w(TAG, "[getAccount] login is already in progress")
            return null
        }

        LoggerImpl.iL(TAG, "[getAccount] : $currentAccount")
        return currentAccount
    }

    /**
     * HIVE DID 값을 반환합니다.
     *
     * @return DID 값.
     */
    fun getDID(): String? {
        // Returns whatever DID is stored in Property, or null when none has been saved.
        return Property.INSTANCE.getValue(AuthKeys.DID)
    }

    /**
     * The lifecycle is handed AuthV4Impl.accountV4 rather than value. It is therefore refreshed on
     * every change, including a reset to null.
     */
    fun setCurrentAccount(value: Account?) {
        currentAccount = value

        // set Account for Lifecycle
        HiveLifecycle.setAccount(AuthV4Impl.accountV4)
    }

    fun getUserAgreeListener(): UserAgreeListener? {
        return userAgreeListener
    }

    fun setUserAgreeListener(callback: UserAgreeListener) {
        userAgreeListener = callback
    }

    fun getInternalAfterAgreementListener(): AfterAgreementListener? {
        return internalAfterAgreementListener
    }

    fun setInternalAfterAgreementListener(listener: AfterAgreementListener) {
        internalAfterAgreementListener = listener
    }

    /**
     * 하이브 서비스 사용 계약을 체결합니다.
     *
     * @param listener 하이브 서비스 사용 계약 체결 후 리스너
     */
    fun onAgreementUIFinish(isAgreementSuccess: Boolean, listener: AgreementUIFinishListener) {

        // Runs after the agreement UI closes. The funnel log and the user-agree callback happen
        // before the success check, so both fire even when the user refused.
        LoggerImpl.i(TAG, "[initialize 4. onAgreementUIFinish]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        getUserAgreeListener()?.onUserAgreeResult(USER_AGREE_SUCCESS)

        // A refusal aborts initialization only when the configuration enables exit events. The
        // in-memory state is reset, and the init listener gets AuthAgreementFail_DoExit. Otherwise
        // the flow continues regardless of isAgreementSuccess.
        if (ConfigurationImpl.exitEventEnabled && !isAgreementSuccess) {
            memoryReset()
            onInitializeFail(ResultAPI(ResultAPI.Code.AuthAgreementFail_DoExit, ""))
            return
        }

        // The next step runs through AuthVerifier, which onStart and onStop also notify about
        // activity visibility.
        AuthVerifier.verifier(AgreementUIFinishAction(listener))
    }

    /**
     * 서버에서 받은 약관 정보로 약관 팝업 표시 여부를 결정합니다.
     *
     * @param responseGetAgreementData 서버로부터 받은 약관 정보 객체
     * @param listener 처리 결과를 전달받을 리스너
     */
    fun processAgreement(responseGetAgreementData: GetAgreementResponse, listener: ProcessAgreementListener) {
        // Decides whether the terms popup is needed. Every path ends in exactly one
        // listener.onFinish call: directly, through needSMSShowing, or at the final call.
        LoggerImpl.i(TAG, "[initialize 3. processAgreement]")

        // Saved for the duration of the session so that sendAgreementLogWithVid can later skip
        // logging when the server asked for no popup.
        agreementShowValue = responseGetAgreementData.show

        val agreementSchemeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
        val agreementExSchemeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)
        val agreementAgreedEver = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_AGREED_EVER)

        val hasSchemeData = agreementSchemeData?.isNotBlank() == true
        val hasExSchemeData = agreementExSchemeData?.isNotBlank() == true
        val agreedEver = agreementAgreedEver?.toBoolean()

        val processResult: Int

        // Any non-zero errorCode skips the whole decision and reports NOT_TO_DO_ANYTHING with
        // isOptIn false.
        if (responseGetAgreementData.errorCode == 0) {
            // The server does not ask for the terms popup. Any push consent carried in the scheme
            // is applied now, and the flow shows only the SMS popup if requested, or else finishes
            // as IGNORE_SHOW with isOptIn true.
            if (responseGetAgreementData.show == 0) {
                // The scheme is parsed as a URI. Its "agreement" query parameter is Base64 text
                // (CRLF flag) that holds JSON. Decode failures produce null, which makes the code
                // throw "agreement is null". The outer catch only logs this, so a bad scheme never
                // stops the flow.
                if (responseGetAgreementData.scheme.isNotBlank()) {
                    try {
                        val agreementParam = Uri.parse(responseGetAgreementData.scheme).getQueryParameter("agreement")
                        val encoded = agreementParam?.toByteArray(Charsets.UTF_8)

                        var agreementJson: JSONObject? = null
                        if (encoded != null) {
                            val decoded: ByteArray? = try {
                                Base64.decode(encoded, Base64.CRLF)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }

                            if (decoded != null) {
                                agreementJson = JSONObject(String(decoded, Charsets.UTF_8))
                            }
                        }

                        if (agreementJson == null) {
                            throw Exception("agreement is null")
                        }

                        // Push consent is applied only when "item" contains a "push" key. Missing
                        // flags default to false, so {"item":{"push":true}} gives RemotePush(true,
                        // false).
                        val item = agreementJson.optJSONObject("item")
                        if (item != null && item.has("push")) {
                            val push = item.optBoolean("push", false)
                            val nightPush = item.optBoolean("night_push", false)
                            PushImpl.onAgreement(false, Push.RemotePush(push, nightPush))
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w(TAG, "[initialize 3. processAgreement] agreement_scheme parsing failed. - $e")
                    }
                }

                // The response version is zeroed before it is passed on. Listeners that store the
                // version therefore record 0 for this no-terms-popup path.
                responseGetAgreementData.version = 0

                // When the SMS page is flagged (state 1 with a non-blank URL), the SMS-only popup
                // takes precedence over skipping.
                if (responseGetAgreementData.agreementExState == 1 && responseGetAgreementData.agreementExUrl.isNotBlank()) {
                    needSMSShowing(responseGetAgreementData, listener)
                    return
                }

                LoggerImpl.i(TAG, "processAgreement IGNORE SHOW AGREE 004")
                listener.onFinish(PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, responseGetAgreementData, true)
                return
            }

            // Reached when the server asks for the terms popup (show != 0). A stored "completed"
            // privacy state lets the version stored for the configured country decide. A missing
            // country yields -1.
            if (isCheckedAgreement()) {
                val savedVersion = ConfigurationImpl.hiveCountry?.let { getAgreementVersionWithCountry(it) } ?: -1

                // -1 means no usable stored version for this country: no country, no JSON, a
                // missing entry, or bad JSON. The popup is skipped with isOptIn true and the
                // agreement log marker is cleared.
                if (savedVersion == -1) {
                    if (responseGetAgreementData.agreementExState == 1 && responseGetAgreementData.agreementExUrl.isNotBlank()) {
                        needSMSShowing(responseGetAgreementData, listener)
                        return
                    }

                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                    listener.onFinish(PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT, responseGetAgreementData, true)
                    return
                }

                // Worked example: with version 8 stored, a server version of 8 skips the popup and
                // reaches the final onFinish with isOptIn false. A server version of 9 records
                // checkedAgreementVersion = 9 and reports SHOW.
                if (savedVersion == responseGetAgreementData.version) {
                    if (responseGetAgreementData.agreementExState == 1 && responseGetAgreementData.agreementExUrl.isNotBlank()) {
                        needSMSShowing(responseGetAgreementData, listener)
                        return
                    }
                    processResult = PROCESS_AGREEMENT_IGNORE_SHOW_AGREEMENT
                } else {
                    checkedAgreementVersion = responseGetAgreementData.version
                    processResult = PROCESS_AGREEMENT_SHOW_AGREEMENT
                }
            } else {
                // Agreement was never completed on this device, so the popup is always shown for
                // the server's version.
                checkedAgreementVersion = responseGetAgreementData.version
                processResult = PROCESS_AGREEMENT_SHOW_AGREEMENT
            }
        } else {
            processResult = PROCESS_AGREEMENT_NOT_TO_DO_ANYTHING
        }

        listener.onFinish(processResult, responseGetAgreementData, false)
    }

    /**
     * SMS 수신 동의 팝업을 표시하도록 처리합니다.
     */
    private fun needSMSShowing(recvGetAgreementData: GetAgreementResponse, listener: ProcessAgreementListener) {
        // The main scheme and url are blanked so the popup that follows shows only the SMS page.
        recvGetAgreementData.scheme = ""
        recvGetAgreementData.url = ""
        // Reported as SHOW with isOptIn true. The caller therefore displays a popup even though
        // the terms themselves are skipped or unchanged.
        listener.onFinish(PROCESS_AGREEMENT_SHOW_AGREEMENT, recvGetAgreementData, true)
    }

    /**
     * 약관 동의 팝업 표시를 무시하고 바로 Auth.Initialize()를 진행합니다.
     * 내부에서 자동으로 호출되는 함수입니다.
     *
     * @param responseGetAgreementData 약관 정보 객체
     * @param isAgree 동의 상태값을 저장할 때 동의 완료 상태로 저장 여부
     */
    fun ignoreAgreementShowing(
        responseGetAgreementData: GetAgreementResponse,
        isAgree: Boolean,
        listener: AfterAgreementListener
    ) {

        // The version is stored only when isAgree is true and a country is configured.
        // setAgreementCountryAndVersionInfo only ever raises a stored version. A zeroed version
        // (0) therefore creates a new entry with version 0 but never lowers an existing 8.
        if (isAgree) {
            ConfigurationImpl.hiveCountry?.let { hiveCountry ->
                setAgreementCountryAndVersionInfo(
                    hiveCountry,
                    responseGetAgreementData.version
                )
            }
        }

        // Whether or not a version was stored, the privacy state is marked completed and the
        // listener receives DO_PGS_LOGIN_PROC.
        executeModules(listener)
    }

    /**
     * 약관 동의 팝업을 표시합니다.
     *
     * @param responseGetAgreementData 서버로부터 받은 자신의 국가 약관 정보 객체
     */
    fun needAgreementShowing(responseGetAgreementData: GetAgreementResponse) {
        // The "sending" log marker is written and flushed to storage before the popup runnable is
        // queued. The marker therefore survives even if the UI never finishes.
        Property.INSTANCE.setValue(
            AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING
        )
        Property.INSTANCE.writeProperties()

        Handler(Looper.getMainLooper()).post(NeedAgreementShowing(responseGetAgreementData))
    }

    fun withoutLocalAgreeShow(listener: AfterAgreementListener) {
        // Skips any version bookkeeping and goes straight to marking the privacy state completed.
        executeModules(listener)
    }

    /**
     * PGS 로그인 수행 프로시저.
     */
    fun pgsLoginProc() {
        LoggerImpl.i(TAG, "[initialize 5-2. pgsLoginProc]")

        // Always passes isPGSlogin false with no tokens. The login type then depends only on the
        // stored sessions and the IS_AUTHORIZED flag.
        processLoginType(false, null, null)
    }

    fun requestGetAgreement(listener: GetAgreementListener) {
        LoggerImpl.i(TAG, "[initialize 2. RequestGetAgreement]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP)

        // The request result goes to RequestGetAgreementAction, which wraps the caller's listener.
        AuthNetwork.ActiveUser.getAgreement().requestAsyncDefault(RequestGetAgreementAction(listener))
    }

    fun requestGetWhitelistDomain(onFinish: () -> Unit) {
        LoggerImpl.i(AuthV4.TAG, "[initialize 1-1. provision/get-whitelist-domain \ud1b5\uc2e0]")

        AuthV4Network.Provision.getWhitelistDomain(RequestGetWhitelistDomainAction(onFinish))
    }

    fun requestPromotionDownloadInfo() {
        LoggerImpl.i(TAG, "[initialize 5-1. request promotion download info, CPI]")

        // Requests promotion download info under the "v1" tag.
        PromotionImpl.requestDownloadInfo("v1")
    }

    /**
     * 계정 로그인 파라미터 검사 및 로그인 진행을 위한 함수.
     *
     * @param loginType 로그인 타입
     * @param listener 계정 로그인 완료 후 리스너
     */
    fun login(loginType: LoginType?, listener: AuthLoginListener?) {

        // The calling API name is taken two frames up the stack. It is used only to label callback
        // logs.
        val fName = LoggerImpl.getCallMethodName(2)

        // A null listener ends the call silently, because there is nowhere to report a result.
        if (listener == null) {
            LoggerImpl.e(TAG, "[Login] AuthLoginListener is null")
            return
        }

        // Rejections are checked in a fixed order: not initialized, then login already in
        // progress, then null type. Each is reported on the main thread through onLoginFinish with
        // the loginType exactly as passed.
        if (!isInitialize) {
            LoggerImpl.w(TAG, "[Login] need initialize first")
            onLoginFinish(
                ResultAPI(NEED_INITIALIZE, AuthNotInitialized, "[Login] need initialize first"),
                loginType,
                null,
                null,
                fName,
                listener
            )
            return
        }

        if (isLoginInProgress) {
            LoggerImpl.w(TAG, "[Login] login is already in progress")
            onLoginFinish(
                ResultAPI(
                    IN_PROGRESS,
                    AuthInProgressLoginLogout,
                    "[Login] login is already in progress"
                ), loginType, null, null, fName,
                listener
            )
            return
        }

        if (loginType == null) {
            LoggerImpl.w(TAG, "[Login] invalid loginType param (null)")
            onLoginFinish(
                ResultAPI(
                    INVALID_PARAM,
                    AuthInvalidParamLoginType,
                    "[Login] invalid loginType param (null)"
                ),
                loginType,
                null,
                null,
                fName,
                listener
            )
            return
        }

        // Set before branching. Every rejecting branch below clears it again. The UI and network
        // paths leave it set for their completion handlers.
        isLoginInProgress = true

        val guestVID = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestVidType = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
        val guestSessKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val acctSessKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        when (loginType) {

            /** 계정 로그인 */
            LoginType.ACCOUNT -> {
                // ACCOUNT always opens the login UI, even when stored sessions exist.
                internalAccountLogin(fName, listener)
            }

            /** 비회원 로그인 */
            LoginType.GUEST -> {
                // A guest login is refused once a guest vid is stored, so a device never creates a
                // second guest identity through GUEST.
                if (!guestVID.isNullOrBlank()) {
                    LoggerImpl.w(
                        TAG,
                        "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                    )

                    isLoginInProgress = false
                    onLoginFinish(
                        ResultAPI(
                            INVALID_PARAM,
                            AuthInvalidParamVID,
                            "[Login] invalid loginType param (GUEST). Guest vid is exist. Please use the AUTO or ACCOUNT login type."
                        ), loginType, null, null, fName, listener
                    )
                    return
                }

                internalGuestLogin(fName, listener)
            }

            /** 자동 로그인 */
            LoginType.AUTO -> {
                // 자동로그인을 하기 위한 계정 세션, 비회원 세션 둘다 존재하지 않은 경우
                if (guestSessKey.isNullOrBlank() && acctSessKey.isNullOrBlank()) {
                    LoggerImpl.w(
                        TAG,
                        "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."
                    )

                    isLoginInProgress = false
                    onLoginFinish(
                        ResultAPI(
                            INVALID_PARAM,
                            AuthInvalidParamSessionKey,
                            "[Login] invalid loginType param (AUTO). not found session key. Please use the GUEST or ACCOUNT login type."
                        ), loginType, null, null, fName, listener
                    )
                    return
                }

                // 비회원 vid가 비어있다는 것은 계정 vid가 존재한다는 말.
                // 하여 계정 로그인의 가장 최근 로그인으로 해버리자.
                if (guestVID.isNullOrBlank()) {
                    internalAccountLogin(fName, listener)
                    return
                }

                // 비회원 vid가 존재하면 자동로그인 request 진행
                internalGuestLogin(fName, listener)
            }

            else -> {
                // Any other type, such as SELECT, is rejected here as an invalid parameter.
                val msg = "[Login] invalid loginType param $loginType"
                LoggerImpl.w(TAG, msg)

                isLoginInProgress = false
                val result = ResultAPI(INVALID_PARAM, AuthInvalidParamLoginType, msg)
                onLoginFinish(result, loginType, null, null, fName, listener)
            }
        }
    }

    private fun internalAccountLogin(fApiName: String, listener: AuthLoginListener) {
        LoggerImpl.i(TAG, "[Login] [internalAccountLogin]")

        // The clear-background extra is set before the UI is launched on the most recent activity.
        // InternalAccountLoginLifecycle receives the outcome together with the API name.
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            intent,
            InternalAccountLoginLifecycle(fApiName, listener)
        )
    }

    private fun internalGuestLogin(fApiName: String, listener: AuthLoginListener) {
        LoggerImpl.i(TAG, "[Login] [internalGuestLogin]")

        // The guest-login response is handled by InternalGuestLoginCallback, which carries the API
        // name and listener.
        AuthNetwork.LoginCenter.guestLogin().requestAsyncDefault(InternalGuestLoginCallback(fApiName, listener))
    }

    /**
     * 저장된 계정 정보와 세션으로 로그인 타입을 결정하고 초기화를 마무리합니다.
     *
     * @param isPGSlogin PGS 로그인 여부
     * @param pgsToken PGS 플레이어 ID
     * @param pgsPlayerId PGS 플레이어 이름
     */
    private fun processLoginType(
        isPGSlogin: Boolean,
        pgsToken: String?,
        pgsPlayerId: String?
    ) {
        // An account vid takes precedence over a guest vid, and a blank guest vid becomes null. An
        // account session takes precedence over a guest session.
        LoggerImpl.i(TAG, "[initialize 6. processLoginType]")

        val isAuth = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)

        var vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)

        val acctVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)

        if (!acctVid.isNullOrBlank()) {
            vid = acctVid
        } else {
            if (vid.isNullOrBlank()) {
                vid = null
            }
        }

        val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val acctSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        var session: String? = null

        if (acctSession.isNullOrBlank()) {
            if (!guestSession.isNullOrBlank()) {
                session = guestSession
            }
        } else {
            session = acctSession
        }

        // AUTO whenever any session exists or a PGS login is requested. Otherwise ACCOUNT if
        // IS_AUTHORIZED reads "true" (case-insensitive); otherwise GUEST. Example: no sessions and
        // IS_AUTHORIZED "true" gives ACCOUNT.
        val loginType = if (!session.isNullOrBlank() || isPGSlogin) {
            LoginType.AUTO

        } else if (isAuth) {
            LoginType.ACCOUNT

        } else {
            LoginType.GUEST
        }

        // Only GUEST needs a server round trip (preLogin). ACCOUNT and AUTO finish initialization
        // immediately with the cached vid.
        if (loginType == LoginType.GUEST) {
            // 이전에 로그인이 되어있었던 적이 없는 경우.
            LoggerImpl.i(TAG, "[processLoginType] request LoginCenter - preLogin")

            AuthNetwork.LoginCenter.preLogin()
                .requestAsyncDefault(ProcessLoginTypeAction(isAuth, did, isPGSlogin, pgsPlayerId, pgsToken, vid))

            return
        }

        // loginType 에 따라 로그인 프로세스 동작
        onInitializeFinish(
            AuthInitResult(isAuth, loginType, did, isPGSlogin, pgsPlayerId, pgsToken),
            vid
        )
    }

    /**
     * 저장된 계정 정보와 세션으로 로그인 타입을 결정하고 결과를 리스너로 전달합니다.
     *
     * @param isPGSlogin PGS 로그인 여부
     * @param pgsToken PGS 플레이어 ID
     * @param pgsPlayerId PGS 플레이어 이름
     * @param listener prelogin 완료 후 동작할 리스너
     */
    fun processLoginTypeForV1(
        isPGSlogin: Boolean,
        pgsToken: String?,
        pgsPlayerId: String?,
        listener: PreLoginListener
    ) {
        // Uses the same vid, session and login-type rules as processLoginType, but hands its
        // result to the caller's PreLoginListener instead of finishing initialization.
        LoggerImpl.i(TAG, "[initialize 6. processLoginType]")

        val isAuth = Property.INSTANCE.getValue(AuthKeys.IS_AUTHORIZED, "false").toBoolean()
        val did = Property.INSTANCE.getValue(AuthKeys.DID)

        var vid: String? = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        var acctVid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        if (!acctVid.isNullOrBlank()) {
            vid = acctVid
        } else {
            if (vid.isNullOrBlank()) {
                vid = null
            }
        }

        val guestSession = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val acctSession = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        var session: String? = null

        if (acctSession.isNullOrBlank()) {
            if (!guestSession.isNullOrBlank()) {
                session = guestSession
            }
        } else {
            session = acctSession
        }

        val loginType = if (!session.isNullOrBlank() || isPGSlogin) {
            LoginType.AUTO

        } else if (isAuth) {
            LoginType.ACCOUNT

        } else {
            LoginType.GUEST
        }

        if (loginType == LoginType.GUEST) {
            // 이전에 로그인이 되어있었던 적이 없는 경우.
            LoggerImpl.i(TAG, "[processLoginType] request LoginCenter - preLogin")

            // GUEST goes through preLogin. The raw guest and account session values are passed to
            // the action.
            AuthNetwork.LoginCenter.preLogin()
                .requestAsyncDefault(ProcessLoginTypeForV1Action(listener, isAuth, guestSession, acctSession))

            return
        }

        // On Android, putting a null value removes the key. A null vid or a missing session
        // therefore leaves that field out of the JSON entirely. uid and platform are always empty
        // strings.
        val jsonData = JSONObject()

        try {
            jsonData.put("vid", vid)
            jsonData.put("uid", "")
            jsonData.put("platform", "")
            jsonData.put("loginType", loginType.value)
            jsonData.put("guestSession", guestSession)
            jsonData.put("authSession", acctSession)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Non-GUEST results are delivered synchronously on the calling thread with a SUCCESS
        // result, not posted to the main looper.
        listener.onPreLoginFinish(ResultAPI(SUCCESS, ResultAPI.Code.Success, ""), jsonData)
    }

    /**
     * 로그아웃 요청합니다.
     *
     * @param listener 로그아웃 완료 후 리스너
     */
    fun logout(listener: AuthLogoutListener?) {
        // The null-listener, not-initialized and login-in-progress checks are the same as in
        // login. A logout therefore cannot start while a login is pending.
        LoggerImpl.i(TAG, "[logout]")

        val fName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[logout] AuthLogoutListener is null")
            return
        }


        if (!isInitialize) {
            LoggerImpl.w(TAG, "[logout] need initialize first")
            onLogoutFinish(
                ResultAPI(
                    NEED_INITIALIZE,
                    AuthNotInitialized,
                    "[logout] need initialize first"
                ),
                fName,
                listener
            )
            return
        }

        if (isLoginInProgress) {
            LoggerImpl.w(TAG, "[logout] login is already in progress")
            onLogoutFinish(
                ResultAPI(
                    IN_PROGRESS,
                    AuthInProgressLoginLogout,
                    "[logout] login is already in progress"
                ), fName, listener
            )
            return
        }

        // AuthImplLogout receives the server response together with the API name and listener.
        AuthNetwork.LoginCenter.logout().requestAsyncDefault(AuthImplLogout(fName, listener))
    }

    fun reset() {
        LoggerImpl.e(TAG, "reset")


        // Runs the normal logout path, so every logout guard applies. For example, reset before
        // initialization only delivers NEED_INITIALIZE to ResetLogoutListener.
        logout(ResetLogoutListener())
    }

    /**
     * Hive 회원 계정 선택 및 관련 정보를 수신하는 함수.
     *
     * @param currentAccount 현재 vid 정보
     * @param willChangedData 사용했던 vid 정보
     * @param listener 계정 선택 및 정보 수신 이후에 리스너
     */
    fun showLoginSelection(
        currentAccount: Map<String, Any>?,
        willChangedData: Map<String, Any>?,
        listener: AuthLoginListener?
    ) {

        // Every rejection in this method is reported with LoginType.ACCOUNT, whatever the current
        // loginType is.
        val fName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[selectLogin] AuthLoginListener is null")
            return
        }


        if (!isInitialize) {
            LoggerImpl.w(TAG, "[selectLogin] need initialize first")
            onLoginFinish(
                ResultAPI(
                    NEED_INITIALIZE,
                    AuthNotInitialized,
                    "[selectLogin] need initialize first"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        if (isLoginInProgress) {
            LoggerImpl.w(TAG, "[selectLogin] login is already in progress")
            onLoginFinish(
                ResultAPI(
                    IN_PROGRESS,
                    AuthInProgressLoginLogout,
                    "[selectLogin] login is already in progress"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        // 웹 url
        val webSelectUrl = recentSelectAccountUrl
        // A selection web URL must already be recorded in recentSelectAccountUrl, which is why the
        // message asks the caller to log in first.
        if (webSelectUrl.isNullOrBlank()) {
            LoggerImpl.w(TAG, "[selectLogin] select web url is empty. Please try login first")

            onLoginFinish(
                ResultAPI(
                    INVALID_PARAM,
                    AuthInvalidSelectedAccountURL,
                    "[selectLogin] select web url is empty. Please try login first"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        if (currentAccount == null || willChangedData == null) {
            LoggerImpl.w(TAG, "[selectLogin] invalid vid data (null)")

            onLoginFinish(
                ResultAPI(
                    INVALID_PARAM,
                    AuthInvalidParamVID,
                    "[selectLogin] invalid vid data (null)"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        // This condition is the same one selectionSessionCheck uses: guest vid, guest session, UID
        // and UID session token must all be non-blank.
        val guestVID = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
        val guestSessKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val uid = Property.INSTANCE.getValue(SocialKeys.UID)
        val uidSessKey = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)

        if (guestVID.isNullOrBlank() || guestSessKey.isNullOrBlank() || uid.isNullOrBlank() || uidSessKey.isNullOrBlank()) {
            LoggerImpl.w(TAG, "[selectLogin] invalid account session")

            onLoginFinish(
                ResultAPI(
                    INVALID_SESSION,
                    AuthInvalidAccountSession,
                    "[selectLogin] invalid account session"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        // Set only after all validation passes. The profile lookup then carries both vid maps
        // forward.
        isLoginInProgress = true

        SocialHiveImpl.getMyProfile(
            LoginSelectionProfileListener(currentAccount, willChangedData, fName, listener)
        )
    }

    /**
     * 계정 정보 변경하고 특정 계정으로 로그인합니다.
     *
     * @param selectedVid 팝업을 통해 선택된 vid
     * @param listener 로그인 작업 완료 후 리스너
     */
    fun bindLogin(selectedVid: String, listener: AuthLoginListener?) {

        // Unlike login, the log messages embed the caller's name. This method does not set
        // isLoginInProgress itself.
        val fName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[$fName] AuthLoginListener is null")
            return
        }


        if (!isInitialize) {
            val msg = "[$fName] need initialize first"
            LoggerImpl.w(TAG, msg)
            onLoginFinish(
                ResultAPI(NEED_INITIALIZE, AuthNotInitialized, msg),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        if (isLoginInProgress) {
            val msg = "[$fName] login is already in progress"
            LoggerImpl.w(TAG, msg)
            onLoginFinish(
                ResultAPI(
                    IN_PROGRESS,
                    AuthInProgressLoginLogout,
                    "[$fName] login is already in progress"
                ),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        // 웹 url
        val webSelectUrl = recentSelectAccountUrl
        if (webSelectUrl.isNullOrBlank()) {
            val msg = "[$fName] select web url is empty. Please try login first"
            LoggerImpl.w(TAG, msg)
            onLoginFinish(
                ResultAPI(INVALID_PARAM, AuthInvalidSelectedAccountURL, msg),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        if (selectedVid.isBlank()) {
            val msg = "[$fName] selected vid is empty or null."
            LoggerImpl.w(TAG, msg)
            onLoginFinish(
                ResultAPI(INVALID_PARAM, AuthInvalidSelectedVID, msg),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fName,
                listener
            )
            return
        }

        // Final validation, including the SELECT login-type check, is done in requestUpdate.
        requestUpdate(selectedVid, listener, fName)
    }

    /**
     * 선택한 vid로 계정 정보를 갱신 요청합니다.
     *
     * @param select 선택된 vid
     * @param listener 로그인 작업 완료 후 리스너
     * @param fApiName API명
     */
    fun requestUpdate(select: String, listener: AuthLoginListener?, fApiName: String) {
        // Being public, this method re-checks the listener. It does not check isInitialize or
        // isLoginInProgress.
        if (listener == null) {
            LoggerImpl.e(TAG, "[$fApiName] AuthLoginListener is null")
            return
        }

        // Updating is allowed only while the current login type is SELECT. Any other type is
        // reported as INVALID_SESSION with AuthInvalidParamLoginType.
        if (loginType != LoginType.SELECT) {
            val msg = "[$fApiName] LoginType is not SELECT. current is $loginType"
            LoggerImpl.w(TAG, msg)
            onLoginFinish(
                ResultAPI(INVALID_SESSION, AuthInvalidParamLoginType, msg),
                Auth.LoginType.ACCOUNT,
                null,
                null,
                fApiName,
                listener
            )
            return
        }

        AuthNetwork.LoginCenter.update(select).requestAsyncDefault(RequestUpdateLambda(fApiName, listener))
    }

    /**
     * 현재 서비스가 점검 중인지, 현재 점검 팝업이 표시되고 있는지 검사 후 리스너를 통해 결과 전달합니다.
     *
     * @param isShow 점검중인 경우 팝업을 띄울지 여부
     * @param authMaintenanceListener 점검여부 조회 후 리스너
     */
    fun checkMaintenance(isShow: Boolean, authMaintenanceListener: AuthMaintenanceListener) {
        LoggerImpl.i(TAG, "checkMaintenance")

        // No initialization check is made. The notice request runs directly, and isShow is
        // forwarded to the callback.
        val fName = LoggerImpl.getCallMethodName(2)

        AuthNetwork.ActiveUser.getNotice()
            .requestAsyncDefault(MaintenanceCheckCallback(isShow, fName, authMaintenanceListener))
    }

    /**
     * 권한 요청이 필요한 국가인지 검사 후 권한 요청 또는 화이트리스트 도메인 요청을 진행합니다.
     *
     * @param initListener 다른 동작 들과 순서 처리를 위한 내부용 리스너
     */
    fun checkPermission(initListener: AuthInitListener?) {
        // Only these countries go through the runtime-permission step. The configured code is
        // uppercased with Locale.US, so "kr" matches "KR".
        val availableCountries = listOf("KR", "CN", "TW", "HK", "MO")
        val isAvailableCountry = availableCountries.contains(Configuration.hiveCountry.uppercase(Locale.US))

        LoggerImpl.v(AuthV4.TAG, "[initialize 1. Android 6.0 permission check] availableCountry: $isAvailableCountry")

        if (isAvailableCountry) {
            LoggerImpl.i(TAG, "[initialize 1. Android 6.0 permission check]")

            // CheckPermission is a shared object that requestHivePermission also gives a listener
            // to. The listener installed here belongs to this init path.
            val permCheck = CheckPermission
            permCheck.setListener(AuthCheckPermissionListener(initListener))

            // The permission explanation is shown only if permissions were not already checked,
            // view data was not already requested, and the permission view is enabled. Otherwise
            // the request runs without the explanation.
            if (!permCheck.isChecked() && !PermissionImpl.hasCalledRequestPermissionViewData()
                && ConfigurationImpl.hivePermissionViewOn
            ) {
                LoggerImpl.i(AuthV4.TAG, "[Setup 2. Android 6.0 permission check]")
                permCheck.requestPermission(com.galvivo.Configuration.context)
            } else {
                permCheck.requestPermissionWithoutPermissionDescription(com.galvivo.Configuration.context)
            }
        } else {
            LoggerImpl.i(TAG, "[initialize 1. Android 6.0 permission check ...PASS]")
            // Countries outside the list skip straight to the whitelist-domain request.
            // AuthCheckPermissionFinish then continues with initListener.
            requestGetWhitelistDomain(AuthCheckPermissionFinish(initListener))
        }
    }

    /**
     * 권한 팝업이 표시되어야 할 때, 팝업 관련 데이터를 요청합니다.
     *
     * @param listener 권한 팝업 표시 정보 요청된 데이터 수신 후 리스너
     *
     */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {

        // The caller's name is captured here so that RequestPermissionViewDataListener can label
        // the result log.
        val fName = LoggerImpl.getCallMethodName(2)

        PermissionImpl.requestPermissionViewData(
            RequestPermissionViewDataListener(fName, listener)
        )
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * 권한 요청 결과를 전달받습니다.
     *
     * @param activity 결과를 받은 액티비티
     * @param requestCode 권한 요청팝업의 요청코드
     * @param permissions 권한에 대한 식별자
     * @param grantResults 권한 허용에 대한 결과값 (0 : 허용, 0 이외의 값 : 거부)
     *
     */
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
    }

    fun onStart(activity: Activity) {
        // Activity visibility is forwarded to AuthVerifier, which onAgreementUIFinish relies on
        // for the next step.
        AuthVerifier.onActivityStarted()
    }

    fun onStop(activity: Activity) {
        AuthVerifier.onActivityStoped()
    }

    /**
     * Hive SDK 초기화
     *
     * @param initializeListener 초기화 완료 후 리스너
     * @param engagementListener 초기화 이후 앱 강제 종료, 어테스트 수신 처리 리스너
     * @param initListener 다른 동작 들과 순서 처리를 위한 내부용 리스너
     */
    fun initialize(
        initializeListener: AuthInitializeListener?,
        engagementListener: EngagementListener?,
        initListener: AuthInitListener?
    ) {
        // Once AuthV4Impl reports setup done, the caller receives NOT_SUPPORTED on the main thread
        // and nothing is re-initialized.
        if (AuthV4Impl.isSetup) {
            Handler(Looper.getMainLooper()).post(AuthInitAlreadySetup(initializeListener))
            return
        }

        // A concurrent call is answered with AuthInitInProgress on the main thread while the first
        // call keeps running.
        if (isInProgressInitialize) {
            Handler(Looper.getMainLooper()).post(AuthInitInProgress(initializeListener))
            return
        }

        isInProgressInitialize = true

        val fName = LoggerImpl.getCallMethodName(2)
        // The buffer first holds the version banner. It is cleared and reused later for the
        // advertising-ID banner.
        var msg = StringBuffer()
        msg.append("\n=== SDK Version ===\n")
        msg.append("HIVE SDK=")
        msg.append(com.galvivo.Configuration.hiveSDKVersion)
        val refSDKVersion = com.galvivo.Configuration.referenceSDKVersion
        // The reference SDK version line is appended only when it is non-empty.
        if (refSDKVersion.length > 0) {
            msg.append("\n")
            msg.append(refSDKVersion)
        }

        msg.append("\n=== SDK Version ===\n")
        msg.append("\n\n")
        LoggerImpl.i("HIVE", msg.toString())

        // The engagement listener is registered before the configuration parse, so it stays set
        // even when the parse fails.
        PromotionImpl.setEngagementListener(engagementListener)

        val isXmlLoaded = ConfigurationImpl.parseXmlConfigurationFile()

        // When no Facebook permissions are configured, the default is "user_friends". This runs
        // whether or not the XML loaded.
        if (com.galvivo.Configuration.facebookPermissions == null) {
            val permission = ArrayList<String>()
            permission.add("user_friends")
            setFacebookPermission(permission)
        }

        if (isXmlLoaded) {
            LoggerImpl.v(msg.toString())

            // A null advertising ID is logged as an explanatory message instead of failing.
            val advertisingId = com.galvivo.base.Android.getAdvertisingId()
            msg.setLength(0)
            msg.append("\n=== Advertising ID in initialize ===\n")
            msg.append(
                advertisingId
                    ?: "It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()"
            )
            msg.append("\n=== Advertising ID ===\n\n")
            LoggerImpl.v(msg.toString())

            com.galvivo.base.Android.isEmulator()

            RemoteLoggerV2.discardStackedLog()

            // Storage permission is enabled only when the SDWRITE entry is a Boolean true. Missing
            // or non-Boolean values leave it off.
            val storagePermission = com.galvivo.Configuration.permissions
                .get(com.galvivo.Configuration.HIVEPermissionType.SDWRITE)

            if (storagePermission is Boolean && storagePermission == true) {
                CheckPermission.setEnableRequestStoragePermission()
            }

            // This wrapper sets the initialized state, logs the result and forwards it to the
            // caller's listener. It is used once: onInitializeFinish and onInitializeFail null it
            // out on the main thread after calling it.
            AuthImpl.internalAuthInitializeListener = AuthImplInitializeListener(fName, initializeListener)

            LoggerImpl.i(
                TAG,
                String.format("[API_CALL] ===  %s() ===\nlistener = %s", "Auth.initialize()", initializeListener)
            )

            // The country-code request continues initialization asynchronously. The emulator
            // logging below runs on the calling thread after that request has been issued.
            Protocol(ProtocolRequestFactory())
                .requestAsyncDefault(AuthCountryCodeCallback(initListener))

            // Emulator logging
            var detectedEmulator = Property.INSTANCE.getValue("EmulatorDetector", "")
            var causeEmulator = Property.INSTANCE.getValue("EmulatorCause", "")

            val context = HiveActivity.getRecentActivity()
            val detector = EmulatorDetector(context)

            var detectedResult: EmulatorDetector.Emulator? = null

            try {
                detectedResult = detector.checkEmulator()

                // The detected-emulator runnable goes to the main thread only when logging is
                // enabled.
                if (detectedResult != null && com.galvivo.Configuration.useLog) {
                    com.galvivo.base.Android.runOnMainThread(EmulatorDetectedRunnable(context, detectedResult))
                }

                if (detectedEmulator.isEmpty() && detectedResult != null) {
                    detectedEmulator = detectedResult.emulatorName
                    causeEmulator = detectedResult.cause

                    Property.INSTANCE.setValue("EmulatorDetector", detectedEmulator)
                    Property.INSTANCE.setValue("EmulatorCause", causeEmulator)

                    AnalyticsImpl.sendClientEmulatorBaseDataLog(detectedEmulator, causeEmulator)
                } else if (detectedEmulator.isNotEmpty() && detectedResult == null) {
                    causeEmulator = ""

                    // 삭제는 하지 않고 공백으로 채움.
                    Property.INSTANCE.setValue("EmulatorCause", causeEmulator)

                    AnalyticsImpl.sendClientEmulatorBaseDataLog(detectedEmulator, causeEmulator)
                    Property.INSTANCE.setValue("EmulatorDetector", detectedEmulator)
                } else if (detectedEmulator.isNotEmpty() && detectedResult != null) {
                    if (detectedEmulator == detectedResult.emulatorName) {
                        if (causeEmulator != detectedResult.cause) {
                            causeEmulator = detectedResult.cause

                            Property.INSTANCE.setValue("EmulatorCause", causeEmulator)

                            AnalyticsImpl.sendClientEmulatorBaseDataLog(
                                detectedEmulator,
                                causeEmulator
                            )
                        }
                    } else {
                        detectedEmulator = detectedResult.emulatorName
                        causeEmulator = detectedResult.cause

                        Property.INSTANCE.setValue("EmulatorDetector", detectedEmulator)
                        Property.INSTANCE.setValue("EmulatorCause", causeEmulator)

                        AnalyticsImpl.sendClientEmulatorBaseDataLog(
                            detectedEmulator,
                            causeEmulator
                        )
                    }
                }
            } catch (e: Exception) {
                // Detection errors are only printed. They never change the outcome of
                // initialization.
                e.printStackTrace()
            }
        } else {
            // The in-progress flag is cleared so that initialize can be called again. The caller
            // gets AuthInitInvalidConfig on the main thread.
            isInProgressInitialize = false
            Handler(Looper.getMainLooper()).post(AuthInitInvalidConfig(initializeListener))
        }
    }

    /**
     v1 initializeV1.
     *
     * @param currentZone 서버 존
     * @param initializeListener 초기화 완료 후 리스너
     * @param engagementListener 초기화 이후 앱 강제 종료, 어테스트 수신 처리 리스너
     */
    fun initializeV1(
        currentZone: ZoneType,
        initializeListener: AuthInitializeListener?,
        engagementListener: EngagementListener?
    ) {
        // The zone is set and v1 property data is migrated before initialize runs. Both happen
        // even if initialize then returns early as already set up or in progress.
        LoggerImpl.i(TAG, "initializeV1, server state set")
        ConfigurationImpl.zone = currentZone
        ConfigurationImpl.migrateSdkv1PropData()

        initialize(initializeListener, engagementListener, InitializeV1Callback())
    }

    /**
     * v4 initialize.
     *
     * @param initializeListener 초기화 완료 후 리스너
     * @param engagementListener 초기화 이후 앱 강제 종료, 어테스트 수신 처리 리스너
     */
    fun initializeV4(
        initializeListener: AuthInitializeListener?,
        engagementListener: EngagementListener?
    ) {
        // The same initialization flow, with the v4 step callback in place of the v1 one.
        initialize(initializeListener, engagementListener, InitializeV4Callback())
    }


    /**
     * v1 초기화 완료 처리.
     */
    fun onInitializeFinishV1(authInitResult: AuthInitResult) {
        // Promotion and push are initialized only when a DID is present. Push uses the configured
        // sender ID list, and loginType is left unchanged.
        authInitResult.let {

            val did = it.did

            if (did != null) {
                PromotionImpl.initialize()

                val v4account = AuthV4Impl.accountV4
                v4account.vidType = "v1"
                v4account.did = authInitResult.did
                PushImpl.initialize(PushImpl.senderIDsList, v4account)
            }

            // "initSDK" is recorded as "v1" whether or not a DID was present, and the finish
            // result is then posted.
            Property.INSTANCE.setValue("initSDK", "v1")
            onInitializeFinish(ResultAPI(), authInitResult)
        }
    }

    /**
     * 셀렉션 페이지 사용하기 위한 전제 조건
     */
    fun selectionSessionCheck(): Boolean {
        // Returns true only when all four values are non-blank: guest vid, guest session key, UID
        // and UID session token.
        val guestVID = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
        val uid = Property.INSTANCE.getValue(SocialKeys.UID)
        val uidSessionKey = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN)

        return !(guestVID.isNullOrBlank() || guestSessionKey.isNullOrBlank() || uid.isNullOrBlank() || uidSessionKey.isNullOrBlank())
    }

    /**
     * 긴급 모드 전환 처리
     */
    fun setEmergencyMode(): Boolean {

        // Builds an account from stored data alone, without any server call.
        val did = Property.INSTANCE.getValue(AuthKeys.DID)

        val guestVID = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
        val guestSessKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

        val accountVID = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
        val accountSessKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)

        // The vid and the session are each chosen independently, account first. With account vid
        // "a", no account session and guest session "g", the result is Account("a", null, did,
        // "g").
        var vid = if (accountVID.isNullOrBlank()) {
            if (guestVID.isNullOrBlank()) null else guestVID
        } else {
            accountVID
            /*순서가 중요함*/
        }

        var sessionKey = if (accountSessKey.isNullOrBlank()) {
            if (guestSessKey.isNullOrBlank()) null else guestSessKey
        } else {
            accountSessKey
            /*순서가 중요함*/
        }

        // Without both a vid and a session key nothing changes, and the method returns false.
        if (vid.isNullOrBlank() || sessionKey.isNullOrBlank()) {
            return false
        }

        setCurrentAccount(Account(vid, null, did, sessionKey))
        isEmergencyMode = true

        onEmergencyMode()

        return true
    }

    private fun onEmergencyMode() {
        // The emergency account's vid becomes the analytics user ID.
        currentAccount?.vid?.let { vid ->
            AnalyticsImpl.setCustomUserId(vid)
        }
    }

    /**
     * 외부 저장소 권한 요청을 활성화합니다.
     */
    fun setEnableRequestStoragePermission() {
        LoggerImpl.i(Auth.TAG, "AuthImpl setEnableRequestStoragePermission")
        CheckPermission.setEnableRequestStoragePermission()
    }

    /**
     * 공지 팝업 노출 여부
     */
    fun setShowNotice(isShow: Boolean) {
        showsNoticePopup = isShow
    }

    fun setShowsNoticePopup(showsPopup: Boolean) {
        showsNoticePopup = showsPopup
    }

    /**
     * 로그인한 vid로 약관 동의 로그를 전송합니다.
     *
     * @param vid 현재 로그인한 vid
     */
    fun sendAgreementLogWithVid(vid: String) {
        // The log is sent only when three things hold: the server showed the terms, scheme data is
        // stored (null fails, blank passes), and this vid has not yet been recorded for the
        // current country version.
        if (agreementShowValue != 0) {
            if (Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA) != null) {
                if (isNeedToSendLogWithVid(vid)) {
                    // This method does not add the vid to the stored list. setAgreementVidInfo
                    // does that separately.
                    loginedVid = vid

                    AuthNetwork.ActiveUser.agreement().requestAsyncDefault(SendAgreementLogWithVidLambda)
                }
            }
        }
    }

    /**
     * 권한 안내 팝업 표시 여부를 설정합니다.
     */
    fun setPermissionViewState(state: Boolean) {
        // Read by checkPermission to decide whether the explanation view is shown.
        ConfigurationImpl.hivePermissionViewOn = state
    }

    /**
     * Facebook API 사용시 필요한 Permission 값을 설정 및 변경합니다.
     */
    fun setFacebookPermission(facebookPermissions: List<String>?) {
        // A null list is ignored, and the current Facebook permissions stay in place.
        if (facebookPermissions != null) {
            SocialFacebookImpl.getInstance().setPermissions(facebookPermissions)
        }
    }

    /**
     * 하이브에서 사용하는 최소한의 권한 요청에 대한 초기화 작업을 수행합니다.
     */
    internal fun requestHivePermission(useExternalStoragePermission: Boolean, listener: CheckPermission.RequestHivePermissionListener) {
        val permCheck = CheckPermission
        // The result is routed to the caller's RequestHivePermissionListener. The request always
        // runs without the explanation view.
        permCheck.setListener(RequestHivePermissionCheck(listener))

        permCheck.requestPermissionWithoutPermissionDescription(com.galvivo.Configuration.context)
    }


    /**
     * 계약이 완료되어있는지 여부 검사합니다.
     *
     * @return 동의 했음(true), 안했음(false)
     */
    private fun isCheckedAgreement(): Boolean {
        LoggerImpl.d(TAG, "isCheckedAgreement")

        val checkedAgree = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_PRIVACY_STATE)

        if (checkedAgree != null) {
            // Only the exact completed marker counts. Any other stored value, or none, means the
            // agreement has not been completed.
            if (checkedAgree == AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED) {
                LoggerImpl.d(TAG, "user already saw agreement (agreementSavedState)")
                return true
            }
        }

        return false
    }

    /**
     * 그다음 진행 모듈
     *
     * @param listener 다음 진행할 모듈이 끝났음을 알리기 위한 리스너
     */
    private fun executeModules(listener: AfterAgreementListener) {
        // 모듈 최소 진행 동작을 위한 agreement 저장상태
        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
        // The completed state is flushed to storage before the listener runs. The next step
        // therefore sees it even if the process stops during that step.
        Property.INSTANCE.writeProperties()

        listener.onFinish(ON_AGREEMENT_UI_FINISH_DO_PGS_LOGIN_PROC, true)
    }

    /**
     * 해당 국가의 약관 버전을 얻음
     *
     * @param countryCode 현재 국가 코드
     *
     * @return 해당 국가 약관 버전
     */
    private fun getAgreementVersionWithCountry(countryCode: String): Int {
        // Looks up countryCode exactly as given. With {"KR":{"version":8,"vid":[]}}, "KR" returns
        // 8. A missing entry or malformed JSON returns -1.
        var agreementVersion = -1
        val data = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        try {
            if (data != null) {
                val obj = JSONObject(data)
                if (obj.has(countryCode)) {
                    agreementVersion = obj.getJSONObject(countryCode).getInt("version")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return agreementVersion
    }

    /**
     * 현재 약관 버전에 한해 vid 가 로그를 전송한 것이 아닌 새로운 것인지 검사
     *
     * @param vid 현재 로그인한 vid
     */
    fun isNeedToSendLogWithVid(vid: String): Boolean {
        // Returns true only when the country entry exists and its vid array lacks this vid. With
        // {"KR":{"version":8,"vid":["100"]}}, "200" gives true and "100" gives false. A missing
        // country, missing data or a parse error gives false.
        val countryCode = ConfigurationImpl.hiveCountry?.uppercase()
        val localVidInfoJson = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        if (countryCode != null && localVidInfoJson != null && localVidInfoJson.isNotBlank()) {
            try {
                val vidArray = JSONObject(localVidInfoJson)
                    .getJSONObject(countryCode)
                    .getJSONArray("vid")
                val size = vidArray.length()
                if (size > 0) {
                    for (i in 0 until size) {
                        val vidInfo = vidArray.getString(i)
                        if (vidInfo == vid) {
                            return false
                        }
                    }
                }

                return true

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return false
    }

    /**
     * 현재 국가의 약관 정보에 vid를 추가하여 저장합니다.
     *
     * @param vid 현재 로그인한 vid
     */
    fun setAgreementVidInfo(vid: String) {
        // Appends the vid to the current country's array and persists the result. Nothing is
        // written when the country entry or its "vid" array is missing.
        val countryCode = ConfigurationImpl.hiveCountry?.uppercase()
        val localVidInfoJson = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)

        if (countryCode != null && localVidInfoJson != null && localVidInfoJson.isNotBlank()) {
            try {
                val obj = JSONObject(localVidInfoJson)
                val vidArray = obj.getJSONObject(countryCode).getJSONArray("vid")
                vidArray.put(vid)

                obj.getJSONObject(countryCode).put("vid", vidArray)

                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, obj.toString())
                Property.INSTANCE.writeProperties()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 국가별 약관 버전 정보를 생성하여 저장합니다. 예) { "KR": { "version": 8, "vid": [] } }
     *
     * @param jsonInfo 다른 국가의 약관 버전 JSONObject
     * @param agreementVersion 서버 version 정보
     * @param countryCode 서버 국가 코드
     */
    private fun createAgreementCountryVersionInfo(jsonInfo: JSONObject?, agreementVersion: Int, countryCode: String): Boolean {
        // Replaces this country's entry with the given version and an empty vid list, keeps all
        // other countries, and writes the result. Returns false only if the JSON work throws.
        var value: JSONObject? = jsonInfo

        try {
            if (value == null) {
                value = JSONObject()
            }

            val obj = JSONObject()
            obj.put("version", agreementVersion)
            obj.put("vid", JSONArray())

            value.put(countryCode, obj)

            Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, value.toString())
            Property.INSTANCE.writeProperties()

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * 서버 정보를 통해 얻은 자신의 국가 정보를 활용하여 local data에 저장
     *
     * @param countryCode 서버 약관 정보 국가 코드
     * @param agreementVersion 서버 약관 정보 버전
     */
    fun setAgreementCountryAndVersionInfo(countryCode: String, agreementVersion: Int) {
        val value = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID)
        // Country codes are stored uppercased, so "kr" and "KR" refer to the same entry.
        val code = countryCode.uppercase()

        var result: Boolean

        if (value != null) {
            try {
                val jsonInfo: JSONObject? = JSONObject(value)
                val targetJsonInfo = jsonInfo?.optJSONObject(code)

                if (targetJsonInfo != null) {
                    val originVersion = targetJsonInfo.getInt("version")

                    // Versions only move forward. KR 8 with vids ["100"] becomes
                    // {"version":9,"vid":[]} for version 9, so every vid is logged again. Versions
                    // 8 or 7 leave it unchanged.
                    if (agreementVersion > originVersion) {
                        targetJsonInfo.remove("version")
                        targetJsonInfo.put("version", agreementVersion)

                        if (targetJsonInfo.has("vid")) {
                            targetJsonInfo.remove("vid")
                        }

                        targetJsonInfo.put("vid", JSONArray())

                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, jsonInfo.toString())
                        Property.INSTANCE.writeProperties()
                    }
                } else {
                    // A country missing from otherwise valid JSON gets a fresh entry added next to
                    // the existing countries.
                    result = createAgreementCountryVersionInfo(jsonInfo, agreementVersion, code)
                    LoggerImpl.d(
                        TAG,
                        "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(1) ${if (result) "success" else "failed"}"
                    )
                }
            } catch (e: Exception) {
                // A stored value that is not JSON, or an entry without "version", ends up here.
                // Nothing is written.
                e.printStackTrace()
            }

        } else {
            result = createAgreementCountryVersionInfo(null, agreementVersion, code)
            LoggerImpl.d(
                TAG,
                "setAgreementCountryAndVersionInfo, createAgreementCountryVersionInfo(2) ${if (result) "success" else "failed"}"
            )
        }
    }

    fun convertJsonToMap(jsonData: JSONObject): Map<String, Any> {
        // Copies top-level keys in the order keys() yields them. Nested objects and arrays stay as
        // JSON types, and a read-only copy is returned.
        val map = LinkedHashMap<String, Any>()
        val iteratorJsonData = jsonData.keys()

        while (iteratorJsonData.hasNext()) {
            val key = iteratorJsonData.next()
            map[key] = jsonData.opt(key)
        }

        return map.toMap()
    }

    /**
     * 피망 계정 정보 유무에 따라 Hive 로고와 함께 URL을 로드할지 여부를 반환합니다.
     */
    fun shouldLoadUrlWithHiveLogo(): Boolean {
        // Returns true when neither a PEPPERMINT nor a guest PEPPERMINT UID is stored. For
        // example, a stored guest UID alone with no current session returns false.
        if (Property.INSTANCE.getValue(SocialKeys.PEPPERMINT).isNullOrEmpty()
            && Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST_UID).isNullOrEmpty()
        ) {
            return true
        }

        // Also returns true when the in-memory UID and session are both set and a PEPPERMINT value
        // is stored.
        if (peppermintCurrentUid.isNotEmpty() && peppermintCurrentSession.isNotEmpty()
            && !Property.INSTANCE.getValue(SocialKeys.PEPPERMINT).isNullOrEmpty()
        ) {
            return true
        }

        return false
    }

    fun showAdultConfirm(listener: AuthAdultConfirmListener?) {

        val fName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[showAdultConfirm] AuthAdultConfirmListener is null")
            return
        }

        // Unlike login, the not-initialized result is delivered directly on the calling thread. No
        // in-progress guard is applied.
        if (!isInitialize) {
            LoggerImpl.w(TAG, "[showAdultConfirm] need initialize first")
            val result = ResultAPI(
                NEED_INITIALIZE,
                AuthNotInitialized,
                "[showAdultConfirm] need initialize first"
            )
            LoggerImpl.apiCallbackLog(TAG, fName, result.toString())
            listener.onAuthAdultConfirm(result)
            return
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)

        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            intent,
            AdultConfirmLifecycle(fName, listener)
        )
    }

    fun showTerms(listener: AuthShowTermsListener?) {
        // Uses the stored review URL, which may be null.
        showTerms(Property.INSTANCE.getValue(AuthKeys.AGREEMENT_REVIEW_URL), listener)
    }

    fun showTerms(url: String?, listener: AuthShowTermsListener?) {

        val fName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[showTerms] AuthShowTermsListener is null")
            return
        }

        if (!isInitialize) {
            LoggerImpl.w(TAG, "[showTerms] need initialize first")
            val result = ResultAPI(
                NEED_INITIALIZE,
                AuthNotInitialized,
                "[showTerms] need initialize first"
            )
            LoggerImpl.apiCallbackLog(TAG, fName, result.toString())
            listener.onAuthShowTerms(result)
            return
        }

        // A second call while the terms UI is open is answered directly with AuthCanceled and no
        // callback log.
        if (isInProgressTerms) {
            LoggerImpl.w(TAG, "[showTerms] is in progress.")
            listener.onAuthShowTerms(
                ResultAPI(
                    IN_PROGRESS,
                    ResultAPI.Code.AuthCanceled,
                    "[showTerms] is in progress."
                )
            )
            return
        }

        // Set before the launch. TermsLifecycleCallback receives the URL, the API name and the
        // listener.
        isInProgressTerms = true

        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            TermsLifecycleCallback(url, fName, listener)
        )
    }

    fun requestUserPermissions(permission: List<String>, listener: PlatformHelper.RequestUserPermissionsListener) {
        // Delegates directly to PlatformHelperImpl, with no initialization check.
        PlatformHelperImpl.requestUserPermissions(permission, listener)
    }

    fun sendFunnelsLogs(funnelTrack: String, optionTag: String?) {
        // Forwards to the analytics funnel log with an optional tag.
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    // ========================================================================
    // external response callback
    // ========================================================================

    private fun onInitializeFail(resultAPI: ResultAPI) {
        // The listener is cleared in the same main-thread block right after it runs. A later
        // finish or fail therefore finds no listener.
        Handler(Looper.getMainLooper()).post {
            InitializeFailRunnable(resultAPI).run()
            internalAuthInitializeListener = null
        }
    }

    internal fun onInitializeFinish(result: ResultAPI, initResult: AuthInitResult?) {
        Handler(Looper.getMainLooper()).post {
            InitializeFinishRunnable(result, initResult).run()
            internalAuthInitializeListener = null
        }
    }

    internal fun onInitializeFinish(authInitResult: AuthInitResult, cachedVid: String?) {
        // loginType is taken from the init result here, and that value later drives
        // requestUpdate's SELECT check.
        loginType = authInitResult.loginType

        PromotionImpl.initialize()

        val v4account = AuthV4Impl.accountV4
        // The cached vid overwrites the v4 account's vid only when it is non-blank. The DID is
        // always overwritten, even with null.
        if (!cachedVid.isNullOrBlank()) {
            v4account.vid = cachedVid
        }

        v4account.vidType = "v1"
        v4account.did = authInitResult.did
        PushImpl.initialize(null, v4account)

        onInitializeFinish(ResultAPI(), authInitResult)
    }

    fun onLoginFail(
        result: ResultAPI,
        loginType: LoginType?,
        fApiName: String,
        listener: AuthLoginListener?
    ) {
        // Only logs and posts. isLoginInProgress and the account state are left unchanged here.
        LoggerImpl.w(TAG, "[AuthImpl] onLoginFail : $result")

        Handler(Looper.getMainLooper()).post(LoginFailRunnable(fApiName, result, listener, loginType))
    }

    fun onLoginFinish(
        result: ResultAPI,
        loginType: LoginType?,
        currentAccount: Account?,
        usedAccount: Account?,
        fApiName: String,
        listener: AuthLoginListener?
    ) {
        LoggerImpl.w(TAG, "[AuthImpl] onLoginFinish : $result")

        // Side effects run only for a success that has an account. The account object itself is
        // updated in place (vidType "v1", UID session or "") before it is passed to the listener.
        if (result.isSuccess && currentAccount != null) {
            currentAccount.vidType = "v1"
            currentAccount.uidSession = Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN, "")

            HiveLifecycle.onSignIn(currentAccount)
            PushImpl.onLogin()

            PromotionImpl.setLoggedIn(true)
            PromotionImpl.requestNavigation()

            // The agreement log, the analytics user ID and the login funnel need a non-null vid.
            // Without one they are skipped.
            currentAccount.vid?.let { vid ->
                sendAgreementLogWithVid(vid)
                AnalyticsImpl.setCustomUserId(vid)
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
            }

            AnalyticsImpl.activateConCurrentUserLog()
        }

        // The listener is posted on every outcome, including failures and a null account.
        Handler(Looper.getMainLooper()).post(
            LoginFinishRunnable(fApiName, result, listener, loginType, currentAccount, usedAccount)
        )
    }

    fun onLogoutFinish(result: ResultAPI, fApiName: String, listener: AuthLogoutListener?) {
        // Push, promotion, analytics and lifecycle state are cleared only on a successful logout.
        // The listener is posted either way.
        if (result.isSuccess) {
            PushImpl.onLogout()
            PromotionImpl.setLoggedIn(false)
            AnalyticsImpl.setCustomUserId("")
            AnalyticsImpl.deactivateConcurrentUserLog()
            HiveLifecycle.onSignOut()
        }

        Handler(Looper.getMainLooper()).post(LogoutFinishRunnable(fApiName, result, listener))
    }

    // ========================================================================
    // callback
    // ========================================================================

    interface PreLoginListener {
        /**
         * jsonData carries vid, uid, platform, loginType, guestSession and authSession, as built
         * in processLoginTypeForV1.
         */
        fun onPreLoginFinish(resultApi: ResultAPI, jsonData: JSONObject?)
    }

    interface AfterAgreementListener {

        /**
         * resultCode is one of the ON_AGREEMENT_UI_FINISH_* values.
         */
        fun onFinish(resultCode: Int, isAgreementSuccess: Boolean)
    }

    interface AgreementUIFinishListener {

        fun onFinish(resultCode: Int)
    }

    interface GetAgreementListener {

        fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreementResponse)
    }

    interface ProcessAgreementListener {

        /**
         * resultCode is one of the PROCESS_AGREEMENT_* values. isOptIn is true on the SMS path,
         * the no-popup path and the no-saved-version path.
         */
        fun onFinish(resultCode: Int, responseGetAgreementData: GetAgreementResponse, isOptIn: Boolean)
    }

    interface AuthInitListener {

        fun onFinish(resultCode: Int)
    }

    interface UserAgreeListener {

        fun onUserAgreeResult(callbackMsg: Int)
    }

    /**
     * Maintenance info with an extra HTML message and a dialog type. The type defaults to DEFAULT.
     */
    class AuthMaintenanceInfoInternal : AuthMaintenanceInfo {
        var dialogType: AuthMaintenanceDialogType = AuthMaintenanceDialogType.DEFAULT
        var htmlMessage = ""

        constructor(
            title: String,
            message: String,
            htmlMessage: String,
            button: String,
            action: Auth.AuthMaintenanceActionType,
            url: String,
            remainingTime: Int,
            customerButton: String,
            customerLink: String
        ) : super(
            title,
            message,
            button,
            action,
            url,
            remainingTime,
            customerButton,
            customerLink
        ) {

            // Creating the object through this HTML-message constructor always marks it BLACKLIST.
            this.htmlMessage = htmlMessage
            this.dialogType = AuthMaintenanceDialogType.BLACKLIST
        }

        enum class AuthMaintenanceDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1);

            /**
             * Example: BLACKLIST yields "1".
             */
            val stringValue: String
                get() {
                    return value.toString()
                }

            companion object {
                /**
                 * Only 0 and 1 are mapped. Every other value, including -1 for UNDEFINED, returns
                 * null.
                 */
                fun findValue(value: Int): AuthMaintenanceDialogType? {
                    return when (value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }
    }
}
