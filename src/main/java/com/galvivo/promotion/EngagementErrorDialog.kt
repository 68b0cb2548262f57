/*
 * Builds an error popup from localized resource strings, with its close button, main button and
 * dismissal each reporting to the optional listener's onClose. The dialog is created once at
 * construction, show posts its display onto the main thread so callers on any thread can use it,
 * and dismiss acts on that same instance.
 */
package com.galvivo.promotion

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class EngagementErrorDialog(context: Context, listener: EngagementErrorDialogListener?) {
    private val engagementErrorDialog: HiveDefaultPopupDialog

    private var textMessage: String = Resource.getString("hive_promotion_ue_errordialog_message") ?: ""
    private var closeMessage: String = Resource.getString("hive_permission_ok") ?: ""

    init {

        val builder = HiveDefaultPopupDialog.Builder(context)
        builder.setMessage(textMessage)
        builder.setCloseButton("") { listener?.onClose() }
        builder.setMainButton(closeMessage) { listener?.onClose() }
        builder.setDismissListener{ listener?.onClose() }
        engagementErrorDialog = builder.create()

    }

    fun dismiss() = engagementErrorDialog.dismiss()

    fun show(): Boolean {
        val uiHandler = Handler(Looper.getMainLooper())
        // The result only says whether the runnable was queued on the main looper, not whether the
        // dialog actually appeared.
        return uiHandler.post { engagementErrorDialog.show() }
    }

    interface EngagementErrorDialogListener {
        fun onClose()
    }
}
