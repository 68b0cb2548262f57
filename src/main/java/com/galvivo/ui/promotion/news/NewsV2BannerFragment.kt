/*
 * Shows one menu's banners as a vertical list and sends a tapped banner either to the scheme
 * handler or to a new view in the hosting activity. onCreateView inflates the layout and builds
 * the adapter over bannerList. It also installs a click listener that first reports the banner to
 * NewsV2Activity.buttonClickedListener and then uses the link's URI scheme to choose the path.
 * Back presses, delivered through the base class callback, finish the activity.
 */
package com.galvivo.ui.promotion.news

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.ui.R
import com.galvivo.ui.Scheme

class NewsV2BannerFragment() : NewsV2Fragment() {
    private lateinit var menu: Navigation.Menu
    private var bannerList: ArrayList<BannerList.Banner>? = null

    /**
     * Used to pass in the menu and banners; an instance made through the no-argument primary
     * constructor leaves menu uninitialized and bannerList null, and the adapter then reports zero
     * rows.
     */
    constructor(menu: Navigation.Menu, bannerList: ArrayList<BannerList.Banner>?) : this() {
        this.menu = menu
        this.bannerList = bannerList
    }

    override fun onBackPressed() {
        activity?.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no attached activity there is no context for the adapter, so the default Fragment
        // view is returned instead.
        val mContext: Context = activity ?: return super.onCreateView(
            inflater,
            container,
            savedInstanceState
        )

        val rootView = inflater.inflate(
            R.layout.news_banner_fragment,
            container,
            false
        ) as ViewGroup
        val recyclerView =
            rootView.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
        val layoutManager = LinearLayoutManager(mContext)
        recyclerView.layoutManager = layoutManager
        val adapter =
            NewsV2BannerRecyclerViewAdapter(mContext, bannerList)

        // 클릭된 아이템리스트의 인덱스를 가져옵니다.
        adapter.setOnItemClickListener(object : NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                bannerList?.let {
                    // Only ItemHolder rows register clicks, so the footer position, which equals
                    // the list size, never reaches this lookup.
                    val banner = it[position]
                    NewsV2Activity.buttonClickedListener?.onBanner(banner)
                    val uri = Uri.parse(banner.link)
                    // Links whose scheme is "interwork" or "intent" go to the activity's scheme
                    // handler; any other link, such as an https page, is opened by the activity
                    // through addView with the banner's viewType.
                    if (uri.scheme == "interwork" || uri.scheme == "intent") {
                        val scheme = Scheme(banner.link)
                        NewsV2Activity.schemeEventFunc(scheme)
                    } else {
                        (mContext as NewsV2Activity).addView(banner.viewType, banner.link)
                    }
                }
            }
        })

        recyclerView.adapter = adapter
        return rootView
    }
}
