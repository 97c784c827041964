package rewards

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import app.json.DateUtils2
import app.util.CommonUtils
import com.ixnenex.octochat.core.BaseView
import com.ixnenex.octochat.core.components.LabelView
import com.ixnenex.octochat.views.RewardEngine.history.HistoryType
import rewards.history.RewardRecord
import java.util.Date

/**
 * Row of the coin history: what the coins were for and when, and the coins gained or spent. A
 * null record shows the placeholder look.
 */
class RewardHistoryCardView(context: Context) : BaseView(context) {

    private lateinit var descView: LabelView
    private lateinit var dateView: LabelView
    private lateinit var coinsView: LabelView
    private var historyType: HistoryType = HistoryType.COLLECTED

    override fun initContext(context: Context) {
        super.initContext(context)

        descView = LabelView(context)
        applyFont(descView.label, 5, 14, getColor("text_color"))
        addView(descView)

        dateView = LabelView(context)
        applyFont(dateView.label, 0, 12, getColor("about_color"))
        addView(dateView)

        coinsView = LabelView(context)
        applyFont(coinsView.label, 5, 16, getColor("text_color"))
        addView(coinsView)

        val background = GradientDrawable()
        background.setColor(getColor("attachment_background"))
        background.cornerRadius = dpToPx(12).toFloat()
        setBackground(background)

        layoutViews()
    }

    private fun layoutViews() {
        val padding = dpToPx(16)

        var params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        params.topMargin = padding
        params.marginStart = padding
        params.marginEnd = dpToPx(96)
        descView.layoutParams = params
        descView.setTextGravity(Gravity.START)

        params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        params.topMargin = padding + dpToPx(24)
        params.marginStart = padding
        params.bottomMargin = padding
        dateView.layoutParams = params
        dateView.setTextGravity(Gravity.START)

        params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        params.marginEnd = padding
        coinsView.layoutParams = params

        val rowParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        rowParams.setMargins(padding, 0, padding, dpToPx(8))
        layoutParams = rowParams
    }

    fun setType(type: HistoryType) {
        historyType = type
    }

    fun setData(record: RewardRecord?) {
        if (record == null) {
            descView.setText("")
            dateView.setText("")
            coinsView.setText("")
            descView.setBackgroundColor(getColor("place_holder"))
            dateView.setBackgroundColor(getColor("place_holder"))
            return
        }
        descView.setBackgroundColor(Color.TRANSPARENT)
        dateView.setBackgroundColor(Color.TRANSPARENT)

        descView.setText(record.desc)
        dateView.setText(DateUtils2.formatDateLocalized(Date(record.time * 1000L), "dd/MM/yy"))

        // Collected coins are added to the balance; redeemed and expired coins are taken off it.
        val coins = CommonUtils.formatDecimalString(record.coins)
        if (historyType == HistoryType.COLLECTED) {
            coinsView.setText("+$coins")
            coinsView.setTextColor(getColor("gochat_blue"))
        } else {
            coinsView.setText("-$coins")
            coinsView.setTextColor(
                if (historyType == HistoryType.EXPIRED) getColor("about_color") else getColor("text_color")
            )
        }
        coinsView.setTextGravity(Gravity.END)
    }
}
