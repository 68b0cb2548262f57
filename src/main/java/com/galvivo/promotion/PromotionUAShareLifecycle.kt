/*
 * Shows a share dialog with the invite message and link when the hosting activity is created. On
 * destroy, the dialog is dismissed first unless isCalledFinish is set.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle

import com.galvivo.Promotion
import com.galvivo.ui.OnActivityLifecycle

internal class PromotionUAShareLifecycle (val inviteMessage:String, val inviteLink:String, val listener:Promotion.PromotionShareListener) : OnActivityLifecycle()
{
    lateinit var promotionUAShareDialog: PromotionUAShareDialog
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?)
    {
        super.onCreate(activity, savedInstanceState)
        promotionUAShareDialog = PromotionUAShareDialog(activity, inviteMessage, inviteLink, listener)
        promotionUAShareDialog.show()
    }

    override fun onDestroy(activity: Activity)
    {
        // This depends on onCreate having initialized the lateinit dialog, and the dismiss runs
        // before the base onDestroy.
        if( !isCalledFinish )
            promotionUAShareDialog.dismiss()
        super.onDestroy(activity)
    }
}
