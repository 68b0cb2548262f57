/*
 * Keeps the SDK's runtime configuration in one process-wide object that merges two sources: the
 * hive_config raw resource, read from XML into JSON, and values set through the public API. Every
 * public setter marks its key in a change table. The resource parser only writes a field whose key
 * is still false there, so values set by the API survive a later reparse. Many fields have no
 * storage here and read or write com.prilerex.hivecore.Configuration, Logger, AnalyticsImpl or
 * Android, so a change here changes what those objects hold. Object setup fills the change table,
 * parses the resource and then registers the object with the UI Configuration. Separately, values
 * from the ModuleData, ActiveUser and PushConfig2 stores can be copied once into Property, and the
 * whole configuration can be exported as a map.
 */
package com.galvivo.configuration

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.prilerex.hivecore.Logger
import com.galvivo.Configuration.HIVEPermissionType
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.permission.PermissionImpl
import com.galvivo.push.PushKeys
import com.galvivo.social.SocialKeys
import com.galvivo.ui.Configuration
import com.galvivo.ui.ConfigurationContract
import com.galvivo.ui.Resource
import common.util.putCommonInfo
import java.util.HashMap
import java.util.Locale
import app.hive.PropertyRegistry
import legacy.core.base.ServiceResource
import app.moduledata.ModuleData
import app.pushconfig.PushConfig2
import app.activeuser.ActiveUser
import org.json.JSONArray
import org.json.JSONObject

/**
 * Declared as a Kotlin object, so the init block runs once, on first access from any caller, and
 * all state below is shared by the whole process.
 */
object ConfigurationImpl :
    ConfigurationContract.Service {

    /**
     * Maps a ConfigKeys string to true once an API setter has written that field. The parser
     * applies a resource value only when the lookup equals false, so a key missing from this map
     * (lookup gives null) behaves like an API override and is never filled from the resource.
     */
    private var mapChangedByAPI = mutableMapOf<String, Boolean>()
    /**
     * Holds the properties object from the last successful parse. It stays an empty object when
     * the resource is missing or unreadable; providersFromHiveConfig then builds its result from
     * the individual fields.
     */
    private var hiveConfigProperties = JSONObject()
    /**
     * Computed lazily on first use and then kept. Parses or setter calls that happen after that
     * first use do not change what getProviderFromHiveConfig searches.
     */
    private val hiveConfigProviders by lazy { providersFromHiveConfig }

    /**
     * Has no backing field: reads and writes go straight to the hivecore Configuration object, so
     * code that reads that object sees the same value. The server ID, zone, age gate, company,
     * company index and both timeouts below work the same way.
     */
    private var _appId: String
        get() = com.prilerex.hivecore.Configuration.appId
        set(value) {
            com.prilerex.hivecore.Configuration.appId = value
        }

    private var _serverId: String
        get() = com.prilerex.hivecore.Configuration.serverId
        set(value) {
            com.prilerex.hivecore.Configuration.serverId = value
        }

    private var _zone: com.prilerex.hivecore.Configuration.ZoneType
        get() = com.prilerex.hivecore.Configuration.zone
        set(value) {
            com.prilerex.hivecore.Configuration.zone = value
        }

    /**
     * Stored in Logger.loggingEnabled, not here, so the getter reports whatever Logger currently
     * holds.
     */
    private var _useLog: Boolean
        get() = Logger.loggingEnabled
        set(value) {
            // Debug output follows this flag only while remote logging is off. With remote logging
            // on, Logger.debugEnabled is left unchanged and only loggingEnabled is written.
            if (!RemoteLoggerV2.isEnableRemoteLogging()) {
                Logger.debugEnabled = value
            }

            Logger.loggingEnabled = value
        }
    private var _ageGateU13: Boolean
        get() = com.prilerex.hivecore.Configuration.ageGateU13
        set(value) {
            com.prilerex.hivecore.Configuration.ageGateU13 = value
        }

    private var _company: String
        get() = com.prilerex.hivecore.Configuration.company
        set(value) {
            com.prilerex.hivecore.Configuration.company = value
        }

    private var _companyIndex: Int
        get() = com.prilerex.hivecore.Configuration.companyIndex
        set(value) {
            com.prilerex.hivecore.Configuration.companyIndex = value
        }

    /**
     * Stored locally and touched only by getPeppermintInitAppId and setPeppermintInitAppId. No
     * parse step and no change-table entry involve it.
     */
    private var peppermintInitAppId = ""

    private var _httpConnectTimeout: Int
        get() = com.prilerex.hivecore.Configuration.connectTimeoutSeconds
        set(value) {
            com.prilerex.hivecore.Configuration.connectTimeoutSeconds = value
        }

    private var _httpReadTimeout: Int
        get() = com.prilerex.hivecore.Configuration.readTimeoutSeconds
        set(value) {
            com.prilerex.hivecore.Configuration.readTimeoutSeconds = value
        }

    /**
     * The local default of 50 matches the parser's fallback, so the value is the same before a
     * parse and after a parse that lacks the key.
     */
    private var _maxGameLogSize = 50

    /**
     * Tracker entries as a JSON array. The parser replaces it only when the resource has a tracker
     * element; otherwise the earlier value stays.
     */
    private var trackersJsonArray = JSONArray() // can be changed since hive config

    private var _qqAppId = ""
    private var _vkAppId = ""
    private var _wechatAppId = ""
    private var _wechatAppSecret = ""
    private var _wechatPaymentKey = ""
    private var _googleServerClientId = ""
    /**
     * Null means the resource had no facebookPermissions key. An empty list means the key was
     * present but yielded no entries.
     */
    private var _facebookPermissions: List<String>? = null
    private var _exitEventEnabled = false
    /**
     * Defaults to true, the same value the parser uses when the key is absent.
     */
    private var _hivePermissionViewOn = true

    /**
     * The parser only ever writes SDWRITE, with a Boolean value. setPermissions accepts any map
     * and replaces this one whole.
     */
    private var _permissions: Map<HIVEPermissionType, Any> = mutableMapOf() // can be changed since hive config

    // act as a table for keep the value override true
    private fun resetTableForChangedValueByAPI() {
        // Builds a fresh map rather than clearing the old one, and sets to false every key the
        // parser checks. A key left out here would never be filled from the resource, because the
        // parser compares with false and a missing key gives null.
        mapChangedByAPI = mutableMapOf()
        mapChangedByAPI[ConfigKeys.APP_ID.value] = false
        mapChangedByAPI[ConfigKeys.SERVER_ID.value] = false
        mapChangedByAPI[ConfigKeys.ZONE.value] = false
        mapChangedByAPI[ConfigKeys.USE_LOG.value] = false
        mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = false
        mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = false
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = false
        mapChangedByAPI[ConfigKeys.COMPANY.value] = false
        mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = false
        mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = false
        mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = false
        mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = false
        mapChangedByAPI[ConfigKeys.TRACKERS.value] = false
        mapChangedByAPI[ConfigKeys.QQAPP_ID.value] = false
        mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = false
        mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = false
        mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = false
        mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = false
        mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = false
        mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] = false
        mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = false
        mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = false
        mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = false
    }

    // config keys in hive config
    enum class ConfigKeys(val value: String) {
        // properties
        APP_ID("appId"),
        /**
         * These strings are the key names read from the properties object, and also the keys of
         * the map that toMap returns.
         */
        SERVER_ID("_serverId"),
        ZONE("zone"),
        USE_LOG("useLog"),
        AGE_GATE_U13("ageGateU13"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        GAME_LANGUAGE("gameLanguage"),
        PERMISSIONS("permissions"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        TRACKERS("trackers"),
        /**
         * Names the element nested inside the trackers object, not a top-level property, so it has
         * no entry in the change table.
         */
        TRACKER("tracker"),
        QQAPP_ID("qqAppId"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        EXIT_EVENT_ENABLED("exitEventEnabled"),
        SIGN_IN("signin"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount"),
        SYSTEM_UI("systemUI"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn")
    }

    /**
     * The change table must be filled before parsing, because the parser only applies keys that
     * are present and false. Registration with Configuration comes last, so the object passed to
     * setService already carries the resource values.
     */
    init {
        // data setup
        resetTableForChangedValueByAPI()

        this.parseXmlConfigurationFile()

        Configuration.setService(this)
    }

    /**
     * hive config 파일을 parsing해서 유저가 API로 설정하지 않은 value에 적용한다.
     */
    private fun parseXmlConfigurationFile(
        context: Context?,
        filename: String
    ): Boolean {
        // Assigned exactly once on each failure path and logged at the end. The success and
        // exception paths return from inside the try and never reach that log.
        val descMessage: String

        if (context == null) descMessage =
            "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()"
        else {
            // Either step can yield null: a missing raw resource gives a "not found" message, and
            // XML that cannot be turned into JSON gives the "invalid format" message further down.
            val inputStream = Resource.openRawResource(context, filename)

            if (inputStream == null) descMessage = "$filename file not found!"
            else {
                val config = Resource.readXmlToJSON(inputStream)
                if (config != null) {
                    return try {

                        // getJSONObject throws when the config has no properties object. The catch
                        // below turns that into false before any field is written.
                        val properties = config.getJSONObject("properties")

                        LoggerImpl.iL("HIVE", "[hiveConfigProperties] : \n" + properties.toString(4))

                        // Initialize hive configuration instance
                        hiveConfigProperties = properties

                        // properties
                        if (mapChangedByAPI[ConfigKeys.APP_ID.value] == false) {
                            // Each block below runs only when the API has not set that key. When
                            // the key is missing, the app ID keeps its current value.
                            _appId = properties.optString(
                                ConfigKeys.APP_ID.value,
                                _appId
                            )
                        }
                        if (mapChangedByAPI[ConfigKeys.ZONE.value] == false) {
                            // The zone string is uppercased with Locale.US and passed to valueOf,
                            // so "sandbox" becomes SANDBOX and a missing key becomes REAL. A
                            // string that names no ZoneType throws. The catch then returns false,
                            // and every field after this point keeps its old value, while the app
                            // ID above has already been written.
                            _zone =
                                com.prilerex.hivecore.Configuration.ZoneType.valueOf(
                                    properties.optString(ConfigKeys.ZONE.value, "real").uppercase(Locale.US)
                                )
                        }
                        if (mapChangedByAPI[ConfigKeys.USE_LOG.value] == false) {
                            // A missing useLog key means false. Because the value goes through the
                            // _useLog setter, it can also switch Logger debug output off when
                            // remote logging is disabled.
                            _useLog = properties.optBoolean(ConfigKeys.USE_LOG.value, false)
                        }
                        if (mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false) {
                            // A missing key keeps the current age-gate value rather than forcing a
                            // default.
                            _ageGateU13 = properties.optBoolean(ConfigKeys.AGE_GATE_U13.value, _ageGateU13)
                        }
                        if (mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false) {
                            // Unlike the app ID, a missing serverId key resets the server ID to an
                            // empty string.
                            _serverId = properties.optString(ConfigKeys.SERVER_ID.value, "")
                        }
                        if (mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {
                            // A new map is assigned before it is filled, with SDWRITE set to false
                            // first. The resource value counts as true only when its string form
                            // is exactly "true". optString converts a JSON boolean true to that
                            // string, while "TRUE" or "yes" give false.
                            val permissionMap = HashMap<HIVEPermissionType, Any>()
                            _permissions = permissionMap
                            permissionMap[HIVEPermissionType.SDWRITE] = false

                            properties.optJSONObject(ConfigKeys.PERMISSIONS.value)?.let {
                                permissionMap[HIVEPermissionType.SDWRITE] = "true" == it.optString(
                                    HIVEPermissionType.SDWRITE.value,
                                    "false"
                                )
                            }
                        }
                        if (mapChangedByAPI[ConfigKeys.COMPANY.value] == false) {
                            // When the keys are missing, company falls back to "C2S" and company
                            // index falls back to 1.
                            _company = properties.optString(ConfigKeys.COMPANY.value, "C2S")
                        }
                        if (mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) {
                            _companyIndex = properties.optInt(ConfigKeys.COMPANY_INDEX.value, 1)
                        }
                        if (mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false) {
                            // When the keys are missing, the connect timeout falls back to 10
                            // seconds and the read timeout to 15 seconds.
                            _httpConnectTimeout =
                                properties.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 10)
                        }
                        if (mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false) {
                            _httpReadTimeout =
                                properties.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 15)
                        }
                        if (mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false) {
                            _maxGameLogSize =
                                properties.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
                        }
                        if (mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] == false) {
                            _exitEventEnabled =
                                properties.optBoolean(ConfigKeys.EXIT_EVENT_ENABLED.value, false)
                        }
                        if (mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                            // Cases: an absent key gives null, and a present key whose value is
                            // not an object gives an empty list. An object whose "value" is an
                            // array gives each element as a string, so
                            // {"value":["email","public_profile"]} gives [email, public_profile].
                            // A single non-array "value" gives a one-element list, and an object
                            // without "value" gives an empty list.
                            val facebookPermissionsJSONObj = properties.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value)
                            val permissionsJSONArray = properties.has(ConfigKeys.FACEBOOK_PERMISSIONS.value).let {
                                if (it) {
                                    val array = mutableListOf<String>()
                                    facebookPermissionsJSONObj?.let { permissionsObj ->
                                        val permissionArrayJSONObj = permissionsObj.optJSONArray("value") ?: run {
                                            val jsonArray = JSONArray()
                                            // Wraps a single value into an array, so the loop
                                            // below handles both the single and the repeated XML
                                            // shape.
                                            if (permissionsObj.has("value")) {
                                                jsonArray.put(permissionsObj.optString("value"))
                                            }
                                            jsonArray
                                        }
                                        // takeIf skips the loop for an empty array, leaving the
                                        // list empty.
                                        permissionArrayJSONObj.length().takeIf { length -> length > 0 }?.let { numOfPermission ->
                                            repeat(numOfPermission) {
                                                array.add(permissionArrayJSONObj.optString(it))
                                            }
                                        }
                                    }
                                    array
                                } else {
                                    null
                                }
                            }
                            _facebookPermissions = permissionsJSONArray
                        }

                        if (mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                            // The tracker element can be an array or a single object; a single
                            // object is wrapped into a one-element array. If the trackers object
                            // has no tracker key, trackersJsonArray is not cleared.
                            properties.optJSONObject(ConfigKeys.TRACKERS.value)
                                ?.let { trackersJSONObj ->
                                    val trackerArray = trackersJSONObj.optJSONArray(ConfigKeys.TRACKER.value)
                                    if (trackerArray != null) {
                                        trackersJsonArray = trackerArray
                                    } else if (trackersJSONObj.has(ConfigKeys.TRACKER.value)) {
                                        trackersJsonArray = JSONArray().apply {
                                            put(trackersJSONObj.optJSONObject(ConfigKeys.TRACKER.value))
                                        }
                                    }
                                }
                        }

                        // peppermint social
                        if (mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) {
                            // The social IDs pass their current getter value as the third argument
                            // of Android.jsonOptString. That is the position where the optString
                            // calls above take their default.
                            _qqAppId = Android.jsonOptString(
                                properties,
                                ConfigKeys.QQAPP_ID.value,
                                getQQAppId()
                            )
                        }
                        if (mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) {
                            _vkAppId = Android.jsonOptString(
                                properties,
                                ConfigKeys.VKAPP_ID.value,
                                getVKAppId()
                            )
                        }
                        if (mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) {
                            _wechatAppId =
                                Android.jsonOptString(
                                    properties,
                                    ConfigKeys.WECHATAPP_ID.value,
                                    wechatAppId
                                )
                        }
                        if (mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) {
                            _wechatAppSecret = Android.jsonOptString(
                                properties,
                                ConfigKeys.WECHATAPP_SECRET.value,
                                wechatAppSecret
                            )
                        }
                        if (mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) {
                            _wechatPaymentKey = Android.jsonOptString(
                                properties,
                                ConfigKeys.WECHATPAYMENT_KEY.value,
                                wechatPaymentKey
                            )
                        }
                        if (mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) {
                            _googleServerClientId =
                                Android.jsonOptString(
                                    properties,
                                    ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value,
                                    googleServerClientId
                                )
                        }

                        if (mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) {
                            // Written straight into Android.systemUI, with 0 when the key is
                            // absent.
                            Android.systemUI = properties.optInt(ConfigKeys.SYSTEM_UI.value, 0)
                        }

                        if (mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) {
                            // The parsed value is written to the backing field directly. The
                            // setter's rule that forces true after the permission page was shown
                            // is therefore not applied on this path.
                            _hivePermissionViewOn =
                                properties.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)
                        }

                        // Returned only after every guarded block has run without throwing.
                        true
                    } catch (e: Exception) {
                        // Any exception, such as a missing properties object, a bad zone name or a
                        // failing setter, is printed and turned into false. Fields assigned before
                        // the exception keep their new values.
                        e.printStackTrace()
                        false
                    }
                } else descMessage = "hive_config.xml file is invalid format!"
            }
        }
        // Reached only for a null context, a missing resource or XML that could not be read as
        // JSON.
        Log.e("HIVE", descMessage)
        return false
    }

    /**
     * Copies values from the ModuleData, ActiveUser and PushConfig2 stores into Property, once.
     * The completion flag is written only after all three stages. The first two stages return
     * false before it on any exception, so a later call starts again from the beginning. The push
     * stage swallows its errors, so a push failure still marks the migration complete. Returns
     * true immediately when the flag is already set.
     */
    fun migrateSdkv1PropData(): Boolean {
        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData")

        if (TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.MIGRATION_COMPLETION))) {
            // module
            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ModuleManager PropData")

                val context = HiveActivity.recentActivity.applicationContext

                // An existing ModuleData context is kept; the application context is only filled
                // in when none is set. load runs before any get.
                if (ModuleData.context == null) {
                    ModuleData.context = context.applicationContext
                }
                ModuleData.load()

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ModuleManager PropData(load)")

                // Each entry is copied only when non-empty, so an empty or missing source value
                // never overwrites what Property already holds.
                ModuleData.get("common.analytics_id").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - Analytic Id : commonAnalyticsId")

                        // The analytics ID goes into the "hivecoreconfig.dat" property set under a
                        // hivecore key, not into Property.INSTANCE like the other values.
                        PropertyRegistry.getProperty("hivecoreconfig.dat").set("com.prilerex.hivecore.Configuration.HIVE_ANALYTICS_ID", it)
                    }
                }

                ModuleData.get("referrerData").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - referrer")

                        Property.INSTANCE.setValue("auth.referrer", it)
                    }
                }

                // The stored value is itself a JSON string. A parse failure is caught here, so the
                // remaining module entries are still copied.
                ModuleData.get("cookieTypePropData").let {
                    if (!TextUtils.isEmpty(it)) {
                        try {
                            val cookieTypeObj = JSONObject(it)
                            if (cookieTypeObj.has("peppermint")) {
                                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - peppermint : " + cookieTypeObj.optString("peppermint"))

                                Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, cookieTypeObj.optString("peppermint"))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // DID is written here and again from ActiveUser below. When both stores hold one,
                // the ActiveUser value wins because it is written later.
                ModuleData.get("did_data").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : $it")

                        Property.INSTANCE.setValue(AuthKeys.DID, it)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            // active user
            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ActiveUser PropData")

                val context = HiveActivity.recentActivity.applicationContext

                // The file is loaded before any get, so the reads below see its contents.
                ActiveUser.loadFromFile(context)

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration ActiveUser PropData(load)")

                ActiveUser.get("agreement_version").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersion : $it")

                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_VERSION, it)
                    }
                }

                ActiveUser.get("agreement_version_data").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementVersionData : $it")

                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_SCHEME_DATA, it)
                    }
                }

                ActiveUser.get("agreement_sms_property").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementSmsProperty : $it")

                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_STATE, it)
                    }
                }

                ActiveUser.get("agreement_ex_scheme_data").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementExSchemeData : $it")

                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA, it)
                    }
                }

                // Only "Y" is copied, and it is stored as "true". Any other non-empty value leaves
                // the flag unset.
                ActiveUser.get("send_referrer").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - sendreferrer : $it")

                        if (it == "Y") {
                            Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                        }
                    }
                }

                // Writes the same "auth.referrer" key as the ModuleData referrerData above, so a
                // non-empty ActiveUser referrer replaces it.
                ActiveUser.get("referrer").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - referrerActiveUser : $it")

                        Property.INSTANCE.setValue("auth.referrer", it)
                    }
                }

                ActiveUser.get("userinfo_agree_privacy").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - userinfoAgreePrivacy : $it")

                        // Only "AGREE" and "COMPLETED" map to stored constants. Any other value is
                        // logged and nothing is written.
                        when (it) {
                            "AGREE" -> {
                                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_AGREE)
                            }
                            "COMPLETED" -> {
                                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                            }
                        }
                    }
                }

                ActiveUser.get("downloadcheck_app_ver").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - downloadcheckAppVer : $it")

                        Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, it)
                    }
                }

                // Only the two log-agreement strings below are stored, each as its AGREEMENT_LOG
                // constant. Other values are logged and skipped.
                ActiveUser.get("userinfo_agree_privacy").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementLogProperty : $it")

                        when (it) {
                            "agreement_log_sending" -> {
                                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_SENDING)
                            }
                            "agreement_log_completed" -> {
                                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                            }
                        }
                    }
                }

                ActiveUser.get("permission_check").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionCheck : $it")

                        // Any non-empty value marks the permission page as shown with "true",
                        // whatever the stored text is. A non-empty PERMISSION_VIEW_PAGE_SHOWN
                        // later makes the hivePermissionViewOn setter force true.
                        Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
                    }
                }

                ActiveUser.get("check_permission_data").let {
                    if (!TextUtils.isEmpty(it)) {
                        // Only the exact value "check_permission_checked" is copied; other
                        // non-empty values are ignored without a log.
                        if (it == "check_permission_checked") {
                            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - checkPermissionData : $it")

                            Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
                        }
                    }
                }

                ActiveUser.get("agreement_country_version_with_vid").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - agreementCountryVersionWithVid : $it")

                        Property.INSTANCE.setValue(AuthKeys.AGREEMENT_COUNTRY_VERSION_WITH_VID, it)
                    }
                }

                ActiveUser.get("permission_view_data_shown").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ActiveUser - permissionViewDataShown : $it")

                        Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_DATA_SHOWN, "true")
                    }
                }

                ActiveUser.get("did_data").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, ModuleManager - DID : $it")

                        Property.INSTANCE.setValue(AuthKeys.DID, it)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            // push
            try {
                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration Push PropData")

                val context = HiveActivity.recentActivity.applicationContext

                // Locking on the class stops two threads from each creating a PushConfig2. An
                // existing instance is reused and then loaded.
                synchronized(PushConfig2::class.java) {
                    if (PushConfig2.instance == null) {
                        PushConfig2.instance = PushConfig2(context.applicationContext)
                    }
                }
                PushConfig2.load()

                Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, try to migration Push PropData(load)")

                PushConfig2.getValue("FCM_REG_ID").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - fcmRegistrationId : $it")

                        Property.INSTANCE.setValue(PushKeys.REGID_FCM, it)
                    }
                }

                PushConfig2.getValue("AmazonPushRegId").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - amazonRegistrationId : $it")

                        Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, it)
                    }
                }

                PushConfig2.getValue("isPush").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - usePush : $it")

                        Property.INSTANCE.setValue(PushKeys.USE_PUSH, it)
                    }
                }

                PushConfig2.getValue("isAgreeNotice").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - pushNotice : $it")

                        // "1" becomes "true". Any other non-empty value, such as "0", becomes
                        // "false". The night flag below uses the same rule.
                        val pushNoticeYn = if (it == "1") {
                            "true"
                        } else {
                            "false"
                        }
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, pushNoticeYn)
                    }
                }

                PushConfig2.getValue("isAgreeNight").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - pushNight : $it")

                        val pushNightYn = if (it == "1") {
                            "true"
                        } else {
                            "false"
                        }
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, pushNightYn)
                    }
                }

                PushConfig2.getValue("isOperation").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - localOperation : $it")

                        // The running-state flags are copied as they are, without the "1" mapping
                        // used above.
                        Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, it)
                    }
                }

                PushConfig2.getValue("isGCMOperation").let {
                    if (!TextUtils.isEmpty(it)) {
                        Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, Push - remoteOperation : $it")

                        Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, it)
                    }
                }
            } catch (e: Exception) {
                // A push-stage error is only printed. Execution goes on to set the completion
                // flag, so the push values are not retried.
                e.printStackTrace()
            }

            // Set even when the push stage failed, so every later call takes the already-completed
            // branch.
            Property.INSTANCE.setValue(AuthKeys.MIGRATION_COMPLETION, "true")

            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, sdk v1 migration process over")
        } else {
            Log.e("HIVE", "ConfigurationImpl migrateSdkv1PropData, already completed migration")
        }

        return true
    }

    /**
     * Applies a JSON argument object through the public setters, so each applied field is marked
     * in the change table and a later resource parse will not overwrite it. A null context returns
     * false before anything changes. An exception partway through returns false, and the fields
     * applied before it stay applied.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject): Boolean {
        Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData")

        if (context == null) {
            Log.e("HIVE", "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()")
            return false
        }

        try {
            Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, parse data start")

            // Can only turn logging on, never off. It writes Logger directly rather than going
            // through useLog, so no change-table mark is made.
            if (argJsonData.has("showLog")) {
                if (argJsonData.optBoolean("showLog")) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showLog true")
                    Logger.loggingEnabled = true
                }
            }

            // true selects SANDBOX and false selects REAL. Both go through the zone setter and
            // mark the zone as set by the API.
            if (argJsonData.has("useSandbox")) {
                val useSandbox = argJsonData.optBoolean("useSandbox")
                if (useSandbox) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    zone = com.prilerex.hivecore.Configuration.ZoneType.SANDBOX
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, useLive")
                    zone = com.prilerex.hivecore.Configuration.ZoneType.REAL
                }
            }

            if (argJsonData.has("appId")) {
                // An empty string is ignored and keeps the existing app ID; the server ID and game
                // language below follow the same rule.
                if (argJsonData.optString("appId").isNotEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, appId")
                    appId = argJsonData.optString("appId")
                }
            }

            if (argJsonData.has("permissionWriteExternalStorage")) {
                HashMap<HIVEPermissionType, String>().apply {
                    if (argJsonData.optBoolean("permissionWriteExternalStorage")) {
                        Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true")
                        set(HIVEPermissionType.SDWRITE, "true")
                    } else {
                        Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false")
                        set(HIVEPermissionType.SDWRITE, "false")
                    }
                }
            }

            if (argJsonData.has("serverId")) {
                if (argJsonData.optString("serverId").isNotEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, serverId : " + argJsonData.optString("serverId"))
                    serverId = argJsonData.optString("serverId")
                }
            }

            if (argJsonData.has("gameLanguage")) {
                if (argJsonData.optString("gameLanguage").isNotEmpty()) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, gameLanguage : " + argJsonData.optString("gameLanguage"))
                    // Passes internalCalled = false, so the language is marked as set by the API.
                    setHiveLanguage(argJsonData.optString("gameLanguage"), false)
                }
            }

            if (argJsonData.has("showNotice")) {
                if (argJsonData.optBoolean("showNotice") == false) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showNotice false")
                    // The notice popup setting is forwarded to AuthImpl in both cases and is not
                    // kept in this object.
                    AuthImpl.setShowsNoticePopup(false)
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showNotice true")
                    AuthImpl.setShowsNoticePopup(true)
                }
            }

            if (argJsonData.has("timeoutSeconds")) {
                // Only positive values are applied, and only to the connect timeout, so 0 or -5 is
                // ignored and the read timeout is never touched here.
                if (argJsonData.optInt("timeoutSeconds") > 0) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : " + argJsonData.optInt("timeoutSeconds"))
                    httpConnectTimeout = argJsonData.optInt("timeoutSeconds")
                }
            }

            if (argJsonData.has("showHivePermissionView")) {
                if (argJsonData.optBoolean("showHivePermissionView") == false) {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false")
                    // Goes through the hivePermissionViewOn setter, so false still ends up true
                    // once the permission page has been shown.
                    hivePermissionViewOn = false
                } else {
                    Log.e("HIVE", "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true")
                    hivePermissionViewOn = true
                }
            }

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun setHiveLanguage(gameLanguage: String?, internalCalled: Boolean) {
        // Internal callers pass true so that the language stays open to the next resource parse. A
        // null language is stored as an empty string.
        if (!internalCalled) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }
        com.prilerex.hivecore.Configuration.gameLanguage = gameLanguage ?: ""
    }

    override fun getServiceGameLanguage(): String = hiveLanguage

    override fun getServiceResourceContext(): Context {
        // The language is applied to ServiceResource before the context is requested, so the
        // returned context is fetched after the current game language has been set.
        ServiceResource.setLanguage(hiveLanguage)
        return ServiceResource.getContext()
    }

    /**
     * Builds a new object on every call and fills it through putCommonInfo.
     */
    override fun getServiceJSONObjectCI(): JSONObject = JSONObject().apply { putCommonInfo(this) }

    /**
     * Returns true when Class.forName can load the name. Any Exception it throws gives false.
     */
    private fun findClassForName(className: String) = try {
        Class.forName(className)
        true
    } catch (e: Exception) {
        false
    }
    /**
     * These analytics values live in AnalyticsImpl. Their setters do not touch the change table,
     * and the parser never reads them.
     */
    var analyticsQueueLimit: Int
        get() = AnalyticsImpl.analyticsQueueLimit
        set(value) { AnalyticsImpl.analyticsQueueLimit = value }

    var analyticsSendCycleSeconds: Float
        get() = AnalyticsImpl.analyticsSendCycleSeconds
        set(value) { AnalyticsImpl.analyticsSendCycleSeconds = value }

    var analyticsSendLimit: Int
        get() = AnalyticsImpl.analyticsSendLimit
        set(value) { AnalyticsImpl.analyticsSendLimit = value }

    var appId: String
        get() = _appId
        set(value) {
            // Every public setter below follows this pattern: write the value, then mark the key
            // so resource parsing skips it from then on.
            _appId = value
            mapChangedByAPI[ConfigKeys.APP_ID.value] = true
        }

    var company: String
        get() = _company
        set(value) {
            _company = value
            mapChangedByAPI[ConfigKeys.COMPANY.value] = true
        }

    var companyIndex: Int
        get() = _companyIndex
        set(value) {
            _companyIndex = value
            mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
        }

    /**
     * Returns the public property, which reads the hivecore connect timeout.
     */
    override fun getConnectTimeoutSeconds(): Int = httpConnectTimeout

    var exitEventEnabled: Boolean
        get() = _exitEventEnabled
        set(value) {
            _exitEventEnabled = value
            mapChangedByAPI[ConfigKeys.EXIT_EVENT_ENABLED.value] = true
        }

    var facebookPermissions: List<String>?
        get() = _facebookPermissions
        set(value) {
            _facebookPermissions = value
            mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
        }

    var googleServerClientId: String
        get() = _googleServerClientId
        set(value) {
            _googleServerClientId = value
            mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
        }

    /**
     * The certification key, country, theme and time zone pass through to their owners and have no
     * change-table entry.
     */
    var hiveCertificationKey: String
        get() = com.prilerex.hivecore.Configuration.hiveCertificationKey
        set(value) {
            com.prilerex.hivecore.Configuration.hiveCertificationKey = value
        }

    var hiveCountry: String
        get() = com.prilerex.hivecore.Configuration.hiveCountry
        set(value) { com.prilerex.hivecore.Configuration.hiveCountry = value }

    var hivePermissionViewOn: Boolean
        get() = _hivePermissionViewOn
        set(value) {
            _hivePermissionViewOn = value
            // Any non-empty PERMISSION_VIEW_PAGE_SHOWN forces the stored value back to true. For
            // example, setting false after the page was shown stores true. The key is marked as
            // set by the API in both cases.
            if (!TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN))) {
                _hivePermissionViewOn = true
            }
            mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
        }

    var hiveTheme: Configuration.HiveTheme
        get() = Configuration.hiveTheme
        set(value) { Configuration.hiveTheme = value }

    /**
     * Read-only here; it changes only through setHiveLanguage.
     */
    val hiveLanguage: String get() = com.prilerex.hivecore.Configuration.gameLanguage

    var hiveTimeZone: JSONObject
        get() = com.prilerex.hivecore.Configuration.timezone
        set(value) { com.prilerex.hivecore.Configuration.timezone = value }

    var httpConnectTimeout: Int
        get() = _httpConnectTimeout
        set(value) {
            _httpConnectTimeout = value
            mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
        }

    var httpReadTimeout: Int
        get() = _httpReadTimeout
        set(value) {
            _httpReadTimeout = value
            mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
        }

    var maxGameLogSize: Int
        get() = _maxGameLogSize
        set(value) {
            _maxGameLogSize = value
            mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
        }

    /**
     * Returns the version stored on the enum entry that is passed in.
     */
    fun getModuleVersion(moduleVersion: ModuleConst.ModuleVersion) = moduleVersion.version

    fun getPeppermintInitAppId(): String = peppermintInitAppId

    val peppermintNativeVersion get() = "Hub v.2.8.0"

    /**
     * Delegated to PermissionImpl with the requested language.
     */
    fun getPermissionViewData(language: com.prilerex.hivecore.Configuration.HIVELanguage): Permission.PermissionViewData =
        PermissionImpl.getPermissionViewData(language)

    val permissions: Map<HIVEPermissionType, Any> get() = _permissions

    /**
     * Matches provider names ignoring case, so "Facebook" finds "facebook". The return inside
     * forEach leaves the whole function because forEach is inline. A matching key whose value is
     * not an object makes getJSONObject throw; the exception is caught silently, and the caller
     * gets an empty object after the not-exist log.
     */
    fun getProviderFromHiveConfig(providerName: String): JSONObject {
        hiveConfigProviders.let {
            try {
                it.keys().forEach { provider ->
                    if (provider.equals(providerName, true)) {
                        return it.getJSONObject(provider).also { jsonObj ->
                            LoggerImpl.iL("[getProviderFromHiveConfig] - $provider : \n" + jsonObj.toString(4))
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }

        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$providerName'")
        return JSONObject()
    }

    // builds the providers from the individual properties when hive config has no providers section
    val providersFromHiveConfig: JSONObject
        get() {
            // A providers object in the parsed properties is returned as it is. Otherwise a new
            // object is built from the individual fields, each provider in its own try, so one
            // failure does not stop the others.
            return hiveConfigProperties.optJSONObject("providers") ?: JSONObject().apply providers@{
                try {
                    JSONObject().apply {
                        // When facebookPermissions is null, the facebook entry is an empty object.
                        // Otherwise each permission becomes {"@name": permission} inside
                        // permissions.permission.
                        facebookPermissions?.let {
                            JSONArray().let { array ->
                                it.forEach { permission ->
                                    array.put(JSONObject().put("@name", permission))
                                }
                                put("permissions", JSONObject().put("permission", array))
                            }
                        }
                        this@providers.put("facebook", this)
                    }
                } catch (e: Exception) {
                }
                try {
                    JSONObject().apply {
                        // The google, wechat, qq and vk entries always get added, holding the
                        // current values, which may be empty strings.
                        put("@serverClientId", googleServerClientId)
                        this@providers.put("google", this)
                    }
                } catch (e: Exception) {
                }
                try {
                    JSONObject().apply {
                        put("@id", wechatAppId)
                        put("@secret", wechatAppSecret)
                        put("@paymentKey", wechatPaymentKey)
                        this@providers.put("wechat", this)
                    }
                } catch (e: Exception) {
                }
                try {
                    JSONObject().apply {
                        put("@id", getQQAppId())
                        this@providers.put("qq", this)
                    }
                } catch (e: Exception) {
                }
                try {
                    JSONObject().apply {
                        put("@id", getVKAppId())
                        this@providers.put("vk", this)
                    }
                } catch (e: Exception) {
                }
                // Trackers are read from the parsed properties, not from trackersJsonArray. So
                // trackers set through the API are not included, and a single tracker object that
                // is not an array is skipped. Each tracker goes in under its "@name" value at the
                // same level as the social providers, so a tracker named "google" replaces that
                // entry. A tracker without "@name" makes getString throw and is skipped.
                hiveConfigProperties.optJSONObject("trackers")?.let { trackersObj ->
                    trackersObj.optJSONArray("tracker")?.let { trackers ->
                        val trackerLen = trackers.length()
                        if (trackerLen > 0) {
                            repeat(trackerLen) { pos ->
                                try {
                                    trackers.optJSONObject(pos)?.let { tracker ->
                                        put(tracker.getString("@name"), tracker)
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }

                // Logs the built object so its shape can be checked against the resource.
                LoggerImpl.iL("getProvidersFromHiveConfig migration : \n" + this.toString(4))
            }
        }

    fun getQQAppId(): String = _qqAppId

    val referenceSDKVersion: String
        get() {
            // Each SDK adds one "Name SDK = version" line only when it can report a version. The
            // result is an empty string when none can.
            var message = ""

            // facebook
            if (FacebookSdk.getSdkVersion() != null) {
                message += "Facebook SDK = " + FacebookSdk.getSdkVersion() + "\n"
            }

            try {
                // A failed package lookup or a missing meta-data bundle is swallowed. A missing
                // Google Play services key reads as 0 and adds no line.
                val ai = com.galvivo.Configuration.context.packageManager
                    .getApplicationInfo(
                        com.galvivo.Configuration.context.packageName,
                        PackageManager.GET_META_DATA
                    )
                val version = ai.metaData.getInt("com.google.android.gms.version")
                if (version > 0) {
                    message += "Google Play Service SDK = $version\n"
                }
            } catch (e: Exception) {
            }

            runCatching {
                message += "Singular SDK = 9.6.0\n"
            }

            // runCatching catches any Throwable, including class-loading errors, so when the
            // Adjust or AppsFlyer classes cannot be used, their line is simply left out.
            runCatching {
                //for adjust
                message += "Adjust SDK = " + Adjust.getSdkVersion() + "\n"
            }

            runCatching {
                message += "Appsflyer SDK = " + AppsFlyerLib.getInstance().getSdkVersion() + "\n"
            }

            return message
        }

    var serverId: String
        get() = _serverId
        set(value) {
            _serverId = value
            mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true

            // The entry funnel log is sent only after AuthV4 setup.
            if (AuthV4Impl.isSetup) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)
            }

            // The server-select log needs a non-null, non-empty VID, so both logs can fire on a
            // single assignment, including one made by parseArgConfigurationData.
            AuthV4Impl.accountV4.vid?.let { vid ->
                if (vid.length > 0) {
                    AnalyticsImpl.sendLoginServerSelectLog()
                }
            }
        }

    var systemUI: Int
        get() {
            // Negative values are reported as 0. toMap writes the raw Android.systemUI value
            // instead.
            return if (Android.systemUI < 0) 0 else Android.systemUI
        }
        set(value) {
            Android.systemUI = value
            mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
        }

    var trackers: JSONArray
        get() = trackersJsonArray
        set(value) {
            trackersJsonArray = value
            mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
        }

    var ageGateU13: Boolean
        get() {
            return _ageGateU13
        }
        set(value) {
            _ageGateU13 = value
            mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
        }

    fun getAgeGateU13(hwIdsKey: String): Boolean {
        val hwIds = Android.hwIds
        // A blank key, or one not in Android.hwIds, falls back to the ageGateU13 property.
        // Otherwise the stored entry is inverted: true gives false, and false or null gives true.
        return if (hwIdsKey.isBlank() || !hwIds.containsKey(hwIdsKey)) {
            ageGateU13
        } else !(hwIds[hwIdsKey] ?: false)
    }

    var useLog: Boolean
        get() = _useLog
        set(value) {
            _useLog = value
            mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
        }

    fun getVKAppId(): String = _vkAppId

    val wechatAppId get() = _wechatAppId

    val wechatAppSecret get() = _wechatAppSecret

    val wechatPaymentKey get() = _wechatPaymentKey

    var zone: com.prilerex.hivecore.Configuration.ZoneType
        get() {
            return _zone
        }
        set(value) {
            _zone = value
            mapChangedByAPI[ConfigKeys.ZONE.value] = true
        }

    /**
     * Reads the raw resource named "hive_config" using the context registered with
     * com.galvivo.Configuration.
     */
    fun parseXmlConfigurationFile(): Boolean {
        // Public entry point for reparsing. During object setup every key is still false; on later
        // calls, values set by the API are kept.
        return parseXmlConfigurationFile(
            com.galvivo.Configuration.context,
            "hive_config"
        )
    }

    fun setPeppermintInitAppId(appId: String) {
        peppermintInitAppId = appId
    }

    fun setPermissions(permissions: Map<HIVEPermissionType, Any> = mutableMapOf()) {
        // Replaces the whole map. Called with no argument, it installs an empty map and still
        // marks permissions as set by the API.
        _permissions = permissions

        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    /**
     * VK and the three WeChat values have setters that mark their keys. The QQ ID has no setter
     * and changes only through the parser.
     */
    fun setVKAppId(vkAppId: String) {
        _vkAppId = vkAppId
        mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
    }

    fun setWechatAppId(wechatAppId: String) {
        _wechatAppId = wechatAppId
        mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
    }

    fun setWechatAppSecret(appSecret: String) {
        _wechatAppSecret = appSecret
        mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
    }

    fun setWechatPaymentKey(paymentKey: String) {
        _wechatPaymentKey = paymentKey
        mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
    }

    fun toMap(): Map<String, Any?> {
        // Keys are the ConfigKeys strings. Most scalar values are turned into strings, so a
        // connect timeout of 10 becomes "10". companyIndex stays an Int and hivePermissionViewOn
        // stays a Boolean, while permissions, trackers and facebook permissions are stored as the
        // objects themselves.
        val data = mutableMapOf<String, Any?>()

        //properties
        data[ConfigKeys.APP_ID.value] = appId

        data[ConfigKeys.SERVER_ID.value] = _serverId

        data[ConfigKeys.ZONE.value] = _zone.name

        data[ConfigKeys.USE_LOG.value] = _useLog.toString()

        data[ConfigKeys.AGE_GATE_U13.value] = _ageGateU13.toString()

        data[ConfigKeys.GAME_LANGUAGE.value] = hiveLanguage

        data[ConfigKeys.PERMISSIONS.value] = permissions

        data[ConfigKeys.COMPANY.value] = _company

        data[ConfigKeys.COMPANY_INDEX.value] = _companyIndex

        data[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = _httpConnectTimeout.toString()

        data[ConfigKeys.HTTP_READ_TIMEOUT.value] = _httpReadTimeout.toString()

        data[ConfigKeys.MAX_GAMELOG_SIZE.value] = _maxGameLogSize.toString()

        data[ConfigKeys.TRACKERS.value] = trackersJsonArray

        // peppermint social
        data[ConfigKeys.QQAPP_ID.value] = _qqAppId

        data[ConfigKeys.VKAPP_ID.value] = _vkAppId

        data[ConfigKeys.WECHATAPP_ID.value] = _wechatAppId

        data[ConfigKeys.WECHATAPP_SECRET.value] = _wechatAppSecret

        data[ConfigKeys.WECHATPAYMENT_KEY.value] = _wechatPaymentKey

        data[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = _googleServerClientId

        // UI
        data[ConfigKeys.SYSTEM_UI.value] = Android.systemUI.toString()

        data[ConfigKeys.EXIT_EVENT_ENABLED.value] = _exitEventEnabled.toString()

        data[ConfigKeys.FACEBOOK_PERMISSIONS.value] = _facebookPermissions

        data[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = _hivePermissionViewOn

        return data
    }
}
