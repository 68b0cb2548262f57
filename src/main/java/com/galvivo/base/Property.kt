/*
 * Wraps a key/value store from PropertyRegistry that belongs to one zone, and reloads it whenever
 * Configuration.zone no longer matches the zone it was loaded for. Every accessor except the
 * constructors calls checkZoneAndLoad first, so a zone change swaps the backing store before the
 * next read or write. Loading builds the file name, fetches the store, then runs migration, which
 * copies non-blank values from an older encrypted file and deletes that file once the store has
 * been written. INSTANCE loads the SDK file at creation, while the public constructor defers
 * loading until first access.
 */
package com.galvivo.base

import android.app.Activity
import android.content.Context
import app.hive.PropertyRegistry
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.Crypto.HashType
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Properties

class Property {
    companion object {
        /**
         * Built through the private constructor, so the SDK file is loaded the first time INSTANCE
         * is read.
         */
        val INSTANCE: Property by lazy { Property() }
    }

    private constructor() {
        properties = loadProperties()
    }

    constructor(propertiesFileName: String) {
        this.propertiesFileName = propertiesFileName
    }

    private val sdkFileName = "hivesdkv4config.dat"
    private var propertiesFileName: String = sdkFileName
    private lateinit var properties: com.prilerex.hivecore.Property

    /**
     * Read only while loading, so a change takes effect at the next reload.
     */
    var isPrefixFileName = true

    /**
     * Zone of the currently loaded store; null after a successful delete, which forces the next
     * access to reload.
     */
    private var lastZoneType: Configuration.ZoneType? = null
    fun getLastZoneType(): Configuration.ZoneType? = lastZoneType

    private fun isPropertiesInitialized() = if(::properties.isInitialized) true else false

    /**
     * Reloads when nothing is loaded yet or when the zone has changed since the last load.
     */
    private fun checkZoneAndLoad() {
        if (isPropertiesInitialized()) {
            if (lastZoneType == Configuration.zone) return
        }
        properties = loadProperties()
    }

    @Synchronized
    private fun loadProperties(context: Context? = null): com.prilerex.hivecore.Property {
        lastZoneType = Configuration.zone
        // For example, a zone whose value is Z and the default name give "Z_hivesdkv4config.dat".
        val targetFileName = if (isPrefixFileName) "${Configuration.zone.value}_${propertiesFileName}" else propertiesFileName
        val targetProperty = context?.run {
            HiveCoreInitProvider.initContext = if (this is Activity) applicationContext else this
            HiveCoreInitProvider.initContext = applicationContext
            PropertyRegistry.getProperty(targetFileName)
        } ?: PropertyRegistry.getProperty(targetFileName)
        return migration(targetProperty, targetFileName)
    }

    // Moves values from an older encrypted properties file into the given property store.
    private fun migration(property: com.prilerex.hivecore.Property, propertiesFileName: String): com.prilerex.hivecore.Property {
        val context = HiveCoreInitProvider.initContext
        // For the SDK file the older store is "<zone>_Hivev2Prop.dat"; for any other name the
        // target file itself is read as the older store.
        val previousName = if (propertiesFileName.contains(sdkFileName)) "${Configuration.zone.value}_Hivev2Prop.dat" else propertiesFileName
        if (Resource.isExistFile(context, previousName).not()) return property
        val temp = Properties()
        try {
            val tempFile = File(context.filesDir, previousName)
            val encBytes = Resource.readFile(tempFile)
            val encData = encBytes?.let { String(it) }
            // A missing or blank older file leaves the store unchanged.
            if (encData.isNullOrBlank()) return property
            Logger.logInfo("[Property Migration] : $previousName")
            // The decryption key is the MD5 hash of this id, or of the file name when no id is
            // returned.
            val did = Android.internalGetAndroidId() ?: previousName
            // A failed decryption throws before any value is copied, so the catch below returns
            // the store untouched and the older file stays in place.
            val decryptedBytes = Crypto.decryptAES(HashType.MD5, Crypto.createHash(HashType.MD5, did.toByteArray()),
                encData) ?: throw NullPointerException()
            temp.load(ByteArrayInputStream(decryptedBytes.toByteArray()))
            var setValue: String?
            temp.stringPropertyNames()?.forEach {
                setValue = temp.getProperty(it)
                // Blank entries are skipped so they cannot overwrite values already in the store.
                if (setValue.isNullOrBlank()) { return@forEach }
                property.set(it, setValue!!)
                Logger.logInfo("[Property Migration] [$previousName]: $it")
            }
            // The older file is deleted only after a successful write, so a failed write leaves it
            // to be migrated again on the next load.
            if (property.write()) {
                temp.clear()
                tempFile.delete()
                Logger.log(Logger.LogType.Info, "Hive", "[Property Migration] Complete.")
            } else {
                Logger.log(Logger.LogType.Error, "Hive", "[Property Migration] Failed.")
            }
        } catch (e: Exception) { e.printStackTrace() }
        return property
    }

    @Synchronized
    fun deletePropertyFile(): Boolean {
        checkZoneAndLoad()
        return if (properties.delete()) {
            lastZoneType = null
            true
        } else { false }
    }

    @Synchronized
    fun getValue(name: String): String? {
        checkZoneAndLoad()
        // After setup, a request for "auth.did" on the SDK file is answered from "authv4.did".
        return if (HiveLifecycle.isSetup() && propertiesFileName == sdkFileName && "auth.did" == name) {
            properties["authv4.did"]
        } else {
            properties[name]
        }
    }

    @Synchronized
    fun getValue(name: String, defValue: String): String {
        checkZoneAndLoad()
        val value = if (HiveLifecycle.isSetup() && propertiesFileName == sdkFileName && "auth.did" == name) {
            properties["authv4.did"]
        } else {
            properties[name]
        }
        return value ?: defValue
    }

    fun removeValue(name: String): Boolean {
        checkZoneAndLoad()
        // Removes the entry only for the SDK file after setup, yet returns true in every case.
        if (HiveLifecycle.isSetup() && propertiesFileName == sdkFileName) {
            properties.remove(name)
        }
        return true
    }

    enum class PropertySaveOption {
        NotSave, SaveEmptyString
    }
    @Synchronized
    fun setValue(
        name: String,
        value: String?,
        saveOption: PropertySaveOption = PropertySaveOption.SaveEmptyString
    ): Boolean {
        checkZoneAndLoad()

        // With NotSave, a null value returns false and leaves the entry as it was; with
        // SaveEmptyString, it stores "". Changes stay in memory until writeProperties.
        when (value) {
            null -> {
                when (saveOption) {
                    PropertySaveOption.NotSave -> return false
                    PropertySaveOption.SaveEmptyString -> properties[name] = ""
                }
            }
            else -> properties[name] = value
        }
        return true
    }

    @Synchronized
    fun writeProperties(): Boolean {
        checkZoneAndLoad()
        return properties.write()
    }
}
