/*
 * Handles the result of a ReviewInfo request: on success it starts the review flow on
 * HiveActivity.recentActivity with that ReviewInfo, and on failure it only logs the task at info
 * level.
 */
package com.galvivo.promotion

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl

internal class NativeReviewCompleteListener(val manager: ReviewManager) : OnCompleteListener<ReviewInfo> {
    override fun onComplete(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            val reviewInfo = task.result
            // The task returned by launchReviewFlow is not observed here.
            manager.launchReviewFlow(HiveActivity.recentActivity, reviewInfo)
        } else {
            // There was some problem, continue regardless of the result.
            LoggerImpl.i("[showNativeReview] reviewInfo failed : $task")
        }
    }
}
