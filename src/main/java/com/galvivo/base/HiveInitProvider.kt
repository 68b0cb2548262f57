/*
 * Initializes the SDK when the provider is created. After the base class's onCreate, it records
 * the SDK version and registers HiveSdkLifecycle as a listener with both HiveActivity and
 * HiveLifecycle, with stand-alone mode turned off. It then configures and initializes the global
 * Universal Image Loader singleton.
 */
package com.galvivo.base

import android.util.Log
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.HiveSdkLifecycle
import com.galvivo.standalone.HiveLifecycle
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.QueueProcessingType

class HiveInitProvider : HiveCoreInitProvider() {

    private val TAG = HiveInitProvider::class.java.simpleName

    override fun onCreate(): Boolean {

        super.onCreate()
        Configuration.sdkVersion = "4.15.2.1"

        HiveActivity.registerHiveActivityLifecycleListeners(HiveSdkLifecycle)

        val lifecycle = HiveLifecycle
        lifecycle.registerHiveLifecycleListeners(HiveSdkLifecycle)
        lifecycle.setStandAlone(false)


        if (context != null) {
            Log.i(TAG, "$TAG  initialization successful")
        }


        val configuration = ImageLoaderConfiguration.Builder(context)
        // Allows at most three image loading threads, and tasks are handled first in, first out.
        configuration.threadPoolSize(3)

        configuration.denyCacheImageMultipleSizesInMemory()

        // DiskCache customConfigs
        val diskCache = Md5FileNameGenerator()
        configuration.diskCacheFileNameGenerator(diskCache)

        // 80 * 1024 * 1024 = 83,886,080 bytes (80 MB) of disk cache, stored under the MD5-derived
        // file names set above.
        configuration.diskCacheSize(80 * 1024 * 1024)

        val queueProcessingType = QueueProcessingType.FIFO
        configuration.tasksProcessingOrder(queueProcessingType)


        // Initialize ImageLoader with customConfigs.
        ImageLoader.getInstance().init(configuration.build())

        // Returns false whatever super.onCreate() reported.
        return false
    }
}
