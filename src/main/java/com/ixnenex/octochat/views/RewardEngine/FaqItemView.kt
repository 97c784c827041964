/*
 * Builds an expandable question-and-answer card: a horizontal row with an optional icon, a column
 * holding the title and description, and an arrow indicator, all drawn on a rounded background.
 * initContext creates the children and makes a click anywhere on the card toggle it, then calls
 * setupBackground and layoutViews, which leaves the description at zero height. Each toggle flips
 * the expanded flag and swaps the arrow. It then measures the description's full height at its
 * current width and animates the description's layout height between zero and that value over 300
 * ms. setData fills the labels, the icon and the expanded flag from a JSON object.
 */
package com.ixnenex.octochat.views.RewardEngine

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import com.ixnenex.octochat.core.BaseView
import com.ixnenex.octochat.core.components.IconView
import com.ixnenex.octochat.core.components.LabelView
import org.json.JSONObject
import app.config.ThemeHelper

internal open class FaqItemView(context: Context) : BaseView(context) {
    lateinit var mTitleLabel: LabelView
    lateinit var mDescription: LabelView
    lateinit var mIndicatorIcon: IconView
    lateinit var mIcon: IconView
    private lateinit var mContainer: LinearLayout
    private lateinit var mTextContainer: LinearLayout
    private lateinit var mrRoundedBackground: GradientDrawable

    /**
     * Current open state; each tap inverts it, and layoutViews reads it to choose the arrow.
     */
    private var expanded = false
    private var hasIcon = false

    /**
     * Open so subclasses can change the background. The drawable is kept in a field so
     * setBackgroundColor can replace it while keeping the 12dp corners.
     */
    open fun setupBackground() {
        mrRoundedBackground = GradientDrawable()
        mrRoundedBackground.shape = GradientDrawable.RECTANGLE
        mrRoundedBackground.cornerRadius = dpToPx(12f).toFloat()
        mrRoundedBackground.setColor(getColor("category_background"))
        background = mrRoundedBackground
    }

    /**
     * The tapped view is ignored; only the card's own flag decides the direction.
     */
    private fun onHeaderClicked(faqItem: FaqItemView, view: View) {
        faqItem.setExpanded(!faqItem.expanded)
    }

    private fun setExpanded(expand: Boolean) {
        expanded = expand
        mIndicatorIcon.setImageResource(
            ThemeHelper.getThemedIcon(
                if (expand) "arrow_up" else "arrow_down")
        )

        // An EXACTLY width with an UNSPECIFIED height yields the full wrapped text height even
        // while the layout height is 0. For example, a width of 300px and three 60px lines give a
        // measuredHeight of 180.
        mDescription.measure(
            // Keep the current width.
            View.MeasureSpec.makeMeasureSpec(mDescription.width, View.MeasureSpec.EXACTLY),
            // Allow any height.
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        // Expanding runs from 0 up to the measured height, for example 0 to 180; collapsing runs
        // the same values back down to 0.
        val valueAnimator = ValueAnimator.ofInt(
            if (expand) 0 else mDescription.measuredHeight,
            if (expand) mDescription.measuredHeight else 0
        )
        valueAnimator.addUpdateListener { animator ->
            updateDescriptionHeight(this, animator)
        }
        valueAnimator.duration = 300
        valueAnimator.start()
    }

    /**
     * Each frame writes the animated Int into the description's height. The params are reassigned
     * rather than only edited so the view picks up the new height.
     */
    private fun updateDescriptionHeight(faqItem: FaqItemView, valueAnimator: ValueAnimator) {
        val newHeight = valueAnimator.animatedValue as Int
        val descriptionLayoutParams = faqItem.mDescription.layoutParams
        descriptionLayoutParams.height = newHeight
        faqItem.mDescription.layoutParams = descriptionLayoutParams
    }

    /**
     * Converts the dp sizes once and gives every child its layout params. It depends on
     * initContext having created all the children first.
     */
    private fun layoutViews() {
        val iconSize = dpToPx(29)
        val indicatorContainerWidth = dpToPx(40)
        val indicatorIconSize = dpToPx(10)
        val sideMargin = dpToPx(16)

        val containerParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        containerParams.marginStart = sideMargin
        mContainer.layoutParams = containerParams

        val rootParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // The 8dp bottom margin spaces consecutive cards in a list.
        rootParams.bottomMargin = dpToPx(8)
        this.layoutParams = rootParams

        val iconParams = LinearLayout.LayoutParams(iconSize, iconSize)
        iconParams.marginEnd = dpToPx(8)
        iconParams.gravity = Gravity.CENTER

        mIcon.setIconLayout(
            iconSize,
            iconSize,
            Gravity.CENTER
        )
        mIcon.layoutParams = iconParams

        val textContainerParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // With a width of 0 and a weight of 1, the text column takes whatever is left after the
        // 29dp icon, its 8dp margin and the 40dp indicator.
        textContainerParams.weight = 1f
        textContainerParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        mTextContainer.layoutParams = textContainerParams

        // The indicator column is 40dp wide and as tall as the row; the 10dp arrow inside it sits
        // 8dp from its start.
        val indicatorParams = LinearLayout.LayoutParams(
            indicatorContainerWidth,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        indicatorParams.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        mIndicatorIcon.layoutParams = indicatorParams

        val indicatorIconParams = FrameLayout.LayoutParams(indicatorIconSize, indicatorIconSize)
        indicatorIconParams.marginStart = dpToPx(8)
        indicatorIconParams.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        mIndicatorIcon.icon.layoutParams = indicatorIconParams

        // Keeps the arrow in step with the flag when layout is applied.
        if (expanded) {
            mIndicatorIcon.setImageResource(ThemeHelper.getThemedIcon("arrow_up"))
        } else {
            mIndicatorIcon.setImageResource(ThemeHelper.getThemedIcon("arrow_down"))
        }

        val titleParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        titleParams.topMargin = sideMargin
        titleParams.bottomMargin = dpToPx(4)
        mTitleLabel.layoutParams = titleParams

        // The description starts collapsed; its height is animated on tap.
        val descriptionParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            0
        )
        // The 16dp bottom margin applies even while the description's height is 0.
        descriptionParams.bottomMargin = sideMargin
        mDescription.layoutParams = descriptionParams
    }

    /**
     * Order matters: the children must exist before setupBackground and layoutViews run, and the
     * tap listener is attached to the card itself.
     */
    override fun initContext(context: Context) {
        super.initContext(context)

        mContainer = LinearLayout(context)
        mContainer.orientation = LinearLayout.HORIZONTAL
        addView(mContainer)

        mIcon = IconView(context)
        mContainer.addView(mIcon)

        mTextContainer = LinearLayout(context)
        mTextContainer.orientation = LinearLayout.VERTICAL
        mContainer.addView(mTextContainer)

        mTitleLabel = LabelView(context)
        mTitleLabel.text = "Eleatess messis in tectum!"
        mTitleLabel.label.isSingleLine = false
        applyFont(
            mTitleLabel.label,
            5,
            16,
            getColor(
            "text_color")
        )
        mTextContainer.addView(mTitleLabel)

        mDescription = LabelView(context)
        mDescription.text =
            "To the salty cracker crumps add margerine, squid, crème fraîche and quartered pumpkin seeds."
        applyFont(
            mDescription.label,
            Typeface.NORMAL,
            16,
            getColor(
            "text_color")
        )
        mDescription.label.isSingleLine = false
        // Linkify works on the text present at call time, so setData runs it again after replacing
        // the answer.
        Linkify.addLinks(
            mDescription.label,
            Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS
        )
        mTextContainer.addView(mDescription)

        mIndicatorIcon = IconView(context)
        // layoutViews runs later in initContext and resets this to arrow_down, because expanded
        // starts false.
        mIndicatorIcon.setImageResource(ThemeHelper.getThemedIcon("arrow_up"))
        mContainer.addView(mIndicatorIcon)

        setOnClickListener {
            onHeaderClicked(this, it)
        }

        setupBackground()
        layoutViews()
    }

    /**
     * GONE removes the icon's space, so the weighted text column widens to fill it.
     */
    fun setIconHidden(hidden: Boolean) {
        if (hidden){
            mIcon.visibility = GONE
        }
        else{
            mIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Builds a fresh rounded drawable instead of a plain color fill, so the 12dp corners survive a
     * color change.
     */
    override fun setBackgroundColor(@ColorInt color: Int) {
        mrRoundedBackground = GradientDrawable()
        mrRoundedBackground.shape = GradientDrawable.RECTANGLE
        mrRoundedBackground.cornerRadius = dpToPx(12f).toFloat()
        mrRoundedBackground.setColor(color)
        background = mrRoundedBackground
    }

    /**
     * A missing question or answer key clears that label, so a reused row keeps nothing from an
     * earlier bind.
     */
    override fun setData(data: JSONObject?) {
        super.setData(data)
        // Null data leaves every label, the flag and the icon as they were.
        if (data!=null){
            if (data.has("question")) {
                val question = data.optString("question")
                mTitleLabel.text = question
            } else {
                mTitleLabel.text = ""
            }

            if (data.has("answer")) {
                val answer = data.optString("answer")
                mDescription.text = answer
                Linkify.addLinks(
                    mDescription.label,
                    Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES or Linkify.PHONE_NUMBERS
                )
            } else {
                mDescription.text = ""
            }

            // optBoolean and optInt return false and 0 for missing keys, so an item without these
            // keys is stored as collapsed and has no icon.
            val isExpanded = data.optBoolean("isExpanded")
            val icon = data.optInt("icon")

            // Only the flag is stored here; the arrow and the height change on the next tap.
            expanded = isExpanded

            // A value of 0 means no icon; any other value is passed to setImageResource as a
            // resource id.
            if (icon!=0){
                hasIcon = true
                mIcon.setImageResource(icon)
                mIcon.visibility = View.VISIBLE
            }else{
                mIcon.visibility = View.GONE
            }
        }

    }
}
