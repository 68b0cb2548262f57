/*
 * Rates how strongly the running device looks like one of several emulators. Each check method
 * builds a fresh Emulator score with a fixed weight. It then probes build fields, input device and
 * sensor names, marker files, the OpenGL renderer or network state, and calls increaseRate once
 * per hit, so the rate is hits times weight and cause gathers the evidence. checkEmulator runs all
 * nine checks, ranks the named and default results ahead of the unknown and network ones, and
 * returns the best positive score or null. getDeviceListing is separate and only dumps raw device,
 * storage, feature and environment details as text.
 */
package com.galvivo.base

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.view.InputDevice

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.NetworkInterface
import java.util.Collections
import java.util.logging.Logger

/**
 * Scores how likely the current device is an emulator, based on build properties,
 * input devices, sensors, files and network state.
 */
class EmulatorDetector(private val _activity: Activity) {

    /**
     * Several checks use these values as their search text, and every result uses one as its
     * emulatorName, so changing a value changes both what is matched and what is reported.
     */
    companion object {
        private val TAG = "EmulatorDetector"

        // 模拟器名称
        val Genymotion = "Genymotion"
        val BlueStacks = "BlueStacks"
        val Andy = "Andy"
        val Nox = "Nox"
        val MEmu = "MEmu"
        val KoPlayer = "KoPlayer"

        /// 没有明显特征
        val Default = "DefaultAndroid"

        /// 不确定具体名称模拟器
        val Unknown = "Unknown"

        /// 不正常网络连接
        val Network = "IrregularNetwork"
    }

    /**
     * Stays null if both logger lookups in init throw.
     */
    private var _logger: Logger? = null

    /**
     * Falls back to the anonymous logger when the named lookup throws; a second failure is
     * swallowed, so construction never fails here.
     */
    init {
        try {
            _logger = Logger.getLogger(TAG, null)
        } catch (e: Exception) {
            try {
                _logger = Logger.getAnonymousLogger()
            } catch (e1: Exception) {

            }
        }
    }

    /**
     * Any Throwable from the lookup, such as a SecurityException, is reported as false, so an
     * unreadable marker file counts the same as a missing one.
     */
    private fun FileExist(filepath: String): Boolean {
        try {
            if (File(filepath).exists()) {
                return true
            }
        } catch (e: Throwable) {
        }
        return false
    }

    @Throws(ClassNotFoundException::class,
            IllegalAccessException::class,
            InvocationTargetException::class,
            NoSuchMethodException::class)
    /**
     * Reads a system property by reflection on the platform's hidden SystemProperties class; get
     * is static, so the class object passed as receiver is ignored. Reflection failures propagate
     * as the declared exceptions, and the result is cast straight to String.
     */
    private fun getSystemProperty(name: String): String {
        val c = Class.forName("android.os.SystemProperties")
        val o = c.getMethod("get", String::class.java).invoke(c, name)
        return o as String
    }

    /**
     * Weight 5 with up to seven hits: four substring checks, exact matches on DEVICE and MODEL,
     * and one marker file, so the rate runs from 0 to 35. All comparisons are case-sensitive.
     */
    fun checkAndyEmulator(): Emulator {

        val emulator = Emulator(5, Andy)

        // BuildProperty check
        if (Build.PRODUCT.contains(Andy)) {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        }
        if (Build.MANUFACTURER.contains(Andy)) {
            emulator.increaseRate("Build.MANUFACTURER = ${Build.MANUFACTURER}")
        }
        if (Build.BRAND.contains(Andy)) {
            emulator.increaseRate("Build.BRAND = ${Build.BRAND}")
        }
        if (Build.DEVICE == Andy) {
            emulator.increaseRate("Build.DEVICE = ${Build.DEVICE}")
        }
        if (Build.MODEL == Andy) {
            emulator.increaseRate("Build.MODEL = ${Build.MODEL}")
        }
        if (Build.FINGERPRINT.contains(Andy)) {
            emulator.increaseRate("Build.FINGERPRINT = ${Build.FINGERPRINT}")
        }

        // File estimation
        if (FileExist("/init.andy.rc")) {
            emulator.increaseRate("/init.andy.rc is Exist")
        }

        return emulator
    }

    /**
     * Weight 10, twice that of the other named checks, so one hit here (rate 10) ties two hits of
     * a weight-5 check; checkEmulator resolves such ties by list position.
     */
    fun checkBlueStacks(): Emulator {

        var emulator = Emulator(10, BlueStacks)

        // OpenGL renderer check
        try {
            // glGetString can give null, for instance without a current GL context on the calling
            // thread, and any throw is only printed, so the hit is simply skipped then. This match
            // is case-sensitive and spelled differently from the input-device search below.
            val glRenderer = GLES20.glGetString(GLES20.GL_RENDERER)
            if (glRenderer != null && glRenderer.contains("Bluestacks")) {
                emulator.increaseRate("GLES20.GL_RENDERER = $glRenderer")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Shared folder check
        try {
            // Builds <external storage>/windows/BstSharedFolder with the platform separator; a
            // failure while resolving storage is swallowed and only skips this hit.
            val stackDir = "${Environment.getExternalStorageDirectory()}${File.separatorChar}" +
                    "windows${File.separatorChar}BstSharedFolder"
            if (File(stackDir).exists()) {
                emulator.increaseRate("Environment.getExternalStorageDirectory() " +
                        "has \"windows/BstShredFolder\"")
            }
        } catch (e: Exception) {

        }

        // InputDevice check
        var inputdeviceIds = InputDevice.getDeviceIds()
        // Each matching device adds its own hit, so two matching input devices count twice;
        // getDevice can yield null for an id that vanished after getDeviceIds, hence the null
        // check.
        for (id in inputdeviceIds) {
            var inputdevice = InputDevice.getDevice(id)
            if (inputdevice != null && inputdevice.name.contains("BlueStacks")) {
                emulator.increaseRate("InputDevice contain ${inputdevice.name}")
            }
        }

        return emulator
    }

    /**
     * Weight 5 with at most four hits: one for PRODUCT, two added together when BRAND and DEVICE
     * both start with generic, and one for MODEL, where the else-if allows only one. Example:
     * BRAND generic_x86, DEVICE generic_x86 and MODEL sdk give 3 hits, rate 15.
     */
    fun checkDefaultAndroidEmulator(): Emulator {

        val emulator = Emulator(5, Default)

        if (Build.PRODUCT.contains("sdk")) {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        }
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
            emulator.increaseRate("Build.BRAND = ${Build.BRAND}")
            emulator.increaseRate("Build.DEVICE = ${Build.DEVICE}")
        }
        if (Build.MODEL == "sdk" ||
                Build.MODEL == "google_sdk" ||
                Build.MODEL == "Android SDK built for x86_64" ||
                Build.MODEL == "Android SDK built for x86" ) {
            emulator.increaseRate("Build.MODEL = ${Build.MODEL}")
        } else if (Build.MODEL.contains("Emulator")) {
            emulator.increaseRate("Build.MODEL = ${Build.MODEL}")
        }

        return emulator
    }

    // 强制权重高低排列：genymotion/BlueStacks/Andy/Nox/MEmu/KoPlayer >= Default >= Unknown = Network
    // 并优先输出第一个模拟器结果
    fun checkEmulator(): Emulator? {

        // All nine checks run on every call, even after an earlier one has scored, so each call
        // pays for every file, sensor, input device and network lookup.
        val emulator0 = checkGenymotion()
        val emulator1 = checkBlueStacks()
        val emulator2 = checkAndyEmulator()
        val emulator3 = checkNoxEmulator()
        val emulator4 = checkMemuEmulator()
        val emulator5 = checkKoPlayerEmulator()
        val emulator6 = checkDefaultAndroidEmulator()
        val emulator7 = checkIrreguarNetwork()
        val emulator8 = checkUnknownEmulator()
        // Order matters: Collections.sort is a stable merge sort, so results with equal rates keep
        // this order and earlier entries win ties. Example: emulator1 with one hit at weight 10
        // and emulator2 with two hits at weight 5 both rate 10, and emulator1 stays first.
        var emulatorFirst = arrayListOf(emulator0,
                emulator1,
                emulator2,
                emulator3,
                emulator4,
                emulator5,
                emulator6)
        // Consulted only when the first group has no hit. Unknown (weight 1, up to 7 hits) is
        // listed before network (weight 3, at most one hit), so three unknown hits rate 3, tie a
        // network hit and still win.
        var emulatorSecond = arrayListOf(emulator8, emulator7)
        Collections.sort(emulatorFirst)
        Collections.sort(emulatorSecond)
        // After the descending sort, index 0 holds the highest rate. Every weight is positive, so
        // a positive rate means at least one hit, and null comes back only when all nine checks
        // found nothing.
        if (emulatorFirst[0].rate > 0) {
            return emulatorFirst[0]
        } else if (emulatorSecond[0].rate > 0) {
            return emulatorSecond[0]
        }
        return null
    }

    /**
     * One candidate's score: the weight is fixed at construction, the hit count only grows through
     * increaseRate, and cause starts with the name and then gains one line per hit. As an inner
     * class, each instance also keeps a reference to the enclosing detector.
     */
    inner class Emulator(iWeight: Int, name: String) : Comparable<Any> {
        private val iWeight: Int
        private var iRate = 0
        var emulatorName: String = ""
        var cause: String = ""

        init {
            this.iWeight = iWeight
            this.emulatorName = name
            cause += name
        }

        // Higher rate sorts first
        override fun compareTo(other: Any): Int {
            // Returns 1 when this rate is lower, -1 when higher and 0 when equal, so a higher rate
            // sorts earlier; a non-Emulator compares as 0.
            return if (other is Emulator) {
                if (this.rate < other.rate) {
                    1
                } else if (this.rate > other.rate) {
                    -1
                } else {
                    0
                }
            } else {
                0
            }
        }

        /**
         * Computed on every read: weight 5 with 3 hits gives 15, and zero hits give 0 whatever the
         * weight.
         */
        val rate: Int
            get() = iRate * iWeight

        /**
         * Each call adds exactly one hit and one newline-prefixed line to cause, so the lines
         * after the name always match the hit count.
         */
        fun increaseRate(cause: String) {
            iRate++
            this.cause += "\n${cause}"
        }
    }

    /**
     * Weight 5: five build-field checks, one hit per matching input device and per matching
     * sensor, and two marker files; with no matching devices or sensors the maximum is 7 hits,
     * rate 35.
     */
    fun checkGenymotion(): Emulator {

        val emulator = Emulator(5, Genymotion)

        // BuildProperty check
        if (Build.PRODUCT == "vbox86p") {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        }
        if (Build.MANUFACTURER.contains("Genymotion")) {
            emulator.increaseRate("Build.MANUFACTURER = ${Build.MANUFACTURER}")
        }
        if (Build.DEVICE == "vbox86p") {
            emulator.increaseRate("Build.DEVICE = ${Build.DEVICE}")
        }
        if (Build.HARDWARE == "vbox86") {
            emulator.increaseRate("Build.HARDWARE = ${Build.HARDWARE}")
        }
        if (Build.FINGERPRINT.contains("vbox86p")) {
            emulator.increaseRate("Build.FINGERPRINT = ${Build.FINGERPRINT}")
        }

        // InputDevice check
        var inputdeviceIds = InputDevice.getDeviceIds()
        for (id in inputdeviceIds) {
            var inputdevice = InputDevice.getDevice(id)
            if (inputdevice != null && inputdevice.name.contains("Genymotion")) {
                emulator.increaseRate("InputDevice contain ${inputdevice.name}")
            }
        }

        // SensorDevice check
        var sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // TYPE_ALL returns every sensor; entries are null-checked one by one, and each matching
        // sensor adds its own hit.
        for (sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (sensor != null && sensor.name.contains("Genymotion")) {
                emulator.increaseRate("Sensor contain ${sensor.name}")
            }
        }

        // File estimation
        if (FileExist("/init.vbox86.rc")) {
            emulator.increaseRate("/init.vbox86.rc is Exist")
        }
        if (FileExist("/init.vbox86p.rc")) {
            emulator.increaseRate("/init.vbox86p.rc is Exist")
        }

        return emulator
    }

    /**
     * Weight 3 with a single possible hit, so the rate is 0 or 3. It fires only when an interface
     * whose name starts with eth exists and the connectivity service also reports Wi-Fi connected
     * or connecting.
     */
    fun checkIrreguarNetwork(): Emulator {

        val emulator = Emulator(3, Network)
        var isEthernetAdapter = false
        var isActiveNetworkWifi = false

        // Network check
        try {
            // Enumeration failures are printed and keep the ethernet flag as set so far.
            val interfaces = NetworkInterface.getNetworkInterfaces()

            while (interfaces.hasMoreElements()) {
                var networkInterface: NetworkInterface = interfaces.nextElement()
                // Only the eth prefix is tested; whether the interface is up plays no part.
                if (networkInterface.name.startsWith("eth")) {
                    isEthernetAdapter = true
                } else if (networkInterface.name.startsWith("wlan")) {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Network information check
        val permissionResult = _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        // Without ACCESS_NETWORK_STATE the Wi-Fi flag stays false, so this check cannot score.
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            val service = _activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            var connectivityManager = service as ConnectivityManager

            val allNetworkInfo = connectivityManager.allNetworkInfo
            // One Wi-Fi entry that is connected or connecting is enough; no other entry type
            // changes either flag.
            for (networkInfo in allNetworkInfo) {
                when (networkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> {
                        if (networkInfo.isConnectedOrConnecting) {
                            isActiveNetworkWifi = true
                        }
                    }
                    ConnectivityManager.TYPE_ETHERNET -> {
                        networkInfo.isConnectedOrConnecting
                    }
                    ConnectivityManager.TYPE_MOBILE -> {

                    }
                }
            }
        }

        if (isEthernetAdapter && isActiveNetworkWifi) {
            emulator.increaseRate("Connect WIFI on Ethernet Adapter")
        }

        return emulator
    }

    /**
     * Weight 5: input device names are upper-cased before the search, so that part ignores case,
     * while the sensor search is case-sensitive. Each matching device or sensor adds one hit, and
     * each of the three listed files that exists adds another.
     */
    fun checkKoPlayerEmulator(): Emulator {

        val emulator = Emulator(5, KoPlayer)

        // InputDevice check
        var inputdeviceIds = InputDevice.getDeviceIds()
        for (id in inputdeviceIds) {
            val inputdevice = InputDevice.getDevice(id)
            if (inputdevice != null) {
                // Kotlin's uppercase() uses the invariant locale, so the result does not depend on
                // the device language.
                if (inputdevice.name.uppercase().contains("TTVM")) {
                    emulator.increaseRate("InputDevice contain ${inputdevice.name}")
                }
            }
        }

        // SensorDevice check
        var sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            if (sensor != null && sensor.name.contains("TiantianVM")) {
                emulator.increaseRate("Sensor contain ${sensor.name}")
            }
        }

        // File estimation
        for (file in arrayListOf("/ueventd.ttVM_x86.rc",
                "/init.ttVM_x86.rc",
                "fstab.ttVM_x86")) {
            if (FileExist(file)) {
                emulator.increaseRate("$file is Exist")
            }
        }

        return emulator
    }

    /**
     * Weight 5, with input device names as the only evidence; both sides are upper-cased so the
     * search ignores case, and each matching device adds one hit.
     */
    fun checkMemuEmulator(): Emulator {

        val emulator = Emulator(5, MEmu)

        // InputDevice check
        var inputdeviceIds = InputDevice.getDeviceIds()
        for (id in inputdeviceIds) {
            var inputdevice = InputDevice.getDevice(id)
            if (inputdevice != null) {
                if (inputdevice.name.uppercase().contains(MEmu.uppercase())) {
                    emulator.increaseRate("InputDevice contain ${inputdevice.name}")
                }
            }
        }

        return emulator
    }

    /**
     * Weight 5: one hit per input device whose name contains the constant in any case, one for the
     * init marker file, and one when the Wi-Fi SSID contains the value from
     * Android.internalGetAndroidId().
     */
    fun checkNoxEmulator(): Emulator {

        val emulator = Emulator(5, Nox)

        // InputDevice check
        var inputdeviceIds = InputDevice.getDeviceIds()
        for (id in inputdeviceIds) {
            var inputdevice = InputDevice.getDevice(id)
            if (inputdevice != null) {
                if (inputdevice.name.uppercase().contains(Nox.uppercase())) {
                    emulator.increaseRate("InputDevice contain ${inputdevice.name}")
                }
            }
        }

        // File estimation
        if (FileExist("/init.nox.rc")) {
            emulator.increaseRate("/init.nox.rc is Exist")
        }

        // WIFI SSID Check
        val ANDROID_ID = Android.internalGetAndroidId()
        // The SSID step runs only when that call returns non-null, ACCESS_WIFI_STATE is granted
        // and Wi-Fi is enabled; if any of these fails, the hit is skipped without an error.
        if (ANDROID_ID != null) {
            val permissionResult = _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                val service = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE)
                val wifiManager = service as WifiManager
                if (wifiManager.isWifiEnabled) {
                    var wifiInfo = wifiManager.connectionInfo
                    // Plain substring search, so quotes that the platform may wrap around the SSID
                    // do not prevent a match.
                    if (wifiInfo.ssid.contains(ANDROID_ID)) {
                        emulator.increaseRate("wifi SSID contain ANDROID_ID")
                    }
                }
            }
        }

        return emulator
    }

    /**
     * Weight 1, the lowest. The else-if chains give PRODUCT, MANUFACTURER, HARDWARE and
     * FINGERPRINT one hit each at most, so seven fields allow 7 hits, rate 7. Example: HARDWARE
     * goldfish plus a fingerprint containing generic gives 2 hits, rate 2.
     */
    fun checkUnknownEmulator(): Emulator {

        val emulator = Emulator(1, Unknown)

        // BuildProperty check
        if (Build.PRODUCT.contains("ttVM_Hdragon")) {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        } else if (Build.PRODUCT.contains("Droid4X")) {
            emulator.increaseRate("Build.PRODUCT = ${Build.PRODUCT}")
        }
        if (Build.MANUFACTURER.contains("unknown")) {
            emulator.increaseRate("Build.MANUFACTURER = ${Build.MANUFACTURER}")
        } else if (Build.MANUFACTURER.contains("TiantianVM")) {
            emulator.increaseRate("Build.MANUFACTURER = ${Build.MANUFACTURER}")
        }
        if (Build.BRAND == "generic" || Build.BRAND == "generic_x86") {
            emulator.increaseRate("Build.BRAND = ${Build.BRAND}")
        }
        if (Build.DEVICE == "Droid4X" || Build.DEVICE == "ttVM_Hdragon") {
            emulator.increaseRate("Build.DEVICE = ${Build.DEVICE}")
        }
        if (Build.MODEL == "Droid4X" || Build.MODEL == "TiantianVM") {
            emulator.increaseRate("Build.MODEL = ${Build.MODEL}")
        }
        if (Build.HARDWARE == "goldfish") {
            emulator.increaseRate("Build.HARDWARE = ${Build.HARDWARE}")
        } else if (Build.HARDWARE.contains("ttVM_x86")) {
            emulator.increaseRate("Build.HARDWARE = ${Build.HARDWARE}")
        }
        if (Build.FINGERPRINT.contains("ttVM_Hdragon")) {
            emulator.increaseRate("Build.FINGERPRINT = ${Build.FINGERPRINT}")
        } else if (Build.FINGERPRINT.contains("generic")) {
            emulator.increaseRate("Build.FINGERPRINT = ${Build.FINGERPRINT}")
        } else if (Build.FINGERPRINT.contains("test-keys")) {
            emulator.increaseRate("Build.FINGERPRINT = ${Build.FINGERPRINT}")
        }

        // build version estimation
        try {
            var realVersion = System.getProperty("os.version")
            if (realVersion?.contains("") == true) {
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return emulator
    }

    /**
     * Builds a plain-text diagnostic dump and touches no score. Sections come in a fixed order:
     * build fields, input devices, sensors, Wi-Fi, root listing, context paths, external storage,
     * system features with the OpenGL ES version, environment variables, then system properties.
     * Sections gated by a permission print a granted or denied line instead of failing.
     */
    public fun getDeviceListing(): String {
        var result: String = ""
        result += "\n BuildInfo\n"
        result += "\n  Build.PRODUCT: ${Build.PRODUCT}"
        result += "\n  Build.MANUFACTURER: ${Build.MANUFACTURER}"
        result += "\n  Build.BRAND: ${Build.BRAND}"
        result += "\n  Build.DEVICE: ${Build.DEVICE}"
        result += "\n  Build.MODEL: ${Build.MODEL}"
        result += "\n  Build.HARDWARE: ${Build.HARDWARE}"
        result += "\n  Build.FINGERPRINT: ${Build.FINGERPRINT}"

        result += "\n InputDevice Lists\n"
        var inputdeviceIds = InputDevice.getDeviceIds()
        for (id in inputdeviceIds) {
            var inputdevice = InputDevice.getDevice(id)
            // Null devices add no line, so the listing can show fewer devices than getDeviceIds
            // returned.
            if (inputdevice != null) {
                result += "\n  InputDevice name [${inputdevice.name}]\n"
            }
        }

        result += "\n SensorDevice Lists\n"
        var sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        for (sensor in sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            result += "\n  SensorDevice name [${sensor.name}]"
        }

        result += "\n Network WIFI Info\n"
        val permissionResult = _activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE)
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            result += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED"
            val service = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE)
            val wifiManager = service as WifiManager
            // Only WIFI_STATE_ENABLED prints SSID and BSSID; the enabling, disabling and unknown
            // states add nothing after the granted line.
            if (wifiManager.wifiState == WifiManager.WIFI_STATE_ENABLED) {
                var wifiInfo = wifiManager.connectionInfo
                result += "\n  SSID : ${wifiInfo.ssid}"
                result += "\n  BSSID : ${wifiInfo.bssid}"
            }
        } else {
            result += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED"
        }

        result += "\n RootFile Lists\n"
        // File estimation
        try {
            // list() gives null for an unreadable directory, and iterating it then throws; the
            // catch of Throwable ends the section and keeps what was already appended.
            var rootDir = Environment.getRootDirectory()
            for (filename in rootDir.list()) {
                result += "  ${rootDir.getPath()}/$filename\n"
            }
            // The second pass lists / only when the root directory is some other path; its entries
            // are joined without a slash because "/" already ends in one.
            if (rootDir.getPath() != "/") {
                var rootDir = File("/")
                for (filename in rootDir.list()) {
                    result += "  ${rootDir.getPath()}$filename\n"
                }
            }
        } catch (e: Throwable) {
        }

        result += "\n Context Path Lists\n"
        result += "\n  Context.getFilesDir() : ${_activity.filesDir}"
        // The line appears only from API 25 upward, since the test is strictly greater than N.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            result += "\n  Context.getDataDir() : ${_activity.getDataDir()}"
        }
        result += "\n  Context.getCacheDir() : ${_activity.cacheDir}"
        // An entry of externalMediaDirs can be null for unavailable storage and then prints as
        // null.
        for (dir in _activity.externalMediaDirs) {
            result += "\n  Context.getExternalMediaDirs() : $dir"
        }
        result += "\n  Context.getExternalCacheDir()  : ${_activity.externalCacheDir}"
        result += "\n  Context.getExternalFilesDir(null) : ${_activity.getExternalFilesDir(null)}"
        result += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : " +
                "${_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}"
        result += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : " +
                "${_activity.getExternalFilesDir(Environment.DIRECTORY_DCIM)}"

        result += "\n Environment Path Lists\n"
        val permissionResult1 = _activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Without READ_EXTERNAL_STORAGE only the denied line is added, and the whole storage
        // listing below is skipped.
        val permission = (permissionResult1 == PackageManager.PERMISSION_GRANTED)
        result += if (permission) "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED" else "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED"
        if (permission) {
            result += "\n Environment.getDownloadCacheDirectory() : ${Environment.getDownloadCacheDirectory()}"
            result += "\n Environment.getExternalStorageState() : ${Environment.getExternalStorageState()}"

            var pdir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            result += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : $pdir"
            result += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : ${Environment.getExternalStorageState(pdir)}"
            if (pdir.exists()) {
                // listFiles() returns null for an unreadable or non-directory path, and orEmpty
                // turns that into no entries.
                for (file in pdir.listFiles().orEmpty()) {
                    result += "\n  ${file.name}"
                }
            }

            var ddir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            result += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : $ddir"
            result += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : ${Environment.getExternalStorageState(ddir)}"
            if (ddir.exists()) {
                // DCIM is walked one level deeper than Pictures: each subfolder's direct children
                // follow it with the same indent.
                for (file in ddir.listFiles().orEmpty()) {
                    result += "\n  ${file.name}"
                    if (file.isDirectory) {
                        for (name in file.listFiles().orEmpty()) {
                            result += "\n  ${name.name}"
                        }
                    }
                }
            }
        }

        result += "\n PackageManager.getSystemAvailableFeatures()"
        val packageManager = _activity.packageManager
        // A FeatureInfo with a null name describes the OpenGL ES requirement, so it reaches the
        // else branch and prints reqGlEsVersion and glEsVersion; named features get a label from
        // their flags.
        for (feature in packageManager.systemAvailableFeatures) {
            if (feature.name != null && packageManager.hasSystemFeature(feature.name)) {
                // FLAG_REQUIRED is 1, so only flags above 1 print Requested, and flags of 0 or 1
                // print Not Requested.
                var fe = if (feature.flags > FeatureInfo.FLAG_REQUIRED) {
                    "\n  Requested "
                } else {
                    "\n  Not Requested "
                }
                result += fe + feature.name
            } else {
                result += "\n  OpenGL ES : ${feature.reqGlEsVersion}/${feature.glEsVersion}"
            }
        }
        var activityManager = _activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var version: Int = activityManager.deviceConfigurationInfo.reqGlEsVersion
        // reqGlEsVersion packs the major version in the high 16 bits and the minor in the low 16.
        // Example: 0x00030002 masks to 0x00030000, shifts to 3, and the low part gives 2, printed
        // as 3.2.
        var major = version.and(0xffff.inv()).shr(16)
        var minor = version.and(0xffff)
        result += "\n  OpenGL ES Version: $major.${minor}"

        result += "\n System.getenv()"
        // Every environment variable, and after it every string system property, is appended as
        // key = value, so the dump can grow long.
        for ((k, v) in System.getenv()) {
            result += "\n  $k = $v"
        }

        result += "\n System.getProperties()"
        val p = System.getProperties()
        for (s in p.stringPropertyNames()) {
            result += "\n  $s = ${p.getProperty(s)}"
        }
        return result
    }
}
