/*
 * Runs each camera or gallery request through a short-lived HiveUiActivity driven by a
 * PictureLifecycle. onCreate starts the picker, and onActivityResult decodes the returned image
 * and passes it through encode. The listener then gets one ResultAPI, and the host activity
 * finishes after every answer. Each request carries its own settings, so the object holds no
 * state.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.io.ByteArrayOutputStream

/**
 * Takes a picture with the camera or picks one from the gallery, scales it so its longer side is
 * at most maxLongSize, and hands it back Base64-encoded (JPEG or PNG at the given quality).
 */
object HivePicture {

    /**
     * Gets null text whenever the result is not a success.
     */
    interface HivePictureResultListener {
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    /**
     * The request code onActivityResult checks, so results of other requests are ignored.
     */
    private const val REQUEST_PICTURE = 7301

    /**
     * Without an output URI the camera returns only a small thumbnail in the "data" extra, which
     * onActivityResult reads first.
     */
    fun getPictureFromCamera(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE), maxLongSize, outputFileType, quality, listener)
    }

    fun getPictureFromGallery(maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        // The picker answers with a content URI that onActivityResult opens and decodes.
        launch(Intent(Intent.ACTION_PICK).setType("image/*"), maxLongSize, outputFileType, quality, listener)
    }

    private fun launch(pick: Intent, maxLongSize: Int, outputFileType: String, quality: Int, listener: HivePictureResultListener) {
        HiveUiActivity.launch(HiveActivity.getRecentActivity(), null, PictureLifecycle(pick, maxLongSize, outputFileType, quality, listener))
    }

    internal fun encode(bitmap: Bitmap, maxLongSize: Int, outputFileType: String, quality: Int): String {
        val longSide = Math.max(bitmap.width, bitmap.height)
        // Only scales down: a maxLongSize of 0 or below, or one at least as large as the long
        // side, keeps the bitmap. For a 4000x3000 image and 1000, the ratio is 0.25, giving
        // 1000x750.
        val scaled = if (maxLongSize in 1 until longSide) {
            val ratio = maxLongSize.toFloat() / longSide
            // The max(1, …) stops a thin side from rounding to zero: 4000x2 at 1000 gives 1000x1.
            Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width * ratio).toInt()), Math.max(1, (bitmap.height * ratio).toInt()), true)
        } else bitmap
        // Any type other than PNG, in any letter case, gives JPEG; PNG is lossless and ignores
        // quality.
        val format = if (outputFileType.equals("PNG", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val out = ByteArrayOutputStream()
        scaled.compress(format, quality, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private class PictureLifecycle(
            private val pick: Intent,
            private val maxLongSize: Int,
            private val outputFileType: String,
            private val quality: Int,
            private val listener: HivePictureResultListener
    ) : OnActivityLifecycle() {

        /**
         * If no app can handle the intent, startActivityForResult throws. The listener then hears
         * NOT_SUPPORTED and the host closes without waiting for a result.
         */
        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            super.onCreate(activity, savedInstanceState)
            try {
                activity.startActivityForResult(pick, REQUEST_PICTURE)
            } catch (e: Exception) {
                listener.onHivePictureResult(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.SocialResponseFailDismissDialog, e.toString()), null)
                activity.finish()
            }
        }

        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(activity, requestCode, resultCode, data)
            if (requestCode != REQUEST_PICTURE) return
            // Starts as canceled, so a non-OK result code or null data reports cancellation.
            var result = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.SocialCancelDismissDialog, "")
            var encoded: String? = null
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // Tries the camera thumbnail first, then decodes the URI the gallery returned.
                    // A missing stream or an undecodable image gives null, while an exception
                    // thrown while opening it is reported as RESPONSE_FAIL below.
                    val bitmap = data.extras?.get("data") as? Bitmap
                            ?: data.data?.let { uri -> activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
                    if (bitmap != null) {
                        encoded = encode(bitmap, maxLongSize, outputFileType, quality)
                        result = ResultAPI()
                    } else {
                        result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailDismissDialog, "no picture")
                    }
                } catch (e: Exception) {
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialResponseFailDismissDialog, e.toString())
                }
            }
            // On every path that reaches here, the listener runs before the host finishes.
            listener.onHivePictureResult(result, encoded)
            activity.finish()
        }
    }
}
