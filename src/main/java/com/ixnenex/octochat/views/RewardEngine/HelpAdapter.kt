/*
 * Feeds help sections from a JSONArray into a RecyclerView. Each position that equals a Sections
 * ordinal uses that ordinal as its view type, and onCreateViewHolder picks the row view from that
 * type. Binding passes the object at each position to the row's setData. setItems does not notify,
 * so callers must refresh the list themselves.
 */
package com.ixnenex.octochat.views.RewardEngine

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixnenex.octochat.core.BaseView
import org.json.JSONArray

/**
 * Help Adapter
 */
internal class HelpAdapter : RecyclerView.Adapter<HelpAdapter.HelpViewHolder>() {

    private var items = JSONArray()

    /**
     * For example, the position equal to SUPPORT.ordinal gets type SUPPORT.ordinal; any other
     * position keeps the default type.
     */
    override fun getItemViewType(position: Int): Int {
        var result = super.getItemViewType(position)
        if (position == Sections.FAQ.ordinal)
         result = Sections.FAQ.ordinal
        else if(position == Sections.SUPPORT.ordinal)
            result = Sections.SUPPORT.ordinal
        else if(position == Sections.TERMS_AND_CONDITIONS.ordinal)
            result = Sections.TERMS_AND_CONDITIONS.ordinal
        return result
    }

    inner class HelpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Assumes every row view that onCreateViewHolder makes is a BaseView.
         */
        val item = itemView as BaseView
    }

    override fun onBindViewHolder(holder: HelpViewHolder, position: Int) {
        // optJSONObject gives null for a gap or a non-object entry, and setData receives that
        // null.
        val item = items.optJSONObject(position)
        holder.item.setData(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpViewHolder {
        val context = parent.context
        var view : View
        if (viewType == Sections.SUPPORT.ordinal) {
            view = RewardInfoView(context)
        }
        else if (viewType == Sections.TERMS_AND_CONDITIONS.ordinal) {
            view = RewardDiscoverView(context)
        }
        else {
            // The view type also sets the cell's spacing and row style.
            view = SectionCellView(context);
            (view as SectionCellView).setViewType(viewType)
        }
        return HelpViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.length()
    }

    fun setItems(items: JSONArray) {
        this.items = items
    }
}
