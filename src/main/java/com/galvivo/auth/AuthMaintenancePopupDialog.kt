/*
 * Builds a popup dialog that can count down to a deadline and close itself when the time runs out.
 * The Builder writes texts, listeners and the countdown into the shared HivePopupDialogParams.
 * create() then loads the layout, wires the buttons and starts the timer, in that order. The
 * countdown is a TimerRunnable reposted on the main looper each second, which reads and rewrites
 * params.remainingTime. Pressing any button, or the countdown running out, stops the timer and
 * dismisses the dialog.
 */
package com.galvivo.auth

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

class AuthMaintenancePopupDialog(params: HivePopupDialogParams) : HivePopupDialog(params) {
    companion object {
        /**
         * Stored into remainingTime once the countdown ends; every check in this class treats any
         * value at or below zero as no time left.
         */
        val REMAINING_TIME_OVER = -99
    }

    @TargetApi(24)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {

        /**
         * The layout must be set first, because the button and timer steps find their views by id
         * in the content view.
         */
        override fun create(): AuthMaintenancePopupDialog {
            val CustomDialog = AuthMaintenancePopupDialog(hivePopupDialogParams)
            CustomDialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            CustomDialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            CustomDialog.authMaintenanceTimerSetting(hivePopupDialogParams)

            return CustomDialog
        }

        val timer: Int
            get() = hivePopupDialogParams.remainingTime

        fun setCancelListener(listener: DialogInterface.OnCancelListener): Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        fun setDissmissListener(listener: DialogInterface.OnDismissListener): Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }

        /**
         * Also fixes an absolute deadline on the elapsedRealtime clock, which ignores wall-clock
         * changes; for example, 90 seconds set at elapsedRealtime 5_000 ms gives a dialogCloseTime
         * of 95_000.
         */
        fun setTimer(remainingTime: Int): Builder {
            hivePopupDialogParams.remainingTime = remainingTime
            hivePopupDialogParams.dialogCloseTime = remainingTime.toLong() * 1000 +
                SystemClock.elapsedRealtime()
            return this
        }
    }

    /**
     * Timer state is created only when a countdown is shown and stays null otherwise, so the ?.
     * calls in the close path then do nothing.
     */
    private var handler: Handler? = null
    private var thread: HandlerThread? = null
    private var runnable: TimerRunnable? = null

    // Formats a number of seconds as HH:MM:SS
    private fun calTime(remain_time: Int): String {
        var str = ""
        // Integer division splits the seconds: 3725 gives hour 1, min (3725 - 3600) / 60 = 2 and
        // sec 3725 - 3600 - 120 = 5, which is formatted as 01:02:05.
        val hour = remain_time / 60 / 60
        var min = remain_time - hour * 60 * 60
        min /= 60
        val sec = remain_time - hour * 60 * 60 - min * 60

        if (hour < 10) {
            str += "0"
        }

        str += "$hour:"

        if (min < 10) {
            str += "0"
        }

        str += "$min:"

        if (sec < 10) {
            str += "0"
        }

        str += sec

        return str
    }

    /**
     * Must run after hivePopupDialogLoadLayout so that the timer view exists.
     */
    fun authMaintenanceTimerSetting(params: HivePopupDialogParams) {
        val tv_timer = findViewById<View>(
            Resource.getViewId(
                params.context,
                "hive_default_popup_dialog_timer"
            )
        ) as TextView

        var isVisibility = View.VISIBLE
        val isNoRemainingTime = params.remainingTime <= 0
        val isBlackListType =
            params.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST

        // Blacklist dialogs, and dialogs without a positive remaining time, get no countdown, and
        // no runnable is posted.
        if (isBlackListType || isNoRemainingTime) {
            isVisibility = View.GONE
        } else {
            tv_timer.text = calTime(params.remainingTime)

            val thread = HandlerThread("HiveDialog-${hashCode()} Timer")
            thread.start()
            handler = Handler(Looper.getMainLooper())
            runnable = TimerRunnable(params, tv_timer)
            // The first tick is posted at once and recomputes the time from the deadline, which
            // corrects any delay between setTimer and showing the dialog.
            runnable?.let { handler?.post(it) }

            this.thread = thread
        }

        tv_timer.visibility = isVisibility
    }

    /**
     * A null or whitespace-only title or message hides its view, while a blank button text keeps
     * the layout's default label.
     */
    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val tv_title = findViewById<View>(
            Resource.getViewId(
                params.context,
                "hive_default_popup_dialog_title"
            )
        ) as TextView

        val tv_message = findViewById<View>(
            Resource.getViewId(
                params.context,
                "hive_default_popup_dialog_message"
            )
        ) as TextView

        val tv_sub_button = findViewById<View>(
            Resource.getViewId(
                params.context,
                "hive_default_popup_dialog_sub_button"
            )
        ) as TextView

        val tv_main_button = findViewById<View>(
            Resource.getViewId(
                params.context,
                "hive_default_popup_dialog_main_button"
            )
        ) as TextView

        val btn_close = findViewById<HiveAnimationButton>(
            Resource.getViewId(
                params.context,
                "hive_default_popup_dialog_close"
            )
        )

        if (params.title.isNullOrBlank()) {
            tv_title.visibility = View.GONE
        } else {
            tv_title.text = params.title
        }

        if (params.message.isNullOrBlank()) {
            tv_message.visibility = View.GONE
        } else {
            val isBlackListType =
                params.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST
            val html = params.message.toString()
            val isHtml = html.contains("</font>")
            // Only blacklist messages that contain font tags are parsed as HTML. The custom face
            // names are mapped to Android's sans-serif families, and 2sp of extra line spacing is
            // added.
            if (isBlackListType && isHtml) {
                tv_message.text = Html.fromHtml(html.replace(
                    "face='hive-font-regular'", "face='sans-serif'").replace(
                        "face='hive-font-medium'", "face='sans-serif-medium'"
                    ).replace(
                        "face='hive-font-light'", "face='sans-serif-light'"
                    ), Html.FROM_HTML_MODE_LEGACY)
                tv_message.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2f, params.context.resources.displayMetrics), 1f)
            } else {
                tv_message.text = params.message
            }
        }

        if (params.subButtonText?.isNotBlank() == true) {
            tv_sub_button.text = params.subButtonText
        }

        if (params.mainButtonText?.isNotBlank() == true) {
            tv_main_button.text = params.mainButtonText
        }

        if (params.closeButtonListener == null) {
            btn_close.visibility = View.GONE
        }

        // Every button ends the same way: the matching listener runs, then the pending tick is
        // removed and the dialog is dismissed, so no tick fires after the dialog closes.
        val listener = View.OnClickListener { v ->
            Handler(Looper.getMainLooper()).post {
                if (tv_sub_button != null && v.id == tv_sub_button.id) {
                    params.subButtonListener?.onClick(v)
                } else if (tv_main_button != null && v.id == tv_main_button.id) {
                    params.mainButtonListener?.onClick(v)
                } else if (btn_close != null && v.id == btn_close.id) {
                    params.closeButtonListener?.onClick(v)
                }
                runnable?.let { handler?.removeCallbacks(it) }
                thread?.quit()
                dismiss()
            }
        }

        tv_sub_button.setTouchEffect { listener.onClick(it) }
        tv_main_button.setTouchEffect { listener.onClick(it) }
        // This listener's onClick receives no View, so the button itself is passed in and matched
        // by id.
        btn_close.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() { listener.onClick(btn_close) }
        })

        if (params.cancelListener != null) {
            setOnCancelListener(params.cancelListener)
        }
        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener)
        }
    }

    /**
     * The spacer between the buttons is made visible only when both buttons have text.
     */
    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))

        if (TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View>(
                Resource.getViewId(
                    params.context,
                    "popup_button_sub_button"
                )
            ).visibility = View.GONE
        }

        if (TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(
                Resource.getViewId(
                    params.context,
                    "popup_button_main_button"
                )
            ).visibility = View.GONE
        }

        if (!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(
                Resource.getViewId(
                    params.context,
                    "popup_button_space"
                )
            ).visibility = View.VISIBLE
        }
    }

    inner class TimerRunnable(
        private var P: HivePopupDialogParams,
        private var tv_timer: TextView
    ) : Runnable {

        override fun run() {
            // Reaching zero or below closes the dialog. Android.finish() is also called, unless
            // exit events are enabled in the configuration.
            if (P.remainingTime <= 0) {
                P.remainingTime = REMAINING_TIME_OVER
                tv_timer.text = calTime(P.remainingTime)
                thread?.quit()
                dismiss()

                if (ConfigurationImpl.exitEventEnabled.not()) {
                    Android.finish()
                }
            } else {
                // The remaining time is recomputed from the deadline rather than decremented, so
                // late ticks do not build up drift; 2_600 ms left truncates to 2. A value of 0 is
                // shown once, and the dialog closes on the next tick.
                P.remainingTime = ((P.dialogCloseTime - SystemClock.elapsedRealtime()) / 1000).toInt()
                tv_timer.text = calTime(P.remainingTime)
                runnable?.let { handler?.postDelayed(it, 1000) }
            }
        }
    }
}
