/*
 * Binds banners to a RecyclerView and adds one footer row after the last banner, showing only
 * banners whose pid is already in NewsV2Activity.downloadBannerList. Banners not yet downloaded
 * are collapsed to height 0, and their positions are collected in notDownloadIndex; while that
 * list is non-empty, the footer with its refresh button is visible. Pressing the button loads
 * those images into the disk cache, adds each pid to downloadBannerList as its load completes,
 * clears the collected positions and rebinds every row. Item taps darken the image briefly and
 * then pass the adapter position to itemClickListener.
 */
package com.galvivo.ui.promotion.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.Logger
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener

class NewsV2BannerRecyclerViewAdapter(
    private val mContext: Context,
    val mItemList: ArrayList<BannerList.Banner>?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Taken from the parent in onCreateViewHolder and used to scale each banner's height to its
     * image's aspect ratio; it stays 0 until the first holder is created.
     */
    var parentWidth: Int = 0
    /**
     * View type codes: every banner row is TYPE_ITEM and the single trailing row is TYPE_FOOTER.
     */
    private var TYPE_ITEM = 0
    private val TYPE_FOOTER = 1

    public var itemClickListener: OnItemClickListener? = null
    /**
     * Positions bound while their banner was missing from downloadBannerList; item binding fills
     * it, and the footer reads it both to set its own visibility and to pick the images its
     * refresh button fetches.
     */
    private var notDownloadIndex = arrayListOf<Int>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // This is the parent's width when the holder is created; before the RecyclerView is laid
        // out it is 0.
        parentWidth = parent.width
        return if (viewType == TYPE_ITEM) {
            val itemView: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.promotion_news_banner_item, parent, false)
            ItemHolder(itemView)
        } else {
            val itemView: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.promotion_news_banner_footer_item, parent, false)
            FooterHolder(itemView)
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (mItemList == null)
            return TYPE_ITEM
        // With 3 banners, positions 0 to 2 are items and position 3, equal to size, is the footer,
        // matching getItemCount's size + 1.
        return if (position == mItemList.size)
            TYPE_FOOTER
        else
            TYPE_ITEM
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is ItemHolder) {
            val size = Util.getScreenSize(mContext)
            val layoutParams: MarginLayoutParams =
                holder.layout.layoutParams as MarginLayoutParams
            // Only the first banner gets a top margin: the Util.getFloat value times the screen
            // height, e.g. 0.02 × 2000 px = 40 px. Every other row is reset to 0, because holders
            // are reused across positions.
            if (position == 0) {
                val marginTop = Util.getFloat(
                    mContext,
                    "promotion_news_banner_item_marginTop_percent"
                )
                layoutParams.setMargins(0, (size.y * marginTop).toInt(), 0, 0)
            } else {
                layoutParams.setMargins(0, 0, 0, 0)
            }

            if (mItemList == null)
                return

            // A banner whose pid is not yet in downloadBannerList is hidden by collapsing its
            // height to 0 and skipping image and gift binding; its position is kept for the
            // footer's refresh.
            if (!NewsV2Activity.downloadBannerList.contains(mItemList[position].pid)) {
                notDownloadIndex.add(position)
                layoutParams.height = 0
                return
            }
            holder.layout.visibility = View.VISIBLE

            if (!mItemList[position].image.isBlank()) {
                val options = DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build()
                // The final null argument means no progress listener is attached to this load.
                ImageLoader.getInstance().displayImage(
                    mItemList[position].image,
                    ImageViewAware(holder.itemImageView),
                    options,
                    object : ImageLoadingListener {
                        override fun onLoadingStarted(imageUri: String?, view: View?) {
                            Logger.d("Resource.displayImage() onLoadingStarted (imageUri: $imageUri)")
                        }

                        override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                            Logger.d("Resource.displayImage() onLoadingFailed (imageUri: $imageUri, type: ${failReason?.type}, cause: ${failReason?.cause})")
                        }

                        override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                            Logger.d("Resource.displayImage() onLoadingComplete (imageUri: $imageUri)")
                            // Row height follows the bitmap's aspect ratio at the parent width: a
                            // 600×300 image in a 1080 px parent gives 0.5 × 1080 = 540 px.
                            val imageRatio = (loadedImage?.height?: 0).toFloat() / (loadedImage?.width?: 0)
                            layoutParams.height = (imageRatio * parentWidth).toInt()
                        }

                        override fun onLoadingCancelled(imageUri: String?, view: View?) {
                            Logger.d("Resource.displayImage() onLoadingCancelled (imageUri: $imageUri)")
                        }
                    },
                    null)
            }

            // 선물상자 아이콘 표시
            NewsV2Activity.giftPidList?.let {
                // The gift icon shows only when the pid is in giftPidList and the navigation has a
                // non-blank icon URL; pids outside the list use INVISIBLE, so the icon still keeps
                // its layout space.
                if (it.contains(mItemList[position].pid)) {
                    NewsV2Activity.navigation?.let { navigation ->
                        if (!navigation.giftBoxIconUrl.isBlank()) {
                            holder.giftImageView.visibility = View.VISIBLE
                            Resource.displayImage(
                                navigation.giftBoxIconUrl,
                                holder.giftImageView
                            )
                        }
                    }
                } else {
                    holder.giftImageView.visibility = View.INVISIBLE
                }
            }
        } else if (holder is FooterHolder) {
            val size = Util.getScreenSize(mContext)
            val layoutParams: MarginLayoutParams =
                holder.layout.layoutParams as MarginLayoutParams
            // Footer height and bottom margin are both Util.getFloat values times the screen
            // height; the bottom margin uses the same key as the first item's top margin, so the
            // space above and below the list is equal.
            val footerHeight = Util.getFloat(
                mContext,
                "promotion_news_banner_footer_item_height_percent"
            )
            layoutParams.height = (size.y * footerHeight).toInt()
            val marginTop = Util.getFloat(
                mContext,
                "promotion_news_banner_item_marginTop_percent"
            )
            layoutParams.setMargins(0, 0, 0, (size.y * marginTop).toInt())

            var bannerCount = 0
            for (item in NewsV2Activity.bannerLists) {
                bannerCount += item.value.bannerList.size
            }

            // 초기 화면 처리시 downloadBannerList 개수가 다 채워지기 전에 패턴이 보이는 현상을 위해 처리
            holder.layout.visibility = if (notDownloadIndex.isNotEmpty()) View.VISIBLE else View.INVISIBLE


            holder.refreshButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The button is darkened for 100 ms as press feedback, and then the reload
                    // runs on the main thread.
                    holder.refreshButton.setColorFilter(
                        Color.argb(102, 0, 0, 0),
                        PorterDuff.Mode.DARKEN
                    )
                    Handler(Looper.getMainLooper()).postDelayed({
                        holder.refreshButton.clearColorFilter()
                        // Images are stored only in the disk cache, not in memory, before the
                        // rebind that displays them.
                        var options = DisplayImageOptions.Builder()
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build()
                        // loadImage returns at once, so the clear and notifyDataSetChanged below
                        // run before these loads finish; pids added by completed loads take effect
                        // at the next bind.
                        for (index in notDownloadIndex) {
                            // The footer is bound only when mItemList is non-null, because
                            // getItemCount is 0 otherwise.
                            mItemList?: continue
                            ImageLoader.getInstance().loadImage(
                                mItemList[index].image,
                                options,
                                object : ImageLoadingListener {
                                    override fun onLoadingStarted(imageUri: String?, view: View?) {
                                        Logger.d("ImageLoader.loadImage onLoadingStarted (imageUri: $imageUri)")
                                    }

                                    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                                        Logger.d("ImageLoader.loadImage onLoadingFailed (imageUri: $imageUri, type: ${failReason?.type}, cause: ${failReason?.cause})")
                                    }

                                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                                        Logger.d("ImageLoader.loadImage onLoadingComplete (imageUri: $imageUri)")
                                        // Only a completed load marks the pid as downloaded; after
                                        // a failed or cancelled load the banner stays collapsed,
                                        // and its position is collected again the next time it is
                                        // bound.
                                        NewsV2Activity.downloadBannerList.add(mItemList[index].pid)
                                    }

                                    override fun onLoadingCancelled(imageUri: String?, view: View?) {
                                        Logger.d("ImageLoader.loadImage onLoadingCancelled (imageUri: $imageUri)")
                                    }
                                }
                            )
                        }

                        // 다운로드 진행 되지 않은 이미지 리스트 리셋.
                        notDownloadIndex.clear()
                        // 이미지 다운로드 진행하며 패턴인 refreshButton을 보여주기 위해서
                        // 클릭 시 adapter 다시 로드
                        notifyDataSetChanged()
                    }, 100)
                }
            })
        }
    }

    override fun getItemCount(): Int {
        if (mItemList == null) { return 0 }
        // One extra row for the footer; a null list shows nothing, not even the footer.
        return mItemList.size + 1;
    }

    inner class ItemHolder : RecyclerView.ViewHolder {
        internal val layout: ConstraintLayout
        internal val itemImageView: AppCompatImageView
        internal val giftImageView: AppCompatImageView

        constructor(itemView: View) : super(itemView) {
            layout = itemView.findViewById(R.id.bannerItem_layout)
            itemImageView = itemView.findViewById(R.id.promotion_news_banner_item_imageView)
            giftImageView = itemView.findViewById(R.id.promotion_news_banner_item_gift_imageView)


            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The position is read at click time, not at bind time, so it stays correct
                    // after rows move; NO_POSITION means the holder is no longer bound to an
                    // adapter position.
                    val pos: Int = absoluteAdapterPosition

                    if (pos == RecyclerView.NO_POSITION) {
                        return
                    }

                    itemImageView.setColorFilter(
                        Color.argb(102, 0, 0, 0),
                        PorterDuff.Mode.DARKEN
                    )
                    // After 100 ms the darkening is cleared and the listener gets the position
                    // that was read before the delay.
                    Handler(Looper.getMainLooper()).postDelayed({
                        itemImageView.clearColorFilter()
                        if (itemClickListener != null) {
                            itemClickListener?.onItemClick(view, pos)
                        }
                    }, 100)
                }
            })
        }
    }

    inner class FooterHolder : RecyclerView.ViewHolder {
        internal val layout: ConstraintLayout
        internal val refreshButton: AppCompatImageView

        constructor(footer: View) : super(footer) {
            layout = footer.findViewById(R.id.footerItem_layout)
            refreshButton = footer.findViewById(R.id.refreshButton)
        }
    }

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    /**
     * Replaces any earlier listener; ItemHolder reads itemClickListener only when a click's delay
     * ends, so a listener set after binding still receives clicks.
     */
    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }
}
