/*
 * Schedules local notifications as AlarmManager alarms that fire LocalPushReceiver, and keeps each
 * one in PushResourceHandler under its notice ID as a string. Register and unregister requests,
 * built from a Push.LocalPush or a JSON object, become tasks on a queue. The tasks run one at a
 * time on an IO coroutine, so saving or removing a resource and setting or cancelling its alarm
 * happen together. When the object is first used, every stored resource has its alarm set again.
 * Each alarm's PendingIntent uses the notice ID as its request code, which is how a later
 * unregister finds it.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock


import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject


internal object LocalMessaging {


    /**
     * Holds pending register and unregister tasks; addRegisterQueue fills it, and each coroutine
     * it launches drains one task.
     */
    internal val registerQueue = ConcurrentLinkedQueue<Runnable>()

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Runs on first access to the object, so stored alarms are set again before any new request is
     * queued.
     */
    init {
        loadConfig()
    }


    /**
     * Each call adds one task and launches one coroutine that polls one task, so launches and
     * tasks stay in step. Polling and running both happen under the queue's lock, so tasks never
     * overlap and run in the order they were offered, even if the coroutines start out of order.
     */
    private fun addRegisterQueue(runnable: Runnable) {
        runCatching {
            registerQueue.offer(runnable)
        }

        // each queued task is taken and run in order on the coroutine scope
        scope.launch(block = {
            runCatching {
                synchronized(registerQueue) {
                    val poll: Runnable? = registerQueue.poll()
                    poll?.run()
                }
            }
        })
    }


    /**
     * Registers the alarms again for all stored local pushes.
     */
    private fun loadConfig() {
        LoggerImpl.i(PushConfig.TAG, "loadConfig")
        val context = Configuration.context
        val alarmMgr: AlarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        for (pushItem in PushResourceHandler.map.values) {
            // Uses the same receiver, extras and request code as registration, so each reloaded
            // alarm replaces any existing alarm for that notice ID.
            val alarmIntent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val intent = PushResourceHandler.putIntentExtra(alarmIntent, pushItem.noticeID)
            val pendingIntent =
                PendingIntent.getBroadcast(context.applicationContext, pushItem.noticeID.toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val elapsedRealtime = pushItem.elapsedRealtime
            // The due time is the sum of two values saved at registration; elapsed realtime
            // restarts at boot, so the sum only matches the original due time within the boot in
            // which it was stored.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    elapsedRealtime + pushItem.triggerAtTime,
                    pendingIntent)
        }
    }

    private fun registerLocalpush(
            noticeID: Int,
            title: String,
            msg: String,
            bigmsg: String,
            ticker: String,
            type: String,
            icon: String,
            sound: String,
            active: String,
            after: Long,
            broadcastAction: String,
            buckettype: Int,
            bucketsize: Int,
            bigpicture: String,
            icon_color: String

    ) {
        // All the work runs in a queued task, so the caller returns before the resource is saved
        // or the alarm is set.
        addRegisterQueue(Runnable {
            LoggerImpl.i(Push.TAG, "registerLocalPush start : $noticeID")
            val context = Configuration.context

            val fIntent = Intent(context.applicationContext,
                    LocalPushReceiver::class.java)
            // Both the base time and the offset are saved with the resource, so loadConfig can
            // rebuild the same due time.
            val triggerAtTime = SystemClock.elapsedRealtime()
            val createTime = System.currentTimeMillis()
            // after is in seconds; for example, after = 90 gives 90000 ms, so the alarm fires 90
            // seconds after this task runs, not after the call.
            val triggerAtMinute = after * 1000L

            val pushResource = PushResource(
                    noticeID.toString(),
                    title,
                    msg,
                    bigmsg,
                    ticker,
                    noticeID.toString(),
                    type,
                    icon,
                    sound,
                    active,
                    context.packageName,
                    triggerAtTime,
                    createTime,
                    triggerAtMinute,
                    broadcastAction,
                    buckettype,
                    bucketsize,
                    bigpicture,
                    icon_color
            )

            /* save resource */
            PushResourceHandler.add(context.applicationContext,
                    noticeID.toString(), pushResource)

            /* register alarm for notification */
            val intent: Intent = PushResourceHandler.putIntentExtra(fIntent, noticeID.toString())
            // The request code is the notice ID and the flag is FLAG_UPDATE_CURRENT, so
            // registering the same ID again updates the extras and replaces the earlier alarm
            // instead of adding a second one.
            val pendingIntent =
                PendingIntent.getBroadcast(context.applicationContext, noticeID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)

            val alarmMgr: AlarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Sets an exact alarm that may fire while the device is idle, timed on elapsed
            // realtime so wall-clock changes don't shift it.
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime + triggerAtMinute, pendingIntent)
        })
    }

    fun registerLocalpush(localPush: Push.LocalPush) {
        LoggerImpl.i(Push.TAG, "registerLocalPush (localPush) : $localPush")
        registerLocalpush(
                localPush.noticeID,
                localPush.title,
                localPush.msg,
                localPush.bigmsg,
                localPush.ticker,
                localPush.type,
                localPush.icon,
                localPush.sound,
                localPush.active,
                localPush.after,
                localPush.broadcastAction,
                localPush.buckettype,
                localPush.bucketsize,
                localPush.bigpicture,
                localPush.icon_color
        )
    }

    fun registerLocalpush(jsonObj: JSONObject) {
        LoggerImpl.i(Push.TAG, "registerLocalPush (jsonPushData) : $jsonObj")
        // A missing or non-integer noticeID is logged and falls back to 1, so all such pushes
        // share one slot and replace each other.
        var noticeID = 1
        try {
            noticeID = jsonObj.getInt("noticeID")
        } catch (e: JSONException) {
            LoggerImpl.i(Push.TAG, "registerLocalPush JSONObject param Exception : $jsonObj")
            LoggerImpl.i(Push.TAG, e.toString())
        }

        // Missing string keys become empty strings; a missing after is 0, so the alarm is due at
        // once, and a missing bucketsize becomes 1.
        val title = jsonObj.optString("title")
        val msg = jsonObj.optString("msg")
        val bigmsg = jsonObj.optString("bigmsg")
        val ticker = jsonObj.optString("ticker")
        val type = jsonObj.optString("type")
        val icon = jsonObj.optString("icon")
        val sound = jsonObj.optString("sound")
        val active = jsonObj.optString("active")
        val after = jsonObj.optLong("after", 0L)
        val broadcastAction = jsonObj.optString("broadcastAction")
        val buckettype = jsonObj.optInt("buckettype", 0)
        val bucketsize = jsonObj.optInt("bucketsize", 1)
        val bigpicture = jsonObj.optString("bigpicture")
        val icon_color = jsonObj.optString("icon_color")

        registerLocalpush(
                noticeID, title, msg, bigmsg, ticker, type, icon,
                sound, active, after, broadcastAction, buckettype, bucketsize, bigpicture, icon_color
        )
    }

    fun unRegisterAllLocalPush() {
        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")
        // Only queues one unregister task per entry; each entry is removed later, when its task
        // runs.
        for (pushItem in PushResourceHandler.map.values) {
            unRegisterLocalpush(Integer.valueOf(pushItem.pushID))
        }
    }

    fun unRegisterLocalpush(pushID: Int) {
        addRegisterQueue(Runnable {
            LoggerImpl.i(Push.TAG, "unRegisterLocalPush start : $pushID")
            val context = Configuration.context
            val fIntent = Intent(context.applicationContext,
                    LocalPushReceiver::class.java)
            // No extras are attached; PendingIntent matching ignores extras, so the receiver class
            // and the request code alone identify the alarm set at registration.
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext,
                    pushID, fIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmMgr: AlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The stored resource is dropped as well, so loadConfig will not set this ID's alarm
            // again.
            PushResourceHandler.remove(context, java.lang.String.valueOf(pushID))
            alarmMgr.cancel(pendingIntent)
        })

    }

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // A null list does nothing; each ID is queued as its own task.
        if (noticeIDs != null) {
            for (noticeID in noticeIDs) {
                unRegisterLocalpush(noticeID)
            }
        }
    }
}
