/*
 * Shows a bottom sheet with a header (a centered localized "help" title and a close button) above
 * a vertical list of help sections. initContext builds the header and the list and attaches a
 * HelpAdapter, then calls layoutChildren. layoutChildren measures the header so the list can start
 * below it. setData collects the "faq", "tnc" and "support" objects into an array indexed by
 * Sections ordinal and passes that array to the adapter. A tap on the close button calls the
 * delegate's onClose, and the delegate can be set through either the property or the setter.
 */
package com.ixnenex.octochat.views.RewardEngine

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixnenex.octochat.core.BaseView
import com.ixnenex.octochat.core.components.IconButton
import com.ixnenex.octochat.core.components.LabelView
import com.ixnenex.octochat.views.common.BottomSheetView
import org.json.JSONArray
import org.json.JSONObject
import app.config.ThemeHelper
import app.json.JsonUtils

internal class RewardHelpView(context: Context) : BottomSheetView(context) {
    private lateinit var mAdapter: HelpAdapter
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mHeaderContainer: FrameLayout
    private lateinit var mHeaderLabel: LabelView
    private lateinit var mCloseIcon: IconButton
    private var rewardHelpDelegate: RewardHelpDelegate? = null
    private fun layoutChildren() {
        val size = dpToPx(34)
        val horizontalPadding = dpToPx(16)
        val verticalPadding = dpToPx(24)
        // Two zero specs mean UNSPECIFIED, so this gives the header's natural height, which is
        // later used to offset the list.
        mHeaderContainer.measure(0, 0)
        var layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(horizontalPadding, verticalPadding, horizontalPadding, 0)
        mHeaderContainer.layoutParams = layoutParams
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        mHeaderLabel.layoutParams = layoutParams
        // The close button is a 34dp square pinned to the end of the header row.
        layoutParams = FrameLayout.LayoutParams(size, size)
        mCloseIcon.setIconSize(size, size, Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
        layoutParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        mCloseIcon.layoutParams = layoutParams
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The list is offset by a margin rather than stacked. For example, at density 2 a 40px
        // header plus the 48px padding gives a top margin of 88px.
        layoutParams.topMargin = verticalPadding + mHeaderContainer.measuredHeight
        layoutParams.marginStart = horizontalPadding
        layoutParams.marginEnd = horizontalPadding
        // The bottom margin reuses the 16dp horizontal value.
        layoutParams.bottomMargin = horizontalPadding
        mRecyclerView.layoutParams = layoutParams
    }

    private fun setupAdapter() {
        mAdapter = HelpAdapter()
        mRecyclerView.adapter = mAdapter
    }

    override fun initContext(context: Context) {
        super.initContext(context)
        mHeaderContainer = FrameLayout(context)
        addView(mHeaderContainer)
        mHeaderLabel = LabelView(context)
        applyFont(
            mHeaderLabel.label,
            5, 16,
            getColor(
                "text_color"
            )
        )
        mHeaderLabel.text = localize("help")
        mHeaderContainer.addView(mHeaderLabel)
        mCloseIcon = IconButton(context)
        mCloseIcon.setIconResource(ThemeHelper.getThemedIcon("reward_close_btn"), 0)
        mCloseIcon.setOnTapListener { view -> onCloseClicked(this, view) }
        mHeaderContainer.addView(mCloseIcon)
        mRecyclerView = RecyclerView(context)
        mRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        addView(mRecyclerView)
        // The adapter must exist before setData runs, because setData writes into it.
        setupAdapter()
        layoutChildren()
    }

    override fun setData(data: JSONObject?) {
        super.setData(data)
        if (data == null) return
        // Each section is placed at its Sections ordinal, so its position equals the view type
        // HelpAdapter derives from it.
        val items = JSONArray()
        if (data.has("faq")) {
            val faqData = data.optJSONObject("faq")
            JsonUtils.putObjectAt(items, faqData, Sections.FAQ.ordinal)
        }
        if (data.has("tnc")) {
            val tncData = data.optJSONObject("tnc")
            JsonUtils.putObjectAt(items, tncData, Sections.TERMS_AND_CONDITIONS.ordinal)
        }
        if (data.has("support")) {
            val supportData = data.optJSONObject("support")
            JsonUtils.putObjectAt(items, supportData, Sections.SUPPORT.ordinal)
        }
        // When none of the keys is present, the adapter keeps its earlier items.
        if (items.length() > 0) {
            mAdapter.setItems(items)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The tapped view is unused. With no delegate set, the tap does nothing.
     */
    private fun onCloseClicked(rewardHelpView: RewardHelpView, speaker: BaseView) {
        rewardHelpView.rewardHelpDelegate?.onClose()
    }

    /**
     * Writes the same field as setRewardHelpDelegate; this one also accepts null.
     */
    var mRewardHelpDelegate: RewardHelpDelegate?
        get() = rewardHelpDelegate
        set(delegate) {
            rewardHelpDelegate = delegate
        }

    fun setRewardHelpDelegate(delegate: RewardHelpDelegate) {
        rewardHelpDelegate = delegate
    }

    interface RewardHelpDelegate {
        fun onClose()
    }
}
