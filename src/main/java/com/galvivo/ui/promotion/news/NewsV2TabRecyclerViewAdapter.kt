package com.galvivo.ui.promotion.news

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One tab per menu, showing its title. The selected tab starts at selectedIndex and follows the
 * clicks; each click is handed to the item click listener with the tab's position.
 */
class NewsV2TabRecyclerViewAdapter(
    private val mContext: Context,
    val mItemList: ArrayList<Navigation.Menu>,
    private var selectedIndex: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var itemClickListener: OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val tab = TextView(mContext).apply {
            gravity = Gravity.CENTER
            val padding = (12 * mContext.resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
        }
        return TabHolder(tab)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).apply {
            text = mItemList[position].title
            isSelected = position == selectedIndex
        }
    }

    override fun getItemCount(): Int = mItemList.size

    inner class TabHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener { v ->
                val pos = absoluteAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
                selectedIndex = pos
                notifyDataSetChanged()
                itemClickListener?.onItemClick(v, pos)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(v: View, position: Int)
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }
}
