/*
 * Relays promotion dialog events to an optional PromotionViewListener and keeps PromotionImpl's
 * shared dialog state in step. Each close path dismisses the held dialog, clears its listener and
 * showing flag, and reports CLOSED or GOBACK. It then drops the dialog reference and finishes the
 * host activity. Show and playback-start events are only forwarded, while playback finish reports
 * FINISH_PLAYBACK and then finishes the activity too.
 */
package com.galvivo.promotion

import android.app.Activity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import unnamed.PromotionDialog

class ShowDialogListener(
        private val activity: Activity,
        private val apiName: String,
        private val viewListener: Promotion.PromotionViewListener?)
    : PromotionDialog.PromotionDialogListener {
    override fun needDialogClosed(result: ResultAPI) {
        // Without a held dialog the listener hears nothing, yet the reference is cleared and the
        // activity finished.
        PromotionImpl.mPromotionDialog?.let {
            it.dismiss()
            PromotionImpl.mPromotionDialogListener = null
            PromotionImpl.mShowing = false
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            viewListener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
        }
        PromotionImpl.mPromotionDialog = null
        activity.finish()
    }

    override fun needDialogClosed(result: ResultAPI, scheme: String) {
        PromotionImpl.mPromotionDialog?.let {
            it.dismiss()
            PromotionImpl.mPromotionDialogListener = null
            PromotionImpl.mShowing = false
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            viewListener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
        }
        PromotionImpl.mPromotionDialog = null
        activity.finish()
    }

    override fun onDialogShow() {
        // OPENED carries a new ResultAPI because this event supplies no result.
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        viewListener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
    }

    override fun onPlaybackFinish(result: ResultAPI) {
        viewListener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
        activity.finish()
    }

    override fun onPlaybackStart(result: ResultAPI) {
        viewListener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
    }

}
