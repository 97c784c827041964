/*
 * Shows one help section as a RewardListView: a title above an inner list whose row style depends
 * on cellType. setViewType must be called before any rows are created, as HelpAdapter does,
 * because it sets the spacing and the row style. FAQ cells keep the base rows; other cells use
 * multi-line ETDotLabel rows at 80% text color. setData sets the title and hands the content array
 * over as the data source.
 */
package com.ixnenex.octochat.views.RewardEngine

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixnenex.octochat.core.components.ETDotLabel
import org.json.JSONObject

internal class SectionCellView(context: Context) : RewardListView(context) {
    var cellType = 0

    fun setViewType(type: Int) {
        cellType = type
        // FAQ sections leave a 12dp gap under the title; all other types leave 4dp.
        if (cellType == Sections.FAQ.ordinal) layoutContent(dpToPx(12)) else layoutContent(dpToPx(4))
    }

    fun layoutContent(margin: Int) {
        val topPadding = dpToPx(24)
        mTitle.measure(0, 0)
        var layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = topPadding
        layoutParams.bottomMargin = margin
        mTitle.layoutParams = layoutParams
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Places the list below the title. For example, at density 2 with a 50px title: 24 from
        // the 12dp margin, plus 50, plus 48 from the padding, gives 122px.
        layoutParams.topMargin = margin + mTitle.measuredHeight + topPadding
        mRecyclerView.layoutParams = layoutParams
    }

    override fun createViewHolder(): ItemViewHolder {
        // Reads cellType, so setViewType must have run by now.
        if (cellType == Sections.FAQ.ordinal) return super.createViewHolder()
        val label = ETDotLabel(context)
        label.label.isSingleLine = false
        val textColor = getColor("text_color", 0.8f)

        applyFont(
            label.label,
            Typeface.NORMAL, 16,
            textColor
        )
        label.setTextColor(textColor)
        return ItemViewHolder(label)
    }

    override fun bindViewHolder(holder: ItemViewHolder, position: Int) {
        // Only TERMS_AND_CONDITIONS rows get text here; rows of any other non-FAQ type stay as
        // created.
        if (cellType == Sections.FAQ.ordinal) super.bindViewHolder(holder, position) else if (cellType == Sections.TERMS_AND_CONDITIONS.ordinal) {
            val faq = holder.getView() as ETDotLabel
            // optString returns an empty string for a missing index.
            faq.setText(mDataSource.optString(position))
        }
    }

    override fun setData(data: JSONObject?) {
        super.setData(data)
        if (data != null) {
            if (data.has("title")) {
                val title = data.optString("title")
                mTitle.text = title
            }
            if (data.has("content")) {
                val content = data.optJSONArray("content")
                // A non-array value yields null, and the earlier data source is kept.
                if (content != null) {
                    setDataSource(content)
                }
            }
        }
    }
}
