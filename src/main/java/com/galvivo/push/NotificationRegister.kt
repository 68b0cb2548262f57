/*
 * Turns a push intent's string, int and byte-array extras into a platform notification or a toast.
 * setNotification reads the title, msg, bigmsg, ticker, icon, colour and picture extras, picks a
 * style, and makes a tap open NotificationMessage. setToast shows only msg.
 */
package com.galvivo.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Shows a received push, from the extras PushConfig.setReceiveData filled in: as a status-bar
 * notification (id = noticeID) that opens NotificationMessage with its extras, or as a toast.
 */
internal object NotificationRegister {

    private const val CHANNEL_ID = "hive_push"

    fun setNotification(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every call; the platform keeps an existing channel with this id, so repeating
        // the call does not create a duplicate channel.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT))

        val title = intent.getCharSequenceExtra("title") ?: ""
        val msg = intent.getCharSequenceExtra("msg") ?: ""
        val bigMsg = intent.getCharSequenceExtra("bigmsg") ?: ""
        val builder = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(intent.getIntExtra("smallIconResID", android.R.drawable.sym_def_app_icon))
                .setContentTitle(title)
                .setContentText(msg)
                .setTicker(intent.getCharSequenceExtra("ticker"))
                .setAutoCancel(true)
        // A value of 0 counts as no colour, so an icon_color of 0 leaves the system default.
        if (intent.getIntExtra("icon_color", 0) != 0) {
            builder.setColor(intent.getIntExtra("icon_color", 0))
        }
        intent.getByteArrayExtra("iconData")?.let {
            builder.setLargeIcon(BitmapFactory.decodeByteArray(it, 0, it.size))
        }
        // decodeByteArray returns null for undecodable bytes. A bad picture therefore falls back
        // to the big-text style when bigmsg is non-empty, and to plain text otherwise.
        val picture = intent.getByteArrayExtra("bigpictureData")?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (picture != null) {
            builder.setStyle(Notification.BigPictureStyle().bigPicture(picture).setSummaryText(intent.getCharSequenceExtra("summaryText")))
        } else if (bigMsg.isNotEmpty()) {
            builder.setStyle(Notification.BigTextStyle().bigText(bigMsg))
        }

        // "42" gives 42, while a missing or non-numeric noticeID gives 1, so such pushes replace
        // one another. The same number is also the PendingIntent request code, so
        // FLAG_UPDATE_CURRENT refreshes the extras only for a matching id.
        val noticeID = intent.getStringExtra("noticeID")?.toIntOrNull() ?: 1
        val open = Intent(context, NotificationMessage::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(intent)
        builder.setContentIntent(PendingIntent.getActivity(context, noticeID, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        manager.notify(noticeID, builder.build())
    }

    fun setToast(context: Context, intent: Intent) {
        val msg = intent.getCharSequenceExtra("msg") ?: ""
        // Toasts need a Looper thread; posting to the main looper lets this be called from a
        // background thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
}
