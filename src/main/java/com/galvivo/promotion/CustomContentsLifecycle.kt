package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.OnActivityLifecycle
import unnamed.PromotionDialog

/**
 * Hosts the custom-content PromotionDialog for the life of this activity. Scheme and post-data
 * handling go to NestedSchemeFilter and NestedPostDataFunction, not to the standard
 * promotion handlers.
 */
internal class CustomContentsLifecycle(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
): OnActivityLifecycle() {

    lateinit var dialog: PromotionDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Read once at creation and passed to the dialog listener.
        val orientation = activity.resources.configuration.orientation

        val dialogListener = NestedDialogListener(activity, fApiName, listener, orientation)
        // Stored on PromotionImpl before the dialog exists, because onDestroy sends
        // needDialogClosed through this field.
        PromotionImpl.mPromotionDialogListener = dialogListener
        val webViewInfoList = PromotionImpl.convertWebViewInfoList(webViewInfoList)

        dialog = PromotionDialog(activity, webViewInfoList, dialogListener, supportActionBar = null).apply {
            isCustomContent = true
            forceShow = PromotionImpl.mShowing
            schemeListener = NestedSchemeFilter
            postParamListener = NestedPostDataFunction
            // Set inside apply, so the dialog is registered before show() runs.
            PromotionImpl.mPromotionDialog = this
        }
        dialog.show()
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onDestroy(activity: Activity) {
        // Activity 가 destroy 되면서 dialog 도 dismiss 가 되면 needDialogClosed Callback 을 보내주도록 함.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())
        // 이후 dialog 를 destroy 해도 불려지는 콜백이 없으니 destroy
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
