/*
 * Shows a review prompt for the lifetime of the hosting activity. onCreate builds a
 * PromotionReviewDialog from the review response and shows it. Its listener reports OPENED when
 * the dialog appears, and turns each user choice into a review log entry and a CLOSED result for
 * the caller's listener. None of these callbacks finishes the activity. onDestroy cancels the
 * dialog only when isCalledFinish() returns false.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle
import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewListener
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

internal class ReviewActivityLifecycle(
    private val review: Review,
    private val fApiName: String,
    private val listener: PromotionViewListener?
) : OnActivityLifecycle() {

    /**
     * Assigned in onCreate, so onDestroy depends on onCreate having run first.
     */
    private lateinit var promotionReviewDialog: PromotionReviewDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        promotionReviewDialog =
            PromotionReviewDialog(activity, review.response, object : PromotionReviewDialog.PromotionReviewDialogListener {
                // Each choice clears mShowingReview, logs its own key (noKey, nextKey or okKey) and
                // reports CLOSED; only the message differs: NO, NEXT or OK.
                override fun onCancel() {
                    // The flag is cleared before the listener is called, so it already reads false
                    // inside onPromotionView.
                    PromotionImpl.mShowingReview = false
                    PromotionImpl.logReview(review.response.noKey)
                    // All three choices report CLOSED with code Success, so the message string is
                    // what lets the caller tell them apart.
                    val result = ResultAPI(ResultAPI.Code.Success, "NO")
                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                    listener?.onPromotionView(
                        result,
                        PromotionViewResultType.CLOSED
                    )
                }

                override fun onNext() {
                    PromotionImpl.mShowingReview = false
                    PromotionImpl.logReview(review.response.nextKey)
                    val result = ResultAPI(ResultAPI.Code.Success, "NEXT")
                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                    listener?.onPromotionView(
                        result,
                        PromotionViewResultType.CLOSED
                    )
                }

                override fun onReview() {
                    PromotionImpl.mShowingReview = false
                    PromotionImpl.logReview(review.response.okKey)
                    val result = ResultAPI(ResultAPI.Code.Success, "OK")
                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                    listener?.onPromotionView(
                        result,
                        PromotionViewResultType.CLOSED
                    )
                }

                // Unlike the three choices, showing the dialog logs no review key and leaves
                // mShowingReview unchanged, reporting OPENED with a default ResultAPI.
                override fun onDialogShow() {
                    val result = ResultAPI()
                    LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                    listener?.onPromotionView(
                        result,
                        PromotionViewResultType.OPENED
                    )
                }
            }
        )
        // The dialog is shown at once in onCreate, after the listener is attached through the
        // constructor.
        promotionReviewDialog.show()
    }


    override fun onDestroy(activity: Activity) {
        // The dialog is cancelled here only when isCalledFinish() is false, before the base class
        // teardown runs.
        if (!isCalledFinish()) {
            promotionReviewDialog.cancel()
        }
        super.onDestroy(activity)
    }
}
