/*
 * Sends share and runtime-permission requests to the most recent activity and routes their results
 * back through stored listeners. share builds a text or media send intent, wraps it in a chooser
 * and starts it for a result; the host's activity-result call then reaches onActivityResult, which
 * reports the outcome. requestUserPermissions stores its listener and asks the activity for
 * permissions, and onRequestPermissionsResult re-checks each permission and reports granted and
 * denied sets. Listeners are held in object fields, so a newer call replaces the older listener
 * and results go to the most recent caller.
 */
package com.galvivo.platformhelper

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.permission.CheckPermission
import lib.util.startActivityForResultSafely

internal object PlatformHelperImpl {
    private var requestUserPermissionsListener: PlatformHelper.RequestUserPermissionsListener? = null
    private val REQUEST_CODE_SHARE_TEXT = 1623
    private val REQUEST_CODE_SHARE_MEDIA = 1624
    private val REQUEST_CODE_SHARE = 1625


    var mPlatformHelperListener: PlatformHelper.PlatformHelperListener? = null

    private fun shareMedia(platformShare: PlatformShare?): Intent {
        val share = Intent(Intent.ACTION_SEND_MULTIPLE)
        var subject: String?
        var text: String?

        if (platformShare != null) {
            subject = platformShare.getSubject()
            text = platformShare.getText()
            if (subject != null) {
                share.putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            if (text != null) {
                share.putExtra(Intent.EXTRA_TEXT, text)
            }
        }

        val uris = ArrayList<Uri>()
        val media = platformShare?.getMedia()
        if (media != null) {
            for (file in media) {
                // An entry that throws NullPointerException is logged and skipped while the rest
                // are still added.
                try {
                    val uri = urifromString(file)
                    if (uri != null) {
                        uris.add(uri)
                    }
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
        }
        LoggerImpl.d("uris to string() : $uris")

        // The stream list is attached even when it is empty.
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        share.type = "image/*"

        return share
    }

    private fun shareText(platformShare: PlatformShare?): Intent {
        val share = Intent(Intent.ACTION_SEND)
        var subject: String?
        var text: String?

        if (platformShare != null) {
            subject = platformShare.getSubject()
            text = platformShare.getText()
            if (subject != null) {
                share.putExtra(Intent.EXTRA_SUBJECT, subject)
            }
            if (text != null) {
                share.putExtra(Intent.EXTRA_TEXT, text)
            }
        }

        share.type = "text/plain"

        return share
    }

    /**
     * Uri.parse does not validate its input, so a malformed string still yields a Uri.
     */
    private fun urifromString(uriString: String): Uri? {
        return Uri.parse(uriString)
    }


    fun onActivityResult(
            activity: Activity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        LoggerImpl.d(PlatformHelper.TAG, "onActivityResult :: requestCode :  " + requestCode + ", resultCode : " + resultCode)

        // Any of the three codes counts as a share result; both OK and CANCELED report true, so
        // only other result codes report false here.
        if (requestCode == REQUEST_CODE_SHARE || requestCode == REQUEST_CODE_SHARE_TEXT || requestCode == REQUEST_CODE_SHARE_MEDIA) {
            if (mPlatformHelperListener != null) {
                mPlatformHelperListener?.onShare(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
            }
        }
    }

    fun onRequestPermissionsResult(
            activity: Activity,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        LoggerImpl.d(PlatformHelper.TAG, "requestUserPermissionResult")
        val grantedPermissions: MutableSet<String> = HashSet()
        val deniedPermissions: MutableSet<String> = HashSet()
        // Grant state is re-queried per name through Android.isGrantedPermission rather than read
        // from grantResults, and duplicate names collapse in the sets; the result code is always
        // SUCCESS.
        for (permission in permissions) {
            if (Android.isGrantedPermission(permission)) {
                grantedPermissions.add(permission)
            } else {
                deniedPermissions.add(permission)
            }
        }
        if (requestUserPermissionsListener != null) {
            requestUserPermissionsListener?.onRequestUserPermissions(
                    ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success
                    ), ArrayList(grantedPermissions), ArrayList(deniedPermissions)
            )
        }
    }

    /**
     * requestPermissions exists from API 23; the annotation only tells lint the method targets
     * that level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun requestUserPermissions(
            requests: List<String?>,
            listListener: PlatformHelper.RequestUserPermissionsListener
    ) {
        // An empty request list is answered at once with INVALID_PARAM and the listener is not
        // stored.
        if (requests.isEmpty()) {
            listListener.onRequestUserPermissions(
                    ResultAPI(
                            ResultAPI.INVALID_PARAM,
                            ResultAPI.Code.PlatformHelperEmptyPermissions
                    ), ArrayList(), ArrayList()
            )
            return
        }
        requestUserPermissionsListener = listListener
        // If getting the activity or requesting fails, the exception is only logged and this call
        // delivers no result to the stored listener.
        try {
            val activity: Activity = HiveActivity.getRecentActivity()
            activity.requestPermissions(
                    requests.toTypedArray(),
                    CheckPermission.CHECK_PERMISSION_REQUEST_CODE
            )
        } catch (e: Exception) {
            LoggerImpl.w(PlatformHelper.TAG, e.toString())
        }
    }

    /**
     * The listener is stored before the null check, so even the immediate false result replaces
     * the previous listener.
     */
    fun share(platformShare: PlatformShare?, listener: PlatformHelper.PlatformHelperListener) {
        mPlatformHelperListener = listener

        if (platformShare == null) {
            listener.onShare(false)
            return
        }

        var shareIntent: Intent? = null

        // Only SHARE_TEXT and SHARE_MEDIA build an intent; for any other value shareIntent stays
        // null when passed to the chooser.
        when (platformShare.shareType) {
            PlatformShare.SHARE_TEXT -> shareIntent = shareText(platformShare)
            PlatformShare.SHARE_MEDIA -> shareIntent = shareMedia(platformShare)
        }

        val activity: Activity = HiveActivity.getRecentActivity()
        var shareIntent2 = Intent.createChooser(shareIntent, "Share")

        // A launch failure reports false right away; otherwise the outcome arrives later through
        // onActivityResult under REQUEST_CODE_SHARE (1625).
        startActivityForResultSafely(activity, shareIntent2, REQUEST_CODE_SHARE, {
            mPlatformHelperListener?.onShare(false)
        })
    }
}
