/*
 * Shows a review prompt in the PROMOTION_REVIEW popup layout, filled from a review response, and
 * forwards button, cancel and show events to an optional listener. The OK button opens the
 * response URL in a new task when the URL is not blank, then reports onReview. Any dismissal
 * clears the showing flag and finishes the host activity, so that activity exists only to host the
 * dialog. The flag makes repeated show calls display the dialog only once until it is dismissed.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View

import com.prilerex.hiveprotocol.promotionv2.Review
import com.galvivo.ui.dialog.HivePopupDialog

import lib.util.startActivitySafely

class PromotionReviewDialog(activity:Activity, responseApiReview: Review.ReviewResponse, listener: PromotionReviewDialogListener?)
{
    private val reviewDialog:PromotionPopupDialog

    init
    {
        val builder:PromotionPopupDialog.Builder = PromotionPopupDialog.Builder(activity)
        builder.setTitle(responseApiReview.title)
        builder.setMessage(responseApiReview.msg)
        // Close, sub and main map to onCancel, onNext and onReview, and each also dismisses the
        // dialog through the popup's shared click handler.
        builder.setCloseButton(responseApiReview.noLabel, View.OnClickListener {
            listener?.onCancel()
        })


        builder.setSubButton(responseApiReview.nextLabel, View.OnClickListener {
            listener?.onNext()
        })

        builder.setMainButton(responseApiReview.okLabel, View.OnClickListener {
            if( !responseApiReview.url.isBlank() ) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(responseApiReview.url) )
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivitySafely(activity, intent) { e -> e.printStackTrace() }
            }
            listener?.onReview()
        })

        builder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW)
        reviewDialog =  builder.create()
        reviewDialog.setCancelable(true)
        // A cancel, such as a back press or cancel(), reports onNext rather than onCancel. Only
        // the close button reports onCancel.
        reviewDialog.setOnCancelListener {
            listener?.onNext()
        }
        reviewDialog.setOnDismissListener {
            // This replaces any dismiss listener set during button setting.
            bShowing = false
            activity.finish()
        }

        reviewDialog.setOnShowListener {
            listener?.onDialogShow()
        }
    }

    fun cancel() = reviewDialog.cancel()

    /**
     * The flag is set before the post, so a second show while the post is pending returns early.
     * It is reset only in the dismiss listener.
     */
    private var bShowing = false
    fun show()
    {
        if( bShowing )
            return
        bShowing = true
        Handler(Looper.getMainLooper()).post(object : Runnable
        {
            override fun run()
            {
                reviewDialog.show()
            }
        })
    }

    interface PromotionReviewDialogListener
    {
        fun onReview()
        fun onNext()
        fun onCancel()
        fun onDialogShow()
    }

}
