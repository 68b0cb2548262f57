/*
 * Builds a popup with an optional title, an optional message, up to two text buttons and a close
 * button, all filled from a shared params object. Builder.create first inflates the layout and
 * hides empty button slots, then binds texts and listeners. The binding step looks views up inside
 * the inflated layout, so it needs that layout loaded first. Every button press is posted to the
 * main thread, runs the matching listener and then dismisses the dialog.
 */
package com.galvivo.ui.dialog

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

class HiveDefaultPopupDialog(params: HivePopupDialog.HivePopupDialogParams) : HivePopupDialog(params) {
    override fun hivePopupDialogButtonSetting(params: HivePopupDialog.HivePopupDialogParams) {
        // Views are found by resource name at runtime. The safe casts leave a variable null if the
        // view is missing or is not a TextView, and every later step skips null ones.
        val title: TextView? = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_title")) as? TextView
        val message: TextView? = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_message")) as? TextView
        val subButton: TextView? = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button")) as? TextView
        val mainButton: TextView? = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button")) as? TextView
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        // An empty title or message hides its view rather than showing an empty line.
        if(TextUtils.isEmpty(params.title)) title?.visibility = View.GONE
        else title?.text = params.title

        if(TextUtils.isEmpty(params.message)) message?.visibility = View.GONE
        else message?.text = params.message

        // A button with empty text keeps the layout's default text here, because
        // hivePopupDialogLoadLayout has already hidden its container.
        if(!TextUtils.isEmpty(params.subButtonText)) subButton?.text = params.subButtonText
        if(!TextUtils.isEmpty(params.mainButtonText)) mainButton?.text = params.mainButtonText
        // Without a close listener the close button is hidden, so it cannot be tapped.
        if(params.closeButtonListener == null) closeButton?.visibility = View.GONE

        // All three buttons share this listener, and the clicked view's id chooses which params
        // listener runs.
        val clickListener = View.OnClickListener { v ->
            val handler = Handler(Looper.getMainLooper())
            handler.post( object: Runnable {
                override fun run() {
                    when {
                        subButton != null && v.id == subButton.id -> {
                            params.subButtonListener?.onClick(v)
                        }
                        mainButton != null && v.id == mainButton.id -> {
                            params.mainButtonListener?.onClick(v)
                        }
                        closeButton != null && v.id == closeButton.id -> {
                            params.closeButtonListener?.onClick(v)
                        }
                    }
                    // Dismissal follows every button press, even when the matching listener is
                    // null.
                    dismiss()
                }
            })
        }

        subButton?.setTouchEffect { clickListener.onClick(it) }
        mainButton?.setTouchEffect { clickListener.onClick(it) }
        // HiveAnimationButton reports a click without a view, so closeButton itself is passed in
        // to match its id.
        closeButton.setOnClickedListener(object: HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                clickListener.onClick(closeButton)
            }
        })

        // Each of these is installed only when provided, so a missing one does not replace
        // whatever the dialog already has.
        if (params.cancelListener != null) setOnCancelListener(params.cancelListener)
        if (params.dismissListener != null) setOnDismissListener(params.dismissListener)
    }

    override fun hivePopupDialogLoadLayout(params: HivePopupDialog.HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(params.context,"hive_default_popup"))
        if(TextUtils.isEmpty(params.subButtonText)) findViewById<View>(Resource.getViewId(params.context, "popup_button_sub_button")).visibility = View.GONE
        if(TextUtils.isEmpty(params.mainButtonText)) findViewById<View>(Resource.getViewId(params.context, "popup_button_main_button")).visibility = View.GONE
        // The spacer between the buttons becomes visible only when both buttons have text. With
        // one or no button it keeps the layout's setting.
        if(!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) findViewById<View>(Resource.getViewId(params.context, "popup_button_space")).visibility = View.VISIBLE
    }

    /**
     * The two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY, used in setHtmlMessage, requires
     * API 24 (N).
     */
    @TargetApi(Build.VERSION_CODES.N)
    class Builder (context: Context): HivePopupDialog.Builder(context) {
        override fun create(): HiveDefaultPopupDialog {
            val dialog = HiveDefaultPopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }

        fun setCancelListener(listener: DialogInterface.OnCancelListener): HiveDefaultPopupDialog.Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        fun setDismissListener(listener: DialogInterface.OnDismissListener): HiveDefaultPopupDialog.Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }

        fun setHtmlMessage(message: String): HiveDefaultPopupDialog.Builder {
            // The markup is parsed into styled text before it reaches setMessage, and the cast
            // relies on setMessage returning this same builder.
            return setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)) as HiveDefaultPopupDialog.Builder
        }
    }
}
