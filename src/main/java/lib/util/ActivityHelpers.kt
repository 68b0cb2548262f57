/*
 * Wraps Context.startActivity and Activity.startActivityForResult. startActivity adds
 * FLAG_ACTIVITY_NEW_TASK for non-Activity contexts, and startActivitySafely goes through it, so
 * that rule covers every plain start. The Safely forms catch Exception only, so Errors still
 * propagate, and they pass no options.
 */
package lib.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Activity start helpers. A context that is not an Activity starts the intent in a new task.
 * The "Safely" forms hand a failure (e.g. no activity answers the intent) to onError instead of
 * throwing.
 */
fun startActivity(context: Context, intent: Intent, options: Bundle? = null) {
    if (context !is Activity) {
        // Android rejects a start from a non-Activity context without this flag; the flag is added
        // to the caller's own Intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent, options)
}

fun startActivityForResult(activity: Activity, intent: Intent, requestCode: Int, options: Bundle? = null) {
    activity.startActivityForResult(intent, requestCode, options)
}

fun startActivitySafely(context: Context, intent: Intent, onError: (Exception) -> Unit) {
    try {
        startActivity(context, intent)
    } catch (e: Exception) {
        onError(e)
    }
}

fun startActivityForResultSafely(activity: Activity, intent: Intent, requestCode: Int, onError: (Exception) -> Unit) {
    try {
        startActivityForResult(activity, intent, requestCode)
    } catch (e: Exception) {
        onError(e)
    }
}

fun Activity.startForResult(intent: Intent, requestCode: Int) {
    // Three arguments match no Activity member overload, so this resolves to the top-level helper
    // above.
    startActivityForResult(this, intent, requestCode)
}
