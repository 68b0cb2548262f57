/*
 * Builds a themed popup once, at construction, showing a localized charge prompt followed by the
 * balance in a red tone, and reports the user's choice through LebiChargeListener when the dialog
 * closes. Both buttons only record a flag, and the dismiss listener reads it. So onCharge fires
 * only if the main button was the last one pressed, and any other dismissal reports onCancel. show
 * posts to the main looper so it can be called from any thread.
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

class LebiStoreChargeDialog(context: Context, balance: Int, listener: LebiChargeListener?) {
    interface LebiChargeListener {
        fun onCharge()
        fun onCancel()
    }

    private val lebiChargeDialog: HiveDefaultPopupDialog
    private var textTitle: String = Resource.getString("hive_lebistore_charge_dialog_title") ?: ""
    private var textMessage: String = Resource.getString("hive_lebistore_charge_dialog_message") ?: ""
    private var textBtnLeft: String = Resource.getString("hive_lebistore_charge_dialog_btn_left") ?: ""
    private var textBtnRight: String = Resource.getString("hive_lebistore_charge_dialog_btn_right") ?: ""

    /**
     * Set by the button clicks and read by the dismiss listener; it starts false, so a dismissal
     * with no button press counts as a cancel.
     */
    private var isCharge = false

    init {
        val builder = HiveDefaultPopupDialog.Builder(context)

        // create lebi chargeable balance message
        builder.apply {
            // The light theme picks the darker pair and any other theme the lighter pair; for
            // example, hiveLight gives #627793 for the prompt and #E21212 for the balance.
            val messageColor = if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) "#627793" else "#828FAB"
            val redMessageColor = if (Configuration.hiveTheme == Configuration.HiveTheme.hiveLight) "#E21212" else "#F25A5A"

            var lebiMessage = "<font color=\"${messageColor}\">"
            lebiMessage += textMessage
            lebiMessage += "</font>"

            lebiMessage += "<font color=\"${redMessageColor}\">"
            lebiMessage += balance
            lebiMessage += "<font>"
            setTitle(textTitle)
            setHtmlMessage(lebiMessage)
            setSubButton(textBtnLeft, View.OnClickListener { _ -> isCharge = false })
            setMainButton(textBtnRight, View.OnClickListener { _ -> isCharge = true })
            setDismissListener(DialogInterface.OnDismissListener {
                if (isCharge)
                    listener?.onCharge()
                else
                    listener?.onCancel()
            })
        }
        lebiChargeDialog = builder.create()
    }

    fun dismiss() {
        lebiChargeDialog.dismiss()
    }

    private var isShowing: Boolean = false

    fun isShowing(): Boolean {
        return lebiChargeDialog.isShowing()
    }

    fun show() {
        Handler(Looper.getMainLooper()).post {
            lebiChargeDialog.show()
        }
    }
}
