/*
 * Receives the two outcomes of AuthV4AgreementDialog and forwards them to AuthV4Impl. On finish it
 * first applies the JSON message the pages returned, setting the under-13 flag and the hardware-id
 * collection switches. It then reports the agreement list. A malformed message is logged and
 * skipped, and the list is still reported.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import java.util.ArrayList
import org.json.JSONObject

/**
 * Handles the agreement dialog. Both deny and finish close the hosting activity.
 */
internal class AgreementDialogListener(val activity: Activity) : AuthV4AgreementDialog.AuthV4AgreementDialogListener {
    override fun onAgreementDeny(resultAPI: ResultAPI) {
        AuthV4Impl.onAgreementFail(resultAPI)
        activity.finish()
    }

    override fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String) {
        try {
            // A blank message skips parsing, leaving the age gate and hardware flags as they were.
            if (jsMessage.isNotBlank()) {
                // Invalid JSON throws here, before any flag has changed, and the catch below only
                // logs it.
                val jsMessageObject = JSONObject(jsMessage)
                LoggerImpl.i(AuthV4.TAG, "[Setup 5-1. JS Interface] : \n${jsMessageObject.toString(4)}")

                // Only ever turns the age gate on. A 0 or a missing key leaves the previous value.
                if (jsMessageObject.optInt("age_gate_u13") == 1) ConfigurationImpl.ageGateU13 = true

                // Hardware identifiers the user allowed to be collected
                Android.hwIds[Android.HW_IDS_ANDROID_ID] = jsMessageObject.optBoolean(Android.HW_IDS_ANDROID_ID, false)
                // Unlike the age gate, every switch is overwritten, and a key missing from the
                // message sets it to false. For example, a message naming only the IMEI key turns
                // that switch on and the other nine off.
                Android.hwIds[Android.HW_IDS_IMEI] = jsMessageObject.optBoolean(Android.HW_IDS_IMEI, false)
                Android.hwIds[Android.HW_IDS_ADVERTISING_ID] = jsMessageObject.optBoolean(Android.HW_IDS_ADVERTISING_ID, false)
                Android.hwIds[Android.HW_IDS_IS_LIMIT_AD_TRACKING] = jsMessageObject.optBoolean(Android.HW_IDS_IS_LIMIT_AD_TRACKING, false)
                Android.hwIds[Android.HW_IDS_VENDOR_ID] = jsMessageObject.optBoolean(Android.HW_IDS_VENDOR_ID, false)
                Android.hwIds[Android.HW_IDS_DEVICE_TOKEN] = jsMessageObject.optBoolean(Android.HW_IDS_DEVICE_TOKEN, false)
                Android.hwIds[Android.HW_IDS_DEVICE_MODEL] = jsMessageObject.optBoolean(Android.HW_IDS_DEVICE_MODEL, false)
                Android.hwIds[Android.HW_IDS_MDN] = jsMessageObject.optBoolean(Android.HW_IDS_MDN, false)
                Android.hwIds[Android.HW_IDS_MCC] = jsMessageObject.optBoolean(Android.HW_IDS_MCC, false)
                Android.hwIds[Android.HW_IDS_MNC] = jsMessageObject.optBoolean(Android.HW_IDS_MNC, false)
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "[Setup 5-1. JS Interface Exception] : $e")
        }

        // Runs after the flags are set, so AuthV4Impl handles the result with the new values
        // already in place.
        AuthV4Impl.onAgreementResult(agreementList)
        activity.finish()
    }
}
