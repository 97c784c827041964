package rewards.history

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import com.ixnenex.octochat.core.BaseView
import com.ixnenex.octochat.core.components.LabelView

/**
 * Last row of a coin history page while more records remain; tapping it loads the next page.
 */
class ViewMoreFooter(context: Context) : BaseView(context) {

    private lateinit var label: LabelView

    override fun initContext(context: Context) {
        super.initContext(context)

        label = LabelView(context)
        label.setText(localize("view_more"))
        applyFont(label.label, 0, 14, getColor("thumb_on"))
        addView(label)

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        label.layoutParams = params
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(48))
    }
}
