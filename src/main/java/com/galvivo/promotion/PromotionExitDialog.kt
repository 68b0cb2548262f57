/*
 * Builds the game-exit popup from a more-games API response and wires its buttons to the listener.
 * When ConfigurationImpl.ageGateU13 is set, the popup offers only the close button and an exit
 * main button. Otherwise it also offers an exit sub-button and a more-games button that opens the
 * response URL. The constructor creates the dialog and restyles its title, top spacing and button
 * area. show posts the display to the main thread, and any dismissal finishes the hosting
 * activity.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Resource
import lib.util.startActivity
import lib.util.startActivitySafely

class PromotionExitDialog(activity: Activity, responseApiMoregames: MoreGames.MoreGamesResponse, listener: PromotionExitDialogListener?) {

    interface PromotionExitDialogListener {
        fun onExit()
        fun onCancel()
        fun onMoreGames()
        fun onDialogShow()
    }

    private val exitDialog: PromotionPopupDialog


    /**
     * Keeps show from queuing the dialog twice; only the dismiss listener clears it.
     */
    private var bShowing = false


    init {
        val builder = PromotionPopupDialog.Builder(activity)
        builder.setTitle(responseApiMoregames.exitMsg)
        builder.setCloseButton(responseApiMoregames.cancelLabel) { listener?.onCancel() }
        // Under-13 users get no link out to the more-games URL.
        if (!ConfigurationImpl.ageGateU13) {
            builder.setSubButton(responseApiMoregames.closeLabel) { listener?.onExit() }
            builder.setMainButton(responseApiMoregames.moreLabel) {
                // A blank URL skips the view intent, but onMoreGames still fires.
                if (!responseApiMoregames.url.isBlank()) {
                    val intent = Intent("android.intent.action.VIEW", Uri.parse(responseApiMoregames.url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Errors from the launch are handed to this lambda, which only prints them.
                    startActivitySafely(activity, intent) { e -> e.printStackTrace() }
                }
                listener?.onMoreGames()
            }
        } else {
            // under age
            builder.setMainButton(responseApiMoregames.closeLabel) { listener?.onExit() }
        }
        exitDialog = builder.create()
        exitDialog.setCancelable(true)
        exitDialog.setOnCancelListener { listener?.onCancel() }
        // Any dismissal ends the hosting activity and lets show run again.
        exitDialog.setOnDismissListener {
            bShowing = false
            activity.finish()
        }

        exitDialog.setOnShowListener { listener?.onDialogShow() }

        // View ids are resolved by resource name at runtime, so these names must match views in
        // the popup layout.
        val titleId = Resource.getViewId(activity, "hive_default_popup_dialog_title")
        val subTitle = exitDialog.findViewById<TextView>(titleId)
        subTitle.maxLines = 3
        subTitle.gravity = Gravity.CENTER

        val topMargin = Resource.getViewId(activity, "hive_default_popup_top_margin")
        val topMarginView = exitDialog.findViewById<View>(topMargin)

        // The params are assigned back so that the new height is applied to the view.
        val params = topMarginView.layoutParams
        params.height = Resource.getDimensionPixelSize(activity, "com_galvivo_sdk_exit_popup_text_margin_top")
        topMarginView.layoutParams = params

        val moreGameButtonId = Resource.getViewId(activity, "popup_button_area_layout")
        val exitPopupButtonLayout = exitDialog.findViewById<View>(moreGameButtonId) as ConstraintLayout

        (exitPopupButtonLayout.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, Resource.getDimensionPixelSize(activity, "com_galvivo_sdk_exit_popup_button_layout_margin_top"), 0, 0)
    }

    fun cancel() = exitDialog.cancel()

    fun show() {
        // A call made while the dialog is marked as showing is ignored until it is dismissed.
        if (bShowing) return
        bShowing = true
        val uiHandler = Handler(Looper.getMainLooper())
        uiHandler.post { exitDialog.show() }
    }
}
