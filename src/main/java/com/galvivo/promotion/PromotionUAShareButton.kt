/*
 * Image button that shows the icon for one share target. Setting buttonSNSType stores the SnsType
 * and swaps the drawable at once, looking the icon up by name through Resource and
 * AppCompatResources. PromotionUAShareDialog inflates these buttons, gives each a type, and reads
 * buttonSNSType back in its click handler to choose the share action.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageButton
import com.galvivo.ui.Resource

class PromotionUAShareButton : AppCompatImageButton {

    /**
     * Backing value for buttonSNSType; until the setter runs it reads as URL, but no matching icon
     * has been set yet.
     */
    internal var type = PromotionUAShareDialog.SnsType.URL
    internal var context: Context

    constructor(context: Context) : super(context) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.context = context
    }

    /**
     * Each type maps to a fixed drawable name. DEFAULT falls to -1, and any id that is not
     * positive returns null, so the image is cleared rather than an exception being thrown.
     */
    private fun getSNSDrawable(type: PromotionUAShareDialog.SnsType): Drawable? {

        val resourceId = when (type) {
            PromotionUAShareDialog.SnsType.SMS      -> Resource.getDrawableId(context,"promotion_ua_share_btn_sms")
            PromotionUAShareDialog.SnsType.URL      -> Resource.getDrawableId(context,"promotion_ua_share_btn_url")
            PromotionUAShareDialog.SnsType.KAKAO    -> Resource.getDrawableId(context,"promotion_ua_share_btn_kakao")
            PromotionUAShareDialog.SnsType.LINE     -> Resource.getDrawableId(context,"promotion_ua_share_btn_line")
            PromotionUAShareDialog.SnsType.WHATSAPP -> Resource.getDrawableId(context,"promotion_ua_share_btn_whatsapp")
            PromotionUAShareDialog.SnsType.FACEBOOK -> Resource.getDrawableId(context,"promotion_ua_share_btn_facebook")
            PromotionUAShareDialog.SnsType.MESSENGER-> Resource.getDrawableId(context,"promotion_ua_share_btn_messenger")
            PromotionUAShareDialog.SnsType.WECHAT   -> Resource.getDrawableId(context,"promotion_ua_share_btn_wechat")
            else                                            -> -1
        }

        return if (resourceId > 0) AppCompatResources.getDrawable(context, resourceId) else null
    }

    var buttonSNSType: PromotionUAShareDialog.SnsType
        get() = type
        set(type) {
            this.type = type

            // The icon is resolved on every assignment, so setting the same type twice looks the
            // resource up again.
            setImageDrawable(getSNSDrawable(type))
        }
}
