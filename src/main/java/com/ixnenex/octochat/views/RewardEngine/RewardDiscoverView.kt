/*
 * Shows a title and a multi-line description taken from JSON, where the description may carry one
 * bracketed phrase that becomes a tappable link. initContext builds both labels and places them,
 * and setData fills them. applyContentWithLinks strips the markup and wires the tap to openLink.
 * openLink resolves a relative target against the discover site, dismisses the sheet, then pushes
 * a web view loaded with that address.
 */
package com.ixnenex.octochat.views.RewardEngine

import android.content.Context
import android.graphics.Typeface
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.ixnenex.core.Core
import com.ixnenex.octochat.activites.ChatActionController
import com.ixnenex.octochat.core.BaseView
import com.ixnenex.octochat.core.components.LabelView
import com.ixnenex.octochat.views.settings.TermsPrivacyView
import org.json.JSONObject

class RewardDiscoverView(context: Context) : BaseView(context) {

    lateinit var title: LabelView
    lateinit var description: LabelView


    private fun openLink(link: String?, view: View) {
        // A phrase marked with [ ] but with no ( ) target reaches this method as null, so tapping
        // it does nothing.
        if (link == null) return

        // Relative links point into the discover site
        val cleanLink = if (link.startsWith("http")) {
            link
        } else if (link.startsWith("/")) {
            Core.INSTANCE.discoverUrl + link
        } else {
            Core.INSTANCE.discoverUrl + "/" + link
        }

        // The current sheet is dismissed first; only then is a TermsPrivacyView created, loaded
        // with the resolved address and pushed.
        ChatActionController.getInstance().dismissSheet()

        val termsView = TermsPrivacyView(context)
        termsView.loadCustomUrl(cleanLink)
        ChatActionController.getInstance().pushView(termsView, true)
    }


    // The content marks the clickable text with [ ] and its target with ( )
    private fun applyContentWithLinks(input: String) {
        val urlRegex = "\\[(.*?)\\]".toRegex()
        val linkRegex = "\\((.*?)\\)".toRegex()

        // Only the first [ ] and the first ( ) are read; for example "See [rules](terms) now"
        // gives url "rules" and link "terms".
        val url = urlRegex.find(input)?.groupValues?.get(1)
        val link = linkRegex.find(input)?.groupValues?.get(1)
        
        // Every ( ) span and every bracket character is removed, so that example shows "See rules
        // now"; later bracketed phrases stay as plain, unlinked text.
        val cleanedInput = input
            .replace(linkRegex, "")
            .replace("[", "")
            .replace("]", "")

        description.text = cleanedInput
        
        // With no brackets in the content, no clickable text is set up and the description stays
        // plain.
        url?.let {
            setClickableHighLightedText(
                description.label, it, getColor("gochat_blue"), true
            ) { view -> openLink(link, view) }
        }
    }


    override fun initContext(context: Context) {
        super.initContext(context)

        // Title
        title = LabelView(context).also {
            applyFont(it.label, 5, 16, getColor("text_color"))
            if (isRtlLayout()) {
                it.setTextDirection(View.TEXT_DIRECTION_ANY_RTL)
            }
            this.addView(it)
        }
      // Description
        description = LabelView(context).also {
            it.label.setSingleLine(false)
            // LinkMovementMethod is what lets clickable spans in a TextView react to taps.
            it.label.setMovementMethod(LinkMovementMethod.getInstance());
            applyFont(it.label, Typeface.NORMAL, 16, getColor("text_color",0.8f))
            this.addView(it)
        }

        layoutViews()

    }

    fun layoutViews() {
        val padding = dpToPx(24)
        // measure(0, 0) passes UNSPECIFIED specs, giving the title's unconstrained height; it runs
        // from initContext, before setData has set any title text.
        title.measure(0, 0)

        title.let {
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.gravity = Gravity.TOP or Gravity.START
            lp.topMargin = padding
            it.layoutParams = lp

            it.setTextGravity(Gravity.START)
        }


        description.let {
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // The title starts at its 24dp top margin and ends at margin plus measured height, so
            // adding 24dp + 4dp here leaves a 4dp gap under it.
            lp.topMargin = title.measuredHeight + padding + dpToPx(4)
            it.layoutParams = lp
        }

    }
    // MARK: API

    override fun setData(data: JSONObject?) {
        super.setData(data)
        data?.let {
            // Absent keys leave the current text unchanged, so a partial update keeps earlier
            // values.
            if (it.has("title")) {
                val title = it.optString("title")
                this.title.text = title
            }

            if (it.has("content")) {
                // Line breaks arrive as the two characters backslash and n; they become real
                // newlines before the markup is parsed.
                val content = it.optString("content").replace("\\n", "\n")
                applyContentWithLinks(content)
            }

        }
    }
}
