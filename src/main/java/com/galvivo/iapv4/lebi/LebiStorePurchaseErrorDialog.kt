/*
 * Builds a themed popup with an empty title, a localized error message and a single button, and
 * runs the given callback when the dialog is dismissed. The button's click handler does nothing
 * itself, so the callback is driven only by dismissal. show posts to the main looper.
 */
package com.galvivo.iapv4.lebi

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View

import com.galvivo.ui.Configuration
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HiveDefaultPopupDialog

class LebiStorePurchaseErrorDialog(context: Context, listener: () -> Unit) {
    private val lebiPurchaseErrorDialog: HiveDefaultPopupDialog
    private val textTitle: String = ""
    private var textMessage: String = Resource.getString("hive_lebistore_purchase_error_dialog_message") ?: ""
    private var textBtn: String = Resource.getString("hive_lebistore_purchase_error_dialog_btn") ?: ""

    init {
        val builder = HiveDefaultPopupDialog.Builder(context)

        // create themed purchase error message
        val messageColor = if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) "#627793" else "#828FAB"
        val lebiMessage = "<font color=\"${messageColor}\">" +
                textMessage +
                "</font>"

        builder.apply {
            setTitle(textTitle)
            setHtmlMessage(lebiMessage)
            setMainButton(textBtn, View.OnClickListener { })
            // The callback runs on any dismissal, including a call to dismiss(), so the caller
            // cannot tell how the dialog was closed.
            setDismissListener(DialogInterface.OnDismissListener { listener() })
        }
        lebiPurchaseErrorDialog = builder.create()
    }

    fun dismiss() {
        lebiPurchaseErrorDialog.dismiss()
    }

    fun show() {
        Handler(Looper.getMainLooper()).post {
            lebiPurchaseErrorDialog.show()
        }
    }
}
