/*
 * Turns a maintenance-notice response into a result for an AuthMaintenanceListener, with every
 * listener call posted to the main looper. After logging a funnel event, invoke checks the
 * transport result, then the server's success flag, then noticeState. Only state 1 builds an
 * AuthMaintenanceInfo from the response and its extra-button array. With isShow set, that info is
 * shown in a MaintenanceDialog hosted by a HiveUiActivity, and the listener fires only from the
 * dialog's dismiss callbacks; otherwise the result is posted at once. Each delivery also passes
 * its result to LoggerImpl.apiCallbackLog under fApiName.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

internal class MaintenanceCheckCallback(
    private val isShow: Boolean,
    private val fApiName: String,
    private val authMaintenanceListener: Auth.AuthMaintenanceListener
) : (GetNotice) -> Unit {
    override fun invoke(notice: GetNotice) {
        // Left unassigned here; every branch that falls through to the final post assigns both,
        // while the noticeState 1 branches return before reaching it.
        val handler : Handler
        val runnable: Runnable
        // The funnel event is sent for every response, before any success check, even when no
        // maintenance is active.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        // Outer check is the transport-level result; a failure here goes to the network-error
        // branch at the end.
        if (notice.response.response.result.isSuccess) {
            // Inner flag is the server's own success verdict, separate from transport success.
            val isResponseSuccess = notice.response.isSuccess
            if (isResponseSuccess) {
                val status = notice.response.noticeState
                // Only noticeState 1 produces maintenance info; any other state reports success
                // with null info.
                if (status == 1) {
                    val type = notice.response.action

                    // Unknown action codes fall back to EXIT; for example, action 0 or 4 both
                    // yield EXIT.
                    val actionType = when (type) {
                        1 -> Auth.AuthMaintenanceActionType.OPEN_URL
                        2 -> Auth.AuthMaintenanceActionType.EXIT
                        3 -> Auth.AuthMaintenanceActionType.DONE
                        else -> Auth.AuthMaintenanceActionType.EXIT
                    }

                    val extraButtons = ArrayList<Auth.AuthMaintenanceExtraButton>()
                    val extraButtonJsonArray = notice.response.buttonList
                    // A missing button list leaves extraButtons empty rather than failing.
                    if(extraButtonJsonArray != null) {
                        for (i in 0 until extraButtonJsonArray.length()) {
                            try {
                                // optJSONObject returns null for entries that are not objects, so
                                // those are skipped; an exception thrown while reading one entry
                                // drops only that entry and the loop continues.
                                extraButtonJsonArray.optJSONObject(i)?.let {
                                    // When findValue returns null for the action integer (optInt
                                    // gives 0 for a missing key), the button defaults to DONE,
                                    // unlike the top-level mapping, which falls back to EXIT.
                                    var eatActionType = Auth.AuthMaintenanceActionType.findValue(it.optInt("action")) ?: Auth.AuthMaintenanceActionType.DONE
                                    // optString yields an empty string rather than null when a key
                                    // is missing.
                                    val extraButtonUrl = it.optString("url")
                                    val extraButtonButton = it.optString("button")
                                    extraButtons.add(Auth.AuthMaintenanceExtraButton(
                                        eatActionType,
                                        extraButtonUrl,
                                        extraButtonButton
                                    ))
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    // The last constructor argument is always an empty string here.
                    val info = Auth.AuthMaintenanceInfo(
                        notice.response.title,
                        notice.response.message,
                        notice.response.button,
                        actionType,
                        notice.response.url,
                        notice.response.remainingTime,
                        extraButtons,
                        "",
                    )
                    if (isShow) {
                        val intent = Intent()
                        // Orientation follows the most recent activity: portrait gives
                        // SENSOR_PORTRAIT, anything else SENSOR_LANDSCAPE.
                        intent.putExtra("hive_ui_activity_orientation", if (Util.isPortrait(HiveActivity.getRecentActivity())) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                        // The listener is not called here; it runs only from the dialog's dismiss
                        // callbacks below.
                        HiveUiActivity.launch(
                            HiveActivity.getRecentActivity(),
                            intent,
                            object : OnActivityLifecycle() {
                                // Assigned in onCreate and read in onDestroy, so onDestroy relies
                                // on onCreate having run first.
                                lateinit var dialog: MaintenanceDialog
                                override fun onCreate(
                                    activity: Activity,
                                    savedInstanceState: Bundle?
                                ) {
                                    super.onCreate(activity, savedInstanceState)
                                    // The dialog is built with the hosting activity as its
                                    // context.
                                    dialog = MaintenanceDialog(activity,
                                        info,
                                        object : MaintenanceDialog.OnDismissListener {
                                        override fun onDismiss(dialog: DialogInterface) {
                                            // The host activity is finished first, and the
                                            // listener call is queued on the main looper rather
                                            // than run inline.
                                            activity.finish()
                                            Handler(Looper.getMainLooper()).post {
                                                // Plain dismissal reports success and carries the
                                                // parsed info.
                                                val result = ResultAPI(
                                                    ResultAPI.SUCCESS,
                                                    ResultAPI.Code.Success,
                                                    "checkMaintenance success : $notice"
                                                )
                                                LoggerImpl.apiCallbackLog(
                                                    Auth.TAG,
                                                    fApiName,
                                                    "$result"
                                                )
                                                authMaintenanceListener.onAuthMaintenance(
                                                    result,
                                                    info
                                                )
                                            }
                                        }

                                        override fun onDismissWithButtonAction(
                                            dialog: DialogInterface,
                                            buttonAction: Auth.AuthMaintenanceActionType
                                        ) {
                                            activity.finish()
                                            Handler(Looper.getMainLooper()).post {
                                                // Each button action maps to its own result code:
                                                // the TIMEOVER, OPEN_URL and EXIT codes end in
                                                // _DoExit, while DONE does not. Any other action
                                                // type takes the default _DoExit code.
                                                val result = when (buttonAction) {
                                                    Auth.AuthMaintenanceActionType.TIMEOVER -> ResultAPI(
                                                        ResultAPI.Code.AuthMaintenanceTimeover_DoExit,
                                                        ""
                                                    )
                                                    Auth.AuthMaintenanceActionType.OPEN_URL -> ResultAPI(
                                                        ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit,
                                                        ""
                                                    )
                                                    Auth.AuthMaintenanceActionType.EXIT -> ResultAPI(
                                                        ResultAPI.Code.AuthMaintenanceActionExit_DoExit,
                                                        ""
                                                    )
                                                    Auth.AuthMaintenanceActionType.DONE -> ResultAPI(
                                                        ResultAPI.Code.AuthMaintenanceActionDone,
                                                        ""
                                                    )
                                                    else -> ResultAPI(
                                                        ResultAPI.Code.AuthMaintenanceActionDefault_DoExit,
                                                        ""
                                                    )
                                                }
                                                LoggerImpl.apiCallbackLog(
                                                    Auth.TAG,
                                                    fApiName,
                                                    "$result"
                                                )
                                                // Both dismiss paths pass the same info object,
                                                // whatever button was used.
                                                authMaintenanceListener.onAuthMaintenance(
                                                    result,
                                                    info
                                                )
                                            }
                                        }
                                    })
                                    dialog.show()
                                }

                                override fun onDestroy(activity: Activity) {
                                    // Closes the dialog only when isCalledFinish is false, and
                                    // does so before the base onDestroy runs.
                                    if (!isCalledFinish) {
                                        dialog.dismiss()
                                    }
                                    super.onDestroy(activity)
                                }
                            })

                        // Returning skips the shared post at the end, because handler and runnable
                        // are never assigned on this path.
                        return
                    } else {
                        // Without the dialog, success is posted immediately with the parsed info.
                        handler = Handler(Looper.getMainLooper())
                        handler.post {
                            val result = ResultAPI(
                                ResultAPI.SUCCESS,
                                ResultAPI.Code.Success,
                                "checkMaintenance success : $notice"
                            )
                            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$result")
                            authMaintenanceListener.onAuthMaintenance(result, info)
                        }
                        return
                    }
                } else {
                    // No active maintenance: success is reported with null info.
                    handler = Handler(Looper.getMainLooper())
                    runnable = Runnable {
                        val result = ResultAPI(
                            ResultAPI.SUCCESS,
                            ResultAPI.Code.Success,
                            "checkMaintenance success : $notice"
                        )
                        LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$result")
                        authMaintenanceListener.onAuthMaintenance(result, null)
                    }
                }
            } else {
                // Server-reported failure: RESPONSE_FAIL with the whole notice in the message and
                // null info.
                handler = Handler(Looper.getMainLooper())
                runnable = Runnable {
                    val result = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthResponseFailCheckMaintenance,
                        "checkMaintenance server error : $notice"
                    )
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$result")
                    authMaintenanceListener.onAuthMaintenance(result, null)
                }
            }
        } else {
            // Transport failure: UNDEFINED with the result's text as the message and null info.
            handler = Handler(Looper.getMainLooper())
            runnable = Runnable {
                val result = ResultAPI(
                    ResultAPI.UNDEFINED,
                    ResultAPI.Code.AuthNetworkErrorCheckMaintenance,
                    notice.response.response.result.toString()
                )
                LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, "$result")
                authMaintenanceListener.onAuthMaintenance(result, null)
            }
        }

        // Single delivery point for the three non-returning branches; posting keeps the listener
        // on the main thread whatever thread invoked this callback.
        handler.post(runnable)
    }

}
