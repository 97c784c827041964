/*
 * Shows a JSON-driven title and description with one optional tappable phrase, but the phrase's
 * target is handed to the controller's sendEmail rather than opened as a page. initContext creates
 * the labels and a layout listener on the title, and layoutViews sets an initial placement.
 * setData parses the content markup again on each call.
 */
package com.ixnenex.octochat.views.RewardEngine

import android.content.Context
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.ixnenex.octochat.activites.ChatActionController
import com.ixnenex.octochat.core.BaseView
import com.ixnenex.octochat.core.components.LabelView
import org.json.JSONObject

class RewardInfoView(context: Context): BaseView(context) {
    lateinit var title: LabelView
    lateinit var description: LabelView

    // The content marks the clickable text with [ ] and its target with ( )
    private fun applyContentWithLinks(input: String) {
        val urlRegex = "\\[(.*?)\\]".toRegex()
        val linkRegex = "\\((.*?)\\)".toRegex()

        // Only the first [ ] phrase and the first ( ) target are used; for example "Write
        // [here](target)" makes "here" clickable with target "target".
        val url = urlRegex.find(input)?.groupValues?.get(1)
        val link = linkRegex.find(input)?.groupValues?.get(1)
        
        // All ( ) spans and bracket characters are dropped, so that example is shown as "Write
        // here".
        val cleanedInput = input
            .replace(linkRegex, "")
            .replace("[", "")
            .replace("]", "")

        description.text = cleanedInput
        
        url?.let {
            setClickableHighLightedText(
                description.label, it, getColor("gochat_blue"), true
            ) { view -> openLink(link, view) }
        }
    }

    // MARK: Override
    override fun initContext(context: Context) {
        super.initContext(context)

        // Title
        title = LabelView(context).also {
            applyFont(it.label, 5, 16, getColor("text_color"))
            if (isRtlLayout()) {
                it.setTextDirection(View.TEXT_DIRECTION_ANY_RTL)
            }
            addView(it)
            // Keeps the description below the title once the title's laid-out height is known.
            it.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, _ ->
                val params = description.layoutParams as FrameLayout.LayoutParams
                // bottom is measured from the parent's top, so it already includes the title's
                // 24dp margin; at density 3 a 60px title gives bottom 72 + 60 = 132px and margin
                // 132 + 12 = 144px.
                val margin = bottom + dpToPx(4)
                // Comparing first means the margin is rewritten only when it differs, so layouts
                // that leave the title's bottom unchanged post nothing.
                if (params.topMargin != margin) {
                    // Posting moves the change out of the layout callback, so the new layout
                    // params are not set while a layout pass is still running.
                    description.post {
                        params.topMargin = margin
                        description.layoutParams = params
                    }
                }
            }
        }

        // Description
        description = LabelView(context).also {
            it.label.setSingleLine(false)
            // LinkMovementMethod is what lets clickable spans in a TextView react to taps.
            it.label.setMovementMethod(LinkMovementMethod.getInstance());
            applyFont(it.label, Typeface.NORMAL, 16, getColor("text_color", 0.8f))
            addView(it)
        }

        layoutViews()
    }
    
    fun layoutViews() {
        val padding = dpToPx(24)
        // UNSPECIFIED specs give the unconstrained height, measured before setData sets any title
        // text.
        title.measure(0, 0)
        
        title.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            topMargin = padding
        }
        title.setTextGravity(Gravity.START)
        
        description.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Initially places the description under the title, using the height measured without
            // constraints plus 4dp of extra spacing; it is updated after the title is laid out.
            topMargin = title.measuredHeight + padding + dpToPx(4)
        }
    }

    override fun setData(data: JSONObject?) {
        super.setData(data)
        data?.let {
            if (it.has("title"))
                // A missing key leaves the previous title in place.
                title.text = it.optString("title")

            if (it.has("content")) {
                // Escaped backslash-n pairs become real line breaks before the markup is parsed.
                val content = it.optString("content").replace("\\n", "\n")
                applyContentWithLinks(content)
            }
        }
    }

    private fun openLink(link: String?, view: View) {
        // A phrase with no ( ) target yields null here and the tap is ignored; the view argument
        // is not used.
        if(link!= null)
            ChatActionController.getInstance().sendEmail(link)
    }
}
