/*
 * Builds a promotion popup on top of HivePopupDialog. The Builder's create constructs the dialog,
 * loads a layout chosen by dialog type, and then binds the title, message and buttons from the
 * same params. The layout must be loaded first, because button setting looks up views that exist
 * only after setContentView. Every button click is posted to the main looper, runs the matching
 * listener from params, and then dismisses the dialog, so any button closes the popup. A button
 * with empty text is hidden, and the spacer between buttons is shown only when both buttons have
 * text.
 */
package com.galvivo.promotion

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton

/**
 * 팝업 객체.
 *
 * HivePopupDialog 를 상속해 레이아웃 로드와 버튼 셋팅을 재정의
 */
class PromotionPopupDialog(params:HivePopupDialog.HivePopupDialogParams) : HivePopupDialog(params)
{
    /**
     * This assumes hivePopupDialogLoadLayout has already set the content view. If a looked-up view
     * is missing from the loaded layout, the cast to TextView throws.
     */
    override fun hivePopupDialogButtonSetting(params:HivePopupDialogParams)
    {
        val titleText = findViewById(Resource.getViewId(params.context, "hive_default_popup_dialog_title")) as TextView
        val messageText = findViewById(Resource.getViewId(params.context, "hive_default_popup_dialog_message")) as TextView
        val subButton = findViewById(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button")) as TextView
        val mainButton = findViewById(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button")) as TextView
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        when
        {
            // TextUtils.isEmpty treats both null and "" as empty, so a missing title hides the
            // view instead of showing blank text.
            TextUtils.isEmpty(params.title) -> titleText.visibility = View.GONE
            else -> titleText.text = params.title
        }
        when
        {
            TextUtils.isEmpty(params.message) -> messageText.visibility = View.GONE
            else -> messageText.text = params.message
        }
        when
        {
            // Empty text leaves the layout's default label in place, because the matching button
            // was already hidden during layout loading.
            !TextUtils.isEmpty(params.subButtonText) -> subButton.text = params.subButtonText
        }
        when
        {
            !TextUtils.isEmpty(params.mainButtonText) -> mainButton.text = params.mainButtonText
        }
        // One listener is shared by all three buttons. It matches the clicked view's id in order
        // and runs only the first matching params listener. The dialog is dismissed afterwards
        // even when that listener is null.
        val clickListener = (object : View.OnClickListener{
            override fun onClick(view:View)
            {
                // The listener and the dismiss run later on the main thread, so the click
                // callbacks never run on the caller's thread.
                Handler(Looper.getMainLooper()).post( object : Runnable{
                    override fun run()
                    {
                        when
                        {
                            (subButton != null && view.id == subButton.id) -> params.subButtonListener?.onClick(view)
                            (mainButton != null && view.id == mainButton.id) -> params.mainButtonListener?.onClick(view)
                            (closeButton != null && view.id == closeButton.id) -> params.closeButtonListener?.onClick(view)
                        }
                        // This runs after the button listener, so a dismiss listener always sees
                        // the button callback already finished.
                        this@PromotionPopupDialog.dismiss()
                    }
                })
            }
        })

        subButton.setTouchEffect {
            clickListener.onClick(it)
        }

        mainButton.setTouchEffect {
            clickListener.onClick(it)
        }

        // HiveAnimationButton's callback receives no view, so closeButton is passed explicitly to
        // let the id check select the close listener.
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener{
            override fun onClick()
            {
                clickListener.onClick(closeButton)
            }
        })

        // These listeners are registered only when params provide them. A later
        // setOnCancelListener or setOnDismissListener call on the dialog replaces them.
        params.cancelListener?.run { this@PromotionPopupDialog.setOnCancelListener(this) }
        params.dismissListener?.run { this@PromotionPopupDialog.setOnDismissListener(this) }
    }

    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams)
    {
        // Only PROMOTION_REVIEW switches to the review layout. Both layouts therefore need every
        // view id looked up here and in button setting.
        var popupLayoutName = "hive_default_popup"

        when(params.dialogType)
        {
            HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW ->
            {
                popupLayoutName = "hive_promotion_review_popup"
            }
            else -> {}
        }
        setContentView(Resource.getLayoutId(params.context, popupLayoutName))

        when
        {
            // The button is hidden through the popup_button_* id, which is a different id from the
            // one bound to text in hivePopupDialogButtonSetting.
            TextUtils.isEmpty(params.subButtonText) -> {
                val subBtn = findViewById(Resource.getViewId(params.context, "popup_button_sub_button")) as View
                subBtn.visibility = View.GONE
            }
        }
        when
        {
            TextUtils.isEmpty(params.mainButtonText) -> {
                val mainBtn = findViewById(Resource.getViewId(params.context, "popup_button_main_button")) as View
                mainBtn.visibility = View.GONE


            }
        }

        when
        {
            (!TextUtils.isEmpty(params.subButtonText) && !TextUtils.isEmpty(params.mainButtonText)) -> {
                // The spacer is only ever made visible here. Otherwise it keeps whatever
                // visibility the layout gives it.
                findViewById<View>(Resource.getViewId(params.context, "popup_button_space")).visibility = View.VISIBLE
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    class Builder(context:Context) : HivePopupDialog.Builder(context)
    {
        /**
         * The order matters: the layout is loaded before button setting, which finds its views in
         * that content.
         */
        override fun create(): PromotionPopupDialog
        {
            val dialog = PromotionPopupDialog(this.hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(this.hivePopupDialogParams)          // 기본 팝업 레이아웃 로드
            dialog.hivePopupDialogButtonSetting(this.hivePopupDialogParams)       // 기본 팝업 버튼 셋팅
            return dialog
        }
    }
}
