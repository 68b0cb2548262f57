package com.galvivo

import android.content.Context
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray

object Configuration {
    /**
     * ENUM type for custom UI screens.
     * */
    enum class HIVECustomUIType constructor(val value: String) {
        SIGN_IN("signIn"), CONNECT("connect"),
        ACHIEVEMENT("achievement"), SYNC_ACCOUNT("syncAccount")
    }
    /**
     * ENUM type for Android permissions.
     * */
    enum class HIVEPermissionType constructor(val value: String) {
        SDWRITE("sdwrite")
    }
    /** The constant value of TAG name */
    val TAG: String = com.galvivo.ui.Configuration::class.java.simpleName

    // Hands the SDK version to hivecore as soon as this object is loaded.
    init {
        // Runs once, on first access to this object, so hivecore gets the version before any
        // property here reaches ConfigurationImpl. The literal must stay equal to the one returned
        // by hiveSDKVersion.
        com.prilerex.hivecore.Configuration.sdkVersion = "4.15.2.1"
    }

    var companyIndex: Int
        get() = ConfigurationImpl.companyIndex
        set(value) { ConfigurationImpl.companyIndex = value }

    var appId: String
        get() = ConfigurationImpl.appId
        set(value) {
            ConfigurationImpl.appId = value
        }

    var company: String
        get() = ConfigurationImpl.company
        set(value) { ConfigurationImpl.company = value }

    var zone: com.prilerex.hivecore.Configuration.ZoneType
        get() = ConfigurationImpl.zone
        set(value) { ConfigurationImpl.zone = value }

    var serverId: String
        get() = ConfigurationImpl.serverId
        set(value) {
            ConfigurationImpl.serverId = value
    }
    /**
     * Internal API for "hive-sdk version check."
     * */
    val hiveSDKVersion: String; get() = "4.15.2.1"

    val referenceSDKVersion: String
        get() = ConfigurationImpl.referenceSDKVersion
    /**
     * Please set this to "true" if you want to use an age gate.
     * */
    var ageGateU13: Boolean
        get() = ConfigurationImpl.ageGateU13
        set(value) { ConfigurationImpl.ageGateU13 = value }

    var systemUI: Int
        get() = ConfigurationImpl.systemUI
        set(value) { ConfigurationImpl.systemUI = value }

    /** set logs of HIVE SDK */
    var useLog: Boolean
        get() = ConfigurationImpl.useLog
        set(value) { ConfigurationImpl.useLog = value }
    /**
     * Maximum size of the game log.
     */
    var maxGameLogSize: Int
        get() = ConfigurationImpl.maxGameLogSize
        set(value) { ConfigurationImpl.maxGameLogSize = value }
    /**
     * Obtains the recent activity, or the init context if no activity is known yet.
     */
    val context: Context
        get() = if(HiveActivity.isActivityInitialized())
            /**
             * HiveActivity sets this on create, start, restart and resume and never clears it, so
             * it can be an activity that has since stopped. Before the first onCreate, the init
             * context stored through setContext is returned instead.
             */
            HiveActivity.recentActivity
        else
            HiveCoreInitProvider.initContext
    val wechatAppId: String
        get() = ConfigurationImpl.wechatAppId
    val wechatAppSecret: String
        get() = ConfigurationImpl.wechatAppSecret
    val wechatPaymentKey: String
        get() = ConfigurationImpl.wechatPaymentKey
    val qqAppId: String
        get() = ConfigurationImpl.getQQAppId()
    var vkAppId: String
        get() = ConfigurationImpl.getVKAppId()
        set(value) = ConfigurationImpl.setVKAppId(value)
    var facebookPermissions: List<String>?
        get() = ConfigurationImpl.facebookPermissions
        set(value) { ConfigurationImpl.facebookPermissions = value }

    val exitEventEnabled: Boolean
        get() = ConfigurationImpl.exitEventEnabled
    /**
     * Return HIVE SDK current country
     */
    val hiveCountry: String
        get() = ConfigurationImpl.hiveCountry
    /**
     * Get current HIVE timezone
     */
    val hiveTimeZone: String
        get() = ConfigurationImpl.hiveTimeZone.toString()

    /**
     * Get Game's language from API.
     */
    var gameLanguage: String
        get() = ConfigurationImpl.hiveLanguage
        set(value) {
            // This only stores the language and does not refresh promotion data;
            // updateGameLanguage does both.
            ConfigurationImpl.setHiveLanguage(value, false)
        }

    /**
     * Updates the game language and refreshes the promotion data.
     */
    fun updateGameLanguage(language: String) {
        LoggerImpl.apiCalledLog(TAG, language)
        // The language is stored before the refresh is requested, so the refresh can read the new
        // value through this object.
        gameLanguage = language
        Promotion.updatePromotionData()
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * Hive certification key.
     */
    var hiveCertificationKey: String
        get() = ConfigurationImpl.hiveCertificationKey
        set(value) { ConfigurationImpl.hiveCertificationKey = value }

    /**
     * Third-party trackers.
     */
    var trackers: JSONArray
        get() = ConfigurationImpl.trackers
        set(value) { ConfigurationImpl.trackers = value }

    /**
     * Permission settings.
     */
    var permissions: Map<HIVEPermissionType, Any>
        get() = ConfigurationImpl.permissions
        set(value) = ConfigurationImpl.setPermissions(value)

    fun getPermissionViewData(language: com.prilerex.hivecore.Configuration.HIVELanguage): Permission.PermissionViewData {
        return ConfigurationImpl.getPermissionViewData(language)
    }
    var analyticsSendLimit: Int
        get() = ConfigurationImpl.analyticsSendLimit
        set(value) { ConfigurationImpl.analyticsSendLimit = value }
    var analyticsSendCycleSeconds: Float
        get() = ConfigurationImpl.analyticsSendCycleSeconds
        set(value) { ConfigurationImpl.analyticsSendCycleSeconds = value }
    var analyticsQueueLimit: Int
        get() = ConfigurationImpl.analyticsQueueLimit
        set(value) { ConfigurationImpl.analyticsQueueLimit = value }
    var httpReadTimeout: Int
        get() = ConfigurationImpl.httpReadTimeout
        set(value) { ConfigurationImpl.httpReadTimeout = value }
    var httpConnectTimeout: Int
        get() = ConfigurationImpl.httpConnectTimeout
        set(value) { ConfigurationImpl.httpConnectTimeout = value }

    fun setHivePermissionViewOn(isOn: Boolean) {
        ConfigurationImpl.hivePermissionViewOn = isOn
    }


    /**
     * Set theme to select view from API.
     */
    var hiveTheme: com.galvivo.ui.Configuration.HiveTheme
        get() = ConfigurationImpl.hiveTheme
        set(value) {
            ConfigurationImpl.hiveTheme = value
        }

    val configuration: Map<String, Any?>?
        get() = if (ConfigurationImpl.parseXmlConfigurationFile()) {
            // The XML file is parsed again on every read of this property. A failed parse yields
            // null, not an empty map.
            ConfigurationImpl.toMap()
        } else {
            null
        }
    // Stores the application context, or the given context if it has none.
    fun setContext(value: Context) {
        // The application context is preferred, so an activity is kept by the init provider only
        // when its applicationContext is null.
        HiveCoreInitProvider.initContext = value.applicationContext ?: value
    }
    // Updates the server id and refreshes the promotion data.
    fun updateServerId(serverId: String) {
        LoggerImpl.apiCalledLog(TAG, serverId)
        // Same order as updateGameLanguage: the server id is stored first, then promotion data is
        // refreshed.
        this.serverId = serverId
        Promotion.updatePromotionData()
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
