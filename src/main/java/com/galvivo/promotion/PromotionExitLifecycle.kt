/*
 * Shows the exit dialog built from a MoreGames response and reports the user's choice through
 * PromotionViewListener. Each choice callback logs its matching key from the response with
 * PromotionImpl.logExit. It then sends CLOSED with MORE, CLOSE or CANCEL and clears the shared
 * PromotionImpl.mShowingExit flag. Only the exit choice also ends or resets the session and then
 * sends NEED_TO_EXIT.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle
import com.prilerex.hiveprotocol.promotionv2.MoreGames
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.OnActivityLifecycle

internal class PromotionExitLifecycle(
    private val moreGames: MoreGames,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
): OnActivityLifecycle() {

    lateinit var promotionExitDialog: PromotionExitDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        promotionExitDialog = PromotionExitDialog(activity, moreGames.response, object : PromotionExitDialog.PromotionExitDialogListener {

            override fun onMoreGames() {
                // mShowingExit acts as a once-only latch. The first of onMoreGames, onExit or
                // onCancel to run while it is true reports, and any later one returns at once.
                if (!PromotionImpl.mShowingExit) return
                PromotionImpl.logExit(moreGames.response.moreKey)

                val result = ResultAPI(ResultAPI.Code.Success, "MORE")
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                listener?.onPromotionView(result, PromotionViewResultType.CLOSED)
                PromotionImpl.mShowingExit = false
            }

            override fun onExit() {
                if (!PromotionImpl.mShowingExit) return
                PromotionImpl.logExit(moreGames.response.closeKey)

                val result = ResultAPI(Code.Success, "CLOSE")
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                listener?.onPromotionView(result, PromotionViewResultType.CLOSED)

                if (!ConfigurationImpl.exitEventEnabled) {
                    // Activity 를 종료 시키는 기존 방식.
                    Android.finish()
                } else {
                    // exit 이벤트를 사용하는 경우, Activity 를 종료하지 않고 메모리만 초기화함.
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                }

                // Pressing exit therefore gives the listener two callbacks in order: CLOSED with
                // CLOSE, then NEED_TO_EXIT with EXIT, after the finish or reset above.
                val exitResult = ResultAPI(Code.Success, "EXIT")
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, exitResult.toString())
                listener?.onPromotionView(exitResult, PromotionViewResultType.NEED_TO_EXIT)
                // The latch is cleared only after both callbacks, so a second choice made during
                // them is ignored.
                PromotionImpl.mShowingExit = false
            }

            override fun onCancel() {
                if (!PromotionImpl.mShowingExit) return
                PromotionImpl.logExit(moreGames.response.cancelKey)
                val result = ResultAPI(Code.Success, "CANCEL")
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                listener?.onPromotionView(result, PromotionViewResultType.CLOSED)
                PromotionImpl.mShowingExit = false
            }

            // This callback is not guarded by mShowingExit, so OPENED is sent whenever the dialog
            // calls it.
            override fun onDialogShow() {
                val result = ResultAPI()
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                listener?.onPromotionView(result, PromotionViewResultType.OPENED)
            }
        })
        promotionExitDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // This uses cancel() rather than dismiss(), unlike the other lifecycles, and is skipped
        // when isCalledFinish() returns true.
        if (!isCalledFinish()) {
            promotionExitDialog.cancel()
        }
        super.onDestroy(activity)
    }
}
