/*
 * Shows a full-screen, non-cancelable dialog over a dimmed background that names a login provider
 * and asks the user yes or no, then reports the answer to an AuthV4 helper listener. The
 * constructor inflates the layout, finds the views and fills their text from named resources, and
 * binds each button to dismiss(Boolean). That method closes the dialog and calls the listener at
 * most once per instance.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class AuthV4HelperConflictDialog(activity: Activity, providerType: AuthV4.ProviderType, private val listener: AuthV4.Helper.AuthV4HelperListener) :
    Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen) {

    private var titleText: TextView? = null
    private var messageText: TextView? = null
    private var buttonYes: TextView? = null
    private var buttonNo: TextView? = null
    /**
     * Set after the first dismiss(Boolean) call so that a second tap cannot notify the listener
     * again.
     */
    private var isDismiss: Boolean = false

    init {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.attributes?.dimAmount = 0.8f

        setContentView(Resource.getLayoutId(activity, "hive_authv4_helper_conflict_popup"))
        // The back key cannot close the dialog, so the user has to answer with one of the two
        // buttons.
        setCancelable(false)

        titleText = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_title"))
        messageText = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_message"))
        buttonYes = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_sub_button"))
        buttonNo = findViewById(Resource.getViewId(activity, "hive_helper_conflict_dialog_main_button"))

        // If the format string resource is missing, the title becomes empty and the provider name
        // is not shown.
        val message = String.format(Resource.getString("hive_authv4helper_dialog_conflictmsg2") ?: "", AuthV4Impl.providerTypeToString(activity, providerType))
        titleText?.text = message
        messageText?.text = Resource.getString("hive_authv4helper_dialog_warningmsg")
        buttonYes?.text = Resource.getString("hive_authv4helper_dialog_yesbutton")
        buttonNo?.text = Resource.getString("hive_authv4helper_dialog_nobutton")

        buttonYes?.setTouchEffect {
            dismiss(true)
        }

        buttonNo?.setTouchEffect {
            dismiss(false)
        }
    }


    fun dismiss(isChangeAccout: Boolean) {
        if (isDismiss) return

        dismiss()
        isDismiss = true

        // Yes sends a PLAYER_CHANGE result with code AuthV4PlayerChange; No sends a default
        // ResultAPI.
        val result = if (isChangeAccout) {
            ResultAPI(ResultAPI.PLAYER_CHANGE, ResultAPI.Code.AuthV4PlayerChange)
        } else {
            ResultAPI()
        }

        listener.onAuthV4Helper(result, null)
    }
}
