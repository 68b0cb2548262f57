/*
 * Holds process-wide SDK settings in one Kotlin object, and keeps most of them in the property
 * file hivecoreconfig.dat through PropertyRegistry. Stored values (language, country, time zone,
 * analytics id, age gate, mirror URL, whitelist domain) are read when the object first initializes
 * or on first access, and the setters write the file only when a value changes. processLanguage
 * turns an explicit code or the device locale into a supported language code. It then saves that
 * code and passes it to PlatformLanguage; gameLanguage calls it when no language is stored yet.
 */
package com.prilerex.hivecore

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import app.hive.PermissionChecker
import app.hive.PlatformLanguage
import app.hive.PropertyRegistry
import org.json.JSONException
import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID

/**
 * 싱글톤 기반의 객체이며, 범용 설정 동작을 담당합니다.
 *
 * 사용 방법:
 *   Configuration.xxxx로 접근하여 사용합니다.
 */
object Configuration {

    /**
     * 게임에서 사용될 HIVE 언어값입니다. */
    enum class HIVELanguage(val value: String) {
        LanguageAR("ar"),
        LanguageDE("de"),
        LanguageEN("en"),
        LanguageES("es"),
        LanguageFR("fr"),
        LanguageIN("in"),
        LanguageIT("it"),
        LanguageJA("ja"),
        LanguageKO("ko"),
        LanguagePT("pt"),
        LanguageRU("ru"),
        LanguageTH("th"),
        LanguageTR("tr"),
        LanguageVI("vi"),
        LanguageZHS("zh-hans"),
        LanguageZHT("zh-hant"),
        ;
    }

    /**
     * Every persisted key below lives in this file and is prefixed with coreConfigGroup, e.g.
     * "coreconfig.hive_language".
     */
    private const val coreConfigFile = "hivecoreconfig.dat"
    private const val coreConfigGroup = "coreconfig"
    private const val configDefaultLanguage = "en"
    private const val configDefaultCountry = "UNKNOWN"
    private const val keyHiveLanguage = "${coreConfigGroup}.hive_language"
    private const val keyHiveCountry = "${coreConfigGroup}.hive_country"
    private const val keyHiveTimeZone = "${coreConfigGroup}.hive_timezone"
    private const val keyAnalyticsId = "${coreConfigGroup}.hive_analytics_id"
    private const val keyHiveAgeGateU13 = "${coreConfigGroup}.hive_age_gate_u13"

    enum class ZoneType(val value: String) {
        REAL("real"),
        SANDBOX("sandbox"),
        TEST("test"),        // 테스트
        DEV("dev"),          // 개발
    }

    /** The object itself, for callers that hand the configuration on. */
    val instance: Configuration
        get() = this

    var zone = ZoneType.REAL
    // read timeout 은 기본값이 30초
    var readTimeoutSeconds = 30
    var connectTimeoutSeconds = 30
    var company: String = ""
    var companyIndex: Int = -1
    var appindex: Int = -1
    /**
     * The package name is checked through getApplicationInfo with GET_META_DATA, and
     * appInfo.packageName is kept; any exception, e.g. an unknown package, is printed and the
     * elvis turns the null into "".
     */
    var appId: String = try { HiveCoreInitProvider.initContext.packageName
        .let {
            val pm: PackageManager = HiveCoreInitProvider.initContext.packageManager
            val appInfo: ApplicationInfo =
                pm.getApplicationInfo(it, PackageManager.GET_META_DATA)
            val coreName = appInfo.packageName
            coreName
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    } ?:""
    var hiveCertificationKey: String = ""
    var serverId: String = ""
    var sdkVersion: String = ""
    /**
     * A non-blank stored value wins; otherwise processLanguage(null) derives one from the locale
     * and also writes it to the file. Assigning this var later changes memory only.
     */
    var gameLanguage: String = run {
        val coreConfig = PropertyRegistry.getProperty(coreConfigFile)
        val value = coreConfig[keyHiveLanguage]
        if (value == null || value.isBlank())
            processLanguage(null)
        else
            value
    }
    var hiveCountry: String = configDefaultCountry
        get() {
            // A blank or "UNKNOWN" value triggers a file read; while the key is absent the field
            // stays "UNKNOWN", so the read repeats on every access.
            if (field.isBlank() || field == configDefaultCountry) {
                val coreConfig = PropertyRegistry.getProperty(coreConfigFile)
                field = coreConfig[keyHiveCountry] ?: configDefaultCountry
            }

            return field
        }
        set(value) {
            // Blank values and unchanged values are ignored, so only a real change rewrites the
            // file.
            if (!value.isBlank() && field != value) {
                field = value
                PropertyRegistry.getProperty(coreConfigFile).apply {
                    set(keyHiveCountry, value)
                    write()
                }
            }
        }
    var timezone: JSONObject = JSONObject()
        get() {
            // length() counts keys, so an empty object reloads from the file; a missing or
            // unparsable stored string leaves an empty object.
            if (field.length() <= 0) {
                field = try {
                    val coreConfig = PropertyRegistry.getProperty(coreConfigFile)
                    val crr = coreConfig[keyHiveTimeZone]
                    if (crr == null)
                        JSONObject()
                    else
                        JSONObject(crr)
                } catch (e: Exception) {
                    JSONObject()
                }
            }
            // The offset is added in memory on each read if absent and is not written to the file
            // here.
            field.putHiveTimeZoneIfNeeded()
            return field
        }
        set(value) {
            // The offset is added before the comparison, so the stored JSON contains it;
            // JSONObject compares by identity, so any new instance is written.
            value.putHiveTimeZoneIfNeeded()
            if (field != value) {
                field = value
                PropertyRegistry.getProperty(coreConfigFile).apply {
                    set(keyHiveTimeZone, value.toString())
                    write()
                }
            }
        }
    /**
     * Computed once per process; a stored string that is not a UUID is logged, then replaced by a
     * fresh random UUID that is saved.
     */
    private val analyticsIdLazy by lazy {
        var uuid: UUID? = PropertyRegistry.getProperty(coreConfigFile)[keyAnalyticsId]?.run {
            try {
                UUID.fromString(this)
            } catch (e: Exception) {
                Logger.logHiveCore(
                    "load AnalyticsId exception : $e", Logger.LogType.Warning
                )
                null
            }
        }

        if (uuid == null) {
            uuid = UUID.randomUUID()
            PropertyRegistry.getProperty(coreConfigFile)[keyAnalyticsId] = uuid.toString()
            PropertyRegistry.getProperty(coreConfigFile).write()
        }

        // The 16 bytes are the least significant long followed by the most significant, each
        // little-endian; Base64 with NO_WRAP turns them into a 24-character string ending in "==".
        val bytes = ByteArray(16)
        ByteBuffer.wrap(bytes).run {
            order(ByteOrder.LITTLE_ENDIAN)
            putLong(uuid.leastSignificantBits)
            putLong(uuid.mostSignificantBits)
        }

        Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
    val analyticsId: String
        get() = analyticsIdLazy

    /**
     * The initial read holds the property object's lock; a missing key gives "false", and
     * toBoolean is true only for "true", ignoring case.
     */
    var ageGateU13 = PropertyRegistry.getProperty(coreConfigFile).let { property ->
        synchronized(property) {
            val value = property[keyHiveAgeGateU13] ?: "false"
            Logger.logHiveCore(
                "[${property.name}] Property.get(def) : $keyHiveAgeGateU13, $value", Logger.LogType.Debug
            )
            value
        }
    }.toBoolean()
        set(value) {
            // The file is written only when the flag actually flips.
            if (field != value) {
                field = value
                PropertyRegistry.getProperty(coreConfigFile).apply {
                    set(keyHiveAgeGateU13, field.toString())
                    write()
                }
            }
        }

    var defaultYes: String = "Y"
    /**
     * Read once at object initialization; later file changes are not seen, and assigning these
     * vars is not persisted.
     */
    var mirrorUrl: String? = PropertyRegistry.getProperty(coreConfigFile)["${coreConfigGroup}.mirror_url"]
    var whitelistDomain: String? = PropertyRegistry.getProperty(coreConfigFile)["${coreConfigGroup}.whitelist_domain"]

    /**
     * The source is chosen in order: a non-blank lang, then a non-blank
     * PermissionChecker.packageLabel, then the device locale, which is also cached into
     * packageLabel.
     */
    fun processLanguage(lang: String?): String {
        val language = lang.takeIf { !it.isNullOrBlank() } ?: run {
            PermissionChecker.packageLabel.takeIf { !it.isNullOrBlank() } ?: run {
                try {
                    Locale.getDefault().language.lowercase(Locale.US).run {
                        if (isBlank()) {
                            Logger.logHiveCore("[Platform] getLanguage() Error : Language is Empty", Logger.LogType.Verbose)
                        }
                        PermissionChecker.packageLabel = this
                        // Java reports Indonesian as the legacy "in", so it is cached as "id", the
                        // key the supported list uses.
                        if (equals("in")) {
                            PermissionChecker.packageLabel = "id"
                        }
                    }
                } catch (e: Exception) {
                    Logger.logHiveCore("[Platform] getLanguage() Exception : $e", Logger.LogType.Warning)
                }
            }
            // If the locale lookup threw, packageLabel may still be null, and "en" is used.
            PermissionChecker.packageLabel ?: configDefaultLanguage
        }

        // Maps locale keys to supported codes; plain "zh" maps to the marker "exception", resolved
        // through getExceptionList.
        fun getValidLanguageList(): JSONObject {
            val str =
                "{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"ar\":\"ar\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}"
            return try {
                JSONObject(str)
            } catch (e: JSONException) {
                e.printStackTrace()
                JSONObject()
            }
        }

        fun getExceptionList(): JSONObject {
            val str = "{\"zh\":\"zh-hant\"}"
            return try {
                JSONObject(str)
            } catch (e: JSONException) {
                e.printStackTrace()
                JSONObject()
            }
        }

        // Reads Locale.getScript by reflection and lowercases it, e.g. "Hant" becomes "hant"; a
        // failure returns null, and so does a missing script.
        fun getLanguageType(): String? {
            var result:String? = null
            try {
                result = Locale.getDefault().javaClass.getMethod("getScript").invoke(Locale.getDefault()) as String
                result = result.lowercase(Locale.US)
            } catch (e: Exception) {
                e.stackTrace
            }
            return result
        }

        val validLanguageList = getValidLanguageList()
        val exceptionList = getExceptionList()
        val languageType = getLanguageType()
        val lowerLanguage = language.lowercase(Locale.US)

        // 언어-스크립트, 언어_국가, 언어 순으로 지원 언어를 찾는다
        var lkey: String? = if (languageType != null) {
            String.format("%s-%s", lowerLanguage, languageType).lowercase(Locale.US).run {
                try {
                    validLanguageList.opt(this) as? String
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        } else null

        val country = Locale.getDefault().country.uppercase(Locale.US)
        // Example: "zh" in country "TW" forms "zh_TW", which maps to "zh-hant"; "en_US" is absent,
        // so the search falls through.
        if (lkey == null) {
            val key = String.format("%s_%s", language.lowercase(Locale.US), country)
            try {
                lkey = validLanguageList.opt(key) as? String
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Example: "en" maps to "en"; "zh" hits "exception" and becomes "zh-hant" via the
        // exception list; an unlisted code such as "xx" leaves null.
        if (lkey == null) {
            val key = language.lowercase(Locale.US)
            try {
                val pl = validLanguageList.opt(key) as? String
                if ("exception" == pl) {
                    val ex: Any? = exceptionList.opt(key)
                    if (ex is String)
                        lkey = ex
                } else {
                    lkey = pl
                }
            } catch (e: Exception) {
                e.stackTrace
            }
        }

        // With no match at any level the result is "en".
        val ret = lkey ?: configDefaultLanguage

        // Every call saves the result and sets PlatformLanguage, including calls with an explicit
        // lang.
        PropertyRegistry.getProperty(coreConfigFile).apply {
            set(keyHiveLanguage, ret)
            write()
        }

        PlatformLanguage.setLanguage(ret)

        return ret
    }
}

/**
 * A time zone object without the device's offset gets it, in seconds east of UTC, under
 * "timezone_offset" (the key the requests send it under).
 */
private fun JSONObject.putHiveTimeZoneIfNeeded() {
    // An existing offset is kept; otherwise the current offset in ms is divided by 1000, e.g.
    // UTC+9 gives 32400000 / 1000 = 32400. It includes daylight saving in effect now, and a
    // JSONException is ignored.
    if (!has("timezone_offset")) {
        try {
            put("timezone_offset", java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000)
        } catch (e: JSONException) {
        }
    }
}
