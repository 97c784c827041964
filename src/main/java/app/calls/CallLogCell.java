/*
 * Renders one call-history row: an optional day header above a row that holds a call-type icon, a
 * status text with the call's duration, and a time column, with a gradient separator along the
 * bottom. initContext builds the view tree once, and layoutItems sizes and positions it.
 * setCallData fills the views from a Call and then calls layoutItems, so the header's visibility
 * and the time text's measured width are current when layout runs. onThemeChanged reapplies the
 * theme colors to the existing views and rebuilds the separator gradient.
 */
package app.calls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.core.sample.model.Call;
import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;

import app.config.ThemeHelper;
import app.json.DateUtils2;

import java.util.Date;

public class CallLogCell extends BaseView {
    protected LabelView dateHeader;
    protected FrameLayout contentLayout;
    protected IconButton avatarView;
    protected TextView detailText;
    protected TextView timeText;
    protected View separatorView;
    /**
     * Kept as a field so onThemeChanged can replace it, because a gradient's colors are fixed when
     * it is created.
     */
    protected GradientDrawable separatorDrawable;
    /**
     * Last Call passed to setCallData; a null argument is ignored, so the previous call stays
     * here.
     */
    protected Call call;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Date header (shown above first call of the day)
        dateHeader = new LabelView(context);
        dateHeader.setBackgroundColor(getColor("edit_profile_bg"));
        this.addView(dateHeader);
        dateHeader.setText("6 April");
        dateHeader.applyLabelFont(Typeface.NORMAL, 12, getColor("about_color"));
        dateHeader.setGravityAndMargin(Gravity.CENTER_VERTICAL, dpToPx(15));

        // Content container
        contentLayout = new FrameLayout(context);
        // Groups the icon, detail text and time text so layoutItems can place them as one block,
        // either centered or pushed below the header.
        this.addView(contentLayout);

        // Call icon
        avatarView = new IconButton(context);
        contentLayout.addView(avatarView);

        // In right-to-left layouts the icon is mirrored horizontally.
        if (isRtlLayout()) {
            avatarView.setScaleX(-1);
        }

        // Call details
        detailText = new TextView(context);
        applyFont(detailText, Typeface.NORMAL, 12, getColor("about_color"));
        contentLayout.addView(detailText);


        // Call time
        timeText = new TextView(context);
        applyFont(timeText, Typeface.NORMAL, 12, getColor("about_color"));
        contentLayout.addView(timeText);

        // Separator
        separatorView = new View(context);
        separatorDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        getColor("separator_top"),
                        getColor("separator_bottom")
                }
        );
        separatorView.setBackground(separatorDrawable);
        // The separator is a direct child of the cell rather than of contentLayout, so its bottom
        // gravity in layoutItems pins it to the cell's own bottom edge.
        this.addView(separatorView);
    }

    /**
     * Recomputes every child's layout params from the current header visibility and time text, so
     * it must run after both are set; setCallData calls it last.
     */
    protected void layoutItems() {
        int iconSize = dpToPx(16);
        int edgeMargin = dpToPx(15);
        int margin = dpToPx(10);
        int durationWidth = 0;
        int dateHeaderHeight = 0;
        // A measure spec of 0 is UNSPECIFIED for both axes, so this yields the time text's natural
        // width for the text setCallData has just set.
        timeText.measure(0, 0);
        // The time column is the text width plus 15dp on each side; a 50px time text gives 50px
        // plus 30dp, with the text centered inside it.
        durationWidth = timeText.getMeasuredWidth() + (edgeMargin * 2);
        // A hidden header gets height 0, which collapses it and switches the content to vertical
        // centering below.
        if (!dateHeader.isHidden())
            dateHeaderHeight = dpToPx(30);
        FrameLayout.LayoutParams dateHeaderLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dateHeaderHeight
        );
        dateHeaderLayoutParams.gravity = Gravity.START;
        dateHeader.setLayoutParams(dateHeaderLayoutParams);
        dateHeader.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        //Layout content
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        contentParams.setMarginStart(edgeMargin);
        // Without a header the content is centered in the 44dp row; with one, it starts 30dp +
        // 10dp = 40dp from the top.
        if (dateHeaderHeight == 0) {
            contentParams.gravity = Gravity.CENTER_VERTICAL;
        } else {
            contentParams.topMargin = dateHeaderHeight + dpToPx(10);
        }
        contentLayout.setLayoutParams(contentParams);

        // Icon
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        avatarView.setLayoutParams(iconParams);

        // Call details
        FrameLayout.LayoutParams detailParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The detail text begins past the 16dp icon plus a 10dp gap and ends durationWidth before
        // the edge, so long text stops short of the time column.
        detailParams.setMarginStart(iconSize + margin);
        detailParams.setMarginEnd(durationWidth);
        detailParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        detailText.setLayoutParams(detailParams);
        detailText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Call time
        FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(
                durationWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The time column has a fixed width at the end edge, with its text centered inside it.
        durationParams.gravity = Gravity.END;
        timeText.setLayoutParams(durationParams);
        timeText.setGravity(Gravity.CENTER);

        // Separator
        FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                this.getSeparatorHeight()
        );
        separatorParams.gravity = Gravity.BOTTOM;
        // A start margin of 16 + 15 + 10 = 41dp matches where the detail text begins (15dp content
        // margin, 16dp icon, 10dp gap), so the line sits under the text rather than under the
        // icon.
        separatorParams.setMarginStart(iconSize + edgeMargin + dpToPx(10));
        separatorView.setLayoutParams(separatorParams);

        // The cell is 44dp for the row plus the header height: 44dp with no header and 74dp with
        // one.
        this.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(44) + dateHeaderHeight
        ));
    }

    /**
     * layoutItems reads the header's hidden state, so a change here takes effect on the next
     * layoutItems call.
     */
    public void setHeaderVisible(boolean visible) {
        if (visible)
            dateHeader.show();
        else
            dateHeader.hide();
    }

    public void setSeparatorVisible(boolean visible) {
        if (visible) {
            separatorView.setVisibility(VISIBLE);
            return;
        }
        // GONE, unlike INVISIBLE, leaves no space for the separator.
        separatorView.setVisibility(GONE);
    }

    @Override
    public void onThemeChanged(String themeId) {
        // Colors are read again from the current theme and pushed into the existing views; no
        // layout is redone.
        super.onThemeChanged(themeId);
        // update date header background
        dateHeader.setBackgroundColor(getColor("edit_profile_bg"));
        int textColor = getColor("about_color");
        // update date header, call detail and time text color
        dateHeader.setTextColor(textColor);
        detailText.setTextColor(textColor);
        timeText.setTextColor(textColor);
        // update separator gradient
        separatorDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        getColor("separator_top"),
                        getColor("separator_bottom")
                }
        );
        separatorView.setBackground(separatorDrawable);
    }

    public void setCallData(Call callItem) {
        // With a null call the views keep showing whatever was set before.
        if (callItem == null)
            return;
        call = callItem;

        // Date header handling
        setHeaderVisible(callItem.isFirstCallInDay());

        // Extract call info
        Date callDate = callItem.getDate();
        String time = DateUtils2.formatDateLocalized(callDate, "HH:mm a");
        String callText = "";
        int iconResourceId = 0;
        String dateHeaderText;
        // Today and yesterday use localized words; other days are formatted as day and month name,
        // so a call on another 6 April reads "06 APRIL".
        if (DateFormatter.isToday(callDate))
            dateHeaderText = ThemeHelper.getString("today").toUpperCase();
        else if (DateFormatter.isYesterday(callDate))
             dateHeaderText = ThemeHelper.getString("yesterday").toUpperCase();

        else
            dateHeaderText = DateUtils2.formatDateLocalized(callDate, "dd MMMM").toUpperCase();
        dateHeader.setText(dateHeaderText);
        timeText.setText(time);
        timeText.setVisibility(View.VISIBLE);
        Call.CallType callType = callItem.getType();
        Call.CallStatus callStatus = callItem.getStatus();
        // With a null status the icon id stays 0 and the text stays empty. Any type other than
        // AUDIO, including null, takes the video branch in each case.
        if (callStatus != null) {
            switch (callStatus) {
                case MISSED:
                    if (callType == Call.CallType.AUDIO) {
                        iconResourceId = app.config.ThemeHelper.getThemedIcon("small_audio_call");
                        callText = localize("missed_audio_call");
                    } else {
                        iconResourceId = app.config.ThemeHelper.getThemedIcon("small_video_call");
                        callText = localize("missed_video_call");
                    }
                    break;

                case RECEIVED:
                    if (callType == Call.CallType.AUDIO) {
                        iconResourceId = app.config.ThemeHelper.getThemedIcon("small_audio_call");
                        callText = localize("incoming_voice_call_log");
                    } else {
                        iconResourceId = app.config.ThemeHelper.getThemedIcon("small_video_call");
                        callText = localize("incoming_video_call_log");
                    }
                    break;

                case OUTGOING:
                    if (callType == Call.CallType.AUDIO) {
                        iconResourceId = app.config.ThemeHelper.getThemedIcon("small_audio_call");
                        callText = localize("outgoing_voice_call_log");
                    } else {
                        iconResourceId = app.config.ThemeHelper.getThemedIcon("small_video_call");
                        callText = localize("outgoing_video_call_log");
                    }
                    break;
            }
        }

        avatarView.setIconResource(iconResourceId, 0);
        // Integer division drops the sub-thousand remainder, so 65500 becomes 65 before
        // formatting.
        String duration = DateUtils2.formatElapsedClock(callItem.getDuration() / 1000L);
        if (duration != null) {
            // Zero durations in either clock format add nothing, and missed calls never get a
            // duration; otherwise a value such as 01:05 is appended as " (01:05)".
            if (!duration.equals("00:00:00") && !duration.equals("00:00") && callStatus != Call.CallStatus.MISSED)
                callText += " (" + duration + ")";

        }
        detailText.setText(callText);
        // Layout runs last so the time width and the header height it uses come from this call's
        // data.
        layoutItems();
    }

    public CallLogCell(@NonNull Context context) {
        super(context);
    }
}
