/*
 * Builds a maintenance or blacklist popup from either v1 or v4 maintenance info, then turns the
 * user's choice into an action once the popup closes. Each constructor builds the dialog right
 * away through one of the two setMaintenanceDialog methods, and show() must be called afterwards
 * to display it. Button click listeners only record a pending action and URL in shared fields. The
 * cancel and dismiss listeners then settle the final action and pass it to executeButtonAction.
 * There it leads to a listener callback, auth memory resets, opening a URL, or Android.finish().
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View

import com.galvivo.Auth
import com.galvivo.Auth.AuthMaintenanceActionType
import com.galvivo.Auth.AuthMaintenanceActionType.DONE
import com.galvivo.Auth.AuthMaintenanceActionType.EXIT
import com.galvivo.Auth.AuthMaintenanceActionType.OPEN_URL
import com.galvivo.Auth.AuthMaintenanceActionType.TIMEOVER
import com.galvivo.Auth.AuthMaintenanceActionType.UNDEFINED
import com.galvivo.AuthV4
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams

import lib.util.startActivitySafely

/**
 * 점검 안내 다이얼로그
 */
internal class MaintenanceDialog {

    /**
     * Assigned by every constructor through setMaintenanceDialog*, and passed back to the listener
     * as the dismissed dialog.
     */
    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog
    /**
     * Target for OPEN_URL. It starts as the info's url, click listeners overwrite it, and the
     * dismiss listener reads it.
     */
    var url: String? = null
    /**
     * Pending v1 action. Click listeners set it, the cancel listener can only raise it, and the
     * dismiss listener dispatches it.
     */
    var actionV1 = DONE
    var actionV4 = com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE

    /**
     * Becomes BLACKLIST only in the two internal-info constructors, and only when their dialogType
     * is BLACKLIST.
     */
    private var dialogType = HivePopupDialogParams.NativeDialogType.DEFAULT
    private var htmlMessage: String? = null

    /**
     * Public v1 info path, which keeps the DEFAULT dialog type and has no HTML message.
     */
    constructor(activity: Activity, authMaintenanceInfo: Auth.AuthMaintenanceInfo, listener: OnDismissListener) {
        setMaintenanceDialogAuthV1(activity, authMaintenanceInfo, listener)
    }


    constructor(activity: Activity, authV4MaintenanceInfo: com.galvivo.AuthV4.AuthV4MaintenanceInfo, listener: OnDismissListener) {
        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfo, listener)
    }

    /**
     * htmlMessage and dialogType must be set before setMaintenanceDialogAuthV1 runs, because the
     * builder reads them there. The internal info is accepted where Auth.AuthMaintenanceInfo is
     * expected.
     */
    constructor(activity: Activity, authMaintenanceInfoInternal: AuthImpl.AuthMaintenanceInfoInternal, listener: OnDismissListener) {
        htmlMessage = authMaintenanceInfoInternal.htmlMessage
        if (authMaintenanceInfoInternal.dialogType == AuthImpl.AuthMaintenanceInfoInternal.AuthMaintenanceDialogType.BLACKLIST) {
            dialogType = HivePopupDialogParams.NativeDialogType.BLACKLIST
        }

        setMaintenanceDialogAuthV1(activity, authMaintenanceInfoInternal, listener)
    }

    /**
     * Same ordering rule as the v1 internal constructor, for the v4 builder.
     */
    constructor(activity: Activity, authV4MaintenanceInfoInternal: com.galvivo.authv4.AuthV4Impl.AuthV4MaintenanceInfoInternal, listener: OnDismissListener) {
        htmlMessage = authV4MaintenanceInfoInternal.htmlMessage
        if (authV4MaintenanceInfoInternal.dialogType == com.galvivo.authv4.AuthV4Impl.AuthV4MaintenanceInfoInternal.AuthV4MaintenanceDialogType.BLACKLIST) {
            dialogType = HivePopupDialogParams.NativeDialogType.BLACKLIST
        }

        setMaintenanceDialogAuthV4(activity, authV4MaintenanceInfoInternal, listener)
    }

    // 점검 다이얼로그 표시 후 버튼 action 처리
    private fun executeButtonAction(act: Activity, type: Auth.AuthMaintenanceActionType, url: String?,
                                    listener: MaintenanceDialog.OnDismissListener?) {

        LoggerImpl.w(Auth.TAG, "[MaintenanceDialog] executeButtonAction - actionType : " + type)

        when (type) {
            // DONE only calls the plain onDismiss and leaves auth memory untouched.
            DONE -> listener?.onDismiss(maintenanceDialog)
            // The listener gets the action only when exit events are enabled and a listener
            // exists. In that case both auth memories are reset first, and otherwise
            // Android.finish() is called instead.
            EXIT -> if (ConfigurationImpl.exitEventEnabled && listener != null) {
                AuthImpl.memoryReset()
                AuthV4Impl.memoryReset()
                listener.onDismissWithButtonAction(maintenanceDialog, type)
            } else {
                Android.finish()
            }
            // Unlike EXIT, there is no else branch here, so with exit events off or no listener a
            // timeout does nothing.
            TIMEOVER -> if (ConfigurationImpl.exitEventEnabled && listener != null) {
                AuthImpl.memoryReset()
                AuthV4Impl.memoryReset()
                listener.onDismissWithButtonAction(maintenanceDialog, type)
            }
            OPEN_URL -> {

                // Blank or null URLs skip the browser intent, but the exit handling below still
                // runs. NEW_TASK is set on the intent, and a failed start only prints the stack
                // trace.
                if (url != null && !url.isBlank()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    startActivitySafely(act, intent) {
                        obj -> obj.printStackTrace()
                    }
                }

                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, type)
                } else {
                    Android.finish()
                }
            }
            else -> if (ConfigurationImpl.exitEventEnabled && listener != null) {
                AuthImpl.memoryReset()
                AuthV4Impl.memoryReset()
                listener.onDismissWithButtonAction(maintenanceDialog, EXIT)
            } else {
                Android.finish()
            }
        }

    }


    // 점검 다이얼로그 표시 후 버튼 action 처리
    private fun executeButtonAction(act: Activity, type: com.galvivo.AuthV4.AuthV4MaintenanceActionType, url: String?,
                                    listener: MaintenanceDialog.OnDismissListener?) {

        // Maps the v4 enum onto the v1 enum by name, so one dispatcher serves both flows. Any
        // value not listed returns without dispatching anything.
        var actionType: Auth.AuthMaintenanceActionType
        when (type) {
            com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE -> actionType = DONE
            com.galvivo.AuthV4.AuthV4MaintenanceActionType.EXIT -> actionType = EXIT
            com.galvivo.AuthV4.AuthV4MaintenanceActionType.OPEN_URL -> actionType = OPEN_URL
            com.galvivo.AuthV4.AuthV4MaintenanceActionType.TIMEOVER -> actionType = TIMEOVER
            com.galvivo.AuthV4.AuthV4MaintenanceActionType.UNDEFINED -> actionType = UNDEFINED
            else -> return
        }

        executeButtonAction(act, actionType, url, listener)
    }

    private fun setMaintenanceDialogAuthV1(act: Activity, maintenance: Auth.AuthMaintenanceInfo, listener: OnDismissListener) {
        // A null action falls back to DONE.
        actionV1 = maintenance.action ?: DONE

        this.url = maintenance.url

        var builder = AuthMaintenancePopupDialog.Builder(act)
        builder.setTitle(maintenance.title)

        // The plain message is set first. For BLACKLIST dialogs it is replaced by the HTML
        // message, but only when that is non-blank.
        builder.setMessage(maintenance.message)
        builder.setTimer(maintenance.remainingTime)
        if (dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            builder.setDialogType(dialogType)
            val html = htmlMessage
            if (html != null && !html.isBlank()) {
                builder.setMessage(html)
            }
        }

        // When both customer fields are set, the sub button switches to OPEN_URL with the customer
        // link. The main button's empty handler keeps the info's own action and url.
        if (!maintenance.customerButton.isBlank() && !maintenance.customerLink.isBlank()) {
            builder.setSubButton(maintenance.customerButton, View.OnClickListener { actionV1 = OPEN_URL; url = maintenance.customerLink })
            builder.setMainButton(maintenance.button, View.OnClickListener { })
        } else if (maintenance.exButtons?.isEmpty() == false) {
            val buttons = maintenance.exButtons

            if (buttons != null && !buttons.isEmpty()) {
                if (buttons[0].action === DONE) {
                    // x 닫기 버튼
                    builder.setCloseButton(buttons[0].button, View.OnClickListener {
                        // Each button's listener copies its own action and url into the shared
                        // fields, and a null action counts as DONE.
                        actionV1 = buttons[0].action ?: DONE
                        url = buttons[0].url
                    })

                } else if (buttons.size == 2) {
                    builder.setSubButton(buttons[0].button, View.OnClickListener {
                        actionV1 = buttons[0].action ?: DONE
                        url = buttons[0].url
                    })

                } else if (buttons.size == 1) {
                    builder.setMainButton(buttons[0].button, View.OnClickListener {
                        actionV1 = buttons[0].action ?: DONE
                        url = buttons[0].url
                    })
                }

                if (buttons.size >= 2) {
                    if (buttons.size == 3) {
                        builder.setSubButton(buttons[1].button, View.OnClickListener {
                            actionV1 = buttons[1].action ?: DONE
                            url = buttons[1].url
                        })
                    } else {
                        builder.setMainButton(buttons[1].button, View.OnClickListener {
                            actionV1 = buttons[1].action ?: DONE
                            url = buttons[1].url
                        })
                    }
                }

                if (buttons.size == 3) {
                    builder.setMainButton(buttons[2].button, View.OnClickListener {
                        actionV1 = buttons[2].action ?: DONE
                        url = buttons[2].url
                    })
                }
            }

        } else {
            // Without extra buttons, a DONE action gets the close button and any other action gets
            // the main button. The empty handlers leave actionV1 and url as set from the info.
            if (maintenance.action == DONE) {
                // x 닫기 버튼
                builder.setCloseButton(maintenance.button, View.OnClickListener { })
            } else {
                builder.setMainButton(maintenance.button, View.OnClickListener { })
            }
        }

        // On cancel, curAction becomes the highest-valued action among EXIT and every extra
        // button's action. actionV1 is raised to it but never lowered. Android follows a cancel
        // with a dismiss, so the raised value is the one dispatched.
        builder.setCancelListener(DialogInterface.OnCancelListener {
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")
            var curAction = AuthMaintenanceActionType.EXIT

            val exButtons = maintenance.exButtons
            if(exButtons != null) {
                for (button: Auth.AuthMaintenanceExtraButton in exButtons) {
                    val buttonAction = button.action
                    // Example: if an extra button has a larger value than EXIT, curAction becomes
                    // that button's action. If actionV1 is already at least that value, actionV1
                    // stays unchanged.
                    if (buttonAction != null && curAction.value < buttonAction.value) {
                        curAction = buttonAction
                    }
                }
            }

            if (actionV1.value < curAction.value) {
                actionV1 = curAction
            }
        })

        builder.setDissmissListener(DialogInterface.OnDismissListener {
            LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")
            // An expired timer overrides whatever button was clicked with TIMEOVER.
            if (builder.timer == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                actionV1 = AuthMaintenanceActionType.TIMEOVER
            }
            executeButtonAction(act, actionV1, url, listener)
        })

        // The dialog is only created here, and nothing is shown until show() posts it.
        maintenanceDialog = builder.create()
    }

    private fun setMaintenanceDialogAuthV4(act: Activity, maintenance: com.galvivo.AuthV4.AuthV4MaintenanceInfo, listener: OnDismissListener) {
        actionV4 = maintenance.action

        this.url = maintenance.url

        var builder = AuthMaintenancePopupDialog.Builder(act)

        // Example: with start "S", end "E" and message "M", the text becomes "S - E\n\nM". If
        // either date is blank, it is just "M".
        var message = StringBuffer()

        if (!maintenance.startDate.isBlank() && !maintenance.endDate.isBlank()) {
            message.append(maintenance.startDate).append(" - ").append(maintenance.endDate).append("\n\n")
        }

        message.append(maintenance.message)


        builder.setTitle(maintenance.title)
        builder.setMessage(message.toString())
        builder.setTimer(maintenance.remainingTime)
        if (dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST) {
            builder.setDialogType(dialogType)
            val html = htmlMessage
            if (html != null && !html.isBlank()) {
                // For BLACKLIST dialogs, the HTML replaces the whole composed text, including the
                // date range.
                builder.setMessage(html)
            }
        }

        // Same slot layout as the v1 builder. Here the actions are stored without a null fallback.
        if (!maintenance.customerButton.isBlank() && !maintenance.customerLink.isBlank()) {
            builder.setSubButton(maintenance.customerButton, View.OnClickListener { actionV4 = com.galvivo.AuthV4.AuthV4MaintenanceActionType.OPEN_URL; url = maintenance.customerLink })
            builder.setMainButton(maintenance.button, View.OnClickListener { })
        } else if (maintenance.exButtons?.isEmpty() == false) {
            val buttons = maintenance.exButtons


            if (buttons != null && !buttons.isEmpty()) {
                if (buttons[0].action === com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE) {
                    // x 닫기 버튼
                    builder.setCloseButton(buttons[0].button, View.OnClickListener {
                        actionV4 = buttons[0].action
                        url = buttons[0].url
                    })

                } else if (buttons.size == 2) {
                    builder.setSubButton(buttons[0].button, View.OnClickListener {
                        actionV4 = buttons[0].action
                        url = buttons[0].url
                    })

                } else if (buttons.size == 1) {
                    builder.setMainButton(buttons[0].button, View.OnClickListener {
                        actionV4 = buttons[0].action
                        url = buttons[0].url
                    })
                }

                if (buttons.size >= 2) {
                    if (buttons.size == 3) {
                        builder.setSubButton(buttons[1].button, View.OnClickListener {
                            actionV4 = buttons[1].action
                            url = buttons[1].url
                        })
                    } else {
                        builder.setMainButton(buttons[1].button, View.OnClickListener {
                            actionV4 = buttons[1].action
                            url = buttons[1].url
                        })
                    }
                }

                if (buttons.size == 3) {
                    builder.setMainButton(buttons[2].button, View.OnClickListener {
                        actionV4 = buttons[2].action
                        url = buttons[2].url
                    })
                }
            }

        } else {
            if (maintenance.action == com.galvivo.AuthV4.AuthV4MaintenanceActionType.DONE) {
                // x 닫기 버튼
                builder.setCloseButton(maintenance.button, View.OnClickListener { })
            } else {
                builder.setMainButton(maintenance.button, View.OnClickListener { })
            }
        }

        // Same ranking as the v1 cancel listener, using the v4 action values.
        builder.setCancelListener(DialogInterface.OnCancelListener {
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")
            var curAction = com.galvivo.AuthV4.AuthV4MaintenanceActionType.EXIT

            val exButtons = maintenance.exButtons
            if(exButtons != null) {
                for (button : com.galvivo.AuthV4.AuthV4MaintenanceExtraButton in exButtons) {
                    if (curAction.value < button.action.value) {
                        curAction = button.action
                    }
                }
            }

            if (actionV4.value < curAction.value) {
                actionV4 = curAction
            }
        })

        builder.setDissmissListener(DialogInterface.OnDismissListener {
            LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")
            if (builder.timer == AuthMaintenancePopupDialog.REMAINING_TIME_OVER) {
                actionV4 = com.galvivo.AuthV4.AuthV4MaintenanceActionType.TIMEOVER
            }
            // Routed through the v4 overload, which converts the action to its v1 counterpart
            // before dispatch.
            executeButtonAction(act, actionV4, url, listener)
        })

        maintenanceDialog = builder.create()

    }

    fun dismiss() {
        // The isInitialized check keeps this call from throwing if the dialog was never assigned.
        if (this::maintenanceDialog.isInitialized) {
            maintenanceDialog.dismiss()
        }
    }

    fun show() {
        // Posting to the main looper lets show() be called from any thread. The dialog appears
        // later on the main thread, not when this method returns.
        val handler = Handler(Looper.getMainLooper())
        handler.post(object: Runnable {
            override fun run() {
                maintenanceDialog.show()
            }
        })
    }

    /**
     * Extends DialogInterface.OnDismissListener, so DONE uses the plain onDismiss while every
     * other action arrives through onDismissWithButtonAction. The action always arrives as the v1
     * type, even for v4 dialogs.
     */
    interface OnDismissListener : DialogInterface.OnDismissListener {
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: AuthMaintenanceActionType)
    }
}
