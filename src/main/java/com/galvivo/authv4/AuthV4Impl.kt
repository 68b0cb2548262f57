/*
 * Implements the AuthV4 API as one process-wide object that keeps the signed-in PlayerInfo in
 * memory and in Property under PLAYER_INFO_SERIALIZE. Setup fires two provision requests and
 * returns at once. The later stages, labelled step 1 to 12 in the logs, are the internal methods
 * below: permission check, whitelist, agreement, maintenance, integration and IDP list, ending in
 * onSetupFinish or onSetupFail. The sign, connect, profile and screen calls require isSetup, which
 * only onSetupFinish sets, on the main thread. Sign-related calls check and set isInProgressSign
 * so a second one gets IN_PROGRESS, and results are mostly posted to listeners through
 * mainLooperHandler.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.view.View
import com.facebook.FacebookSdk
import com.prilerex.hiveprotocol.provision.GetAgreement
import com.prilerex.hiveprotocol.provision.Integration
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4ShowTermsListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.permission.CheckPermission
import com.galvivo.permission.PermissionCheckListener
import com.galvivo.permission.PermissionImpl
import com.galvivo.promotion.PromotionImpl
import com.galvivo.push.PushImpl
import com.galvivo.social.HiveGraph
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import hive.json.addBaseJson
import hive.json.putJsonField
import app.hive.RequestKey
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

object AuthV4Impl {
    /**
     * Account snapshot given to other modules. Besides the base fields it carries the session
     * value and a vidType of "v1", "v4" or null, telling which auth version filled it, as set by
     * the accountV4 getter below.
     */
    class AccountV4 : Auth.Account() {
        override var uidSession: String? = null
        override var vidType: String? = null
    }

    /**
     * Maintenance info that also carries an HTML message and a dialog type. The HTML message is
     * kept only here and is not passed to the superclass constructor.
     */
    class AuthV4MaintenanceInfoInternal(title: String, message: String, htmlMessage: String,
                                        button: String, action: AuthV4.AuthV4MaintenanceActionType, url: String,
                                        remainingTime: Int, startDate: String, endDate: String,
                                        customerButton: String, customerLink: String) :
            AuthV4MaintenanceInfo(title, message, button, action, url, remainingTime, startDate, endDate,
                                  customerButton, customerLink) {
        /**
         * Holds the constructor's htmlMessage once init runs; the empty default is visible only
         * during construction.
         */
        var htmlMessage: String = ""
        var dialogType = AuthV4MaintenanceDialogType.DEFAULT

        /**
         * Numeric dialog kinds with a string form of the number, so DEFAULT gives "0" and
         * BLACKLIST gives "1".
         */
        enum class AuthV4MaintenanceDialogType constructor(val value: Int) {
            UNDEFINED(-1), DEFAULT(0), BLACKLIST(1);

            val stringValue: String
                get() = value.toString()

            companion object {
                // Only 0 and 1 are mapped. -1 and every other number give null rather than
                // UNDEFINED, so callers must handle null themselves.
                fun findValue(value: Int): AuthV4MaintenanceDialogType? {
                    return when (value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }

        /**
         * Runs after the property initializers above, so these assignments win: htmlMessage takes
         * the constructor value, and dialogType ends as BLACKLIST for every instance, replacing
         * the DEFAULT initializer.
         */
        init {
            this.htmlMessage = htmlMessage
            dialogType = AuthV4MaintenanceDialogType.BLACKLIST
        }
    }

    /**
     * One agreement item from the provision response, handed to the agreement dialog as a
     * Parcelable. The parcel layout is ten values in a fixed order, with show written as an int 1
     * or 0 and VIEWMODE as its string value, so writeToParcel and readFromParcel must change
     * together.
     */
    class Agreement : DataModel, Parcelable {
        var did: String? = null
        var country: String? = null
        /**
         * Copied from the response's show flag; processAgreement keeps a shown item only when it
         * also has a non-blank url.
         */
        var show = false
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        /**
         * processAgreement stores -1 here when the response entry has no version.
         */
        var version = 0
        var reviewUrl: String? = null
        var scheme: String? = null

        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("Agreement : \n")
            sb.append("  did: ").append(did).append("\n")
            sb.append("  country: ").append(country).append("\n")
            sb.append("  show: ").append(show).append("\n")
            sb.append("  VIEWMODE: ").append(VIEWMODE).append("\n")
            sb.append("  type: ").append(type).append("\n")
            sb.append("  url: ").append(url).append("\n")
            sb.append("  groupCode: ").append(groupCode).append("\n")
            sb.append("  version: ").append(version).append("\n")
            sb.append("  reviewUrl: ").append(reviewUrl).append("\n")
            sb.append("  scheme: ").append(scheme).append("\n")
            return sb.toString()
        }

        /**
         * Used only by CREATOR when an Agreement comes back out of a Parcel.
         */
        constructor(`in`: Parcel) : super() {
            readFromParcel(`in`)
        }

        constructor(did: String?, country: String?, show: Boolean, VIEWMODE: ViewMode, type: String?, url: String?, groupCode: String?, version: Int, reviewUrl: String?, scheme: String?) : super() {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        /**
         * Reads in exactly the order writeToParcel writes. Swapping two reads would shift every
         * later field without any error. A VIEWMODE string that matches no ViewMode, or a null
         * one, comes back as a null VIEWMODE.
         */
        private fun readFromParcel(`in`: Parcel) {
            did = `in`.readString()
            country = `in`.readString()
            show = `in`.readInt() == 1
            VIEWMODE = ViewMode.getViewMode(`in`.readString())
            type = `in`.readString()
            url = `in`.readString()
            groupCode = `in`.readString()
            version = `in`.readInt()
            reviewUrl = `in`.readString()
            scheme = `in`.readString()
        }

        /**
         * View mode with its wire string. The companion maps each value string to its constant, so
         * getViewMode("require") gives REQUIRE, and an unknown or null key gives null.
         */
        enum class ViewMode constructor(val value: String) {
            REQUIRE("require"), OPTION("option");

            companion object {
                private val map = HashMap<String?, ViewMode>()

                init {
                    for (variable in values()) {
                        map[variable.value] = variable
                    }
                }

                fun getViewMode(key: String?): ViewMode? {
                    return map[key]
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order is the read order in readFromParcel. A new field must go in at the same
         * position in both, or older fields are read from the wrong slots.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        /**
         * The companion is named CREATOR so it shows up as the static CREATOR field that Parcel
         * reads when it rebuilds an Agreement.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(`in`: Parcel): Agreement {
                return Agreement(`in`)
            }

            override fun newArray(size: Int): Array<Agreement?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Provider types offered for sign-in. processSignInType reads it to set hasGoogleProvider and
     * to fail setup when it is empty and no saved player exists. getIdpList hands out this same
     * list object.
     */
    internal var idpList = ArrayList<ProviderType>()

    /**
     * Stored by setProviderChangedListener. checkProvider below reports to its own listener
     * argument, not to this field.
     */
    var checkProviderListener: AuthV4CheckProviderListener? = null
    /**
     * Forwarder for the caller's setup listener during the running setup. onSetupFinish and
     * onSetupFail call it on the main thread and then set it to null, so a second finish only logs
     * an error.
     */
    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null
    /**
     * The signed-in player in memory. The setter stores the value first and then pushes a fresh
     * accountV4 snapshot to HiveLifecycle, so every assignment, including the null from signOut or
     * memoryReset, refreshes the lifecycle's account.
     */
    var playerInfo: PlayerInfo? = null
        set(value) {
            field = value
            HiveLifecycle.setAccount(accountV4)
        }
    /**
     * Player reported as conflicting, stored by setRecentConflictPlayerInfo. selectConflict,
     * resolveConflict and showConflictSelection read it. The switch branch, resolveConflict and
     * memoryReset clear it.
     */
    internal var recentConflictPlayerInfo: PlayerInfo? = null

    /**
     * Completion flags for the IDP-list and agreement branches of setup. processSignInType goes on
     * only when both are true, and then resets them.
     */
    internal var isExecutedGetIDPList = false
    internal var isExecutedAgreement = false

    /**
     * True after a setup that found a valid saved player or after a successful sign-in. Cleared by
     * a successful sign-out and by memoryReset. Only this object can change it.
     */
    var isAutoSignIn = false
        private set
    /**
     * In this object it is written only inside the main-thread post of onSetupFinish, and gets the
     * success of that setup.
     */
    var isSetup = false

    /**
     * Re-entry guards. Setup, sign operations and the terms screen each refuse a second call with
     * IN_PROGRESS while their own flag is true.
     */
    internal var isInProgressSetup = false
    internal var isInProgressSign = false
    internal var isInProgressTerms = false
    /**
     * Listener callbacks are posted through this handler, so they run on the main thread whichever
     * network or worker thread finished the work.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())
    /**
     * Recomputed by processSignInType from idpList each time it gets past its flag check.
     */
    var hasGoogleProvider = false
        internal set
    val AUTHV4_AGREEMENT_REQUEST_CODE = 28947
    val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"

    /**
     * A null listener is logged and ignored, leaving any earlier listener in place.
     */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        if (listener == null) {
            LoggerImpl.e(TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }

        checkProviderListener = listener
    }

    /**
     * Builds a new AccountV4 on every read. With AuthV1 initialized it copies the v1 account.
     * Otherwise, once setup is done, it copies the in-memory v4 player. In every other case, and
     * when the chosen source has no player, all fields end null while vidType keeps "v1", "v4" or
     * null.
     */
    val accountV4: AccountV4
        get() {
            val account = AccountV4()
            // AuthV1 is checked first, so when AuthImpl reports initialized the v1 account is used
            // even if AuthV4 is also set up.
            if (AuthImpl.isInitialize) {
                account.vidType = "v1"
                val playerInfoV1 = AuthImpl.accountV1
                if (playerInfoV1 != null) {
                    account.vid = playerInfoV1.vid
                    account.accessToken = playerInfoV1.accessToken
                    account.uid = playerInfoV1.uid
                    account.did = playerInfoV1.did
                    account.uidSession = playerInfoV1.uidSession
                    return account
                }
            } else if (isSetup) {
                account.vidType = "v4"
                val playerV4 = playerInfo
                if (playerV4 != null) {
                    // A playerId of 0 counts as no player id, so vid becomes null instead of "0".
                    // An id of 1234 becomes "1234".
                    account.vid = if (playerV4.playerId == 0L) null else playerV4.playerId.toString()
                    account.accessToken = playerV4.playerToken
                    account.did = playerV4.did
                    // uid and its session come only from the HIVE provider entry. A player without
                    // that entry has a null uid.
                    val providerInfo = playerV4.providerInfoData[ProviderType.HIVE]
                    if (providerInfo != null) {
                        account.uid = providerInfo.providerUserId
                        account.uidSession = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                    }
                    // A blank provider user id becomes null and drops the session with it, so
                    // consumers see either both values or neither.
                    if (account.uid.isNullOrBlank()) {
                        account.uid = null
                        account.uidSession = null
                    }
                    return account
                }
            } else {
                account.vidType = null
            }

            // Reached when the chosen source had no player, or when neither auth version is ready.
            // It clears anything set above; only vidType survives.
            account.vid = null
            account.accessToken = null
            account.uid = null
            account.did = null
            account.uidSession = null
            return account
        }

    /**
     * Synchronized on the object, so the in-progress check and the flag set below cannot
     * interleave with another setup call or with the other synchronized methods.
     */
    @Synchronized
    fun setup(setupListener: AuthV4SetupListener?) {
        // An initialized AuthV1 blocks AuthV4 setup with AuthV4AlreadySetup, posted to the main
        // thread. A null listener is only logged, and isInProgressSetup is not touched on this
        // path.
        if (AuthImpl.isInitialize) {
            mainLooperHandler.post(Runnable {
                if (setupListener == null) {
                    LoggerImpl.e(TAG, "[setup] AuthV4SetupListener is null.")
                    return@Runnable
                }

                LoggerImpl.w(TAG, "[setup] AuthV1 already setup.")
                val apiResult = ResultAPI(ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4AlreadySetup,
                                          "[setup] AuthV4 already setup.")
                setupListener.onAuthV4Setup(apiResult, false, null, null)
            })
            return
        }

        // A second call while setup is running gets IN_PROGRESS. The flag is cleared on the main
        // thread when setup ends.
        if (isInProgressSetup) {
            mainLooperHandler.post(Runnable {
                if (setupListener == null) {
                    LoggerImpl.e(TAG, "[setup] AuthV4SetupListener is null.")
                    return@Runnable
                }

                LoggerImpl.w(TAG, "[setup] AuthV4 setup is already in progress.")
                val apiResult = ResultAPI(ResultAPI.Companion.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                                          "[setup] AuthV4 setup is already in progress.")
                setupListener.onAuthV4Setup(apiResult, false, null, null)
            })
            return
        }
        // Set before any work starts. It is cleared only inside main-thread posts: by the
        // configuration failure below, by onSetupFail or by onSetupFinish.
        isInProgressSetup = true

        val tag = "HIVE"
        val methodName = LoggerImpl.getCallMethodName(2)
        // Version banner, logged at info level here and again at verbose level once the
        // configuration file has parsed.
        val sbHiveCore: StringBuilder = StringBuilder()
        sbHiveCore.append("\n\n")
        sbHiveCore.append("=== HIVE Core Version ===\n")
        sbHiveCore.append("HIVE Core = ").append("15.2.1").append("\n")
        sbHiveCore.append("HIVE Protocol = ").append("15.2.1").append("\n")
        sbHiveCore.append("\n")
        sbHiveCore.append("=== SDK Version ===\n")
        sbHiveCore.append("\n")
        sbHiveCore.append("HIVE SDK = ").append(Configuration.hiveSDKVersion)

        val referenceSDKVersion = Configuration.referenceSDKVersion
        if (referenceSDKVersion.isNotEmpty()) {
            sbHiveCore.append("\n").append(referenceSDKVersion)
        }
        sbHiveCore.append("\n")

        LoggerImpl.i(tag, sbHiveCore.toString())

        // The configuration file must parse before anything else. On failure the flag is cleared
        // and the listener gets missingConfiguration on the main thread, and no provision request
        // is sent.
        ConfigurationImpl.parseXmlConfigurationFile().run {
            if (!this) {
                // Missing Configuration
                mainLooperHandler.post(Runnable {
                    isInProgressSetup = false
                    LoggerImpl.w(TAG, "The Configuration xml File is bad.")
                    val resultAPI: ResultAPI = ResultAPI.missingConfiguration()
                    setupListener?.onAuthV4Setup(resultAPI, false, null, null)
                })
                return
            }
        }

        LoggerImpl.v(sbHiveCore.toString())

        // Carries a saved under-13 age gate into ConfigurationImpl. Only a true value is copied,
        // so a saved false leaves the current setting alone.
        val savedAgeGateU13 = com.prilerex.hivecore.Configuration.ageGateU13
        if (savedAgeGateU13) {
            try {
                LoggerImpl.i(TAG, "Saved AgeGateU13 : $savedAgeGateU13")
                ConfigurationImpl.ageGateU13 = savedAgeGateU13
            } catch (e: Exception) {
            }
        }

        // log Advertising ID
        run {
            // Only logged; a null id is replaced by a message in the log text.
            val adId = Android.getAdvertisingId()
            val sb = StringBuilder()
            sb.append("\n=== Advertising ID in setup ===\n")
            sb.append(adId
                              ?: "It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
            sb.append("\n=== Advertising ID ===\n\n")
            LoggerImpl.v(sb.toString())
        }

        // emulator check
        Android.isEmulator()

        RemoteLoggerV2.remoteLoggingValidation(HiveActivity.getRecentActivity())

        // Storage permission requests are enabled only when the SDWRITE entry is true. Comparing
        // with true also covers a missing entry, which reads as null.
        if (true == Configuration.permissions[Configuration.HIVEPermissionType.SDWRITE]) {
            CheckPermission.setEnableRequestStoragePermission()
        }

        // Replaces any earlier forwarder. onSetupFinish or onSetupFail later calls this one and
        // clears it.
        internalAuthV4SetupListener = SetupResultForwarder(methodName, setupListener)

        LoggerImpl.i(TAG, String.format("[API_CALL] ===  %s() ===\nlistener = %s", "AuthV4.setup()", setupListener))

        // From here setup is asynchronous: these two requests start the chain, and setup returns
        // before either answers. The blocked-country request is sent even when the download check
        // skips step 1.
        requestProvisionDownload()
        requestProvisionBlockedCountry()

        // detect emulator and save properties if needed.
        val _saved_detected = Property.INSTANCE.getValue("EmulatorDetector", "")
        val _saved_detectCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val activity = HiveActivity.getRecentActivity()
        val detector = EmulatorDetector(activity)
        try {
            val detected = detector.checkEmulator()
            // The debug alert appears only when an emulator is detected and logging is on; it is
            // shown on the main thread over the recent activity.
            if (detected != null && Configuration.useLog) {
                Android.runOnMainThread(Runnable {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle("Detected!")
                        .setCancelable(false)
                        .setPositiveButton("OK") { _, _ -> }
                        .setMessage("Emulator : " + detected.emulatorName + "\n" + "Cause : " + detected.cause + "\n")
                    builder.show()
                })
            }

            // Compares this run with the saved values in four cases. A first detection saves and
            // reports name and cause. A saved emulator no longer detected reports the saved name
            // with an empty cause. The same name with a new cause reports the new cause. A
            // different name replaces both. Nothing saved and nothing detected sends nothing.
            if (_saved_detected.isEmpty() && detected != null) {
                val _emulator_name = detected.emulatorName
                val _emulator_cause = detected.cause
                Property.INSTANCE.setValue("EmulatorDetector", _emulator_name)
                Property.INSTANCE.setValue("EmulatorCause", _emulator_cause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(_emulator_name, _emulator_cause)
            } else if (_saved_detected.isNotEmpty() && detected == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(_saved_detected, "")
                Property.INSTANCE.setValue("EmulatorDetector", _saved_detected)
            } else if (_saved_detected.isNotEmpty() && detected != null) {
                // Same emulator as saved: a report goes out only when the cause changed, so
                // repeated identical results send nothing.
                if (_saved_detected == detected.emulatorName) {
                    if (_saved_detectCause != detected.cause) {
                        val _emulator_cause = detected.cause
                        Property.INSTANCE.setValue("EmulatorCause", _emulator_cause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(_saved_detected, _emulator_cause)
                    }
                } else {
                    val _emulator_name = detected.emulatorName
                    val _emulator_cause = detected.cause
                    Property.INSTANCE.setValue("EmulatorDetector", _emulator_name)
                    Property.INSTANCE.setValue("EmulatorCause", _emulator_cause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(_emulator_name, _emulator_cause)
                }
            }
        } catch (e: Exception) {
            // A detector failure is printed and setup goes on; this step has no effect on the
            // setup result.
            e.printStackTrace()
        }
    }

    /**
     * Step 1. The download provision request is sent only when AuthV4Verifier.checkDownload(true)
     * passes; otherwise no request is sent from here.
     */
    private fun requestProvisionDownload() {
        LoggerImpl.i(TAG, "[Setup 1. requestProvisionDownload]")

        if (AuthV4Verifier.checkDownload(true)) {
            val body = AuthV4Network.Provision.addDownload()
            body.requestAsyncDefault(RequestDownloadCallback)
        }
    }

    /**
     * Step 2-2. The runtime permission flow runs only when the configured country is KR, CN, TW,
     * HK or MO. For example "us" upper-cases to "US", is not in the list, and goes straight to the
     * whitelist request of step 3.
     */
    internal fun checkPermission() {
        LoggerImpl.i(TAG, "[Setup 2-2. Android permission check]")

        var availableCountry = true
        val checkCountries: List<String> = listOf("KR", "CN", "TW", "HK", "MO")

        // Upper-cased with Locale.US so the match does not depend on the device's own locale
        // rules.
        val pikciaCountry = com.prilerex.hivecore.Configuration.hiveCountry.uppercase(Locale.US)
        if (!checkCountries.contains(pikciaCountry))
            availableCountry = false

        LoggerImpl.v(TAG, "[Setup 2-2. Android 6.0 permission check] availableCountry: $availableCountry")
        if (!availableCountry) {
            LoggerImpl.i(TAG, "[Setup 2-2. Android 6.0 permission check ...PASS]")
            requestGetWhitelistDomain()
        } else {
            LoggerImpl.i(TAG, "[Setup 2-2. Android 6.0 permission check]")

            val checkPermission = CheckPermission
            // The listener is installed before either request below, so it is in place when the
            // permission result arrives.
            checkPermission.setListener(CheckPermissionListener())

            // The request with the description screen is used only on a first check with the
            // permission view on. A check done before, view data already requested, or the view
            // turned off all lead to the plain request.
            if (checkPermission.isChecked() || PermissionImpl.hasCalledRequestPermissionViewData() || !ConfigurationImpl.hivePermissionViewOn) {
                checkPermission.requestPermissionWithoutPermissionDescription(Configuration.context)
            } else {
                LoggerImpl.i(TAG, "[Setup 2-2. Android 6.0 permission check]")
                checkPermission.requestPermission(Configuration.context)
            }
        }
    }

    /**
     * Step 2-1, started by setup right after step 1.
     */
    private fun requestProvisionBlockedCountry() {
        LoggerImpl.i(TAG, "[Setup 2-1. provision/get-blocked-country 통신]")

        // Setup continues whether or not this request succeeded, unless a maintenance entry stops it.
        AuthV4Network.Provision.getBlockedCountry(RequestBlockedCountryCallback)
    }

    /**
     * Step 3. checkPermission calls it directly when the country skips the permission flow.
     */
    internal fun requestGetWhitelistDomain() {
        LoggerImpl.i(TAG, "[Setup 3. provision/get-whitelist-domain 통신]")

        AuthV4Network.Provision.getWhitelistDomain(RequestWhitelistDomainCallback)
    }

    /**
     * Step 9. onAgreementFinish calls it as its last action, whatever happened to the privacy
     * parsing.
     */
    private fun requestProvisionIntegration() {
        LoggerImpl.i(TAG, "[Setup 9. request Provision Integration]")

        AuthV4Network.Provision.integration(RequestIntegrationCallback)
    }

    /**
     * Step 11. It returns true as soon as the request is started; the outcome arrives later in
     * RequestGetIdpListCallback.
     */
    internal fun requestGetIDPList(): Boolean {
        LoggerImpl.i(TAG, "[Setup 11. request Get IDP List]")

        // A failed lookup still continues setup, keeping the provider list it had.
        AuthV4Network.idp(RequestGetIdpListCallback)
        return true
    }

    /**
     * Step 12. It runs only when both isExecutedGetIDPList and isExecutedAgreement are set. A call
     * that finds either flag false logs and returns, so the call made after both are set does the
     * work. Synchronized so the check and the reset happen as one step.
     */
    @Synchronized
    internal fun processSignInType() {
        LoggerImpl.i(TAG, "[Setup 12. processSignInType]")

        if (!isExecutedGetIDPList || !isExecutedAgreement) {
            LoggerImpl.w(
                TAG,
                "processSignInType - In Progress thread" + "\nisExecutedGetIDPList: " + isExecutedGetIDPList + "\nisExecutedAgreement: " + isExecutedAgreement
            )
            return
        }

        // Reset before going on, so a later setup must set both flags again before reaching
        // onSetupFinish.
        isExecutedGetIDPList = false
        isExecutedAgreement = false

        var apiResult = ResultAPI()
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        var isAutoSignIn = true

        // A missing or blank device id becomes a NETWORK error. The empty-IDP check below can
        // replace this result.
        if (did == null || did.isBlank())
            apiResult = ResultAPI(
                ResultAPI.Companion.NETWORK,
                ResultAPI.Code.AuthV4InvalidParamDid,
                "did is null"
                                 )

        // A saved player that fails to deserialize is wiped from storage and turns auto sign-in
        // off, so setup then reports isAutoSignIn false.
        val pi = PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        if (pi == null) {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
            isAutoSignIn = false
        }

        // Without a saved player the app must offer a provider, so an empty IDP list fails setup.
        // With a saved player an empty list leaves the result as it was: a valid device id and a
        // saved player report isAutoSignIn true even with no providers.
        if (!isAutoSignIn && idpList.isEmpty()) {
            apiResult = ResultAPI(ResultAPI.Companion.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData)
        }

        hasGoogleProvider = idpList.contains(ProviderType.GOOGLE)

        // The stored player is passed on only for the push account; it is not placed into
        // playerInfo here.
        onSetupFinish(apiResult, isAutoSignIn, did, idpList, pi)
    }

    /**
     * Used when no agreement dialog is shown. It rebuilds the array from the saved agreed data,
     * treating missing, blank or malformed JSON as an empty array, and then runs step 8.
     */
    private fun onAgreementFinish() {
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreementJsonArray: JSONArray
        if (agreedData == null || agreedData.isBlank())
            agreementJsonArray = JSONArray()
        else
            agreementJsonArray = try {
                JSONArray(agreedData)
            } catch (e: Exception) {
                JSONArray()
            }
        onAgreementFinish(agreementJsonArray)
    }

    /**
     * Step 8. It finds the saved terms agreement for the configured country, decodes the JSON in
     * its scheme URL, applies the under-13 age gate and the hardware-id privacy list, restores the
     * system UI, and starts step 9. Any failure in the parsing part is logged, and setup still
     * goes on to step 9.
     */
    private fun onAgreementFinish(agreementJsonArray: JSONArray) {
        LoggerImpl.i(TAG, "[Setup 8. save privacy list (age_gate_u13) & initialize 3rd party tracker]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.AGREEMENT_POPUP)

        val hiveCountry = ConfigurationImpl.hiveCountry
        var privacyListUrl: String? = null

        // terms 에 해당하는 privacy list 파싱을 위해 agreement scheme 추출.
        for (idx in 0 until agreementJsonArray.length()) {
            val agreementJson = agreementJsonArray.optJSONObject(idx) ?: continue
            // Only the first terms entry for the configured country counts. Entries for other
            // countries, or of other types, are skipped.
            if ("terms" == agreementJson.optString("type") && hiveCountry == agreementJson.optString("country")) {
                privacyListUrl = agreementJson.optString("scheme")
                break
            }
        }

        // agreement scheme 으로부터 privacy list 파싱
        if (privacyListUrl != null && !privacyListUrl.isBlank()) {
            try {
                val uri = Uri.parse(privacyListUrl)
                val encoded = uri.getQueryParameter("agreement")
                var jsonStr: String? = null
                if (encoded != null) {
                    val decoded = try {
                        // The scheme's agreement query parameter holds Base64 text. A decode error
                        // is printed and leaves jsonStr null, which the check below turns into the
                        // logged exception.
                        Base64.decode(encoded.toByteArray(Charsets.UTF_8), Base64.CRLF)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    if (decoded != null) {
                        jsonStr = String(decoded, Charsets.UTF_8)
                    }
                }
                if (jsonStr == null) throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty.")

                val mainJson = JSONObject(jsonStr)
                LoggerImpl.iL(TAG,
                              "[Setup 8-1. Agreement Scheme (" + hiveCountry + ") ] : " + "\n" + mainJson.toString(4) + "\n")
                LoggerImpl.iR(TAG,
                              "[Setup 8-1. Agreement Scheme (" + hiveCountry + ") ]")
                val itemJson = mainJson.optJSONObject("item")

                // Only an explicit 1 turns the age gate on. A 0, a missing key or a missing item
                // leaves the current value, so this step does not clear a gate set earlier.
                val ageGate13 = itemJson?.optInt("age_gate_u13")
                // AgeGate 13 Parsing
                if (ageGate13 != null && ageGate13 == 1) {
                    ConfigurationImpl.ageGateU13 = true
                }

                if (itemJson != null) {
                    // privacy_list is optional. Without it, hwIds keeps whatever values it already
                    // had.
                    val privacyListJson = itemJson.optJSONObject("privacy_list")
                    if (privacyListJson != null) {
                        // Save Privacy List, in JSON format
                        Android.hwIds.put(
                            Android.HW_IDS_ANDROID_ID,
                            privacyListJson.optBoolean(Android.HW_IDS_ANDROID_ID, false)
                                              )
                        // Each id flag is copied under its own key with false as the default, so
                        // an id the list does not mention is recorded as false.
                        Android.hwIds
                            .put(Android.HW_IDS_IMEI, privacyListJson.optBoolean(Android.HW_IDS_IMEI, false))
                        Android.hwIds.put(
                            Android.HW_IDS_ADVERTISING_ID,
                            privacyListJson.optBoolean(Android.HW_IDS_ADVERTISING_ID, false)
                                              )
                        Android.hwIds
                            .put(
                                Android.HW_IDS_IS_LIMIT_AD_TRACKING,
                                privacyListJson.optBoolean(Android.HW_IDS_IS_LIMIT_AD_TRACKING, false)
                                )
                        Android.hwIds
                            .put(
                                Android.HW_IDS_VENDOR_ID,
                                privacyListJson.optBoolean(Android.HW_IDS_VENDOR_ID, false)
                                )
                        Android.hwIds.put(
                            Android.HW_IDS_DEVICE_TOKEN,
                            privacyListJson.optBoolean(Android.HW_IDS_DEVICE_TOKEN, false)
                                              )
                        Android.hwIds
                            .put(
                                Android.HW_IDS_DEVICE_MODEL,
                                privacyListJson.optBoolean(Android.HW_IDS_DEVICE_MODEL, false)
                                )
                        Android.hwIds.put(
                            Android.HW_IDS_MDN,
                            privacyListJson.optBoolean(Android.HW_IDS_MDN, false)
                                              )
                        Android.hwIds.put(
                            Android.HW_IDS_MCC,
                            privacyListJson.optBoolean(Android.HW_IDS_MCC, false)
                                              )
                        Android.hwIds.put(
                            Android.HW_IDS_MNC,
                            privacyListJson.optBoolean(Android.HW_IDS_MNC, false)
                                              )

                        LoggerImpl.dL(TAG, "Setup 8-2. save privacy list : " + "\n" + Android.hwIds)
                        LoggerImpl.dR(TAG, "Setup 8-2. save privacy list")
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w(TAG,
                             "[Setup 8. onAgreementFinish exception]" + "\n    Target Scheme : " + privacyListUrl + "\n    " + e + "\n")
            }
        }

        // clear the fullscreen / immersive system UI flags of the recent activity
        HiveActivity.getRecentActivity().window?.decorView?.let { decorView ->
            HiveActivity.getRecentActivity().runOnUiThread(Runnable {
                // Clears five system UI flags and keeps the rest. For example 0x1906
                // (LAYOUT_STABLE 0x100, HIDE_NAVIGATION 0x2, FULLSCREEN 0x4, IMMERSIVE 0x800,
                // IMMERSIVE_STICKY 0x1000) becomes 0x100.
                val uiOptions = decorView.systemUiVisibility
                val newUiOptions = uiOptions and View.SYSTEM_UI_FLAG_LOW_PROFILE.inv()
                val newUiOptions1 = newUiOptions and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
                val newUiOptions2 = newUiOptions1 and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION.inv()
                val newUiOptions3 = newUiOptions2 and View.SYSTEM_UI_FLAG_IMMERSIVE.inv()
                val newUiOptions4 = newUiOptions3 and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.inv()
                decorView.systemUiVisibility = newUiOptions4
                LoggerImpl.i(
                    TAG,
                    "[setSystemUiVisibility] : newUIOption is $newUiOptions4"
                            )
            })
        } ?: run {
            // This branch runs only when the activity has no window or decor view. The let block
            // returns Unit, which is non-null, so it never falls through to here.
            LoggerImpl.i(
                TAG,
                "setSystemUiVisibility is not call."
                        )
        }

        // Reached whether or not the privacy parsing above succeeded, so setup continues to step 9
        // in both cases.
        requestProvisionIntegration()
    }

    /**
     * Ends a failed setup. Exit-type maintenance codes also drop the in-memory player and flags
     * through memoryReset; other codes leave memory as it is. The listener is called once on the
     * main thread and then released, with isInProgressSetup cleared in the same post before the
     * call.
     */
    private fun onSetupFail(resultApi: ResultAPI) {
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> {
                memoryReset()
            }
            else -> {
            }
        }

        mainLooperHandler.post(Runnable {
            isInProgressSetup = false

            if (internalAuthV4SetupListener == null) {
                LoggerImpl.e(TAG, "[onSetupFail] internalAuthV4SetupListener is null")
                return@Runnable
            }

            internalAuthV4SetupListener!!.onAuthV4Setup(resultApi, false, null, null)
            internalAuthV4SetupListener = null
        })
    }

    /**
     * Last step of every setup that reaches step 12. The success-only work runs on the calling
     * thread. The listener call, isSetup and the reset after failure happen later, inside the
     * main-thread post.
     */
    private fun onSetupFinish(
        resultApi: ResultAPI, isAutoSignIn: Boolean,
        did: String?, providerTypeList: ArrayList<ProviderType>?, playerInfoV4: PlayerInfo?
    ) {
        LoggerImpl.i(
            TAG,
            "[Setup 12. onSetupFinish] - " + "\nisAutoSignIn: " + isAutoSignIn + "\ndid: " + did + "\nproviderList: " + providerTypeList?.toString()
        )

        if (resultApi.isSuccess) {
            AuthV4Impl.isAutoSignIn = isAutoSignIn
            PromotionImpl.initialize()

            // Push is started only when the under-13 gate does not cover the device token. isSetup
            // is not yet true here, so the accountV4 snapshot is empty and is patched with the
            // saved player's id, "v4" and the device id.
            if (!ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
                val account = accountV4
                if (playerInfoV4 != null) {
                    account.vid = playerInfoV4.playerId.toString()
                }
                account.vidType = "v4"
                account.did = did
                PushImpl.initialize(null, account)
            }

            // Under the age gate, analytics is told about it. Otherwise the Facebook SDK's
            // automatic app events and advertiser id collection are switched on if they are off.
            if (ConfigurationImpl.ageGateU13) {
                AnalyticsImpl.setAgeGateU13()
            } else {
                if (!FacebookSdk.getAutoLogAppEventsEnabled()) {
                    FacebookSdk.setAutoLogAppEventsEnabled(true)
                }
                if (!FacebookSdk.getAdvertiserIDCollectionEnabled()) {
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true)
                }
            }
        }

        mainLooperHandler.post(Runnable {
            isInProgressSetup = false

            if (internalAuthV4SetupListener == null) {
                LoggerImpl.e(TAG, "[onSetupFinish] internalAuthV4SetupListener is null")
                return@Runnable
            }

            // isSetup is set before the listener runs, so the listener can already call signIn and
            // the other guarded APIs.
            isSetup = resultApi.isSuccess

            internalAuthV4SetupListener!!.onAuthV4Setup(resultApi, isAutoSignIn, did, providerTypeList)
            // On failure, memory is reset only after the listener has returned.
            if (!resultApi.isSuccess) {
                memoryReset()
            }

            internalAuthV4SetupListener = null
        })
    }

    /**
     * Reports a cancel through the normal failure path. CANCELED with AuthV4CancelDialog is not
     * one of the codes that make onSetupFail reset memory.
     */
    fun onSetupCanceled() {
        onSetupFail(ResultAPI(ResultAPI.Companion.CANCELED, ResultAPI.Code.AuthV4CancelDialog, ""))
    }

    /**
     * Needs setup, no sign operation running and a signed-in player; each failure is posted to the
     * listener. When all hold, the confirmation UI opens in HiveUiActivity over a cleared
     * background, with AdultConfirmActivityLifecycle holding the listener.
     */
    fun showAdultConfirm(adultConfirmListener: AuthV4AdultConfirmListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (adultConfirmListener == null) {
            LoggerImpl.e(TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showAdultConfirm] need setup first")
            val apiResult = ResultAPI(
                ResultAPI.Companion.NEED_INITIALIZE,
                ResultAPI.Code.AuthV4NotInitialized,
                "[showAdultConfirm] need setup first"
                                     )
            mainLooperHandler.post(Runnable {
                adultConfirmListener.onAuthV4AdultConfirm(apiResult)
            })
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[selectConflict] Sign is already in progress.")
            val apiResult = ResultAPI(
                ResultAPI.Companion.IN_PROGRESS,
                ResultAPI.Code.AuthV4InProgress,
                "[selectConflict] Sign is already in progress."
                                     )
            mainLooperHandler.post(Runnable {
                adultConfirmListener.onAuthV4AdultConfirm(apiResult)
            })
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[selectConflict] Need sign in first.")
            val apiResult = ResultAPI(
                ResultAPI.Companion.INVALID_SESSION,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[selectConflict] Need sign in first."
                                     )
            mainLooperHandler.post(Runnable {
                adultConfirmListener.onAuthV4AdultConfirm(apiResult)
            })
            return
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            intent,
            AdultConfirmActivityLifecycle(apiName, adultConfirmListener))
    }

    /**
     * Stores the conflict player for the later conflict calls. It stays until resolveConflict, the
     * switch branch of selectConflict or memoryReset clears it.
     */
    fun setRecentConflictPlayerInfo(conflictPlayerInfo: PlayerInfo) {
        recentConflictPlayerInfo = conflictPlayerInfo
    }

    /**
     * Links another provider to the signed-in player. Guards run in this order: listener, setup,
     * provider type, sign in progress, signed in, provider not yet linked, provider supported.
     * Each failure goes through onConnectFinish, which also clears isInProgressSign. The flag is
     * set and the provider login started only after all of them pass.
     */
    @Synchronized
    fun connect(providerType: ProviderType?, connectListener: AuthV4ConnectListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        // Snapshot taken once, so the checks and the login below use the same player even if
        // playerInfo changes meanwhile.
        val playerInfo = playerInfo

        if (connectListener == null) {
            LoggerImpl.e(TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[connect] Need AuthV4 setup first.")
            onConnectFinish(
                ResultAPI(
                    ResultAPI.Companion.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[connect] Need AuthV4 setup first."
                         ), null, apiName, connectListener
                           )
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[connect] ProviderType is null.")
            onConnectFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidProviderType,
                    "[connect] ProviderType is null."
                         ), null, apiName, connectListener
                           )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[connect] Sign is already in progress.")
            onConnectFinish(
                ResultAPI(
                    ResultAPI.Companion.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                    "[connect] Sign is already in progress."
                         ), null, apiName, connectListener
                           )
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[connect] Need sign in first.")
            onConnectFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn,
                    "[connect] Need sign in first."
                         ), null, apiName, connectListener
                           )
            return
        }

        // A provider type already in providerInfoData must be disconnected first. Connecting
        // FACEBOOK to a player that has a FACEBOOK entry fails with
        // AuthV4ProviderAlreadyConnected.
        if (playerInfo.providerInfoData.get(providerType) != null) {
            LoggerImpl.w(
                TAG,
                "[connect] this provider type is already connected, disconnect first."
                        )
            onConnectFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderAlreadyConnected,
                    "[connect] this provider type is already connected, disconnect first."
                         ), null, apiName, connectListener
                           )
            return
        }

        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val msg = "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, msg)
            isInProgressSign = false
            onConnectFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidProviderType,
                    msg
                         ), null, apiName, connectListener
                           )
            return
        }

        isInProgressSign = true

        // ConnectListener receives the login result together with the player snapshot, the
        // provider, the api name and the caller's listener.
        provider.login(ConnectListener(playerInfo, provider, apiName, connectListener))
    }

    /**
     * Sends the connect request for the player and provider. InternalConnectHandler gets the
     * response along with the caller's listener.
     */
    internal fun internalConnect(
            playerInfo: PlayerInfo,
            provider: AuthV4ProviderAdapter,
            apiName: String,
            connectListener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(TAG, "[internalConnect]")

        AuthV4Network.connect(playerInfo, provider, InternalConnectHandler(playerInfo, provider, apiName, connectListener))
    }

    /**
     * A provider that is not logged in reports the read result and skips the upload.
     */
    internal fun uploadProfile(
            playerInfo: PlayerInfo, provider: AuthV4ProviderAdapter,
            callback: (result: ResultAPI) -> Unit
    ) {
        provider.getProfile(UploadProfileListener(provider, playerInfo, callback))
    }

    /**
     * Ends every connect path. After a success with a signed-in player it first refreshes that
     * player's profile and then reports the profile lookup's result, not resultApi, together with
     * the conflict player. Otherwise it reports resultApi. In both branches isInProgressSign is
     * cleared on the main thread just before the listener call.
     */
    internal fun onConnectFinish(resultApi: ResultAPI, conflictPlayerInfo: PlayerInfo?, apiName: String, connectListener: AuthV4ConnectListener?) {
        LoggerImpl.iL(TAG, "onConnectFinish - " + "\nresult: " + resultApi + "\nconflictPlayer: " + conflictPlayerInfo)
        LoggerImpl.iR(TAG, "onConnectFinish - " + "\nresult: " + resultApi + "\nconflictPlayer: " + conflictPlayerInfo?.playerId)

        val playerInfo = playerInfo
        if (resultApi.isSuccess && playerInfo != null) {
            val playerIdList = ArrayList<Long>()
            playerIdList.add(playerInfo.playerId)
            getProfile(playerIdList, object : AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>?) {
                    mainLooperHandler.post(Runnable {
                        isInProgressSign = false

                        if (connectListener == null) {
                            LoggerImpl.w(TAG, "[$apiName] AuthV4ConnectListener is null.")
                            return@Runnable
                        }

                        connectListener.onAuthV4Connect(result, conflictPlayerInfo)
                    })
                }
            })
        } else {
            mainLooperHandler.post(Runnable {
                isInProgressSign = false
                if (connectListener == null) {
                    LoggerImpl.w(TAG, "[$apiName] AuthV4ConnectListener is null.")
                    return@Runnable
                }

                connectListener.onAuthV4Connect(resultApi, conflictPlayerInfo)
            })
        }
    }

    /**
     * Mirror of connect for unlinking. It requires the provider to be linked, takes the stored
     * ProviderInfo, sets isInProgressSign and sends the disconnect request. Guard failures go
     * through onDisconnectFinish.
     */
    @Synchronized
    fun disconnect(providerType: ProviderType?, disconnectListener: AuthV4DisconnectListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo

        if (disconnectListener == null) {
            LoggerImpl.e(TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[disconnect] Need AuthV4 setup first.")
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                    "[disconnect] Need AuthV4 setup first."
                         ), apiName, disconnectListener
                              )
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[disconnect] ProviderType is null.")
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType,
                    "[disconnect] ProviderType is null."
                         ), apiName, disconnectListener
                              )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[disconnect] Sign is already in progress.")
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.Companion.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                    "[disconnect] Sign is already in progress."
                         ), apiName, disconnectListener
                              )
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[disconnect] Need sign in first.")
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn,
                    "[disconnect] Need sign in first."
                         ), apiName, disconnectListener
                              )
            return
        }

        val providerInfo = playerInfo.providerInfoData[providerType]
        if (providerInfo == null) {
            LoggerImpl.w(
                TAG, "[disconnect] this provider type is already disconnected, connect first."
                        )
            onDisconnectFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4ProviderAlreadyDisconnected,
                    "[disconnect] this provider type is already disconnected, connect first."
                         ), apiName, disconnectListener
                              )
            return
        }

        isInProgressSign = true

        // DisconnectCallback gets the player snapshot and the provider type along with the
        // caller's listener.
        AuthV4Network.disconnect(playerInfo, providerInfo, DisconnectCallback(playerInfo, providerType, apiName, disconnectListener))
    }

    /**
     * Clears isInProgressSign in the same main-thread post and before the listener call, so the
     * listener may start another sign operation.
     */
    internal fun onDisconnectFinish(resultApi: ResultAPI, apiName: String, disconnectListener: AuthV4DisconnectListener?) {
        LoggerImpl.i(TAG, "onDisconnectFinish - " + "\nresult: " + resultApi)

        mainLooperHandler.post(Runnable {
            isInProgressSign = false

            if (disconnectListener == null) {
                LoggerImpl.w(TAG, "[$apiName] AuthV4DisconnectListener is null.")
                return@Runnable
            }

            disconnectListener.onAuthV4Disconnect(resultApi)
        })
    }

    /**
     * Provider branch of signIn, entered with isInProgressSign already set. A saved or in-memory
     * player blocks it. Otherwise the provider login starts and ProviderSignInListener takes over.
     * Every failure goes through onSignInFinish, which clears the flag.
     */
    private fun signInProvider(apiName: String, providerType: ProviderType, signInListener: AuthV4SignInListener) {
        val pi = PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        if (pi != null || playerInfo != null) {
            LoggerImpl.w(
                TAG,
                "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first."
                        )
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.RESPONSE_FAIL, ResultAPI.Code.AuthV4SessionExist,
                    "[SignInProvider] Already sign in or Exist remain session. please SignOut or SignIn first."
                         ), null, apiName, signInListener
                          )
            return
        }

        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val msg = "[signIn] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, msg)
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    msg
                         ), null, apiName, signInListener
                          )
            return
        }

        provider.login(ProviderSignInListener(provider, apiName, signInListener))
    }

    /**
     * Sends the isGamerId request for the provider. GamerIdSignInCallback receives the reply with
     * the api name and the caller's listener.
     */
    internal fun processGamerId(provider: AuthV4ProviderAdapter, apiName: String, signInListener: AuthV4SignInListener) {
        LoggerImpl.i(TAG, "processGamerId()")

        AuthV4Network.isGamerId(provider, GamerIdSignInCallback(provider, apiName, signInListener))
    }

    /**
     * Signs in with the provider's user token. selectPlayerId may be null and is passed as it is
     * to AuthV4Network.signInIdp.
     */
    internal fun internalSignInProvider(provider: AuthV4ProviderAdapter, idpUserToken: String, apiName: String, selectPlayerId: String?, signInListener: AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInProvider")

        AuthV4Network.signInIdp(provider, idpUserToken, selectPlayerId, InternalSignInProviderCallback(apiName, signInListener, provider))
    }

    /**
     * AUTO branch: signs the saved player in again. signIn has already checked the same stored
     * value, so this failure appears only if that value stopped deserializing in between; it is
     * then wiped and reported as AuthV4InvalidSavedPlayerInfo.
     */
    private fun internalSignInPlayer(apiName: String, signInListener: AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInPlayer")
        val playerInfo = PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        if (playerInfo == null) {
            Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
            Property.INSTANCE.writeProperties()
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidSavedPlayerInfo,
                    "invalid param (not exist saved player info."
                         ), null, apiName, signInListener
                          )
            return
        }

        AuthV4Network.signInPlayer(playerInfo, InternalSignInPlayerCallback(playerInfo, apiName, signInListener))
    }

    /**
     * GUEST branch: a sign-in request with no provider login before it.
     */
    private fun internalSignInGuest(apiName: String, signInListener: AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSignInGuest")

        AuthV4Network.signIn(InternalSignInGuestCallback(apiName, signInListener))
    }

    /**
     * Entry for every sign-in kind. A saved session decides which type is allowed: with one, only
     * AUTO passes; without one, AUTO is refused. A saved player with GOOGLE gives
     * AuthV4SessionExist; no saved player with AUTO gives AuthV4SessionNotExist; no saved player
     * with GUEST goes to the guest request. isInProgressSign is set only after every check passes.
     */
    @Synchronized
    fun signIn(providerType: ProviderType, signInListener: AuthV4SignInListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (signInListener == null) {
            LoggerImpl.e(TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[SignIn] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[SignIn] Need AuthV4 setup first"
                         ), null, apiName, signInListener
                          )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[SignIn] Sign is already in progress")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                    "[SignIn] Sign is already in progress"
                         ), null, apiName, signInListener
                          )
            return
        }

        val pi = PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE))
        if (pi != null && providerType != ProviderType.AUTO) {
            LoggerImpl.w(TAG, "[SignIn] Exist remain session. please SignOut first.")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4SessionExist,
                    "[SignIn] Exist remain session. please SignOut first."
                         ), null, apiName, signInListener
                          )
            return
        }

        if (pi == null && providerType == ProviderType.AUTO) {
            LoggerImpl.w(TAG, "[SignIn] Does not exist remain session. please SignIn Provider.")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4SessionNotExist,
                    "[SignIn] Does not exist remain session. please SignIn Provider."
                         ), null, apiName, signInListener
                          )
            return
        }

        isInProgressSign = true

        // GUEST and AUTO go straight to server requests. Every other type goes through the
        // provider adapter's login first.
        when (providerType) {
            ProviderType.GUEST -> {
                internalSignInGuest(apiName, signInListener)
            }
            ProviderType.AUTO -> {
                internalSignInPlayer(apiName, signInListener)
            }
            else -> {
                signInProvider(apiName, providerType, signInListener)
            }
        }
    }

    /**
     * Clears the in-memory and stored player at once, before the provider logouts finish, so even
     * a failed logout leaves no saved player for auto sign-in. onSignOutFinish then reports
     * allLogout's result.
     */
    @Synchronized
    fun signOut(signOutListener: AuthV4SignOutListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (signOutListener == null) {
            LoggerImpl.e(TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[signOut] Need AuthV4 setup first")
            onSignOutFinish(
                ResultAPI(
                    ResultAPI.Companion.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[signOut] Need AuthV4 setup first"
                         ), apiName, signOutListener
                           )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[signOut] Sign is already in progress")
            onSignOutFinish(
                ResultAPI(
                    ResultAPI.Companion.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                    "[signOut] Sign is already in progress"
                         ), apiName, signOutListener
                           )
            return
        }

        isInProgressSign = true

        playerInfo = null
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()

        AuthV4ProviderAdapter.allLogout {
            onSignOutFinish(it, apiName, signOutListener)
        }
    }

    /**
     * On success it resets auto sign-in and tells push, promotion, analytics and the lifecycle
     * that the user signed out. A failure skips those steps but still clears isInProgressSign on
     * the main thread before the listener runs.
     */
    internal fun onSignOutFinish(resultApi: ResultAPI, apiName: String, signOutListener: AuthV4SignOutListener?) {
        LoggerImpl.i(TAG, "onSignOutFinish - " + "\nresult: " + resultApi)

        if (resultApi.isSuccess) {
            AuthV4Impl.isAutoSignIn = false
            PushImpl.onLogout()
            PromotionImpl.setLoggedIn(false)
            AnalyticsImpl.setCustomUserId(null)
            AnalyticsImpl.deactivateConcurrentUserLog()
            HiveLifecycle.onSignOut()
        }

        mainLooperHandler.post(Runnable {
            isInProgressSign = false

            if (signOutListener == null) {
                LoggerImpl.w(TAG, "[$apiName] AuthV4SignOutListener is null.")
                return@Runnable
            }

            signOutListener.onAuthV4SignOut(resultApi)
        })
    }

    /**
     * Settles a conflict by player id. The first non-null ProviderInfo of the conflict player
     * names the contested provider. Picking the current player binds that provider to it; any
     * other id switches to the conflict side. With current 100 and conflict 200, selecting 100
     * binds, while 200 or any other id switches.
     */
    fun selectConflict(selectedPlayerId: Long, signInListener: AuthV4SignInListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo

        if (signInListener == null) {
            LoggerImpl.e(TAG, "[selectConflict] AuthV4SignInListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[selectConflict] Need AuthV4 setup first.")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.NEED_INITIALIZE,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[selectConflict] Need AuthV4 setup first."
                         ), null, apiName, signInListener
                          )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[selectConflict] Sign is already in progress.")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.IN_PROGRESS,
                    ResultAPI.Code.AuthV4InProgress,
                    "[selectConflict] Sign is already in progress."
                         ), null, apiName, signInListener
                          )
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[selectConflict] Need sign in first.")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_SESSION,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[selectConflict] Need sign in first."
                         ), null, apiName, signInListener
                          )
            return
        }

        if (conflictPlayerInfo == null || conflictPlayerInfo.providerInfoData.isEmpty()) {
            LoggerImpl.w(TAG, "[selectConflict] Conflict PlayerInfo is null.")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[selectConflict] Conflict PlayerInfo is null."
                         ), null, apiName, signInListener
                          )
            return
        }

        var providerInfo: ProviderInfo? = null
        // Map iteration order decides which entry is taken when several are non-null.
        for (value in conflictPlayerInfo.providerInfoData.values) {
            if (value != null) {
                providerInfo = value
                break
            }
        }
        if (providerInfo == null) {
            LoggerImpl.w(TAG, "[selectConflict] Conflict ProviderInfo is null. ")
            onSignInFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[selectConflict] Conflict ProviderInfo is null. "
                         ), null, apiName, signInListener
                          )
            return
        }

        isInProgressSign = true

        if (playerInfo.playerId == selectedPlayerId) {
            internalSelectConflictBind(playerInfo, conflictPlayerInfo, providerInfo, apiName, signInListener)
        } else {
            internalSelectConflictSwitch(playerInfo, providerInfo, apiName, signInListener)
        }
    }

    /**
     * Bind branch: the select request names both players and the contested provider, and
     * InternalSelectConflictBindHandler gets that provider info with the caller's listener.
     */
    private fun internalSelectConflictBind(playerInfo: PlayerInfo,
                                           conflictPlayerInfo: PlayerInfo,
                                           conflictProviderInfo: ProviderInfo,
                                           apiName: String,
                                           signInListener: AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSelectConflictBind")

        AuthV4Network.selectIdp(playerInfo, conflictPlayerInfo, conflictProviderInfo, InternalSelectConflictBindHandler(conflictProviderInfo, apiName, signInListener))
    }

    /**
     * Switch branch. It logs out every provider of the current player except the contested type,
     * forgets the current and conflict players, and calls signIn with the contested type.
     * isInProgressSign is cleared just before, since signIn would otherwise refuse with
     * IN_PROGRESS. With the stored player wiped, signIn accepts a non-AUTO type.
     */
    private fun internalSelectConflictSwitch(playerInfo: PlayerInfo,
                                             conflictProviderInfo: ProviderInfo,
                                             apiName: String,
                                             signInListener: AuthV4SignInListener) {
        LoggerImpl.i(TAG, "internalSelectConflictSwitch")

        for (type in playerInfo.providerInfoData.keys) {
            if (type == conflictProviderInfo.providerType) continue

            val provider = AuthV4ProviderAdapter.getInstance(type)
            // An unknown provider stops the switch before the player is cleared, while providers
            // earlier in the loop may already be logging out; onSignInFinish clears the
            // in-progress flag.
            if (provider == null) {
                val msg = "[internalSelectConflictSwitch] this provider type is invalid. : $type"
                LoggerImpl.w(TAG, msg)
                onSignInFinish(
                    ResultAPI(
                        ResultAPI.Companion.INVALID_PARAM,
                        ResultAPI.Code.AuthV4InvalidProviderType,
                        msg
                             ), null, apiName, signInListener
                              )
                return
            }

            // Logout results are only logged; the loop does not wait for them.
            provider.logout {
                LoggerImpl.i(TAG, "[internalSelectConflictSwitch] logout result: $it")
            }
        }

        AuthV4Impl.playerInfo = null
        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, "")
        Property.INSTANCE.writeProperties()
        recentConflictPlayerInfo = null
        isInProgressSign = false
        signIn(conflictProviderInfo.providerType, signInListener)
    }

    /**
     * Logs into the provider and reports its provider info. Does not read or set
     * isInProgressSign.
     */
    fun checkProvider(providerType: ProviderType?, checkProviderListener1: AuthV4CheckProviderListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (checkProviderListener1 == null) {
            LoggerImpl.e(TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }

        // Unlike the sign calls, this needs setup but not a signed-in player.
        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkProvider] Need AuthV4 setup first.")
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                    "[checkProvider] Need AuthV4 setup first."
                         ), null, apiName, checkProviderListener1
                                 )
            return
        }

        if (providerType == null) {
            LoggerImpl.w(TAG, "[checkProvider] ProviderType is null.")
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType,
                    "[checkProvider] ProviderType is null."
                         ), null, apiName, checkProviderListener1
                                 )
            return
        }

        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val msg = "[checkProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, msg)
            onCheckProviderFinish(
                ResultAPI(
                    ResultAPI.Companion.INVALID_PARAM,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    msg
                         ), null, apiName, checkProviderListener1
                                 )
            return
        }

        // CheckProviderListener receives the login result along with the provider, the api name
        // and the caller's listener.
        provider.login(CheckProviderListener(provider, apiName, checkProviderListener1))
    }

    /**
     * Posts the provider info, or null with an error, to the listener on the main thread. A null
     * listener is only logged.
     */
    internal fun onCheckProviderFinish(
            resultApi: ResultAPI,
            profileInfo: ProviderInfo?,
            apiName: String?,
            checkProviderListener: AuthV4CheckProviderListener?
    ) {
        LoggerImpl.i(TAG, "onConnectFinish - " + "\nresult: " + resultApi + "\nproviderInfo: " + profileInfo)

        mainLooperHandler.post(Runnable {
            if (checkProviderListener == null) {
                LoggerImpl.e(TAG, "[$apiName] AuthV4CheckProviderListener is null.")
                return@Runnable
            }

            checkProviderListener.onDeviceProviderInfo(resultApi, profileInfo)
        })
    }

    /**
     * Ends every sign-in path. A success with a player starts the set-info upload, a session fetch
     * when needed, and a profile lookup whose callback answers the listener. AuthV4NeedSignIn
     * first signs out and then reports INVALID_SESSION. Any other result is posted as it is.
     */
    internal fun onSignInFinish(
            resultApi: ResultAPI, playerInfo: PlayerInfo?, apiName: String, signInListener: AuthV4SignInListener?
    ) {
        LoggerImpl.iL(TAG, "onSignInFinish - " + "\nresult: " + resultApi + "\nplayerInfo: " + playerInfo)
        LoggerImpl.iR(TAG, "onSignInFinish - " + "\nresult: " + resultApi + "\nplayerInfo: " + playerInfo?.playerId)

        // Cleared at once on the calling thread, not in a post, so the signOut call below is not
        // refused with IN_PROGRESS.
        isInProgressSign = false

        if (resultApi.isSuccess && playerInfo != null) {
            // Set before the requests below answer, so auto sign-in counts as on as soon as a
            // sign-in succeeds.
            isAutoSignIn = true

            // Started without waiting; the session fetch and profile lookup below run alongside
            // it.
            AuthV4Network.Provision.addSetInfo(playerInfo, true, AgreementSentCallback(playerInfo))

            val providerInfo = playerInfo.providerInfoData.get(ProviderType.HIVE)
            val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
            // The session fetch runs only for players with a HIVE provider and a blank stored
            // session. Its failure is only logged: the profile lookup below answers the listener.
            if (providerInfo != null && (session == null || session.isBlank())) {
                AuthV4Network.Membership.getSession(playerInfo, SignInSessionCallback(apiName, null))
            }

            val playerIdList = ArrayList<Long>()
            playerIdList.add(playerInfo.playerId)

            // SignInProfileCallback gets the player and the original success result, so the
            // listener is answered only after the profile lookup returns.
            getProfile(playerIdList, SignInProfileCallback(playerInfo, apiName, resultApi, signInListener))
        } else if (resultApi.code == ResultAPI.Code.AuthV4NeedSignIn) {
            // The listener is answered from the sign-out callback, which onSignOutFinish runs on
            // the main thread. The reply is INVALID_SESSION even if the sign-out itself failed.
            signOut(object : AuthV4SignOutListener {
                override fun onAuthV4SignOut(result: ResultAPI) {
                    if (signInListener == null) {
                        LoggerImpl.w(TAG, "[$apiName] AuthV4SignInListener is null.")
                        return
                    }

                    signInListener.onAuthV4SignIn(
                        ResultAPI(ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "[$apiName] Need sign in again."),
                        playerInfo
                                                  )
                }
            })
        } else {
            mainLooperHandler.post(Runnable {
                if (signInListener == null) {
                    LoggerImpl.w(TAG, "[$apiName] AuthV4SignInListener is null.")
                    return@Runnable
                }

                signInListener.onAuthV4SignIn(resultApi, playerInfo)
            })
        }
    }

    /**
     * Step 10-1: asks the promotion module for download info with the "v4" marker.
     */
    internal fun requestPromotionDownloadInfo() {
        LoggerImpl.i(TAG, "[Setup 10-1. request promotion download info, for CPI")
        PromotionImpl.requestDownloadInfo("v4")
    }

    /**
     * Forwards to PermissionImpl and passes the result on, on the main thread. A failure is logged
     * but still handed to the listener.
     */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val apiName = LoggerImpl.getCallMethodName(2)

        PermissionImpl.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
                if (!result.isSuccess) {
                    LoggerImpl.w(TAG, "[$apiName] permission view data result Fail")
                }
                mainLooperHandler.post(Runnable {
                    listener.onPermissionViewData(result, data)
                })
            }
        })
    }

    /**
     * Drops the in-memory session state but leaves the stored player and isSetup alone. Assigning
     * playerInfo goes through its setter, so HiveLifecycle also receives the cleared account.
     */
    internal fun memoryReset() {
        isAutoSignIn = false
        isInProgressSign = false
        playerInfo = null
        recentConflictPlayerInfo = null
    }

    /**
     * Signs out with a listener that ignores the result. If setup is not done or a sign operation
     * is running, the sign-out is refused and nothing is cleared.
     */
    fun reset() {
        signOut(object : AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
            }
        })
    }

    /**
     * Gives up the conflicting provider. It logs out the provider named by the first non-null
     * ProviderInfo of the conflict player, forgets the conflict player, and reports the logout
     * result, while the current player stays signed in. Replies go through Android.runOnMainThread
     * rather than mainLooperHandler.
     */
    fun resolveConflict(resolveConflictListener: AuthV4ResolveConflictListener?) {
        LoggerImpl.i(TAG, "resolveConflict")
        val apiName = LoggerImpl.getCallMethodName(2)
        val player = playerInfo
        val conflictPlayer = recentConflictPlayerInfo

        if (resolveConflictListener == null) {
            LoggerImpl.e(TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[resolveConflict] Need AuthV4 setup first.")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized, "[resolveConflict] Need AuthV4 setup first.")
            Android.runOnMainThread(Runnable {
                resolveConflictListener.onAuthV4ResolveConflict(apiResult)
            })
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[resolveConflict] Sign is already in progress.")
            val apiResult = ResultAPI(ResultAPI.Companion.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress, "[resolveConflict] Sign is already in progress.")
            Android.runOnMainThread(Runnable {
                resolveConflictListener.onAuthV4ResolveConflict(apiResult)
            })
            return
        }

        if (player == null) {
            LoggerImpl.w(TAG, "[resolveConflict] Need sign in first.")
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, "[resolveConflict] Need sign in first.")
            Android.runOnMainThread(Runnable {
                resolveConflictListener.onAuthV4ResolveConflict(apiResult)
            })
            return
        }

        if (conflictPlayer == null || conflictPlayer.providerInfoData.isEmpty()) {
            LoggerImpl.w(TAG, "[resolveConflict] Conflict PlayerInfo is null.")
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict PlayerInfo is null.")
            Android.runOnMainThread(Runnable {
                resolveConflictListener.onAuthV4ResolveConflict(apiResult)
            })
            return
        }

        var profile: ProviderInfo? = null
        for (value in conflictPlayer.providerInfoData.values) {
            if (value != null) {
                profile = value
                break
            }
        }
        if (profile == null) {
            LoggerImpl.w(TAG, "[resolveConflict] Conflict ProviderInfo is null. ")
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidConflictInfo, "[resolveConflict] Conflict ProviderInfo is null. ")
            Android.runOnMainThread(Runnable {
                resolveConflictListener.onAuthV4ResolveConflict(apiResult)
            })
            return
        }

        val providerType = profile.providerType
        // Set before the provider lookup; cleared when the lookup fails, else by the logout callback.
        isInProgressSign = true

        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        if (provider == null) {
            val msg = "[resolveConflict] this provider type is invalid. : $providerType"
            LoggerImpl.w(TAG, msg)
            isInProgressSign = false
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg)
            Android.runOnMainThread(Runnable {
                resolveConflictListener.onAuthV4ResolveConflict(apiResult)
            })
            return
        }

        // The conflict player is cleared whatever the logout returns, so another resolve needs a
        // newly recorded conflict.
        provider.logout { apiResult ->
            recentConflictPlayerInfo = null
            isInProgressSign = false

            LoggerImpl.i(TAG, "[resolveConflict] Logged out ProviderType: $providerType. logoutResult : $apiResult")

            Android.runOnMainThread(Runnable {
                resolveConflictListener.onAuthV4ResolveConflict(apiResult)
            })
        }
    }

    /**
     * A null list is ignored, leaving the permissions already set.
     */
    fun setFacebookPermission(permission: List<String>?) {
        if (permission != null) {
            SocialFacebookImpl.getInstance().setPermissions(permission)
        }
    }

    /**
     * Returns the shared list itself, not a copy, so changes by the caller affect
     * processSignInType and later reads.
     */
    fun getIdpList(): ArrayList<ProviderType> {
        return idpList
    }

    /**
     * Step 7. It merges the agreements just answered into the saved agreed data, applies push
     * consent found in their schemes, marks agreement as answered, and goes to step 8 with the
     * merged array. A null list skips the merge, but the flag and step 8 still run with the saved
     * array.
     */
    internal fun onAgreementResult(agreementDataList: ArrayList<Agreement>?) {

        LoggerImpl.d(TAG, "[Setup 7. on agreement result & finish}")
        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreementJsonArray: JSONArray
        if (agreedData == null || agreedData.isBlank())
            agreementJsonArray = JSONArray()
        else
            agreementJsonArray = try {
                JSONArray(agreedData)
            } catch (e: Exception) {
                JSONArray()
            }

        if (agreementDataList != null) {
            try {

                var isSaved = false
                // Entries with neither type nor scheme are skipped. A saved entry is replaced when
                // its type matches, and for terms the country must match too; otherwise the entry
                // is appended. Saved [terms/KR, privacy] plus terms/US appends a third entry,
                // while a new privacy entry replaces index 1.
                for (agreementData in agreementDataList) {
                    LoggerImpl.d(TAG, "[onAgreementResult] $agreementData")

                    if (agreementData.type.isNullOrBlank() && agreementData.scheme.isNullOrBlank()) continue
                    val agreement = JSONObject()
                    agreement.putJsonField(RequestKey.KEY_type, agreementData.type)
                    agreement.putJsonField(RequestKey.KEY_scheme, agreementData.scheme)
                    // App version, device number, language and game language are taken at the time
                    // of answering, so a replaced entry also gets fresh values.
                    agreement.putJsonField(RequestKey.KEY_app_version, Android.getAppVersion())
                    agreement.putJsonField(RequestKey.KEY_mdn, Android.getMobileDeviceNumber())
                    agreement.putJsonField(RequestKey.KEY_country, agreementData.country)
                    agreement.putJsonField(RequestKey.KEY_language, Android.getLanguage())
                    agreement.putJsonField(RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)

                    var isOverride = false
                    for (i in 0 until agreementJsonArray.length()) {
                        val savedAgreementJson = agreementJsonArray.optJSONObject(i) ?: continue
                        if (savedAgreementJson.optString("type").equals(agreementData.type)
                                && (!"terms".equals(agreementData.type) || savedAgreementJson.optString("country").equals(agreementData.country))) {
                            agreementJsonArray.put(i, agreement)
                            isOverride = true
                            break
                        }
                    }
                    if (!isOverride) agreementJsonArray.put(agreement)

                    // Push consent comes from the item in the scheme's Base64 JSON. It is applied
                    // only when the item has a push key, with night_push defaulting to false. A
                    // parse failure is logged and the loop goes on.
                    try {
                        val uri = Uri.parse(agreementData.scheme)
                        val encoded = uri.getQueryParameter("agreement")
                        val bytes = encoded?.toByteArray(Charsets.UTF_8)

                        var schemeJson: JSONObject? = null
                        if (bytes != null) {
                            val decoded = try {
                                Base64.decode(bytes, Base64.CRLF)
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                                null
                            }
                            if (decoded != null) {
                                schemeJson = JSONObject(String(decoded, Charsets.UTF_8))
                            }
                        }

                        val itemJson = schemeJson?.optJSONObject("item")
                        if (itemJson != null && itemJson.has("push")) {
                            PushImpl.onAgreement(agreementData.show, Push.RemotePush(itemJson.optBoolean("push", false), itemJson.optBoolean("night_push", false)))
                        }
                    } catch (e: java.lang.Exception) {
                        LoggerImpl.i(TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                    }
                    // Set for every entry that passed the type and scheme check, so at least one
                    // real entry is needed before anything is stored.
                    isSaved = true
                }

                // Storing new data also empties the sent-player list and sets both sent flags to
                // false, marking the merged data as not yet sent.
                if (agreementJsonArray.length() > 0 && isSaved) {
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_DATA, agreementJsonArray.toString())
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT, "false")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_IS_SENT_BEFORE_LOGIN, "false")

                    Property.INSTANCE.writeProperties()

                    LoggerImpl.i(TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, " + "agreement JsonArray length is ZERO")
                }
            } catch (e: java.lang.Exception) {
                LoggerImpl.w(TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
            }
        }

        // Written even when nothing was merged, including a null list.
        Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_AGREED_EVER, "true")
        Property.INSTANCE.writeProperties()

        onAgreementFinish(agreementJsonArray)
    }

    /**
     * Step 6 failure: ends setup through onSetupFail with the given result; memory is reset only
     * for the exit codes that method checks.
     */
    internal fun onAgreementFail(resultAPI: ResultAPI) {
        LoggerImpl.i(TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")

        onSetupFail(resultAPI)
    }

    /**
     * Step 6. It turns the agreement response into Agreement items and opens the agreement dialog
     * for the ones that need the user. A failed response, an empty list, or items that are neither
     * shown with a url nor carry a scheme all lead to onAgreementFinish() with the saved data.
     */
    internal fun processAgreement(responseProvisionGetAgreement: GetAgreement.GetAgreementResponse) {
        LoggerImpl.i(TAG, "[Setup 6. process Agreement]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NOTICE_POPUP)

        val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
        val agreedEver = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_EVER) ?: "false"
        val hasAgreedData = agreedData?.isNotBlank() == true
        val boolAgreed = java.lang.Boolean.parseBoolean(agreedEver)

        if (responseProvisionGetAgreement.isSuccess) {
            val agreementList = ArrayList<Agreement>()

            val jsonArray = responseProvisionGetAgreement.agreements
            if (jsonArray != null) {
                for (i in 0 until jsonArray.length()) {
                    val agreementData = jsonArray.optJSONObject(i)
                            ?: continue

                    // A malformed entry is logged and skipped while the others are kept. A missing
                    // type reads as "" from optString and throws. An unknown or missing view_mode
                    // becomes OPTION, a missing version -1, and did is left empty.
                    try {
                        val show = agreementData.optBoolean("show")
                        val viewMode = Agreement.ViewMode.getViewMode(agreementData.optString("view_mode"))
                                ?: Agreement.ViewMode.OPTION
                        val type = agreementData.optString("type")
                        if (type.isNullOrBlank()) throw Exception("invalid agreement type: $type")

                        agreementList.add(Agreement("", responseProvisionGetAgreement.hiveCountry, show, viewMode, type, agreementData.optString("url"), agreementData.optString("group_code"), agreementData.optInt("version", -1), agreementData.optString("review_url"), agreementData.optString("scheme")))
                    } catch (e: java.lang.Exception) {
                        LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                    }
                }
            }

            if (agreementList.isNotEmpty()) {
                // agreements shown with a url, or carrying a scheme
                val targetAgreementList = ArrayList<Agreement>()
                for (i in agreementList) {
                    // show=true with a blank url and no scheme is dropped; show=false with a
                    // scheme is kept.
                    if ((i.show && i.url?.isNotBlank() == true) || i.scheme?.isNotBlank() == true) {
                        targetAgreementList.add(i)
                    }
                }

                if (targetAgreementList.isNotEmpty()) {
                    // The method returns here, so on this path it does not start step 8 itself.
                    HiveUiActivity.launch(HiveActivity.getRecentActivity(), AgreementDialogLifecycle(targetAgreementList))
                    return
                }
            }
        }

        onAgreementFinish()
    }

    /**
     * Step 5. Maintenance notices are shown from index 0 when the agreement response succeeded and
     * the list is not empty. Otherwise it goes straight to processAgreement, which also handles a
     * failed response.
     */
    internal fun processAgreementMaintenance(responseProvisionGetAgreement: GetAgreement.GetAgreementResponse, maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>) {
        LoggerImpl.i(TAG, "[Setup 5. process agreement maintenance]")

        if (responseProvisionGetAgreement.isSuccess && !maintenanceInfoList.isEmpty()) {
            // A plain dismiss lets setup go on to the agreement step; a button action ends setup.
            val maintenanceAction = createMaintenanceRunnable(0, maintenanceInfoList, AgreementMaintenanceDismissListener(responseProvisionGetAgreement))

            mainLooperHandler.post(maintenanceAction)
        } else {
            processAgreement(responseProvisionGetAgreement)
        }
    }

    /**
     * Maps the maintenance button action to a result and ends setup. TIMEOVER, OPEN_URL, EXIT and
     * any unlisted action give DoExit codes that make onSetupFail reset memory. DONE gives
     * AuthV4MaintenanceActionDone, which does not.
     */
    internal fun onMaintenanceFail(buttonAction: Auth.AuthMaintenanceActionType) {
        LoggerImpl.i(TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
        val apiResult: ResultAPI
        when (buttonAction) {
            Auth.AuthMaintenanceActionType.TIMEOVER -> apiResult = ResultAPI(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            Auth.AuthMaintenanceActionType.OPEN_URL -> apiResult = ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            Auth.AuthMaintenanceActionType.EXIT -> apiResult = ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            Auth.AuthMaintenanceActionType.DONE -> apiResult = ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            else -> {
                apiResult = ResultAPI(ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
            }
        }
        onSetupFail(apiResult)
    }

    /**
     * Step 4. The permission funnel step is logged before the request goes out.
     */
    internal fun requestProvisionGetAgreement() {
        LoggerImpl.i(TAG, "[Setup 4. provision/get-agreement 통신]")

        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PERMISSION_POPUP)

        AuthV4Network.Provision.getAgreement(RequestGetAgreementCallback)
    }

    /**
     * Step 10-2. Only the maintenance list is read; the integration response is not used here.
     */
    internal fun processProvisionIntegrationMaintenance(
            responseProvisionIntegration: Integration.IntegrationResponse,
            maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>
                                                       ) {
        LoggerImpl.i(TAG, "[Setup 10-2. Provision Integration Maintenance]")

        // The same rule after integration: a plain dismiss goes on to the IDP list, a button action
        // ends setup.
        if (!maintenanceInfoList.isEmpty()) {
            mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfoList, ProvisionIntegrationMaintenanceListener()))
        } else {
            requestGetIDPList()
        }
    }

    /**
     * index picks the entry of maintenanceInfoList to show; both callers in this object start at
     * 0.
     */
    internal fun createMaintenanceRunnable(index: Int, maintenanceInfoList: ArrayList<AuthV4MaintenanceInfo>,
                                          listener: MaintenanceDialog.OnDismissListener): Runnable {
        LoggerImpl.i(TAG, "[Setup : $index. process Maintenance : create Maintenance Runnable]")
        return MaintenanceRunnable(maintenanceInfoList, index, listener)
    }

    /**
     * Fetches the GDPR policy for the player; GdprAgreementCallback holds the callback to run.
     */
    internal fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(playerInfo, "GDPR", GdprAgreementCallback(callback))
    }

    /**
     * Needs setup and a signed-in player, each failure posted to the listener. isShow and the
     * listener go to BlacklistMaintenanceHandler with the request.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkBlacklist] Need AuthV4 setup first")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[checkBlacklist] Need AuthV4 setup first")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4Maintenance(apiResult, null)
            })
            return
        }

        if (playerInfo == null) {
            val msg = "[checkBlacklist] Need AuthV4 signIn first"
            LoggerImpl.w(TAG, msg)
            mainLooperHandler.post(Runnable {
                listener.onAuthV4Maintenance(
                    ResultAPI(ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn, msg), null)
            })
            return
        }

        AuthV4Network.blacklist(AuthV4Impl.playerInfo, BlacklistMaintenanceHandler(isShow, listener, apiName))
    }

    /**
     * Needs setup but not a signed-in player; isShow and the listener go to
     * CheckMaintenanceCallback.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[checkMaintenance] Need AuthV4 setup first.")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[checkMaintenance] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4Maintenance(apiResult, null)
            })
            return
        }

        AuthV4Network.Provision.getMaintenance(CheckMaintenanceCallback(isShow, apiName, listener))
    }

    /**
     * Looks up profiles for the given player ids using the signed-in player's credentials. The
     * not-signed-in failure calls the listener directly on the calling thread, while the other
     * failures are posted.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[getProfile] Need AuthV4 setup first")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[getProfile] Need AuthV4 setup first")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4GetProfile(apiResult, null)
            })
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[connect] Need sign in first.")
            listener.onAuthV4GetProfile(ResultAPI(ResultAPI.Companion.INVALID_SESSION,
                                                  ResultAPI.Code.AuthV4NeedSignIn, "[connect] Need sign in first."), null)
            return
        }

        if (playerIdList == null) {
            LoggerImpl.w(TAG, "[getProfile] player id list is null.")
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_PARAM,
                                      ResultAPI.Code.AuthV4InvalidPlayeridList, "[getProfile] player id list is null.")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4GetProfile(apiResult, null)
            })
            return
        }

        // An empty list is sent as it is; only null is refused above.
        AuthV4Network.ProfileApi.getPlayer(playerIdList, GetProfileCallback(playerInfo, apiName, listener))
    }

    /**
     * Only FACEBOOK and VK are handled. The provider callback fills the shared id holder and
     * counts the latch down, and a new thread running GetProviderFriendsListWaiter waits on that
     * latch with the player, type and listener.
     */
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo
        // Looked up before the listener check; a null result is reported only after the setup
        // check passes.
        val provider = AuthV4ProviderAdapter.getInstance(providerType)
        var providerFriendIdList = ArrayList<String>()

        if (listener == null) {
            LoggerImpl.e(TAG, "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[getProviderFriendsList] Need AuthV4 setup first.")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[getProviderFriendsList] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                listener.onGetProviderFriendsList(apiResult, providerType, null)
            })
            return
        }

        if (provider == null) {
            LoggerImpl.w(TAG, "[getProviderFriendsList] invalid ProviderType.")
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_PARAM,
                                      ResultAPI.Code.AuthV4InvalidProviderType, "[getProviderFriendsList] invalid ProviderType.")
            mainLooperHandler.post(Runnable {
                listener.onGetProviderFriendsList(apiResult, providerType, null)
            })
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[getProviderFriendsList] Need sign in first.")
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn,
                                      "[getProviderFriendsList] Need sign in first.")
            mainLooperHandler.post(Runnable {
                listener.onGetProviderFriendsList(apiResult, providerType, null)
            })
            return
        }

        // The provider callback fills the id chunks and counts down. The background thread waits on
        // the latch, which also makes the written list visible to it. A failed provider lookup
        // is reported by the provider callback.
        val latch = CountDownLatch(1)
        when (providerType) {
            ProviderType.FACEBOOK, ProviderType.VK -> {
                // ObjectRef gives the provider callback and the waiter thread one shared holder
                // for the id list.
                val mUids = Ref.ObjectRef<ArrayList<String>>()
                mUids.element = providerFriendIdList
                provider.getFriends(GetProviderFriendsListListener(mUids, listener, providerType, latch))

                // wait for the provider's friend list, then resolve it to players
                Thread(GetProviderFriendsListWaiter(latch, mUids, playerInfo, providerType, listener, apiName)).start()
            }
            else -> {
                // Other types are answered at once on the calling thread, not posted.
                LoggerImpl.w(TAG, "[getProviderFriendsList] try Other provider : Fail.")
                val apiResult = ResultAPI(ResultAPI.Companion.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType,
                                          "[getProviderFriendsList] try Other provider : Fail.")
                listener.onGetProviderFriendsList(apiResult, providerType, null)
            }
        }
    }

    fun onStart(activity: Activity) {
    }

    fun onStop(activity: Activity) {
    }

    /**
     * Returns the localized display name from Resource. A missing string, or a type not listed,
     * gives "".
     */
    fun providerTypeToString(context: Context, type: ProviderType): String {
        val empty = ""
        return when (type) {
            ProviderType.HIVE -> Resource.getString("hive_authv4impl_provider_type_hive") ?: empty
            ProviderType.FACEBOOK -> Resource.getString("hive_authv4impl_provider_type_facebook") ?: empty
            ProviderType.GOOGLE -> Resource.getString("hive_authv4impl_provider_type_googleplay") ?: empty
            ProviderType.QQ -> Resource.getString("hive_authv4impl_provider_type_qq") ?: empty
            ProviderType.VK -> Resource.getString("hive_authv4impl_provider_type_vk") ?: empty
            ProviderType.WECHAT -> Resource.getString("hive_authv4impl_provider_type_wechat") ?: empty
            ProviderType.APPLE -> Resource.getString("hive_authv4impl_provider_type_apple") ?: empty
            ProviderType.LINE -> Resource.getString("hive_authv4impl_provider_type_line") ?: empty
            ProviderType.WEVERSE -> Resource.getString("hive_authv4impl_provider_type_weverse") ?: empty
            else -> ""
        }
    }

    /**
     * Opens the chatbot inquiry screen with additionalInfo. Only setup is required: a caller with
     * no signed-in player still gets the screen, just without a session.
     */
    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showChatbotInquiry] Need AuthV4 setup first.")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[showChatbotInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4ShowChatbotInquiry(apiResult)
            })
            return
        }

        // With a HIVE provider and no stored member session, a session is fetched first. The
        // inquiry opens once that call succeeds; a failure is reported instead.
        val providerInfo = playerInfo?.providerInfoData?.get(ProviderType.HIVE)
        val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (playerInfo != null && providerInfo != null && (session == null || session.isBlank())) {
            AuthV4Network.Membership.getSession(playerInfo, ChatbotInquiryHandler(apiName, additionalInfo, listener))
        } else {
            internalShowChatbotInquiry(apiName, additionalInfo, listener)
        }
    }

    /**
     * Adds the stored member session to HiveGraph's default data before launching. A blank string
     * is still added, since only null is skipped.
     */
    internal fun internalShowChatbotInquiry(apiName: String, additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener) {
        val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (session != null) {
            HiveGraph.addDefaultData("peppermint", session)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, ShowChatbotInquiryLifecycle(additionalInfo, apiName, listener))
    }

    /**
     * Same flow as the chatbot inquiry without extra info: a HIVE player with no stored member
     * session fetches one first, and everyone else opens the screen at once.
     */
    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showInquiry] Need AuthV4 setup first.")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[showInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4ShowInquiry(apiResult)
            })
            return
        }

        val providerInfo = playerInfo?.providerInfoData?.get(ProviderType.HIVE)
        val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (playerInfo != null && providerInfo != null && (session == null || session.isBlank())) {
            AuthV4Network.Membership.getSession(playerInfo, ShowInquiryCallback(apiName, listener))
        } else {
            internalShowInquiry(apiName, listener)
        }
    }

    /**
     * Same session handling as internalShowChatbotInquiry, then the inquiry screen opens over a
     * cleared background.
     */
    internal fun internalShowInquiry(apiName: String, listener: AuthV4ShowInquiryListener) {
        val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (session != null) {
            HiveGraph.addDefaultData("peppermint", session)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, ShowInquiryLifecycle(apiName, listener))
    }

    /**
     * Unlike the other inquiry screens, this one needs a member session. With none stored, a
     * signed-in HIVE player fetches one, and any other caller gets AuthV4NeedSignIn.
     */
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showMyInquiry] Need AuthV4 setup first.")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[showMyInquiry] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4ShowMyInquiry(apiResult)
            })
            return
        }

        val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (session == null || session.isBlank()) {
            val providerInfo = playerInfo?.providerInfoData?.get(ProviderType.HIVE)
            if (playerInfo != null && providerInfo != null) {
                AuthV4Network.Membership.getSession(playerInfo, ShowMyInquiryCallback(apiName, listener))
            } else {
                mainLooperHandler.post(Runnable {
                    listener.onAuthV4ShowMyInquiry(
                        ResultAPI(ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn,
                                  "[$apiName] Need Hive membership sign in."))
                })
            }
        } else {
            internalShowMyInquiry(apiName, listener)
        }
    }

    internal fun internalShowMyInquiry(apiName: String, listener: AuthV4ShowMyInquiryListener) {
        val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        if (session != null) {
            HiveGraph.addDefaultData("peppermint", session)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, ShowMyInquiryLifecycle(apiName, listener))
    }

    /**
     * Opens a player's profile page. It needs setup, a positive player id and a signed-in player:
     * 0 or -5 gives AuthV4InvalidParamPlayerID. It checks HIVE_SESSION, not the member session
     * used by the inquiry screens, and a HIVE player without one fetches it first.
     */
    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showProfile] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showProfile] Need AuthV4 setup first")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[showProfile] Need AuthV4 setup first")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4ShowProfile(apiResult)
            })
            return
        }

        if (playerId <= 0L) {
            val msg = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(TAG, msg)
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_PARAM,
                                      ResultAPI.Code.AuthV4InvalidParamPlayerID, msg)
            mainLooperHandler.post(Runnable {
                listener.onAuthV4ShowProfile(apiResult)
            })
            return
        }

        if (playerInfo != null) {
            val providerInfo = playerInfo.providerInfoData[ProviderType.HIVE]
            val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
            if (providerInfo != null && (session == null || session.isBlank())) {
                AuthV4Network.Membership.getSession(playerInfo, ShowProfileCallback(apiName, playerInfo, playerId, listener))
            } else {
                internalShowProfile(apiName, HiveActivity.getRecentActivity(), playerInfo, playerId, listener)
            }
        } else {
            mainLooperHandler.post(Runnable {
                listener.onAuthV4ShowProfile(
                    ResultAPI(ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn,
                              "[$apiName] Need sign in first."))
            })
        }
    }

    /**
     * Builds the page's post data from device and configuration values, the signed-in player's id
     * and token, and the HIVE user id and session, then opens the page for targetPlayerId. The
     * launch uses the recent activity, not the activity argument.
     */
    internal fun internalShowProfile(apiName: String, activity: Activity, playerInfo: PlayerInfo,
                                    targetPlayerId: Long, listener: AuthV4ShowProfileListener) {
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val providerInfo = playerInfo.providerInfoData[ProviderType.HIVE]
        val userId = providerInfo?.providerUserId
        val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
        val jsonPostData = JSONObject()
        // Only a JSON failure while building the data is reported as an error.
        try {
            jsonPostData.putJsonField(RequestKey.KEY_appid, ConfigurationImpl.appId)
            jsonPostData.putJsonField(RequestKey.KEY_did, did)
            jsonPostData.putJsonField(RequestKey.KEY_sdk_version, "4.15.2.1")
            jsonPostData.putJsonField(RequestKey.KEY_os_version, Android.getOSVersion())
            jsonPostData.putJsonField(RequestKey.KEY_os_api_level, Android.getOSVersionCode().toString())
            jsonPostData.putJsonField(RequestKey.KEY_os, "A")
            jsonPostData.putJsonField(RequestKey.KEY_device_model, Android.deviceModel)
            jsonPostData.putJsonField(RequestKey.KEY_country, Android.getCountry())
            jsonPostData.putJsonField(RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)
            jsonPostData.putJsonField(RequestKey.KEY_player_id, playerInfo.playerId)
            jsonPostData.putJsonField(RequestKey.KEY_authorization, playerInfo.playerToken)
            jsonPostData.putJsonField(RequestKey.KEY_user_id, userId)
            jsonPostData.putJsonField(RequestKey.KEY_session_key, session)
            jsonPostData.putJsonField(RequestKey.KEY_is_ingame, "Y")
        } catch (e: Exception) {
            val msg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(TAG, msg)
            val apiResult = ResultAPI(ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4JsonException, msg)
            mainLooperHandler.post(Runnable {
                listener.onAuthV4ShowProfile(apiResult)
            })
            return
        }

        val postData = jsonPostData.toString()
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), intent, ShowProfileLifecycle(targetPlayerId, postData, playerInfo, apiName, listener))
    }

    /**
     * Shows the conflict choice screen. Each map is matched to the current or conflict player by
     * its player_id, whichever argument it arrives in. Both sides matched gives "bs", only current
     * gives "bind", only conflict gives "switch". With current 100 and conflict 200, a
     * currentPlayerData whose player_id is 200 and a null conflictPlayerData give "switch".
     */
    fun showConflictSelection(currentPlayerData: Map<String, Any?>?, conflictPlayerData: Map<String, Any?>?,
                              listener: AuthV4SignInListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = playerInfo
        val conflictPlayerInfo = recentConflictPlayerInfo

        if (listener == null) {
            LoggerImpl.e(TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showConflictSelection] Need AuthV4 setup first")
            onSignInFinish(ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                     "[showConflictSelection] Need AuthV4 setup first"), null, apiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[showConflictSelection] Sign is already in progress")
            onSignInFinish(ResultAPI(ResultAPI.Companion.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                                     "[showConflictSelection] Sign is already in progress"), null, apiName, listener)
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(TAG, "[showConflictSelection] Need sign in first.")
            onSignInFinish(ResultAPI(ResultAPI.Companion.INVALID_SESSION, ResultAPI.Code.AuthV4NeedSignIn,
                                     "[showConflictSelection] Need sign in first."), null, apiName, listener)
            return
        }

        if (conflictPlayerInfo == null) {
            LoggerImpl.w(TAG, "[showConflictSelection] Conflict PlayerInfo is null.")
            onSignInFinish(ResultAPI(ResultAPI.Companion.INVALID_PARAM,
                                     ResultAPI.Code.AuthV4InvalidConflictInfo, "[showConflictSelection] Conflict PlayerInfo is null."),
                           null, apiName, listener)
            return
        }

        if (currentPlayerData == null && conflictPlayerData == null) {
            LoggerImpl.w(TAG, "[showConflictSelection] currentPlayerData, conflictPlayerData is null.")
            onSignInFinish(ResultAPI(ResultAPI.Companion.INVALID_PARAM,
                                     ResultAPI.Code.AuthV4InvalidConflictInfo,
                                     "[showConflictSelection] currentPlayerData, conflictPlayerData is null."), null, apiName,
                           listener)
            return
        }

        var providerInfo: ProviderInfo? = null
        for (value in conflictPlayerInfo.providerInfoData.values) {
            if (value != null) {
                providerInfo = value
                break
            }
        }
        if (providerInfo == null) {
            LoggerImpl.w(TAG, "[showConflictSelection] Conflict ProviderInfo is null. ")
            onSignInFinish(ResultAPI(ResultAPI.Companion.INVALID_PARAM,
                                     ResultAPI.Code.AuthV4InvalidConflictInfo, "[showConflictSelection] Conflict ProviderInfo is null. "),
                           null, apiName, listener)
            return
        }

        val providerType = providerInfo.providerType
        // Set before the data is built; the JSON failure path below clears it through
        // onSignInFinish.
        isInProgressSign = true
        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val jsonPostData = JSONObject()
        jsonPostData.addBaseJson()
        try {
            var currentPlayerJson: JSONObject? = null
            var conflictPlayerJson: JSONObject? = null
            if (currentPlayerData != null) {
                // player_id must be a Long. Any other type, or a missing key, throws here and is
                // reported as AuthV4JsonException.
                val selectedPlayerId = currentPlayerData["player_id"] as Long
                if (playerInfo.playerId == selectedPlayerId) {
                    currentPlayerJson = Android.mapToJSON(currentPlayerData) as JSONObject
                } else if (conflictPlayerInfo.playerId == selectedPlayerId) {
                    conflictPlayerJson = Android.mapToJSON(currentPlayerData) as JSONObject
                }
            }
            if (conflictPlayerData != null) {
                val selectedPlayerId = conflictPlayerData["player_id"] as Long
                if (playerInfo.playerId == selectedPlayerId) {
                    currentPlayerJson = Android.mapToJSON(conflictPlayerData) as JSONObject
                } else if (conflictPlayerInfo.playerId == selectedPlayerId) {
                    conflictPlayerJson = Android.mapToJSON(conflictPlayerData) as JSONObject
                }
            }

            jsonPostData.putJsonField(RequestKey.KEY_appid, ConfigurationImpl.appId)
            jsonPostData.putJsonField(RequestKey.KEY_did, did)
            jsonPostData.putJsonField(RequestKey.KEY_sdk_version, "4.15.2.1")
            jsonPostData.putJsonField(RequestKey.KEY_os_version, Android.getOSVersion())
            jsonPostData.putJsonField(RequestKey.KEY_os_api_level, Android.getOSVersionCode().toString())
            jsonPostData.putJsonField(RequestKey.KEY_os, "A")
            jsonPostData.putJsonField(RequestKey.KEY_device_model, Android.deviceModel)
            jsonPostData.putJsonField(RequestKey.KEY_country, Android.getCountry())
            jsonPostData.putJsonField(RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)

            val viewId = if (currentPlayerJson != null && conflictPlayerJson != null) {
                "bs"
            } else if (currentPlayerJson != null && conflictPlayerJson == null) {
                "bind"
            } else {
                // currentPlayerJson is null in this branch, so this throws exactly when neither
                // map matched a player.
                if (currentPlayerJson != null || conflictPlayerJson == null) {
                    throw Exception("currentPlayerData and conflictPlayerData are invaild.")
                }
                "switch"
            }
            jsonPostData.putJsonField(RequestKey.KEY_view_id, viewId)

            // Current-player data, when present, comes first in the array.
            val dataArray = JSONArray()
            if (currentPlayerJson != null) {
                dataArray.put(currentPlayerJson)
            }
            if (conflictPlayerJson != null) {
                dataArray.put(conflictPlayerJson)
            }
            jsonPostData.putJsonField(RequestKey.KEY_data, dataArray)
        } catch (e: Exception) {
            if (Configuration.useLog) {
                e.printStackTrace()
            }
            val msg = "[selectLogin] invalid post data: $e"
            LoggerImpl.w(TAG, msg)
            onSignInFinish(ResultAPI(ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4JsonException, msg),
                           null, apiName, listener)
            return
        }

        val postData = jsonPostData.toString()
        // ConflictSelectionLifecycle gets the contested provider type along with the post data and
        // the listener.
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), ConflictSelectionLifecycle(postData, providerType, apiName, listener))
    }

    /**
     * Shows the provider picker only when no player is saved or in memory. The picked provider
     * comes back as the idp parameter of the page's closing address.
     */
    fun showSignIn(listener: AuthV4SignInListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showSignIn] Need AuthV4 setup first")
            onSignInFinish(ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                     "[showSignIn] Need AuthV4 setup first"), null, apiName, listener)
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(TAG, "[showSignIn] Sign is already in progress")
            onSignInFinish(ResultAPI(ResultAPI.Companion.IN_PROGRESS, ResultAPI.Code.AuthV4InProgress,
                                     "[showSignIn] Sign is already in progress"), null, apiName, listener)
            return
        }

        if (PlayerInfo.deserialize(Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)) == null && playerInfo == null) {
            // Set before the data is built, so a second call is refused; a JSON failure clears it
            // through onSignInFinish.
            isInProgressSign = true
            val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
            val jsonPostData = JSONObject()
            jsonPostData.addBaseJson()
            val agreedData = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_AGREED_DATA)
            // Malformed saved agreement data is logged and sent as JSON null, the same as having
            // no data.
            val agreedJsonArray: Any? = try {
                if (agreedData != null && !agreedData.isBlank()) JSONArray(agreedData) else null
            } catch (e: Exception) {
                LoggerImpl.w(TAG, "agreed data parse exception: $e")
                null
            }

            try {
                jsonPostData.putJsonField(RequestKey.KEY_appid, ConfigurationImpl.appId)
                jsonPostData.putJsonField(RequestKey.KEY_did, did)
                jsonPostData.putJsonField(RequestKey.KEY_sdk_version, "4.15.2.1")
                jsonPostData.putJsonField(RequestKey.KEY_os_version, Android.getOSVersion())
                jsonPostData.putJsonField(RequestKey.KEY_os_api_level, Android.getOSVersionCode().toString())
                jsonPostData.putJsonField(RequestKey.KEY_os, "A")
                jsonPostData.putJsonField(RequestKey.KEY_device_model, Android.deviceModel)
                jsonPostData.putJsonField(RequestKey.KEY_country, Android.getCountry())
                jsonPostData.putJsonField(RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)
                jsonPostData.putJsonField(RequestKey.KEY_agreement, agreedJsonArray ?: JSONObject.NULL)
            } catch (e: Exception) {
                val msg = "[showSignIn] invalid post data. $e"
                LoggerImpl.w(TAG, msg)
                onSignInFinish(ResultAPI(ResultAPI.Companion.INVALID_PARAM, ResultAPI.Code.AuthV4JsonException, msg),
                               null, apiName, listener)
                return
            }

            val postData = jsonPostData.toString()
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), SignInLifecycle(postData, apiName, listener))
            return
        }

        LoggerImpl.w(TAG, "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.")
        onSignInFinish(ResultAPI(ResultAPI.Companion.RESPONSE_FAIL, ResultAPI.Code.AuthV4SessionExist,
                                 "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first."), null,
                       apiName, listener)
    }

    /**
     * Opens the terms review page at the saved AGREEMENT_REVIEW_URL, which may be null. It uses
     * its own flag rather than isInProgressSign, so it can run while a sign operation is in
     * progress. The in-progress reply is called directly, not posted.
     */
    fun showTerms(listener: AuthV4ShowTermsListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(TAG, "[showTerms] Need AuthV4 setup first.")
            val apiResult = ResultAPI(ResultAPI.Companion.NEED_INITIALIZE, ResultAPI.Code.AuthV4NotInitialized,
                                      "[showTerms] Need AuthV4 setup first.")
            mainLooperHandler.post(Runnable {
                listener.onAuthV4ShowTerms(apiResult)
            })
            return
        }

        if (isInProgressTerms) {
            LoggerImpl.w(TAG, "[showTerms] is in progress.")
            listener.onAuthV4ShowTerms(ResultAPI(ResultAPI.Companion.IN_PROGRESS,
                                                 ResultAPI.Code.AuthV4InProgress, "[showTerms] is in progress."))
            return
        }

        // Set before the launch so a second call meanwhile gets IN_PROGRESS.
        isInProgressTerms = true
        val reviewUrl = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_REVIEW_URL)
        LoggerImpl.d(TAG, "[showTerms] reviewUrl: $reviewUrl")
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), TermsLifecycle(reviewUrl, apiName, listener))
    }
}
