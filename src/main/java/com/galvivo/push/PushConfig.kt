/*
 * Turns received push intents into displayable notifications and keeps the push state that
 * outlives one intent. setReceiveDataNew unpacks JSON "contents" and "option" extras into flat
 * extras. setReceiveData then rewrites the extras into a fixed set of typed values: icons
 * (fetching remote bytes with getByteFromUrl), color, lock and foreground state, the two
 * push-operation flags, text defaults, badge and bucket values. setPushType hands that intent to
 * NotificationRegister once per type token and updates the badge through setBadge. Received notice
 * IDs are appended by saveReceivedPush to a "|"-separated string in Property storage and drained
 * by sendReceivedPush, which posts one callback per ID to the main thread.
 */
package com.galvivo.push

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.prilerex.hivecore.Request
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.promotion.PromotionImpl
import app.hive.NetworkSync
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Arrays
import java.util.Locale
import java.util.StringTokenizer
import org.json.JSONObject

object PushConfig {

    val TAG = "Push"

    /**
     * Sends a GET with an empty body and returns the response content directly, so the caller
     * waits for the request to finish. A null or blank URL returns null without any request.
     * Callers in this object wrap the call in try/catch and treat a null result as "no image".
     */
    internal fun getByteFromUrl(url: String?): ByteArray? {
        LoggerImpl.i(TAG, "getByteFromUrl : $url")
        if (url.isNullOrBlank()) {
            LoggerImpl.i(TAG, "url is Empty")
            return null
        }

        val req = Request(url, Request.HttpMethod.GET, body = ByteArray(0))
        val res = NetworkSync.performRequest(req)
        return res.content
    }

    @Synchronized
    private fun sendReceivedPush(pushCallback: PushImpl.PushCallback?) {
        LoggerImpl.i(Push.TAG, "sendReceivedPush")
        if (PromotionImpl.engagementListener == null) {
            LoggerImpl.i(Push.TAG, "engagementListener is null")
            return
        }
        // With no callback the stored IDs are also left untouched for a later call.
        if (pushCallback == null) {
            LoggerImpl.i(Push.TAG, "pushCallback is null")
            return
        }

        // Declared outside the loop, so the error log for a token that fails to parse shows the
        // previous token's ID, or -1 for the first token.
        var pushid = -1
        val receivedPushIDs = Property.INSTANCE.getValue(PushKeys.RECEIVED_PUSH)
        LoggerImpl.i(Push.TAG, "receivedPushIDs : $receivedPushIDs")
        if (receivedPushIDs.isNullOrBlank())
            return
        // The stored list is cleared and written to storage before any callback is posted, so each
        // ID is delivered at most once. A token that fails to parse is not put back.
        Property.INSTANCE.setValue(PushKeys.RECEIVED_PUSH, "")
        Property.INSTANCE.writeProperties()
        // Tokens have the form written by saveReceivedPush, for example "gcm42|local7".
        val stk = StringTokenizer(receivedPushIDs, "|")
        while (stk.hasMoreElements()) {
            var remain = 0
            var gcm = false
            var pushidFinal = -1
            var remainedPushFinal = 0
            try {
                val token = stk.nextToken()
                // A token is treated as local unless it begins with "gcm", and the first five
                // characters of a local token are dropped. With "gcm42|local7" the first pass
                // gives 42 as GCM with remain 1, and the second pass gives 7 as local with remain
                // 0.
                if (token.startsWith("gcm")) {
                    gcm = true
                    pushid = token.substring(3).toInt()
                } else {
                    pushid = token.substring(5).toInt()
                    gcm = false
                }
                pushidFinal = pushid
                // countTokens counts only the tokens not yet read, so the last ID in the list
                // reports remain 0.
                remain = stk.countTokens()
                remainedPushFinal = remain
            } catch (e: Exception) {
                e.printStackTrace()
                LoggerImpl.i(Push.TAG, "Received PushID Error. : $pushid")
                pushid = -1
                pushidFinal = -1
                remainedPushFinal = -1
            }

            // Each Runnable captures this iteration's ID and remain values, so posted callbacks
            // keep their own numbers after the loop moves on.
            val runnable: Runnable = if (gcm) {
                object : Runnable {
                    override fun run() {
                        val reward = JSONObject()
                        try {
                            reward.put("pushid", pushidFinal)
                            reward.put("remain", remainedPushFinal)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        pushCallback?.onReceivedGCMPush(
                            pushidFinal,
                            remainedPushFinal
                        )
                    }
                }
            } else {
                object : Runnable {
                    override fun run() {
                        val reward = JSONObject()
                        try {
                            reward.put("pushid", pushidFinal)
                            reward.put("remain", remainedPushFinal)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        pushCallback?.onReceivedLocalPush(
                            pushidFinal,
                            remainedPushFinal
                        )
                    }
                }
            }

            // Callbacks run on the main thread after this method returns, in the same order as the
            // tokens, because each one is posted to the same main-looper queue.
            val mHandler = Handler(Looper.getMainLooper())
            mHandler.post(runnable)
        }
    }

    /**
     * Resources.getIdentifier returns 0 when no resource matches, and setReceiveData uses 0 to
     * mean "not found" before it falls back to other icons.
     */
    internal fun ResourceID(context: Context, name: String?, type: String, packageName: String): Int {
        return context.resources.getIdentifier(name, type, packageName)
    }

    /**
     * Goes through setBadge, so the count 0 is both saved and broadcast.
     */
    fun clearBadge(context: Context) {
        setBadge(context, 0)
    }

    /**
     * Returns null when the input is null or when decoding fails. BitmapFactory returns null for
     * data it cannot decode, and any exception is only logged.
     */
    internal fun getBitmapFromByteArray(bitmapData: ByteArray?): Bitmap? {
        LoggerImpl.i(TAG, "getBitmapFromByteArray")
        var bitmap: Bitmap? = null
        if (bitmapData != null) {
            try {
                bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.size)
            } catch (e: Exception) {
                LoggerImpl.i(TAG, "getBitmapFromByteArray Exception : $e")
            }

        }
        return bitmap
    }

    /**
     * Reads the class name from the component of the package's launch intent. The result is null
     * when there is no launch intent or the lookup throws.
     */
    internal fun getLauncherClassName(context: Context): String? {
        var className: String? = null
        try {
            val pm = context.packageManager
            val intent = pm.getLaunchIntentForPackage(context.packageName)
            val cn = intent?.component
            className = cn?.className

            LoggerImpl.i(TAG, "getLauncherClassName : $className")
        } catch (e: Exception) {
            LoggerImpl.w(Push.TAG, "getLauncherClassName exception - $e")
        }

        return className
    }

    /**
     * -1 is the value setBadge reads as "saved count plus one".
     */
    fun increaseBadge(context: Context) {
        setBadge(context, -1)
    }

    /**
     * Collects every package of processes at foreground importance. The result is 1 when this
     * app's package is among them and 0 when it is not. setReceiveData stores the result as the
     * isRunning extra.
     */
    internal fun isRunningThisActivity(context: Context): Int {
        LoggerImpl.i(Push.TAG, "isRunningThisActivity check")
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val className: String? = null
        LoggerImpl.i(Push.TAG, "isRunningThisActivity - in Android SDK 21 higher")
        val mTempSet = HashSet<String>()
        // runningAppProcesses can be null, which here is treated as no running processes.
        for (processInfo in activityManager.runningAppProcesses ?: emptyList()) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // Several processes can share a package, so a set is used to keep each name once.
                mTempSet.addAll(Arrays.asList(*processInfo.pkgList))
            }
        }

        for (s in mTempSet.toTypedArray()) {
            if (s == context.packageName) {
                if (className == "com.galvivo.push.ShowMsgActivity") {
                    LoggerImpl.i(Push.TAG, "isRunningThisActivity - showing popup")
                    return 2
                }
                LoggerImpl.i(Push.TAG, "isRunningThisActivity - gaming")
                return 1
            }
        }

        LoggerImpl.i(Push.TAG, "isRunningThisActivity - show nothing")
        return 0
    }

    /**
     * Reads a serialized String array from the app-private file "sender.dat" and sorts it. A
     * missing file, a different stored type or any read error is logged and gives null.
     */
    @Synchronized
    fun loadSenderIDs(context: Context): Array<String>? {
        var result: Array<String>? = null
        var input: ObjectInputStream? = null
        try {
            input = ObjectInputStream(BufferedInputStream(context.openFileInput("sender.dat")))
            // The cast is unchecked here. A stored object that is not an array fails with
            // ClassCastException, which the catch turns into a null result.
            result = input!!.readObject() as Array<String>
            Arrays.sort(result!!)
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "loadSenderIDs exception - $e")
        } finally {
            try {
                input?.close()
            } catch (ignored: Exception) {
            }

        }

        return result
    }

    /**
     * Stores the notice ID of a shown push, with a "gcm" or "local" prefix, in the queue that
     * sendReceivedPush drains.
     */
    internal fun saveReceivedPush(context: Context, data: Bundle) {
        LoggerImpl.i(TAG, "saveReceivedPush() : " + data.getString("noticeID"))

        val noticeID = data.getString("noticeID")
        // The literal string "null" is treated the same as a missing ID, so nothing is stored.
        if (noticeID.isNullOrBlank() || noticeID == "null") return

        var noticeIDForSave = ""
        if (data.getBoolean("isRemotePush")) {
            var orignalNoticeIDStr = ""
            var originalNoticeID = 0
            try {
                // Remote IDs are reduced by 1000000 and clamped to at least 1. "1000042" is saved
                // as "gcm42", "500" is saved as "gcm1", and a non-numeric ID also falls back to
                // "gcm1".
                originalNoticeID = noticeID.toInt()
                originalNoticeID -= 1000000
                if (originalNoticeID <= 0) {
                    originalNoticeID = 1
                }
                orignalNoticeIDStr = originalNoticeID.toString()
            } catch (e: Exception) {
                orignalNoticeIDStr = "1"
                LoggerImpl.i(TAG, "convert original noticeID Exception : $noticeID")
            }
            noticeIDForSave = "gcm$orignalNoticeIDStr"
        } else {
            // Local IDs are kept as given, so "7" is saved as "local7". sendReceivedPush later
            // strips the five prefix characters.
            noticeIDForSave = "local$noticeID"
        }

        val sb = StringBuffer()
        val receivedPushIDs = Property.INSTANCE.getValue(PushKeys.RECEIVED_PUSH)
        LoggerImpl.i(TAG, "saveReceivedPush() saved Received Push : $receivedPushIDs")
        // A stored "gcm42" plus a new local 7 becomes "gcm42|local7". A blank or literal "null"
        // stored value is replaced instead of appended to.
        if (!receivedPushIDs.isNullOrBlank() && receivedPushIDs != "null") {
            Property.INSTANCE.setValue(PushKeys.RECEIVED_PUSH, "$receivedPushIDs${sb.append("|").append(noticeIDForSave)}")
        } else {
            Property.INSTANCE.setValue(PushKeys.RECEIVED_PUSH, sb.append(noticeIDForSave).toString())
        }
        Property.INSTANCE.writeProperties()

        // With a null callback, this flush leaves the stored list for a later call that has a
        // callback.
        sendReceivedPush(null)
    }

    /**
     * Arrays.sort sorts the caller's array in place, then the array is serialized to "sender.dat"
     * with MODE_PRIVATE, which replaces any earlier file. Failures are only logged, and the stream
     * is closed on both paths.
     */
    @Synchronized
    fun saveSenderIDs(context: Context, list: Array<String>) {
        var out: ObjectOutputStream? = null
        try {
            Arrays.sort(list)
            out = ObjectOutputStream(BufferedOutputStream(context.openFileOutput("sender.dat", Context.MODE_PRIVATE)))
            out.writeObject(list)
            try {
                out.close()
            } catch (ignored: Exception) {
            }

        } catch (e: Exception) {
            LoggerImpl.w(TAG, "saveSenderIDs exception $e")
            try {
                out?.close()
            } catch (ignored: Exception) {
            }
        }
        LoggerImpl.i(TAG, "[PushConfig]saveSenderIDs: ${Arrays.toString(list)}")
    }

    /**
     * This is the entry point that passes a real callback, so it is the call that actually empties
     * the stored ID list.
     */
    internal fun sendReceivedPushWithCallback(pushCallback: PushImpl.PushCallback?) {
        sendReceivedPush(pushCallback)
    }

    /**
     * A count of -1 means "saved count plus one": a saved "4" becomes 5, and a saved value that
     * cannot be parsed becomes 1. Any other value is stored unchanged. The result is saved, then
     * broadcast with the package name and launcher class.
     */
    fun setBadge(context: Context, badgeCount: Int) {
        LoggerImpl.i(TAG, "setBadge : $badgeCount")
        var count = badgeCount
        if (count == -1) {
            val savedCount = Property.INSTANCE.getValue(PushKeys.BADGE_COUNT, "0")
            try {
                count = Integer.parseInt(savedCount) + 1
            } catch (e: Exception) {
                LoggerImpl.i(TAG, e.toString())
                count = 1
            }

        }

        // Saved before the broadcast, so the next increment builds on this value even if the
        // broadcast has no receiver.
        Property.INSTANCE.setValue(PushKeys.BADGE_COUNT, count.toString())
        Property.INSTANCE.writeProperties()

        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", context.packageName)
        intent.putExtra("badge_count_class_name", getLauncherClassName(context))
        context.sendBroadcast(intent)
    }

    fun setPushType(context: Context, intent: Intent) {
        val isRunning = intent.getIntExtra("isRunning", 0)
        val bScreenLock = intent.getBooleanExtra("bScreenLock", false)

        // 멀티 푸시 type은 ","로 구분
        val extras = intent.extras
        val type = extras?.getString("type")
        if(!type.isNullOrBlank()) {
            // Each comma-separated token is shown on its own. "bar,toast" gives a notification and
            // a toast. Any token other than "bar" or "toast" also gives a notification, so
            // "bar,foo" calls setNotification twice.
            val st = StringTokenizer(type, ",")
            while (st.hasMoreElements()) {
                val token = st.nextToken()

                if (token == "bar") {
                    LoggerImpl.i(TAG, "setPushType : bar")
                    NotificationRegister.setNotification(context, intent)
                } else if (token == "toast") {
                    LoggerImpl.i(TAG, "setPushType : toast")
                    NotificationRegister.setToast(context, intent)
                } else {
                    LoggerImpl.i(TAG, "setPushType : token is nothing, default bar")
                    NotificationRegister.setNotification(context, intent)
                }
            }
        } else {
            LoggerImpl.i(TAG, "setPushType : type is null, default bar")
            NotificationRegister.setNotification(context, intent)
        }

        // The badge extra 1, which is also the default, increments the saved count instead of
        // setting it to 1. Any other value, 0 included, is set as the absolute count, so 3 sets
        // the count to exactly 3.
        val badge = intent.getIntExtra("badge", 1)

        if (badge == 1) {
            increaseBadge(context)
        } else {
            setBadge(context, badge)
        }

    }

    /**
     * Returns null when the intent is null or PushImpl.push is 0. Otherwise it changes and returns
     * the same intent. It can wait on up to two downloads, the icon and the big picture, through
     * getByteFromUrl.
     */
    fun setReceiveData(context: Context, intent: Intent?): Intent? {
        LoggerImpl.i(TAG, "setReceiveData")
        if (intent == null) return null
        val setPush = PushImpl.push
        if (setPush == 0) {
            LoggerImpl.i(TAG, "PushConfig setReceiveData, setPush is 0")
            return null
        }
        var isSetLargeIcon = false
        var isSetSmallIcon = false
        // The "icon" extra is first tried as a drawable name. A match marks a resource icon and
        // skips the download. With no match, the app icon becomes iconResID and the same string is
        // treated as a URL.
        var iconResID = ResourceID(
            context, intent.getStringExtra("icon") ?: "", "drawable",
            context.packageName
        )
        if (iconResID == 0) {
            // applicationInfo.icon is 0 when the app declares no icon, so the platform default
            // icon is used instead.
            iconResID = if (context.applicationInfo.icon == 0)
                android.R.drawable.sym_def_app_icon
            else
                context.applicationInfo.icon

            val iconUrl = intent.getStringExtra("icon")
            if (!iconUrl.isNullOrBlank()) {
                LoggerImpl.i(TAG, "ReceiveData icon setting...")
                try {
                    // A failed or empty download leaves isSetLargeIcon false and the iconData
                    // extra absent.
                    val iconBytes = getByteFromUrl(iconUrl)
                    if ( iconBytes != null ) {
                        intent.putExtra("iconData", iconBytes)
                        isSetLargeIcon = true
                    } else {
                        LoggerImpl.i(TAG, "ReceiveData icon is null")
                    }
                } catch (e: Exception) {
                    LoggerImpl.i(TAG, "ReceiveData icon Exception : $e")
                }
            }

        } else {
            isSetSmallIcon = true
        }

        // The small icon is looked up by two drawable names in order, then falls back to the app
        // icon. Only a match on one of the names counts as a dedicated small icon.
        var small_icon_id = ResourceID(
            context, "ic_c2s_notification_small_icon", "drawable",
            context.packageName
        )
        if (small_icon_id == 0) {
            small_icon_id = ResourceID(
                context, "ic_stat_ic_notification", "drawable",
                context.packageName
            )
        }

        var isSetSmallIcon2 = false
        if (small_icon_id == 0) {
            small_icon_id = if (context.applicationInfo.icon == 0)
                android.R.drawable.sym_def_app_icon
            else
                context.applicationInfo.icon
            isSetSmallIcon2 = false
        } else {
            isSetSmallIcon2 = true
        }

        intent.putExtra("smallIconResID", small_icon_id)

        // The extra is false in one case only: no downloaded icon, no resource icon, and a
        // dedicated small icon exists. For example, a URL icon whose download fails in an app that
        // has ic_stat_ic_notification gives false. Every other combination gives true.
        if (!isSetLargeIcon && !isSetSmallIcon && isSetSmallIcon2) {
            intent.putExtra("isSetLargeIcon", false)
            LoggerImpl.i(TAG, "lollipop icon setting : false")
        } else {
            intent.putExtra("isSetLargeIcon", true)
            LoggerImpl.i(TAG, "lollipop icon setting : true")
        }

        // The color stays 0 when "icon_color" is missing or is not JSON with integer "r", "g" and
        // "b". {"r":255,"g":0,"b":0} gives opaque red.
        var notiColor = 0
        val iconColor = intent.getStringExtra("icon_color")
        if(!iconColor.isNullOrBlank()) {
            try {
                val json = JSONObject(iconColor)
                val red = json.getInt("r")
                val green = json.getInt("g")
                val blue = json.getInt("b")
                notiColor = Color.rgb(red, green, blue)
            }catch (e: Exception){
                LoggerImpl.i(TAG, "icon color setting exception : $e")
            }
        }

        // This replaces the original string extra with an Int under the same key, so later readers
        // must use getIntExtra.
        intent.putExtra("icon_color", notiColor)
        LoggerImpl.i(TAG, "lollipop icon color setting : $notiColor")


        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val bScreenLock = keyguardManager.inKeyguardRestrictedInputMode()
        LoggerImpl.i(TAG, "bScreenLock : $bScreenLock")
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The device counts as locked when the keyguard blocks input or the screen is not
        // interactive.
        val bScreenLockFinal = bScreenLock || !pm.isInteractive
        LoggerImpl.i(TAG, "bScreenLock || !pm.isScreenOn() : $bScreenLockFinal")
        val isRunning = isRunningThisActivity(context)

        var isLocalPushOperation: Boolean
        try {
            // The setting is stored as a string. Any value other than "false", ignoring case,
            // enables the operation, and that includes a missing value.
            val value = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
            val lowerCase = value?.lowercase(Locale.US)
            LoggerImpl.i(TAG, "saved isLocalPushOperation : $lowerCase")
            isLocalPushOperation = "false" != lowerCase
        } catch (ignored: Exception) {
            isLocalPushOperation = true
        }

        // && binds tighter than ||, so the flag is forced true when the device is locked, or when
        // it is disabled and isRunning is not 1. It stays false only when the setting is "false",
        // the device is unlocked, and the app is in the foreground.
        if (bScreenLockFinal || !isLocalPushOperation && isRunning != 1) {
            isLocalPushOperation = true
        }
        LoggerImpl.i(TAG, "result isLocalPushOperation : $isLocalPushOperation")

        var isRemotePushOperation: Boolean
        try {
            val value = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)
            val lowerCase = value?.lowercase(Locale.US)
            LoggerImpl.i(TAG, "saved isRemotePushOperation : $lowerCase")
            isRemotePushOperation = "false" != lowerCase
        } catch (ignored: Exception) {
            isRemotePushOperation = true
        }

        // The same rule as the local flag, applied to the remote setting.
        if ( bScreenLockFinal || !isRemotePushOperation && isRunning != 1) {
            isRemotePushOperation = true
        }
        LoggerImpl.i(TAG, "result isRemotePushOperation : $isRemotePushOperation")

        val active = intent.getStringExtra("active")
        intent.putExtra("active", if(active.isNullOrBlank()) "app" else intent.getStringExtra("active"))

        // A noticeID sent as an Int is turned into its string form. Bundle's getIntExtra returns
        // the default instead of throwing on a missing or mismatched key, so a blank or absent ID
        // becomes "1".
        var noticeID = intent.getStringExtra("noticeID")
        if (noticeID.isNullOrBlank()) {
            LoggerImpl.i(TAG, "ReceiveData noticeID is null or not String. try convert int.")
            try {
                val index = intent.getIntExtra("noticeID", 1)
                noticeID = index.toString()
                intent.putExtra("noticeID", noticeID)
            } catch (e: Exception) {
                LoggerImpl.i(TAG, e.toString())
                noticeID = ""
                intent.putExtra("noticeID", "1")
            }

        }

        // The badge is rewritten as an Int for setPushType. "3" becomes 3, an absent value becomes
        // 1, and a non-numeric string such as "x" fails parseInt and also becomes 1.
        var badge = intent.getStringExtra("badge")
        try {
            if (badge.isNullOrBlank()) {
                val index = intent.getIntExtra("badge", 1)
                badge = index.toString()
                intent.putExtra("badge", index)
            } else {
                intent.putExtra("badge", Integer.parseInt(badge))
            }
        } catch (e: Exception) {
            LoggerImpl.i(TAG, e.toString())
            badge = ""
            intent.putExtra("badge", 1)
        }

        // BigPicture Image 가져오기
        val bigPictureUrl = intent.getStringExtra("bigpicture")
        if (!bigPictureUrl.isNullOrBlank()) {
            LoggerImpl.i(TAG, "ReceiveData bigpicture setting...")
            try {
                val bytes = getByteFromUrl(bigPictureUrl)
                if (bytes != null) {
                    intent.putExtra("bigpictureData", bytes)
                } else {
                    LoggerImpl.i(TAG, "ReceiveData bigpictureData is null")
                }
            } catch (e: Exception) {
                LoggerImpl.i(TAG, "ReceiveData bigpicture Exception : $e")
            }
        } else {
            LoggerImpl.i(TAG, "ReceiveData bigpictureData is null or low SDK Version")
        }

        // Bucket 타입 (0~2, 범위 밖이면 0)
        try {
            // The value is written back as an Int, so readers can use getIntExtra whatever type
            // the sender used.
            val bucketType = intent.getIntExtra("buckettype", 0)
            intent.putExtra("buckettype", if (bucketType >= 0 && bucketType <= 2) bucketType else 0)
        } catch (e: Exception) {
            LoggerImpl.i(TAG, e.toString())
            intent.putExtra("buckettype", 0)
        }

        // 번들 사이즈 (최소 1)
        try {
            val bundleSize = intent.getIntExtra("bucketsize", 1)
            intent.putExtra("bucketsize", if (bundleSize < 1) 1 else bundleSize)
        } catch (e: Exception) {
            LoggerImpl.i(TAG, e.toString())
            intent.putExtra("bucketsize", 1)
        }

        // Title, Message 처리
        val htmlTitle = intent.getStringExtra("htmltitle")
        // HTML variants replace the plain text. The second title key is applied after "htmltitle",
        // so it wins when both are present. The same order applies to the two message keys.
        if (!htmlTitle.isNullOrBlank()) {
            intent.putExtra("title", intent.getStringExtra("htmltitle"))
        }

        val htmlTitle2 = intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")
        if (!htmlTitle2.isNullOrBlank()) {
            intent.putExtra("title", intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"))
        }

        val htmlMsg = intent.getStringExtra("htmlmsg")
        if (!htmlMsg.isNullOrBlank()) {
            intent.putExtra("msg", intent.getStringExtra("htmlmsg"))
        }

        val htmlMsg2 = intent.getStringExtra("cn.jpush.android.ALERT")
        if (!htmlMsg2.isNullOrBlank()) {
            intent.putExtra("msg", intent.getStringExtra("cn.jpush.android.ALERT"))
        }

        val htmlBigMsg = intent.getStringExtra("htmlbigmsg")
        if (!htmlBigMsg.isNullOrBlank()) {
            intent.putExtra("bigmsg", intent.getStringExtra("htmlbigmsg"))
        }

        val htmlSummaryText = intent.getStringExtra("htmlsummaryText")
        if (!htmlSummaryText.isNullOrBlank()) {
            intent.putExtra("summaryText", intent.getStringExtra("htmlsummaryText"))
        }

        val htmlTicker = intent.getStringExtra("htmlticker")
        if (!htmlTicker.isNullOrBlank()) {
            intent.putExtra("ticker", intent.getStringExtra("htmlticker"))
        }

        // Read as CharSequence so both String and styled values are accepted. Blank or missing
        // text is set to "", so later readers never get null for these five keys.
        val title = intent.getCharSequenceExtra("title")
        if (title.isNullOrBlank())
            intent.putExtra("title", "")
        val msg = intent.getCharSequenceExtra("msg")
        if (msg.isNullOrBlank())
            intent.putExtra("msg", "")

        val bigMsg = intent.getCharSequenceExtra("bigmsg")
        if (bigMsg.isNullOrBlank())
            intent.putExtra("bigmsg", "")

        val summaryText = intent.getCharSequenceExtra("summaryText")
        if (summaryText.isNullOrBlank())
            intent.putExtra("summaryText", "")

        val ticker = intent.getCharSequenceExtra("ticker")
        if (ticker.isNullOrBlank())
            intent.putExtra("ticker", "")


        // The launcher class is found again here, the same lookup that setBadge uses for its
        // broadcast.
        intent.putExtra("className", getLauncherClassName(context))

        val mEncryptData = Property.INSTANCE.getValue(AuthKeys.DID)
        intent.putExtra("udid", mEncryptData)

        intent.putExtra("androidid", Android.getAndroidId())

        val appId = Configuration.appId
        // A blank configured app ID falls back to the package name.
        intent.putExtra("appid", if (appId.isBlank()) context.packageName else appId)

        intent.putExtra("packageName", context.packageName)
        intent.putExtra("iconResID", iconResID)
        // The values computed above are written last, so they replace anything the sender put
        // under the same keys.
        intent.putExtra("bScreenLock", bScreenLockFinal)
        intent.putExtra("isRunning", isRunning)
        intent.putExtra("isLocalPushOperation", isLocalPushOperation)
        intent.putExtra("isRemotePushOperation", isRemotePushOperation)
        intent.putExtra("language", Android.getLanguage())
        intent.putExtra("country", Android.getCountry())
        intent.putExtra("hiveLanguage", ConfigurationImpl.hiveLanguage)
        intent.putExtra("hiveCountry", ConfigurationImpl.hiveCountry)

        // These logs read the extras back after every rewrite, so they show the final values,
        // including the Int forms of badge, buckettype and icon_color.
        LoggerImpl.i(TAG, "ReceiveData title : " + intent.getCharSequenceExtra("title"))
        LoggerImpl.i(TAG, "ReceiveData msg : " + intent.getCharSequenceExtra("msg"))
        LoggerImpl.i(TAG, "ReceiveData bigmsg : " + intent.getCharSequenceExtra("bigmsg"))
        LoggerImpl.i(TAG, "ReceiveData summaryText : " + intent.getCharSequenceExtra("summaryText"))
        LoggerImpl.i(TAG, "ReceiveData ticker : " + intent.getCharSequenceExtra("ticker"))
        LoggerImpl.i(TAG, "ReceiveData noticeID : " + intent.getStringExtra("noticeID"))
        LoggerImpl.i(TAG, "ReceiveData type : " + intent.getStringExtra("type"))
        LoggerImpl.i(TAG, "ReceiveData icon : " + intent.getStringExtra("icon"))
        LoggerImpl.i(TAG, "ReceiveData sound : " + intent.getStringExtra("sound"))
        LoggerImpl.i(TAG, "ReceiveData vib : " + intent.getStringExtra("vib"))
        LoggerImpl.i(TAG, "ReceiveData active : " + intent.getStringExtra("active"))
        LoggerImpl.i(TAG, "ReceiveData bulk_id : " + intent.getStringExtra("bulk_id"))
        LoggerImpl.i(TAG, "ReceiveData appid : " + intent.getStringExtra("appid"))
        LoggerImpl.i(TAG, "ReceiveData packageName : " + intent.getStringExtra("packageName"))
        LoggerImpl.i(TAG, "ReceiveData className : " + intent.getStringExtra("className"))
        LoggerImpl.i(TAG, "ReceiveData udid : " + intent.getStringExtra("udid"))
        LoggerImpl.i(TAG, "ReceiveData mac : " + intent.getStringExtra("mac"))
        LoggerImpl.i(TAG, "ReceiveData androidid : " + intent.getStringExtra("androidid"))
        LoggerImpl.i(
            TAG,
            "ReceiveData broadcastAction : " + intent.getStringExtra("broadcastAction")
        )
        LoggerImpl.i(TAG, "ReceiveData sendtype : " + intent.getStringExtra("sendtype"))
        LoggerImpl.i(TAG, "ReceiveData badge : " + intent.getIntExtra("badge", 1))
        LoggerImpl.i(TAG, "ReceiveData bigpicture : " + intent.getStringExtra("bigpicture"))
        LoggerImpl.i(TAG, "ReceiveData buckettype : " + intent.getIntExtra("buckettype", 0))
        LoggerImpl.i(TAG, "ReceiveData bucketsize : " + intent.getIntExtra("bucketsize", 1))
        LoggerImpl.i(
            TAG,
            "-------------------------------------------------------------------"
        )
        LoggerImpl.i(TAG, "SettingData language : " + intent.getStringExtra("language"))
        LoggerImpl.i(TAG, "SettingData country : " + intent.getStringExtra("country"))
        LoggerImpl.i(
            TAG,
            "SettingData hiveLanguage : " + intent.getStringExtra("hiveLanguage")
        )
        LoggerImpl.i(TAG, "SettingData hiveCountry : " + intent.getStringExtra("hiveCountry"))
        LoggerImpl.i(TAG, "SettingData iconResID : " + intent.getIntExtra("iconResID", 0))
        LoggerImpl.i(
            TAG,
            "SettingData bScreenLock : " + intent.getBooleanExtra("bScreenLock", false)
        )
        LoggerImpl.i(
            TAG,
            "SettingData isRunning : " + intent.getIntExtra(
                "isRunning",
                0
            )
        )
        LoggerImpl.i(
            TAG,
            "SettingData isLocalPushOperation : " + intent.getBooleanExtra(
                "isLocalPushOperation",
                false
            )
        )
        LoggerImpl.i(
            TAG,
            "SettingData isRemotePushOperation : " + intent.getBooleanExtra(
                "isRemotePushOperation",
                false
            )
        )
        LoggerImpl.i(
            TAG,
            "SettingData isRemotePush : " + intent.getBooleanExtra("isRemotePush", false)
        )
        LoggerImpl.i(
            TAG,
            "SettingData is containsKey - bigpictureData : " + intent.hasExtra("bigpictureData")
        )
        LoggerImpl.i(
            TAG,
            "SettingData is containsKey - iconData : " + intent.hasExtra("iconData")
        )
        LoggerImpl.i(
            TAG,
            "SettingData is smallIconResID : " + intent.getIntExtra("smallIconResID", 0)
        )
        return intent
    }

    /**
     * Copies fields of the JSON strings "contents" and "option" into the flat extras that
     * setReceiveData reads. An intent with no extras is returned unchanged.
     */
    fun setReceiveDataNew(context: Context, intent: Intent): Intent? {
        val extras = intent.extras ?: return intent
        var contents:String? = ""
        contents = extras.getString("contents")
        if (contents != null) {
            try {
                // getString throws on the first missing key and ends the block, but keys already
                // copied stay. Contents without "ticker" still set title, msg and bigmsg, but not
                // ticker, summaryText or bigpicture.
                val jsonObjContents = JSONObject(contents)
                intent.putExtra("title", jsonObjContents.getString("title"))
                intent.putExtra("msg", jsonObjContents.getString("message"))
                intent.putExtra("bigmsg", jsonObjContents.getString("messageExpanded"))
                intent.putExtra("ticker", jsonObjContents.getString("ticker"))
                intent.putExtra("summaryText", jsonObjContents.getString("summaryText"))
                intent.putExtra("bigpicture", jsonObjContents.getString("imageUrl"))

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        var option:String? = ""
        option = extras.getString("option")
        if (option != null) {
            try {
                val jsonObjOption = JSONObject(option)
                // JSONObject.getInt also accepts a numeric string, so "badge":"3" gives 3.
                // collapseKey becomes the noticeID string that setReceiveData later keeps as is.
                intent.putExtra("badge", jsonObjOption.getInt("badge"))
                intent.putExtra("noticeID", jsonObjOption.getString("collapseKey"))
                intent.putExtra("action", jsonObjOption.getString("engagement"))
                intent.putExtra("sound", jsonObjOption.getString("sound"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return intent
    }

    /**
     * Does nothing unless the WAKE_LOCK permission is granted. Otherwise it turns the screen on
     * dimmed. The lock is acquired with a 5000 ms timeout and no reference is kept, so it releases
     * itself after five seconds.
     */
    @SuppressLint("InvalidWakeLockTag")
    fun startPushWakeLock(context: Context) {

        if ( context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED ) {
            LoggerImpl.i(TAG, "WAKE_LOCK check return")
            return
        }

        LoggerImpl.i(TAG, "PushWakeLock, Acquiring cpu wake lock")
        val pManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (pManager != null) {
            val mPushWakeLock = pManager.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK
                        or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "HIVE_Push_Notification"
            )
            mPushWakeLock?.acquire(5000)
        }
    }


}
