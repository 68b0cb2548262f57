/*
 * Collects device, locale and app facts for the SDK and provides helpers for threading, system UI
 * flags, reflection, Java serialization and JSON or map conversion. Every hardware identifier
 * getter first asks getAgeGateU13, which reads per-key overrides from hwIds and falls back to
 * Configuration.ageGateU13, and returns null or false when the identifier is blocked. Country,
 * language, emulator and advertising values are cached after their first lookup, so later calls
 * skip the system query. Most lookups use HiveCoreInitProvider.initContext or
 * HiveActivity.recentActivity, so those must be set before the calls. Background work runs on a
 * fixed pool sized to the CPU count, and timeouts are checked on the main looper.
 */
package com.galvivo.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View

import androidx.annotation.NonNull
import androidx.annotation.Nullable

import app.hive.AdIdFetcher
import app.hive.PermissionChecker

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.math.BigInteger
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.system.exitProcess

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject


@Suppress("unused")
object Android {
    val TAG: String = Android::class.java.simpleName
    /**
     * Null means the emulator check has not run yet; an empty string means it ran and found no
     * emulator or failed, so isEmulator never repeats the check.
     */
    internal var cachedEmulatorResult: String? = null
    /**
     * Written only by the AdIdFetcher callback in updateAdvertisingId, and only with non-null
     * values, so an earlier ID survives a failed fetch.
     */
    private var advertisingId: String? = null
    private var limitAdTracking = false
    /**
     * Zero selects the default immersive flag set in getHiveUiFlags; any other value is applied to
     * views as the exact flags.
     */
    var systemUI = 0
    /**
     * Per-key overrides of the age gate, keyed by the HW_IDS_ constants: true lets that identifier
     * through and false blocks it, whatever the global setting.
     */
    val hwIds = HashMap<String, Boolean>()
    val HW_IDS_ANDROID_ID: String = "androidId"
    val HW_IDS_IMEI: String = "imei"
    val HW_IDS_ADVERTISING_ID: String = "advertisingId"
    val HW_IDS_IS_LIMIT_AD_TRACKING: String = "isLimitAdTracking"
    val HW_IDS_VENDOR_ID: String = "vendorId"
    val HW_IDS_DEVICE_TOKEN: String = "deviceToken"
    val HW_IDS_DEVICE_MODEL: String = "deviceModel"
    val HW_IDS_MDN: String = "mdn"
    val HW_IDS_MCC: String = "mcc"
    val HW_IDS_MNC: String = "mnc"

    /**
     * Runs the timeout checks posted by executeAsync, so onTimeout always runs on the main thread.
     */
    private val mUiThreadHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Read once when the object is created to size the pool; assigning it later does not resize
     * mExecutorService.
     */
    var NUMBER_OF_CORES: Int = Runtime.getRuntime().availableProcessors()
    private val mExecutorService: ExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES)
    val executorService: ExecutorService
        get() = this.mExecutorService

    // Returns true if the given hardware ID must not be exposed.
    private fun getAgeGateU13(hwIdsKey: String?): Boolean {
        // A blank or null key falls through to the global Configuration.ageGateU13. With
        // hwIds["imei"] = true, getAgeGateU13("imei") returns false and the IMEI may be exposed. A
        // key absent from hwIds also uses the global flag.
        return if (hwIdsKey != null && !hwIdsKey.isBlank()) {
            if (!this.hwIds.containsKey(hwIdsKey)) {
                Configuration.ageGateU13
            } else !(this.hwIds[hwIdsKey] ?: false)
        } else Configuration.ageGateU13
    }

    internal fun setSystemUiVisibility(view: View?) {
        if (view == null) {
            Logger.log(Logger.LogType.Info, TAG, "setSystemUiVisibility() view is null.")
            return
        }
        // Uses the flags from getHiveUiFlags, so a nonzero systemUI replaces the default immersive
        // set.
        val flags = this.getHiveUiFlags()
        view.setSystemUiVisibility(flags)
    }

    @Suppress("INACCESSIBLE_TYPE")
    fun finish() {
        // Resets the SDK lifecycle before the task's activities are finished and the process
        // exits, so the reset still runs while recentActivity exists.
        HiveLifecycle.onReset()
        HiveActivity.recentActivity.finishAffinity()

        // System.runFinalizersOnExit(true) stood here: the method is gone from the Java 17
        // class library the build compiles against, and exitProcess below ends the process.
        exitProcess(0)
    }

    @Nullable
    fun getAppVersion(): String? {
        // Stays null when package info cannot be read.
        var version: String? = null
        try {
            version = HiveCoreInitProvider.initContext.packageManager
                .getPackageInfo(HiveCoreInitProvider.initContext.packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return version
    }

    @Suppress("DEPRECATION")
    fun getAppVersionCode(): Int {
        // Returns -1 when package info cannot be read, so callers can tell a failed lookup from a
        // real version code.
        var version = -1
        try {
            version = HiveCoreInitProvider.initContext.packageManager
                .getPackageInfo(HiveCoreInitProvider.initContext.packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return version
    }

    fun getApplicationName(): String {
        val albelresId = HiveCoreInitProvider.initContext.applicationInfo.labelRes
        // labelRes is 0 when the label is not a string resource, and then an empty string is
        // returned instead of calling getString with an invalid ID.
        return if (albelresId == 0) {
            ""
        } else HiveCoreInitProvider.initContext.getString(albelresId)
    }

    @SuppressLint("RestrictedApi")
    fun getBitmapFromVectorDrawable(@NonNull context: Context, drawableId: Int): Bitmap? {
        val drawable = context.getDrawable(drawableId) ?: return null
        // createBitmap rejects zero or negative sizes, so the drawable must report a positive
        // intrinsic width and height, which vector drawables do.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Stretching the bounds to the canvas draws the drawable at its intrinsic size, filling
        // the whole bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun getCPUType(): String {
        val cpuArchitecture = System.getProperty("os.arch")
        if (cpuArchitecture != null) {
            // The "armeabi-v7" test must come before "armeabi" because the longer name contains
            // the shorter one. "86" matches both "x86" and "x86_64", and both map to "x86".
            // Anything unmatched, or a missing os.arch, ends at "unknown".
            if (cpuArchitecture.contains("armeabi-v7")) {
                return "armeabi-v7a"
            } else if (cpuArchitecture.contains("armeabi")) {
                return "armeabi"
            } else if (cpuArchitecture.contains("86")) {
                return "x86"
            } else if (cpuArchitecture.contains("mips")) {
                return "mips"
            } else if (cpuArchitecture.contains("aarch64") || cpuArchitecture.contains("arm64-v8a")) {
                return "aarch64"
            } else if (cpuArchitecture.contains("armv7")) {
                return "armv7"
            }
        }
        return "unknown"
    }

    fun getCountry(): String? {
        // The country is cached in PermissionChecker.userAgent. A non-blank cached value is
        // returned without reading the locale again, so a locale change after the first call is
        // not seen.
        if (PermissionChecker.userAgent != null && !PermissionChecker.userAgent!!.isBlank()) {
            return PermissionChecker.userAgent
        }
        try {
            // For a default locale of en_US this stores "US". A blank result is stored too, but
            // the check above lets the next call try again.
            PermissionChecker.userAgent = Locale.getDefault().country.uppercase(Locale.US)
            if (PermissionChecker.userAgent!!.isBlank()) {
                Logger.logHiveCore("[Platform] getCountry() Error : Country is Empty", Logger.LogType.Verbose)
            }
        } catch (e: Exception) {
            Logger.logHiveCore("[Platform] getCountry() Exception : $e", Logger.LogType.Warning)
        }

        return PermissionChecker.userAgent
    }

    fun getDeviceID(): String? {
        return null
    }

    val deviceModel: String?
        get() = if (this.getAgeGateU13(HW_IDS_DEVICE_MODEL)) {
            null
        } else Build.MODEL

    fun getDeviceSerialNumber(): String? {
        return Build.SERIAL
    }

    @SuppressLint("NewApi")
    fun getDisplaySize(@NonNull activity: Activity): Point {
        val point = Point()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getSize(point)
        return Point(point.x, point.y)
    }

    fun getLanguage(): String? {
        // The language is cached in PermissionChecker.packageLabel the same way getCountry caches
        // the country, so only a blank or null value causes a fresh read.
        PermissionChecker.packageLabel?.let {
            if (!it.isBlank()) {
                return it
            }
        }
        try {
            PermissionChecker.packageLabel = Locale.getDefault().language.lowercase(Locale.US)
            if (PermissionChecker.packageLabel!!.isBlank()) {
                Logger.logHiveCore("[Platform] getLanguage() Error : Language is Empty", Logger.LogType.Verbose)
            }
            // Java reports Indonesian with the legacy code "in"; it is rewritten to "id" so that
            // it matches the "id" entry used by getLanguageAddScriptCode.
            if (PermissionChecker.packageLabel == "in") {
                PermissionChecker.packageLabel = "id"
            }
        } catch (e: Exception) {
            Logger.logHiveCore("[Platform] getLanguage() Exception : $e", Logger.LogType.Warning)
        }

        return PermissionChecker.packageLabel
    }

    @Nullable
    fun getLanguageAddScriptCode(@Nullable argLanguage: String?): String? {
        var jsonLanguage: JSONObject? = null
        try {
            // Maps a language, language-script or language_country key to the code the SDK uses.
            // The value "exception" marks a key, here plain "zh", that needs the second table. A
            // parse failure returns the input unchanged.
            jsonLanguage = JSONObject("{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}")
        } catch (e: JSONException) {
            e.printStackTrace()
            return argLanguage
        }

        var jsonLanguageException: JSONObject? = null
        try {
            // Fallback for keys marked "exception": plain "zh" with no usable script or country
            // resolves to "zh-hant".
            jsonLanguageException = JSONObject("{\"zh\":\"zh-hant\"}")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val language = argLanguage?.lowercase(Locale.US)
        var script: String? = null
        run {
            script = try {
                // Locale.getScript returns an empty string when the locale has no script, so
                // script is usually non-null. An empty script only produces keys such as "en-"
                // that match nothing.
                Locale.getDefault().script
            } catch (e: Exception) {
                e.stackTrace
                null
            }
        }
        val countryCode = Locale.getDefault().country.uppercase(Locale.US)
        var country: String? = countryCode
        // A country code outside the ISO list is treated as a script subtag when no script was
        // found, and country lookup is skipped. Locale.getISOCountries has no empty entry, so an
        // empty country also lands here.
        if (!Locale.getISOCountries().contains(countryCode)) {
            if (script == null) {
                script = countryCode.lowercase(Locale.US)
            }
            country = null
        }

        // Script lookup comes first. For language "zh" with script "Hant" the key "zh-hant"
        // returns "zh-hant" before the country is looked at.
        if (script != null) {
            val language_script = String.format("%s-%s", language, script).lowercase(Locale.US)
            try {
                @Suppress("NAME_SHADOWING") val language = jsonLanguage!!.optString(language_script, null)
                if (language != null && language != "exception") {
                    return language
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Country lookup comes second. For "zh" with an empty script and country "CN", the key
        // "zh_CN" gives "zh-hans". For "en" with country "US", "en_US" is not in the table and the
        // code falls through.
        if (country != null) {
            val language_country = String.format("%s_%s", language, country)
            try {
                @Suppress("NAME_SHADOWING") val language = jsonLanguage!!.optString(language_country, null)
                if (language != null && language != "exception") {
                    return language
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val lowerLanguage = argLanguage?.lowercase(Locale.US)
        var languageCode: String? = null
        try {
            // optString with a null fallback returns null for a missing key. "en" gives "en",
            // while an unlisted code such as "xx" returns the original argument below.
            languageCode = jsonLanguage!!.optString(lowerLanguage, null)
        } catch (e: Exception) {
            e.stackTrace
        }
        if (languageCode == null) {
            return argLanguage
        } else if (languageCode == "exception") {
            languageCode = try {
                jsonLanguageException!!.optString(lowerLanguage, null)
            } catch (e: Exception) {
                null
            }
        }

        return languageCode ?: argLanguage
    }

    fun getLanguageCode(): String? {
        // The language from getLanguage, for example "zh", is refined by script and country, for
        // example to "zh-hans".
        return this.getLanguageAddScriptCode(this.getLanguage())
    }

    fun getMobileCountryCode(): String? {
        return null
    }

    fun getMobileDeviceNumber(): String? {
        // Blocked by the age gate under the "mdn" key; otherwise the number is read directly.
        return if (this.getAgeGateU13(HW_IDS_MDN)) {
            null
        } else internalGetMobileDeviceNumber()
    }

    fun internalGetMobileDeviceNumber(): String? {
        var mdn: String? = null
        // Either phone-state or phone-numbers permission is enough to read line1Number. Without
        // both, or when the read throws, the result is null.
        if (PermissionChecker.isPermissionGranted(Manifest.permission.READ_PHONE_STATE) ||
            PermissionChecker.isPermissionGranted(Manifest.permission.READ_PHONE_NUMBERS)
        ) {
            try {
                val telephonyManager = HiveCoreInitProvider.initContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                mdn = telephonyManager.line1Number
            } catch (e: Exception) {
                Logger.logHiveCore("[Platform] getMdn() Exception : $e", Logger.LogType.Warning)
            }
        }

        return mdn
    }

    fun getMobileNetworkCode(): String? {
        return null
    }

    @Nullable
    fun getNetworkCountryIso(@NonNull context: Context): String? {
        return null
    }

    fun getOSVersion(): String? {
        return Build.VERSION.RELEASE
    }

    fun getOSVersionCode(): Int {
        return Build.VERSION.SDK_INT
    }

    @NonNull
    @SuppressLint("NewApi")
    fun getRealDisplaySize(@NonNull activity: Activity): Point {
        val point = Point()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealSize(point)
        return Point(point.x, point.y)
    }

    @SuppressLint("HardwareIds")
    @Nullable
    fun getAndroidId(): String? {
        // Blocked by the age gate under the "androidId" key; internalGetAndroidId reads the value
        // without the gate.
        return if (this.getAgeGateU13(HW_IDS_ANDROID_ID)) {
            null
        } else internalGetAndroidId()
    }

    @Nullable
    internal fun internalGetAndroidId(): String? {
        var mAndroidId: String? = null
        try {
            mAndroidId =
                Settings.Secure.getString(HiveCoreInitProvider.initContext.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            Logger.logHiveCore("[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
        }

        return mAndroidId
    }

    fun getAdvertisingId(): String? {
        if (this.getAgeGateU13(HW_IDS_ADVERTISING_ID)) {
            return null
        }
        // The cached ID is returned as it is. When nothing is cached yet, a background fetch
        // starts and this call still returns null; later calls see the fetched value once the
        // callback has run.
        val id = advertisingId
        if (id == null) {
            updateAdvertisingId()
        }

        return id
    }

    private var isUpdating = false

    @Synchronized
    fun updateAdvertisingId() {
        // The flag stops a second fetch thread while one is running. The callback clears it, so a
        // later call can fetch again.
        if (this.isUpdating) {
            return
        }
        this.isUpdating = true
        val thread = Thread(
            AdIdFetcher { _advertisingId: String?, _isLimitADTracking: Boolean? ->
                // 새로온 정보는 갱신해준다.
                if (_advertisingId != null) {
                    advertisingId = _advertisingId
                }
                if (_isLimitADTracking != null) {
                    limitAdTracking = _isLimitADTracking
                }
                // Cleared from the fetch thread, after which updateAdvertisingId will start a new
                // fetch when the cached ID is still null.
                this.isUpdating = false
                Logger.log(
                    Logger.LogType.Info, "Hive",
                    """
                 
                === Update AdvertisingInfo ===
                Advertising ID : ${_advertisingId ?: "It could not obtained Advertising Id in Platform.getAdvertisingInfo()"}
                IsLimitADTracking : ${_isLimitADTracking ?: "It could not obtained IsLimitADTracking in Platform.getAdvertisingInfo()"}
                === AdvertisingInfo ===
                 
            """.trimIndent()
                )
            })
        thread.start()
    }

    val isLimitAdTracking: Boolean
        get() = if (this.getAgeGateU13(HW_IDS_IS_LIMIT_AD_TRACKING)) {
            // Reports false rather than the stored preference when the age gate blocks this key.
            false
        } else limitAdTracking

    fun getStatusBarHeight(@NonNull context: Context): Int {
        val config = context.resources.configuration
        // Extra-large screens always report a height of 0 without looking up the system dimension.
        if ((config.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return 0
        }
        val resourceId =
            context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    @Nullable
    fun getPackageName(): String? {
        var packageName: String? = null
        try {
            val appPackageName = HiveCoreInitProvider.initContext.packageName
            // Returns null if the package lookup throws.
            val info = HiveCoreInitProvider.initContext.packageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA)
            packageName = info.packageName
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return packageName
    }

    val isRooting: Boolean
        get() {
            val paths = arrayOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/system/app/Superuser.apk",
                "/data/data/com.noshufou.android.su",
                "/sbin/su",
                "/system/bin/failsafe/su",
                "/system/sd/xbin/su",
                "/data/local/su",
                "/data/local/bin/su",
                "/data/local/xbin/su"
            )
            var isRoot = false
            for (p in paths) {
                // Every path is checked, even after a match, and the results are combined with or,
                // so any one existing file marks the device as rooted.
                isRoot = isRoot or File(p).exists()
            }
            if (!isRoot) {
                try {
                    // If starting "su" does not throw, the binary exists on the search path, so
                    // the device counts as rooted. The process is started but its result is not
                    // read.
                    Runtime.getRuntime().exec("su")
                    isRoot = true
                } catch (e: Exception) {
                }
            }

            return isRoot
        }

    fun isEmulator(): String {
        var result = ""
        val cached = cachedEmulatorResult
        if (cached == null) {
            try {
                // Requires HiveActivity.recentActivity. Any exception is caught and stored as an
                // empty result, so the detector runs at most once per process.
                val emulator = EmulatorDetector(HiveActivity.recentActivity).checkEmulator()
                if (emulator == null) {
                    cachedEmulatorResult = ""
                } else {
                    cachedEmulatorResult = emulator.emulatorName
                    // The detected name is returned on this first call and also cached for later
                    // calls.
                    result = emulator.emulatorName
                }
            } catch (e: Exception) {
                cachedEmulatorResult = ""
                Logger.log(Logger.LogType.Warning, "Hive", e.toString())
            }
            return result
        }
        return cached
    }

    fun invokeStaticMethod(className: String, methodName: String, objList: Array<Any?>?): Any? {
        try {
            val c = Class.forName(className)
            val m = c.methods
            // Takes the first public method with a matching name, inherited ones included,
            // whatever its parameters. objList is passed as one single argument, so the target
            // must take an array.
            for (`val` in m) {
                if (`val`.name == methodName) {
                    return if (`val`.returnType.name == "void") {
                        `val`.invoke(null, *arrayOf<Any?>(objList))
                        null
                    } else {
                        `val`.invoke(null, *arrayOf<Any?>(objList))
                    }
                }
            }
        } catch (e: Exception) {
        }

        // An empty string means the class or method was not found or the call threw. A void method
        // returns null instead.
        return ""
    }

    @Nullable
    fun getResourceDeclareStyleableIntArray(@NonNull context: Context, @NonNull name: String): IntArray? {
        try {
            val packageName = context.packageName
            // Reads the app's generated R.styleable class by reflection, so it needs the package's
            // resource classes to be present under the package name.
            val r = Class.forName("$packageName.R\$styleable")
            val fields = r.fields
            for (field in fields) {
                if (field.name == name) {
                    // Any Throwable, such as a missing class or a field of another type, makes the
                    // method return null.
                    return field.get(null) as IntArray
                }
            }
        } catch (e: Throwable) {
        }

        return null
    }

    @NonNull
    fun getResourceDeclareStyleableIntIndexArray(@NonNull context: Context, @NonNull name: String): HashMap<String, Int> {
        val mapList = HashMap<String, Int>()
        try {
            val packageName = context.packageName
            val r = Class.forName("$packageName.R\$styleable")
            val fields = r.fields
            for (field in fields) {
                // The array field with exactly this name is skipped, leaving only its index
                // fields. For name "Foo", "Foo_bar" is collected with its int index.
                if (field.name == name) {
                    continue
                }
                if (field.name.startsWith(name)) {
                    mapList[field.name] = field.get(null) as Int
                }
            }
        } catch (e: Throwable) {
        }

        return mapList
    }

    @SuppressLint("HardwareIds")
    fun getMacAddress(): String? {
        Logger.logHiveCore("[Platform] getMacAddress() default null", Logger.LogType.Verbose)
        return null
    }

    fun isGrantedPermission(@NonNull permission: String): Boolean {
        var isGranted = false
        try {
            val mContext = HiveCoreInitProvider.initContext
            // The package name is passed only when the call comes from this process; for a binder
            // call from another process it is null, and the check covers that caller's pid and
            // uid.
            val packageName: String? = if (Binder.getCallingPid() == Process.myPid()) mContext.packageName else null
            isGranted = PackageManager.PERMISSION_GRANTED == androidx.core.content.PermissionChecker.checkPermission(mContext, permission, Binder.getCallingPid(), Binder.getCallingUid(), packageName)
        } catch (e: Exception) {
            Logger.logHiveCore("[Platform] isGrantedPermission() Exception : $e", Logger.LogType.Warning)
        }

        return isGranted
    }

    fun hasDangerousPermissions(@NonNull context: Context): Boolean {
        var hasDangerous = false
        try {
            val requestedPermissions: Array<String> = context.applicationContext.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            // Any requested permission whose group is one of the listed runtime groups makes the
            // result true. A failure on one permission skips only that permission.
            for (permission in requestedPermissions) {
                try {
                    val permissionInfo = context.packageManager.getPermissionInfo(permission, 0) ?: continue
                    val group = permissionInfo.group ?: continue
                    val groupInfo = context.packageManager.getPermissionGroupInfo(group, 0) ?: continue
                    if ("android.permission-group.PHONE" == groupInfo.name ||
                        "android.permission-group.STORAGE" == groupInfo.name ||
                        "android.permission-group.CONTACTS" == groupInfo.name ||
                        "android.permission-group.MICROPHONE" == groupInfo.name ||
                        "android.permission-group.LOCATION" == groupInfo.name ||
                        "android.permission-group.CAMERA" == groupInfo.name ||
                        "android.permission-group.CALENDAR" == groupInfo.name ||
                        "android.permission-group.SMS" == groupInfo.name ||
                        "android.permission-group.SENSORS" == groupInfo.name
                    ) {
                        hasDangerous = true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return hasDangerous
    }

    @Nullable
    fun deserialize(@NonNull hexString: String): Any? {
        try {
            // Reverses serialize: BigInteger reads the signed hex text back into the same
            // two's-complement bytes, which are then read as one object. Any failure returns null.
            val data = BigInteger(hexString, 16).toByteArray()
            val `in` = ByteArrayInputStream(data)
            val oin = ObjectInputStream(`in`)
            return oin.readObject()
        } catch (e: Exception) {
        }

        return null
    }

    @Nullable
    fun serialize(@NonNull obj: Any): String? {
        try {
            val out = ByteArrayOutputStream()
            val ois = ObjectOutputStream(out)
            ois.writeObject(obj)

            // The bytes are read as one signed BigInteger, so the hex text begins with "-" when
            // the first byte has its top bit set. deserialize depends on that signed form to
            // rebuild the exact bytes.
            return BigInteger(out.toByteArray()).toString(16)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun runOnMainThread(@NonNull r: Runnable) {
        // On the main thread the runnable runs at once and returns after it finishes. From any
        // other thread it is posted and the caller does not wait.
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
            r.run()
        } else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(r)
        }
    }

    /**
     * Submits the callable and cancels it shortly before maxTimeout if it has not finished,
     * then runs onTimeout.
     */
    fun <T> executeAsync(callable: Callable<T>, maxTimeout: Long, onTimeout: Runnable?): Future<T>? {
        // The check fires at 95% of maxTimeout: with maxTimeout 2000 ms the task is cancelled at
        // 1900 ms, leaving the caller time to act before its own deadline.
        val delay = (maxTimeout * 0.95).toLong()
        val task: Future<T> = try {
            executorService.submit(callable)
        } catch (e: Exception) {
            // Returns null when the pool rejects the task, and then no timeout check is scheduled.
            return null
        }
        mUiThreadHandler.postDelayed({
            // A task that finished or was cancelled in time is left alone, and onTimeout does not
            // run.
            if (!task.isDone && !task.isCancelled) {
                task.cancel(true)
                onTimeout?.run()
            }
        }, delay)
        return task
    }

    /**
     * Passed to getErrorDialog as the request code, so the activity result of the Google Play
     * services dialog can be told apart from other results.
     */
    const val REQUEST_CODE_GPS_ERROR_DIALOG = 11442

    internal fun getHiveUiFlags(): Int {
        return if (systemUI == 0) {
            View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else systemUI
    }

    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        if (view == null) {
            Logger.log(Logger.LogType.Info, TAG, "setOnSystemUiVisibilityChangeListener() view is null.")
            return
        }
        setSystemUiVisibility(view)
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility != getHiveUiFlags()) {
                setSystemUiVisibility(view)
            }
        }
    }

    @SuppressLint("NewApi")
    fun copyToClipboard(@NonNull context: Context, @NonNull label: String, @NonNull text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        // Replaces whatever is on the clipboard with one plain-text item.
        clipboard.primaryClip = clip
    }

    /**
     * Check Google Play Service Status
     *
     * @param context Context
     * @param show Determines whether or not to display the error dialog when the Google Play Service status is resolvable.
     * @return Google Play Service available
     */
    @SuppressLint("MissingPermission")
    fun isGooglePlayServicesAvailable(@NonNull context: Context, show: Boolean = false): Boolean {
        return try {
            val instance = GoogleApiAvailability.getInstance()
            val connectionStatusCode = instance.isGooglePlayServicesAvailable(context)
            Logger.log(Logger.LogType.Info, TAG, "isGooglePlayServicesAvailable : ${instance.getErrorString(connectionStatusCode)}")
            // Only SUCCESS returns true. Resolvable codes can show the error dialog, which needs
            // an activity: the given context if it is one, or else recentActivity once it is
            // initialized. Without an activity no dialog appears and the result is still false.
            when (connectionStatusCode) {
                ConnectionResult.SUCCESS -> true
                ConnectionResult.SERVICE_MISSING,
                ConnectionResult.SERVICE_UPDATING,
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                ConnectionResult.SERVICE_DISABLED,
                ConnectionResult.SERVICE_INVALID -> {
                    if (show) {
                        val activity: Activity? = if (context is Activity) {
                            context
                        } else if (HiveActivity.isActivityInitialized()) {
                            HiveActivity.recentActivity
                        } else null
                        activity?.let {
                            instance.getErrorDialog(it, connectionStatusCode, REQUEST_CODE_GPS_ERROR_DIALOG).show()
                        }
                    }
                    false
                }
                else -> false
            }
        } catch (ex: Exception) {
            false
        }

    }

    /**
     * Json To Map
     *
     * @param inputObj
     * @return Map<String, Object>
     */
    fun jsonToMap(@Nullable inputObj: JSONObject?): Map<String, Any> {
        // LinkedHashMap keeps the key order of the JSON object. Nested arrays and objects are
        // converted recursively into lists and maps.
        val outMap: MutableMap<String, Any> = LinkedHashMap()
        if (inputObj != null) {
            val keys = inputObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                var any = inputObj.opt(key) ?: continue
                if (any is JSONArray) {
                    any = jsonToList(any)
                } else if (any is JSONObject) {
                    any = jsonToMap(any)
                }
                outMap[key] = any
            }
        }
        return outMap
    }

    /**
     * Json Array To List
     *
     * @param array
     * @return `List`
     */
    fun jsonToList(@Nullable array: JSONArray?): List<Any?> {
        val outList = ArrayList<Any?>()
        if (array != null) {
            for (i in 0 until array.length()) {
                // JSONObject.NULL values are kept as they are; only a null from opt is skipped.
                var any = array.opt(i) ?: continue
                if (any is JSONArray) {
                    any = jsonToList(any)
                } else if (any is JSONObject) {
                    any = jsonToMap(any)
                }
                outList.add(any)
            }
        }
        return outList
    }

    fun mapToJSON(@Nullable mapObject: Any?): Any? {
        return try {
            if (mapObject is Map<*, *>) {
                val paramObject = JSONObject()
                for (`object` in mapObject.keys) {
                    // Keys are turned into strings, and values are converted recursively, so
                    // nested maps and iterables become JSONObject and JSONArray.
                    paramObject.put(`object`.toString(), mapToJSON(mapObject[`object`]))
                }
                paramObject
            } else if (mapObject is Iterable<*>) {
                val jsonArray = JSONArray()
                for (`object` in mapObject) {
                    jsonArray.put(mapToJSON(`object`))
                }
                jsonArray
            } else {
                // Scalars and other objects are returned as they are, for org.json to store.
                mapObject
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception anywhere in the tree makes the whole result an empty JSONObject.
            JSONObject()
        }
    }

    fun jsonOptString(jsonObject: JSONObject?, key: String, defaultValue: String): String {
        if (jsonObject == null) {
            return defaultValue
        }
        val result = jsonObject.optString(key, defaultValue).orEmpty()
        // optString turns an empty JSON object into "{}", so a key holding an empty object returns
        // the default just as a missing key does.
        return if ("{}" != result) result else defaultValue
    }

    fun <T> fromJSON(json: JSONObject, returnType: Class<T>): T? {
        var data: T? = null
        try {
            // Needs a public no-argument constructor; without one the exception is caught and null
            // is returned. Only fields declared on the class itself are filled.
            data = returnType.newInstance()
            for (field in returnType.declaredFields) {
                try {
                    field.isAccessible = true
                    val name: String = field.name
                    var value = json.opt(name)
                    val type = field.type
                    // Keys missing from the JSON leave the field at the value set by the
                    // constructor.
                    if (json.has(name)) {
                        if (type.isArray) {
                            val array = json.optJSONArray(name)
                            // An empty or non-array value leaves the field unchanged. Elements
                            // that do not fit the component type stay at the array's default.
                            if (array == null || array.length() <= 0) {
                                continue
                            }
                            value = java.lang.reflect.Array.newInstance(type.componentType, array.length())
                            for (i in 0 until array.length()) {
                                try {
                                    java.lang.reflect.Array.set(value, i, array.get(i))
                                } catch (ex: Exception) {
                                }
                            }
                        } else if (type.isAssignableFrom(MutableList::class.java) ||
                            type.isAssignableFrom(ArrayList::class.java)) {
                            val array = json.optJSONArray(name)
                            if (array == null || array.length() <= 0) {
                                continue
                            }
                            val arrayList = ArrayList<Any>()
                            value = arrayList
                            for (i in 0 until array.length()) {
                                try {
                                    arrayList.add(array.get(i))
                                } catch (ex: JSONException) {
                                }
                            }
                        } else if (type.isEnum) {
                            // An enum field accepts an existing constant or its name. A name that
                            // matches no constant leaves the field unchanged.
                            if (!type.isInstance(value) && value !is String) {
                                continue
                            }
                            if (value is String) {
                                val constName: String = value
                                value = type.enumConstants?.firstOrNull { (it as Enum<*>).name == constName } ?: continue
                            }
                        } else if (Boolean::class.javaPrimitiveType == type) {
                            // Primitive boolean fields use optBoolean, which also accepts the
                            // strings "true" and "false".
                            value = json.optBoolean(name)
                        }
                        // Other types get the raw JSON value. A type mismatch throws
                        // IllegalArgumentException, which is caught, so that field keeps its
                        // default.
                        field[data] = value
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: ClassCastException) {
                    e.printStackTrace()
                }
            }
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: java.lang.InstantiationException) {
            e.printStackTrace()
        }

        return data
    }

    fun fieldToJSON(obj: Any): JSONObject {
        val jo = JSONObject()
        // Only public Kotlin properties are written, in the order memberProperties returns them.
        for (member in obj::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }) {
            try {
                val name = member.name
                @Suppress("UNCHECKED_CAST")
                var any = (member as KProperty1<Any, *>).get(obj)
                if (any is Array<*>) {
                    val jsonArray = JSONArray()
                    for (`object` in any) {
                        if (`object` != null) {
                            // Null elements are dropped, and DataModel elements are written
                            // through their own toJSON; other elements are written as they are.
                            jsonArray.put(if (`object` is DataModel) `object`.toJSON() else `object`)
                        }
                    }
                    any = jsonArray
                } else if (any is List<*>) {
                    val jsonArray = JSONArray()
                    for (`object` in any) {
                        if (`object` != null) {
                            jsonArray.put(if (`object` is DataModel) `object`.toJSON() else `object`)
                        }
                    }
                    any = jsonArray
                } else if (any is Iterable<*>) {
                    val jsonArray = JSONArray()
                    for (`object` in any) {
                        if (`object` != null) {
                            jsonArray.put(if (`object` is DataModel) `object`.toJSON() else `object`)
                        }
                    }
                    any = jsonArray
                } else if (any is Enum<*>) {
                    // Enums are written by name, the form fromJSON reads back.
                    any = any.name
                }
                try {
                    // A null value removes the key from the object, so null properties do not
                    // appear. Values that org.json rejects are dropped silently.
                    jo.put(name, any)
                } catch (e: JSONException) {
                }
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        return jo
    }

    /**
     * mapData 에서 추출한다.
     * field 에 String Array, Enum, Boolean 에 대해 변환처리를 합니다.
     * @param mapData
     * @param returnType
     * @param <T>
     * @return <T>
     */
    fun <T> fromMap(mapData: Map<String, Any>, returnType: Class<T>): T? {
        var data: T? = null
        try {
            data = returnType.newInstance()
            for (field in returnType.declaredFields) {
                try {
                    field.isAccessible = true
                    val name: String = field.name
                    if (mapData.containsKey(name)) {
                        var value = mapData[name]
                        val type = field.type
                        if (type.isArray) {
                            // Only String array fields are converted: "a,b" becomes ["a", "b"].
                            // Other array types get the map value as it is.
                            if (Array<String>::class.java == type) {
                                if (value !is Array<*>) {
                                    if (value is String) {
                                        value = TextUtils.split(value, ",")
                                    } else {
                                        continue
                                    }
                                }
                            }
                        } else if (type.isEnum) {
                            if (!type.isInstance(value) && value !is String) {
                                continue
                            }
                            if (value is String) {
                                val constName: String = value
                                value = type.enumConstants?.firstOrNull { (it as Enum<*>).name == constName } ?: continue
                            }
                        } else {
                            if (Boolean::class.javaPrimitiveType == type) {
                                if (value !is Boolean) {
                                    if (value !is String) {
                                        continue
                                    }
                                    // A string becomes true only when it equals "true", ignoring
                                    // case; "yes" gives false.
                                    value = value.toBoolean()
                                }
                            }
                        }
                        // A value of the wrong type throws inside the try and is ignored silently,
                        // so that field keeps its constructor value.
                        field[data] = value
                    }
                } catch (e: IllegalAccessException) {
                } catch (e: IllegalArgumentException) {
                } catch (e: ClassCastException) {
                }
            }
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: java.lang.InstantiationException) {
            e.printStackTrace()
        }
        return data
    }

    fun fieldToMap(obj: Any): Map<String, Any> {
        val outMap: MutableMap<String, Any> = HashMap()
        for (member in obj::class.memberProperties.filter { it.visibility == KVisibility.PUBLIC }) {
            try {
                val name = member.name
                @Suppress("UNCHECKED_CAST")
                var any = (member as KProperty1<Any, *>).get(obj) ?: continue
                if (any is Array<*> || any is List<*> || any is Iterable<*>) {
                    // no change
                } else if (any is Enum<*>) {
                    any = any.name
                }
                // HashMap keeps no key order, unlike jsonToMap, which keeps it.
                outMap[name] = any
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        return outMap
    }
}
