/*
 * Shows a SocialDialog for the lifetime of a UI activity and relays its result along with its
 * data. onCreate picks a SocialDialog constructor by dialog type and additionalInfo, then shows
 * the dialog. onDestroy dismisses it unless finish was already called.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle

internal class ShowHiveDialogDataLifecycle constructor(
        private val additionalInfo: String?,
        private val hiveDialogType: SocialHive.HiveDialogType,
        private val url: String,
        private val listener: SocialHive.ShowHiveDialogDataListener
) : OnActivityLifecycle() {

    lateinit var dialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        
        // This local shadows the constructor property, so every dialog below receives the adapter,
        // which finishes the activity after reporting.
        val listener = ShowHiveDialogDataListenerAdapter(listener, activity)

        // Without additionalInfo: CHATBOT passes an empty string in its place, MYINQUIRY builds
        // from the type instead of the URL, and other types use the URL alone. With
        // additionalInfo, every type uses the URL plus that text.
        if (additionalInfo == null) {

            when (hiveDialogType) {
                SocialHive.HiveDialogType.CHATBOT -> dialog = SocialDialog(activity, url, "", true, listener)
                SocialHive.HiveDialogType.MYINQUIRY -> dialog = SocialDialog(activity, hiveDialogType, true, listener)
                else -> dialog = SocialDialog(activity, url, true, listener)
            }
        } else {
                dialog = SocialDialog(activity, url, additionalInfo, true, listener)
        }

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
