/*
 * Relays promotion dialog events to an optional PromotionViewListener and keeps PromotionImpl's
 * shared dialog state in step. Both close paths dismiss the held dialog, clear its listener and
 * showing flag, and report CLOSED or GOBACK. They then drop the dialog reference and finish the
 * host activity. Show and playback events are only forwarded, except that playback finish also
 * restores the activity orientation given at construction.
 */
package com.galvivo.promotion

import android.app.Activity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import unnamed.PromotionDialog

class NestedDialogListener(
        private val activity: Activity,
        private val apiName: String,
        private val viewListener: Promotion.PromotionViewListener?,
        private val orientation: Int)
    : PromotionDialog.PromotionDialogListener {
    override fun needDialogClosed(result: ResultAPI) {
        // Without a held dialog the listener hears nothing, but the reference is still cleared and
        // the activity still finished.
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
        // A fresh ResultAPI is reported for OPENED because this event carries no result of its
        // own.
        val result = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        viewListener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
    }

    override fun onPlaybackFinish(result: ResultAPI) {
        viewListener?.onPromotionView(result, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
        activity.requestedOrientation = orientation
    }

    override fun onPlaybackStart(result: ResultAPI) {
        viewListener?.onPromotionView(result, Promotion.PromotionViewResultType.START_PLAYBACK)
    }
}
