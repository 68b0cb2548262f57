package com.galvivo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View

/**
 * Base of the SDK's native popups. A Builder collects the texts and listeners in
 * HivePopupDialogParams; its create() builds the subclass, which loads its layout first and then
 * wires the buttons.
 */
abstract class HivePopupDialog(params: HivePopupDialogParams) : Dialog(params.context) {

    abstract fun hivePopupDialogLoadLayout(params: HivePopupDialogParams)

    abstract fun hivePopupDialogButtonSetting(params: HivePopupDialogParams)

    class HivePopupDialogParams(val context: Context) {
        var title: CharSequence? = null
        var message: CharSequence? = null
        var subButtonText: CharSequence? = null
        var subButtonListener: View.OnClickListener? = null
        var mainButtonText: CharSequence? = null
        var mainButtonListener: View.OnClickListener? = null
        var closeButtonText: CharSequence? = null
        var closeButtonListener: View.OnClickListener? = null
        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null
        var dialogType = NativeDialogType.DEFAULT
        var remainingTime = 0
        var dialogCloseTime = 0L

        enum class NativeDialogType { DEFAULT, PROMOTION_REVIEW, BLACKLIST }
    }

    abstract class Builder(context: Context) {
        val hivePopupDialogParams = HivePopupDialogParams(context)

        abstract fun create(): HivePopupDialog

        fun setTitle(title: CharSequence?): Builder {
            hivePopupDialogParams.title = title
            return this
        }

        fun setMessage(message: CharSequence?): Builder {
            hivePopupDialogParams.message = message
            return this
        }

        fun setSubButton(text: CharSequence?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.subButtonText = text
            hivePopupDialogParams.subButtonListener = listener
            return this
        }

        fun setMainButton(text: CharSequence?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.mainButtonText = text
            hivePopupDialogParams.mainButtonListener = listener
            return this
        }

        fun setCloseButton(text: CharSequence?, listener: View.OnClickListener?): Builder {
            hivePopupDialogParams.closeButtonText = text
            hivePopupDialogParams.closeButtonListener = listener
            return this
        }

        fun setDialogType(dialogType: HivePopupDialogParams.NativeDialogType): Builder {
            hivePopupDialogParams.dialogType = dialogType
            return this
        }
    }
}
