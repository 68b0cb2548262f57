/*
 * Snapshots device, locale, configuration and app-version values into this object's properties and
 * compares them with copies stored under the DEVICECHECK keys, reporting whether anything differs.
 * checkDeviceChanged reads the live values and marks that it has run, and it also counts an
 * app-version change reported by checkDownload. saveDeviceInfo later stores that snapshot on a
 * background thread, running the check first if it has not run yet. checkDownload compares the
 * current app version with one of two stored versions chosen by isPrepare, and
 * saveCheckDownloadResult stores curVersion under the same key, so it relies on curVersion having
 * been refreshed first. The public properties can be read from outside but are only written here.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthVerifier
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl

/**
 * This class is for only checking about auth / analytics data.
 */
internal object AuthV4Verifier {

    var country: String? = null
        private set

    var language: String? = null
        private set

    var gameLanguage: String? = null
        private set

    var deviceModel: String? = null
        private set

    var osVersion: String? = null
        private set

    var osApiLevel: String? = null // api level
        private set

    /**
     * Held as the string form of Android.isRooting so it can be compared with, and stored as, a
     * string property.
     */
    var isRooting: String? = null
        private set

    var advertisingId: String? = null
        private set

    var androidId: String? = null
        private set

    var mdn: String? = null
        private set

    var emulator: String? = null
        private set

    var zone: String? = null
        private set

    var did: String? = null
        private set

    var curVersion: String? = null
        private set

    var deviceId: String? = null
        private set

    /**
     * Lets saveDeviceInfo tell whether the snapshot properties have been filled; they all start
     * null, so saving before any check would store nulls.
     */
    private var isCheckDeviceChangedExecuted = false

    /**
     * Both sides fall back to an empty string before comparing, so null and "" count as equal:
     * stored null against current "" is unchanged, while "KR" against null is changed.
     */
    private fun isNotEquals(newData: String?, data: String?): Boolean {
        return if (newData ?: "" != data ?: "") {
            true
        } else {
            false
        }
    }

    /**
     * **Check Device Changed After Download**
     *
     * - Compares the stored device properties with the current data. If there is any difference,
     * it returns TRUE which means device has been changed.
     * - If the current version is different with the saved version, it returns TRUE too.
     * @return true - if anything(In below) is different with previous time
     */
    @Synchronized
    fun checkDeviceChanged(): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()")
        // No early return: every comparison below runs, and any single difference leaves the
        // result true.
        var isChanged = false

        // The live values are written to the shared properties before comparing, so saveDeviceInfo
        // later stores exactly what was compared here.
        country = Android.getCountry()
        language = Android.getLanguage()
        gameLanguage = ConfigurationImpl.hiveLanguage
        deviceModel = Android.deviceModel
        osVersion = Android.getOSVersion()
        osApiLevel = Android.getOSVersionCode().toString()
        isRooting = Android.isRooting.toString()
        advertisingId = Android.getAdvertisingId()
        androidId = Android.getAndroidId()
        mdn = Android.getMobileDeviceNumber()
        emulator = Android.isEmulator()
        zone = Configuration.zone.name
        did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        curVersion = Android.getAppVersion()

        // Set once the snapshot is filled, which is the state saveDeviceInfo checks before saving.
        this.isCheckDeviceChangedExecuted = true

        // Any stored value that is missing compares as an empty string through isNotEquals.
        val storedCountry = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_COUNTRY)
        val storedLanguage = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_LANGUAGE)
        val storedGameLanguage = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE)
        val storedDeviceModel = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL)
        val storedOsVersion = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_VERSION)
        val storedOsApiLevel = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL)
        val storedIsRooting = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_IS_ROOTING)
        val storedAdvertisingId = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID)
        val storedAndroidId = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ANDROID_ID)
        val storedMdn = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_MDN)
        val storedEmulator = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_EMULATOR)
        val storedZone = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_ZONE)
        val storedDid = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_DID)
        val storedVersion = Property.INSTANCE.getValue(AuthV4Keys.DEVICECHECK_APP_VERSION)

        // Compares against DOWNLOAD_CHECK_APP_VERSION, a key separate from DEVICECHECK_APP_VERSION
        // compared below. With isPrepare false, a missing stored version returns true without
        // sending the funnel log.
        if (checkDownload(false)) isChanged = true
        if (isNotEquals(this.country, storedCountry)) isChanged = true
        if (isNotEquals(this.language, storedLanguage)) isChanged = true
        if (isNotEquals(this.gameLanguage, storedGameLanguage)) isChanged = true
        if (isNotEquals(this.deviceModel, storedDeviceModel)) isChanged = true
        if (isNotEquals(this.osVersion, storedOsVersion)) isChanged = true
        if (isNotEquals(this.osApiLevel, storedOsApiLevel)) isChanged = true
        if (isNotEquals(this.isRooting, storedIsRooting)) isChanged = true
        if (isNotEquals(this.advertisingId, storedAdvertisingId)) isChanged = true
        if (isNotEquals(this.androidId, storedAndroidId)) isChanged = true
        if (isNotEquals(this.mdn, storedMdn)) isChanged = true
        if (isNotEquals(this.emulator, storedEmulator)) isChanged = true
        if (isNotEquals(this.zone, storedZone)) isChanged = true
        if (isNotEquals(this.did, storedDid)) isChanged = true
        if (isNotEquals(this.curVersion, storedVersion)) isChanged = true
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : $isChanged")

        return isChanged
    }

    /**
     * **Check if app was downloaded or updated(install or replace)***
     *
     * - Get the Saved version and compare it with the current version.
     *
     * @isPrepare [boolean] auth being or has called. if it true, first install event can be sent.
     * @return [true] no saved version exists (fresh install), or the saved version is different with current version.
     * otherwise [false] which means the current version is same, or comparing failed.
     * @see checkDeviceChanged
     */
    fun checkDownload(isPrepare: Boolean): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: $isPrepare")
        // Each isPrepare path keeps its own stored version, so the prepare check and the regular
        // check track installs independently.
        val savedVersion = Property.INSTANCE.getValue(
            if (isPrepare) AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION
            else AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION)

        // Refreshes the shared curVersion that saveCheckDownloadResult and saveDeviceInfo later
        // store.
        curVersion = Android.getAppVersion()
        // Defaults to true so that a missing stored version (fresh install) is reported as a
        // download.
        var isUpdatedVersion = true
        // PROPERTY NULL(Fresh install) (o)
        // PROPERTY NOT-NULL && version different (o)
        // PROPERTY NOT-NULL && same version (x)
        // PROPERTY NOT-NULL && TRIM saved ""(error) & current not ""(normal version) (o)
        if (savedVersion != null) {
            try {
                // Trimmed comparison: " 1.2.0" against "1.2.0" gives false; a stored "" against
                // "1.2.0" gives true; a null current version against any stored value gives true.
                isUpdatedVersion = savedVersion.trim() != curVersion?.trim()
            } catch (e: Exception){
                e.printStackTrace()
                isUpdatedVersion = false
            }
        } else { // savedVersion == null: Fresh install
            // The first-install funnel log is sent only on the prepare path and only while nothing
            // is stored under the prepare key, so it repeats on every such call until
            // saveCheckDownloadResult(true) stores a version.
            if (isPrepare) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID)
            }
        }
        LoggerImpl.d(
            AuthV4.TAG, if (isUpdatedVersion)
            "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. $curVersion"
            else "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is $curVersion"
        )
        return isUpdatedVersion
    }

    @Synchronized
    fun saveCheckDownloadResult(isPrepare: Boolean): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: $isPrepare")
        // Stores whatever curVersion currently holds, so checkDownload or checkDeviceChanged
        // should have run first; otherwise null is stored.
        if (isPrepare) {
            Property.INSTANCE.setValue(AuthV4Keys.PREPARE_DOWNLOAD_CHECK_APP_VERSION, curVersion)
        } else {
            Property.INSTANCE.setValue(AuthV4Keys.DOWNLOAD_CHECK_APP_VERSION, curVersion)
        }
        // Returns whether writing the properties succeeded.
        return Property.INSTANCE.writeProperties()
    }

    @Synchronized
    fun saveDeviceInfo() {
        LoggerImpl.i(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()")

        // The work runs on a new thread, so @Synchronized covers only starting it. The inner
        // checkDeviceChanged call is synchronized on its own.
        Thread {
            // If checking was not performed yet, perform
            if (!isCheckDeviceChangedExecuted) AuthV4Verifier.checkDeviceChanged()

            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_COUNTRY, country)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_LANGUAGE, language)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_GAME_LANGUAGE, gameLanguage)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DEVICE_MODEL, deviceModel)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_VERSION, osVersion)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_OS_API_LEVEL, osApiLevel)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_IS_ROOTING, isRooting)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ADVERTISING_ID, advertisingId)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ANDROID_ID, androidId)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_MDN, mdn)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_EMULATOR, emulator)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_DID, did)
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_ZONE, zone)
            // Only the DEVICECHECK keys are written here. DOWNLOAD_CHECK_APP_VERSION and
            // PREPARE_DOWNLOAD_CHECK_APP_VERSION are written only by saveCheckDownloadResult.
            Property.INSTANCE.setValue(AuthV4Keys.DEVICECHECK_APP_VERSION, curVersion)
            Property.INSTANCE.writeProperties()
        }.start()
    }

    fun startSession() {
        AuthVerifier.startSession(true)
    }
}
