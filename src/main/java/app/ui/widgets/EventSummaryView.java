/*
 * Shows an event as a text column holding the name and the date range, with a date badge pinned to
 * the bottom end corner. bindEvent fills the texts. The badge wording depends on whether start and
 * end fall on the same day, on different days of the same month, or in different months.
 * layoutViews sets the default sizes and layoutCompact shrinks the badge and its font.
 * onThemeChanged re-reads only the colors, so fonts and sizes from either layout stay in place.
 */
package app.ui.widgets;

import com.ixnenex.octochat.views.chat.ChatMessageManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.TextRow;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.chat.ChatView;

import app.json.DateUtils2;

import java.util.Date;

public class EventSummaryView extends BaseView {
    protected LinearLayout container;
    protected TextRow eventNameLabel;
    protected TextRow dateRangeLabel;
    /**
     * The badge is a non-clickable themed button used as a framed label.
     */
    protected ThemedButton dateBadge;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        int titleColor = getColor("navigation_title");
        int badgeBorderColor = getColor("poll_indicator_bg_dark");

        eventNameLabel = new TextRow(context);
        eventNameLabel.getLabel().setSingleLine(false);
        eventNameLabel.getLabel().setMaxLines(2);
        container.addView(eventNameLabel);
        applyFontWithSPSizeUnit(eventNameLabel.getLabel(), Typeface.BOLD,
                16, titleColor);
        setLineHeight(eventNameLabel.getLabel(), 22);

        dateRangeLabel = new TextRow(context);
        dateRangeLabel.getLabel().setSingleLine(false);
        dateRangeLabel.getLabel().setMaxLines(2);
        dateRangeLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
        container.addView(dateRangeLabel);
        applyFontWithSPSizeUnit(dateRangeLabel.getLabel(), Typeface.NORMAL,
                14, titleColor);
        setLineHeight(dateRangeLabel.getLabel(), 20);
        dateRangeLabel.getLabel().setLetterSpacing(0.02f);

        dateBadge = new ThemedButton(context);
        dateBadge.setClickable(false);
        dateBadge.applyColors(getColor("poll_indicator_bg_light"),
                badgeBorderColor, titleColor);

        applyFont(dateBadge.getLabel(), Typeface.BOLD, 16, titleColor);
        dateBadge.getLabel().setLetterSpacing(0.01f);
        setLineHeight(dateBadge.getLabel(), 22);

        // The badge goes into the root frame, not the text column, so its gravity can pin it to
        // the bottom end while the column reserves room for it.
        addView(dateBadge);

        // Only the event name is forced to RTL text direction, and the date range keeps its
        // default.
        if(isRtlLayout()) {
            eventNameLabel.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        layoutViews();
    }

    protected void layoutViews() {
        int horizontalMargin = dpToPx(16);
        // The Point only holds the badge size, 64 dp wide by 65 dp tall.
        Point badgePoint = new Point(dpToPx(64), dpToPx(65));

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.START;
        // The end margin is 16 + 64 + 16 = 96 dp, enough for the badge plus a margin on each side,
        // so text never runs under it.
        p.setMarginEnd(horizontalMargin + badgePoint.x + horizontalMargin);
        container.setLayoutParams(p);

        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.gravity = Gravity.START;
        eventNameLabel.setLayoutParams(p1);
        eventNameLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, horizontalMargin);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.gravity = Gravity.START;
        // The gap between the name and the range is half the horizontal margin, 8 dp.
        p2.topMargin = horizontalMargin / 2;
        dateRangeLabel.setLayoutParams(p2);
        dateRangeLabel.setGravityAndMargin(Gravity.START | Gravity.CENTER_VERTICAL, horizontalMargin);

        FrameLayout.LayoutParams p3 = new FrameLayout.LayoutParams(badgePoint.x, badgePoint.y);
        p3.gravity = Gravity.BOTTOM | Gravity.END;
        p3.setMarginEnd(horizontalMargin);
        dateBadge.setLayoutParams(p3);
        dateBadge.setTextGravity(Gravity.CENTER);
        dateBadge.getLabel().setGravity(Gravity.CENTER);
        dateBadge.setCornerRadius(dpToPx(8));
    }

    /**
     * Switches to a 48 dp square badge with 10-point bold text and widens the column to end 16 +
     * 48 + 16 = 80 dp from the edge. Nothing here reverts the change except calling layoutViews
     * again.
     */
    public void layoutCompact() {
        int badgeSize = dpToPx(48);
        int horizontalMargin = dpToPx(16);

        FrameLayout.LayoutParams p3 = new FrameLayout.LayoutParams(dpToPx(48), dpToPx(48));
        p3.gravity = Gravity.BOTTOM | Gravity.END;
        p3.setMarginEnd(horizontalMargin);
        dateBadge.setLayoutParams(p3);
        dateBadge.setTextGravity(Gravity.CENTER);
        dateBadge.getLabel().setGravity(Gravity.CENTER);
        dateBadge.setCornerRadius(dpToPx(8));

        applyFont(dateBadge.getLabel(), Typeface.BOLD, 10, getColor("navigation_title"));
        dateBadge.getLabel().setLetterSpacing(0.04f);
        setLineHeight(dateBadge.getLabel(), 13);

        applyFont(dateRangeLabel.getLabel(), Typeface.NORMAL, 14, getColor("navigation_title"));

        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.START;
        p.setMarginEnd(horizontalMargin + badgeSize + horizontalMargin);
        container.setLayoutParams(p);
        // In compact mode a name longer than its two lines ends with an ellipsis.
        eventNameLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
    }

    public TextRow getEventNameLabel() {
        return eventNameLabel;
    }

    /**
     * A null name, or a null start or end date, leaves the matching label's earlier text in place,
     * so a reused view keeps showing the last bound values.
     */
    public void bindEvent(String eventName, Date start, Date end) {
        if(eventName != null) {
            // When the static search text is non-empty, the name is shown with matches highlighted
            // through ChatMessageManager.
            if(ChatView.HIGHLIGHTED_TEXT != null && !ChatView.HIGHLIGHTED_TEXT.isEmpty()) {
                SpannableStringBuilder spannableString = ChatMessageManager.getInstance().highlightMatches(ChatView.HIGHLIGHTED_TEXT, eventName);
                eventNameLabel.setText(spannableString);
            }
            else {
                eventNameLabel.setText(eventName);
            }
        }

        if (start != null && end != null) {
            // The default range text is two full timestamps joined by " -" and a line break. Only
            // the same-day case below replaces it.
            dateRangeLabel.setText(DateUtils2.formatWithPattern(start, "HH:mm E, dd MMM yyyy")
                    + " -\n" +DateUtils2.formatWithPattern(end, "HH:mm E, dd MMM yyyy"));

            //date
            String startMonth = DateUtils2.formatWithPattern(start, "MMM");
            String endMonth = DateUtils2.formatWithPattern(end, "MMM");
            // Months are compared by their formatted abbreviation, ignoring case.
            if(startMonth.equalsIgnoreCase(endMonth)) {
                String startDay = DateUtils2.formatWithPattern(start, "dd");
                String endDay = DateUtils2.formatWithPattern(end, "dd");
                // On the same day the range reads start time, " - ", end time, then the full date
                // on a second line. The badge shows the localized "today" or the day number over
                // the month.
                if(startDay.equalsIgnoreCase(endDay)) {
                    //same day
                    dateRangeLabel.setText(DateUtils2.formatWithPattern(start, "HH:mm")
                            + " - "
                            + DateUtils2.formatWithPattern(end, "HH:mm\nE, dd MMM yyyy"));

                    // Only the start date decides the "today" label.
                    if(DateFormatter.isToday(start)) {
                        dateBadge.setText(localize("today"));
                    }
                    else {
                        dateBadge.setText(DateUtils2.formatWithPattern(start, "dd\n") + startMonth);
                    }
                }
                else {
                    // Different days of one month give a badge such as "14-16" over the month
                    // name, for start day 14 and end day 16.
                    dateBadge.setText(DateUtils2.formatWithPattern(start, "dd-") + DateUtils2.formatWithPattern(end, "dd\n") + startMonth);
                }
            }
            else {
                // Different months put each date on its own line as day and month, for example
                // "28" plus the start month over "02" plus the end month.
                dateBadge.setText(DateUtils2.formatWithPattern(start, "dd ") + startMonth
                        + "\n" + DateUtils2.formatWithPattern(end, "dd ") + endMonth);
            }
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        // Only text and badge colors are refreshed, and font sizes and compact-mode changes are
        // left as they are.
        super.onThemeChanged(theme);
        int titleColor = getColor("navigation_title");
        int badgeBorderColor = getColor("poll_indicator_bg_dark");
        eventNameLabel.getLabel().setTextColor(titleColor);
        dateRangeLabel.getLabel().setTextColor(titleColor);
        dateBadge.applyColors(getColor("poll_indicator_bg_light"),
                badgeBorderColor, titleColor);
    }

    public EventSummaryView(@NonNull Context context) {
        super(context);
    }
}
