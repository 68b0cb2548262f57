/*
 * Runs an offerwall PromotionDialog inside the hosting activity and turns its events into
 * PromotionViewListener callbacks. onCreate builds the dialog listener and converts the web view
 * list. It then creates the dialog with PromotionImpl's scheme and post-data handlers, stores the
 * dialog and the listener in PromotionImpl's shared fields, and shows it. Either close path
 * dismisses the stored dialog, clears that shared state and finishes the activity. onDestroy goes
 * through the same close path, so a dialog still open at teardown is reported as CLOSED.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import unnamed.PromotionDialog

internal class OfferwallLifecycle(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
): OnActivityLifecycle() {

    lateinit var dialog: PromotionDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        val dialogListener = object : PromotionDialog.PromotionDialogListener {

            // This close is triggered by a scheme and reports GOBACK. Otherwise it takes the same
            // steps as the plain close below, and the scheme text is not used.
            override fun needDialogClosed(result: ResultAPI, scheme: String) {
                val promotionDialog = PromotionImpl.mPromotionDialog
                // The callbacks fire only while a dialog is stored. Clearing the offerwall
                // listener here makes the later call from onDestroy a no-op once the dialog has
                // already closed.
                if (promotionDialog != null) {
                    promotionDialog.dismiss()
                    PromotionImpl.mPromotionDialogOfferwallListener = null
                    PromotionImpl.mShowingOfferwall = false

                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())

                    listener?.onPromotionView(result, PromotionViewResultType.GOBACK)
                }
                PromotionImpl.mPromotionDialog = null

                activity.finish()
            }

            override fun needDialogClosed(result: ResultAPI) {
                val promotionDialog = PromotionImpl.mPromotionDialog
                if (promotionDialog != null) {
                    promotionDialog.dismiss()
                    PromotionImpl.mPromotionDialogOfferwallListener = null
                    PromotionImpl.mShowingOfferwall = false

                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())

                    listener?.onPromotionView(result, PromotionViewResultType.CLOSED)
                }
                PromotionImpl.mPromotionDialog = null

                activity.finish()
            }

            override fun onDialogShow() {
                val result = ResultAPI()
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                listener?.onPromotionView(result, PromotionViewResultType.OPENED)
            }

            override fun onPlaybackStart(result: ResultAPI) {
                listener?.onPromotionView(result, PromotionViewResultType.START_PLAYBACK)
            }

            // This finishes the activity without dismissing the dialog, so the offerwall listener
            // stays set. If a dialog is still stored when onDestroy runs, needDialogClosed
            // follows, and the listener gets FINISH_PLAYBACK and then CLOSED.
            override fun onPlaybackFinish(result: ResultAPI) {
                listener?.onPromotionView(result, PromotionViewResultType.FINISH_PLAYBACK)
                activity.finish()
            }
        }

        val webViewInfoList = PromotionImpl.convertWebViewInfoList(webViewInfoList)

        dialog = PromotionDialog(activity, webViewInfoList, dialogListener, supportActionBar = null).apply {
            isCustomContent = true
            schemeListener = PromotionImpl::processPromotionScheme
            postParamListener = PromotionImpl::generatePromotionViewPostData

            PromotionImpl.mPromotionDialog = this
        }
        // This is set after mPromotionDialog and before show(), so the close callbacks can find
        // the dialog as soon as it can appear.
        PromotionImpl.mPromotionDialogOfferwallListener = dialogListener
        dialog.show()
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onDestroy(activity: Activity) {
        // Activity 가 destroy 되면서 dialog 도 dismiss 가 되면서 needDialogClosed Callback 을 보내주도록 함.
        PromotionImpl.mPromotionDialogOfferwallListener?.needDialogClosed(ResultAPI())
        // 이후 dialog 를 destroy 해도 불려지는 콜백이 없으니 destroy
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }

}
