/*
 * Hosts a SocialDialog inside a UI activity for callers that need only a result and no data.
 * onCreate chooses the dialog constructor from the type and additionalInfo and shows the dialog.
 * onDestroy dismisses it when the activity ends without finish having been called.
 */
package com.galvivo.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.SocialHive
import com.galvivo.ui.OnActivityLifecycle

internal class ShowHiveDialogLifecycle constructor(
        private val additionalInfo: String?,
        private val hiveDialogType: SocialHive.HiveDialogType,
        private val url: String,
        private val listener: SocialHive.ShowHiveDialogListener
) : OnActivityLifecycle() {

    lateinit var dialog: SocialDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // This shadows the constructor listener, so the dialog reports through the adapter, which
        // drops the JSON and finishes the activity.
        val listener = ShowHiveDialogListenerAdapter(listener, activity)

        // CHATBOT without additionalInfo passes an empty string instead, and MYINQUIRY uses the
        // type rather than the URL. When additionalInfo is present, it is used for every type.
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
