/*
 * Full-screen translucent dialog that lets the user share an invite message and link through
 * installed messaging apps, SMS or the clipboard. On create it queues share targets from the
 * installed packages plus URL and SMS. It then inflates one PromotionUAShareButton per target and
 * spreads them over up to three rows, depending on phone or tablet and orientation. A click routes
 * by the button's SnsType to an ACTION_SEND chooser, an SMS intent, the Facebook ShareDialog or a
 * clipboard copy, and every shared link carries an "st" query parameter holding the type's
 * identifier. Dismissing notifies the listener and finishes the host activity.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import java.util.PriorityQueue
import java.util.Queue
import lib.util.startForResult

/**
 * The listener may be null; it gets a failure result at construction when both message and link
 * are empty, and a result on every dismiss.
 */
class PromotionUAShareDialog(val activity: Activity, val inviteMessage: String, val inviteLink: String, listener: Promotion.PromotionShareListener?) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen), View.OnClickListener {

    companion object {
        private val REQUEST_CODE_SEND_TEXT = 1626
        private val REQUEST_CODE_SEND_SMS = 1627
    }

    /**
     * Each constant pairs a package name (or a plain tag for DEFAULT, SMS and URL) with the
     * identifier sent as the st parameter. Declaration order also fixes button order, because the
     * PriorityQueue compares enums by ordinal.
     */
    enum class SnsType private constructor(val value: Pair<String, Int>) {
        DEFAULT(Pair("DEFAULT", 10)),
        SMS(Pair("SMS", 13)),
        URL(Pair("URL", 14)),
        KAKAO(Pair("com.kakao.talk", 20)),
        LINE(Pair("jp.naver.line.android", 21)),
        WHATSAPP(Pair("com.whatsapp", 22)),
        FACEBOOK(Pair("com.facebook.katana", 23)),
        MESSENGER(Pair("com.facebook.orca", 24)),
        WECHAT(Pair("com.tencent.mm", 25));

        val `package`: String
            get() = value.first

        val identifier: Int
            get() = value.second

        companion object {
            /**
             * Linear search by package name; an unknown or empty string falls back to URL instead
             * of failing.
             */
            fun getEnum(value: String): SnsType {
                for (type in SnsType.values()) {
                    if (value == type.`package`) {
                        return type
                    }
                }

                return URL
            }
        }
    }

    internal var isShowing = false
    /**
     * Filled in init and drained by remove() while the buttons are built, so it is empty once
     * onCreate has finished.
     */
    internal var snsTypeQueue : Queue<SnsType>? = null
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val lpWindow = window?.attributes
        lpWindow?.dimAmount = 0.80f
        window?.attributes = lpWindow

        // Only reports INVALID_PARAM to the listener; construction goes on and the dialog can
        // still be shown.
        if (inviteMessage.isEmpty() && inviteLink.isEmpty()) {
            listener?.onPromotionShare(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PromotionShareFailed))
        }

        // Runs on every dismissal, including the close button, whose dismiss() also finishes the
        // activity.
        setOnDismissListener { dialog ->
            isShowing = false
            listener?.onPromotionShare(ResultAPI())
        }
    }


    private fun copyClipBoard() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Message and link are copied as one plain-text clip, with the link tagged as URL, so it
        // ends in st=14.
        val shareString = getInviteString(SnsType.URL)
        clipboard.setPrimaryClip(ClipData.newPlainText("label", shareString))
        Toast.makeText(activity, Resource.getString("hive_promotion_share_clipboard"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Each type's package is probed with getLaunchIntentForPackage; a null intent or any exception
     * skips that type. URL and SMS are always added afterwards. Removal follows ordinal order, so
     * with LINE and KAKAO installed the queue yields SMS, URL, KAKAO, LINE, for a size of 4.
     */
    private fun getInstallSNSAppList() : Queue<SnsType> {
        val snsTypeQueue = PriorityQueue<SnsType>()

        val packageManager = activity.packageManager
        for (snsType in SnsType.values()){
            try {
                packageManager.getLaunchIntentForPackage(snsType.`package`) ?: continue
                snsTypeQueue.add(snsType)
            }
            catch (e : Exception){}

        }
        snsTypeQueue.add(SnsType.URL)
        snsTypeQueue.add(SnsType.SMS)
        return snsTypeQueue
    }

    private fun getInviteLinkAppendIdentifier(snsType: SnsType): String {

        // Existing query parameters on inviteLink are kept and st is appended: a link ending in
        // ?a=1 shared to KAKAO ends in ?a=1&st=20.
        val builder = Uri.parse(inviteLink).buildUpon()
        builder.appendQueryParameter("st", snsType.identifier.toString())

        return builder.build().toString()
    }

    private fun getInviteString(snsType: SnsType): String {

        val stringBuilder = StringBuilder()
        // An empty message yields only the link, with no leading newline.
        if (inviteMessage.isNotEmpty()) {
            stringBuilder.append(inviteMessage).append("\n")
        }

        stringBuilder.append(getInviteLinkAppendIdentifier(snsType))
        return stringBuilder.toString()
    }

    private fun init(){

        snsTypeQueue = getInstallSNSAppList()
        // The size is captured before the loop because each iteration removes one element from the
        // queue.
        val snSTypeQueueSize = snsTypeQueue?.size ?: 0
        // getIdentifier returns 0 when the bool is missing, and getBoolean(0) throws, so both
        // resources must exist in the host package.
        val isTablet = activity.resources.getBoolean(activity.resources.getIdentifier("com_galvivo_sdk_is_tablet", "bool", activity.packageName))
        val isPortrait = activity.resources.getBoolean(activity.resources.getIdentifier("com_galvivo_sdk_is_portrait", "bool", activity.packageName))

        setContentView(Resource.getLayoutId(activity, "promotion_ua_dialog"))

        val rootView =  findViewById<ConstraintLayout>(Resource.getViewId(activity,"promotion_ua_root"))


        findViewById<TextView>(Resource.getViewId(activity, "promotion_ua_share_textview_share")).text = Resource.getString("hive_promotion_share_title")

        val btnClose = findViewById<HiveAnimationButton>(Resource.getViewId(activity,"promotion_ua_share_btn_close_image"))
        btnClose.setOnClickedListener( object : HiveAnimationButton.OnClickedListener{
            override fun onClick() {
                dismiss()
            }
        })


        val bottomBodyRow1 = findViewById<LinearLayout>(Resource.getViewId(activity,"promotion_ua_share_bottom_body_row1"))
        // Rows are emptied first so that only buttons from the current queue are shown.
        bottomBodyRow1.removeAllViews()
        val bottomBodyRow2 = findViewById<LinearLayout>(Resource.getViewId(activity,"promotion_ua_share_bottom_body_row2"))
        bottomBodyRow2.removeAllViews()
        val bottomBodyRow3 = findViewById<LinearLayout>(Resource.getViewId(activity,"promotion_ua_share_bottom_body_row3"))
        bottomBodyRow3.removeAllViews()


        for (idx in 0 until snSTypeQueueSize) {
            val layoutId = activity.resources.getIdentifier("promotion_ua_dialog_btn", "layout", activity.packageName)
            val btnLayout = View.inflate(activity, layoutId, null) as FrameLayout
            val shareButton = btnLayout.findViewById<PromotionUAShareButton>(Resource.getViewId(activity,"promotion_ua_share_button"))
            // remove() hands out types in ordinal order, so button order follows the enum
            // declaration.
            snsTypeQueue?.remove()?.let {
                shareButton.buttonSNSType = it
            }

            // Clicks are forwarded to onClick below, which casts the view to
            // PromotionUAShareButton.
            shareButton.setTouchEffect {
                onClick(it)
            }


            // Buttons per row: 3 on phone portrait, 5 on phone landscape, 4 on tablet
            val sizeOfRow : Int = if(!isTablet) {
                if (isPortrait) {
                    // Portrait phone: idx 0-2 fill row 1, 3-5 row 2 and 6 onward row 3; rows 2 and
                    // 3 become visible only once they receive a button.
                    if (idx >= 6) {
                        bottomBodyRow3.addView(btnLayout)
                        bottomBodyRow3.visibility = View.VISIBLE
                    } else if (idx >= 3){
                        bottomBodyRow2.addView(btnLayout)
                        bottomBodyRow2.visibility = View.VISIBLE
                    } else if (idx < 3) {
                        bottomBodyRow1.addView(btnLayout)
                    }
                    3
                } else {
                    // Landscape phone uses two rows: idx 0-4, then 5 onward.
                    if (idx >= 5){
                        bottomBodyRow2.addView(btnLayout)
                        bottomBodyRow2.visibility = View.VISIBLE
                    }else if (idx < 5) {
                        bottomBodyRow1.addView(btnLayout)
                    }
                    5

                }
            } else{
                // Tablet: idx 0-3 in row 1, then 4 onward in row 2.
                if(idx >= 4){
                    bottomBodyRow2.addView(btnLayout)
                    bottomBodyRow2.visibility = View.VISIBLE
                } else if (idx < 4) {
                    bottomBodyRow1.addView(btnLayout)
                }
                4
            }


            // The inflated view has no params until addView gives it LinearLayout defaults, so
            // this cast must come after the row placement above.
            val layoutParams = btnLayout.layoutParams as LinearLayout.LayoutParams
            if (snSTypeQueueSize >= 3){
                // Every button except the first in its row gets the left gap. With 4 buttons on a
                // portrait phone, idx 1 and 2 get it, while idx 3 starts row 2 (3 % 3 == 0) and
                // does not.
                if ((idx % sizeOfRow) != 0){
                    val leftMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_left_margin", "dimen", activity.packageName)
                    // A missing dimen gives id 0, and the margin is then left unchanged.
                    if (leftMargin > 0) {
                        layoutParams.setMargins(activity.resources.getDimensionPixelSize(leftMargin), 0, 0, 0)
                    }
                }
            } else if (snSTypeQueueSize < 3){
                // With fewer than three buttons all sit in row 1, so only the odd index, the
                // second button, gets the two-button gap.
                if((idx % 2) !=0 ) {
                    val leftMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_2btn_left_margin", "dimen", activity.packageName)
                    if (leftMargin > 0) {
                        layoutParams.setMargins(activity.resources.getDimensionPixelSize(leftMargin), 0, 0, 0)
                    }
                }
            }

        }

        val constraintLayoutParams = rootView.layoutParams as ConstraintLayout.LayoutParams
        val topMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_btn_area_top_margin", "dimen", activity.packageName)
        var topMarginSize = 0
        if (topMargin > 0) {
            topMarginSize = activity.resources.getDimensionPixelSize(topMargin)
        }

        // The button count picks the popup width. Phones with 5 or more use the 5-button width,
        // while tablets with 4 or more and phones with exactly 4 use the 4-button width. With 3
        // buttons, or when the dimen is missing, the layout's own width stays. The row margins are
        // skipped entirely if the 3-button area dimen is missing.
        if(snSTypeQueueSize >= 3){
            val leftMargin = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_3btn_area_left_margin", "dimen", activity.packageName)
            if (leftMargin > 0) {
                setBottomBodyMargin(topMarginSize, activity.resources.getDimensionPixelSize(leftMargin))
            }

            if(snSTypeQueueSize >=5 && !isTablet){

                val width = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_popup_5btn_width", "dimen", activity.packageName)
                if (width > 0) {
                    constraintLayoutParams.width = activity.resources.getDimensionPixelSize(width)
                }


            } else if (snSTypeQueueSize >=4){

                val width = activity.resources.getIdentifier("com_galvivo_sdk_ua_share_popup_4btn_width", "dimen", activity.packageName)
                if (width > 0) {
                    constraintLayoutParams.width = activity.resources.getDimensionPixelSize(width)
                }
            }

        }

    }

    /**
     * Gives all three rows the same left margin and only rows 2 and 3 the top margin; row 1 gets a
     * top margin of 0.
     */
    private fun setBottomBodyMargin(targetTopMarginSize: Int, targetLeftMarginSize : Int){
        var number = 1

        while(number <= 3){

            val bottomBodyRow = findViewById<LinearLayout>(Resource.getViewId(activity,"promotion_ua_share_bottom_body_row$number"))
            val layoutParams = bottomBodyRow.layoutParams as LinearLayout.LayoutParams
            layoutParams.setMargins(targetLeftMarginSize, if(number == 1) 0 else targetTopMarginSize, 0, 0)
            number++
        }
    }

    private fun sendSms() {
        // An sms: URI with no number leaves the recipient to the user; the body's link ends in
        // st=13.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("sms:")
        intent.putExtra("sms_body", getInviteString(SnsType.SMS))

        // Started from HiveActivity.recentActivity, not from the dialog's activity field.
        val activity = HiveActivity.recentActivity
        activity.startForResult(intent, REQUEST_CODE_SEND_SMS)
    }

    private fun sendText(snsType: SnsType) {

        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, getInviteString(snsType))
        intent.type = "text/plain"

        val packageName = snsType.`package`

        // setPackage limits the chooser to that app's targets; without it, every text/plain
        // handler would be offered.
        if (packageName.isNotEmpty()) {
            intent.setPackage(packageName)
        }

        val title = Resource.getString("hive_promotion_share_selectapp")

        val activity = HiveActivity.recentActivity
        activity.startForResult(Intent.createChooser(intent, title), REQUEST_CODE_SEND_TEXT)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {

        when(requestCode) {
            REQUEST_CODE_SEND_SMS -> {

            }

        }
    }


    private fun shareFacebook() {

        // If the Facebook SDK cannot show link content, the click does nothing.
        if(ShareDialog.canShow(ShareLinkContent::class.java)) {

            val shareDialog = ShareDialog(activity)
            // The whole invite message is passed as the hashtag; otherwise only the link, tagged
            // st=23, is shared.
            val hashTag = ShareHashtag.Builder().setHashtag(inviteMessage).build()
            val content = ShareLinkContent.Builder()
                    .setShareHashtag(hashTag)
                    .setContentUrl(Uri.parse(getInviteLinkAppendIdentifier(SnsType.FACEBOOK)))
                    .build()
            shareDialog.show(content)
        }
    }

    override fun dismiss() {
        // Finishing the host activity after dismissal ties that activity's lifetime to this
        // dialog.
        super.dismiss()
        activity.finish()
    }

    override fun onClick(v: View) {
        val shareButton = v as PromotionUAShareButton
        // DEFAULT is the only type that reaches the empty else branch.
        when(shareButton.buttonSNSType) {
            SnsType.KAKAO, SnsType.LINE   -> sendText(shareButton.buttonSNSType)
            SnsType.WHATSAPP, SnsType.MESSENGER -> sendText(shareButton.buttonSNSType)
            SnsType.FACEBOOK              -> shareFacebook()
            SnsType.WECHAT                -> sendText(shareButton.buttonSNSType)
            SnsType.URL                   -> copyClipBoard()
            SnsType.SMS                   -> sendSms()
            else                                -> {
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Buttons are built here rather than in the constructor, so the installed-app check runs
        // when the dialog is first created for display.
        init()
    }


}
