/*
 * Shows a centred date pill above chat messages. setDate turns a Date into "today", "yesterday" or
 * a short formatted date, puts it on the label and calls layoutHeader. layoutHeader sizes the pill
 * from the label's measured width plus side padding, never narrower than minWidth. The pill is a
 * FrameLayout holding the label, drawn by a GradientDrawable whose fill and stroke both use the
 * date border colour; onThemeChanged reapplies those colours and the label colour.
 */
package com.ixnenex.octochat.core.cells.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnenex.octochat.chatkit.utils.DateFormatter;
import com.ixnenex.octochat.core.BaseView;
import app.json.DateUtils2;

import java.util.Date;

public class ETDateHeader extends BaseView {
    protected FrameLayout container;
    protected TextView label;
    protected GradientDrawable background;
    protected Date date;
    /**
     * Both sizes are in dp and static, so changing either one affects the next layout of every
     * header.
     */
    public static int headerHeight = 20;
    public static int minWidth = 80;

    public ETDateHeader(@NonNull Context context) {
        super(context);
    }

    public ETDateHeader(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(context);
        addView(container);

        background = new GradientDrawable();
        background.setColor(getColor("date_border_color"));
        background.setStroke(dpToPx(1), getColor("date_border_color"));
        container.setBackground(background);

        label = new TextView(context);
        applyFont(label, 0, 10, getColor("group_notif_msg_text"));
        container.addView(label);

        layoutHeader();
    }


    /**
     * Width example at 2x density: a 100px label plus 16dp padding on each side gives 164px, above
     * the 160px minimum (80dp), so it is kept; a 60px label gives 124px and is raised to 160px.
     */
    protected void layoutHeader() {
        int hPadding = dpToPx(16);
        // measure(0, 0) passes UNSPECIFIED specs, so the label reports its natural width for the
        // text it holds now; the text has to be set before this call.
        label.measure(0, 0);
        int width = (label.getMeasuredWidth() + hPadding * 2);
        int minWidth = dpToPx(this.minWidth);
        if(width <minWidth){
            width = minWidth;
        }
        int height = dpToPx(headerHeight);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // The 8dp bottom margin separates the pill from what follows; layoutHeaderCompact leaves
        // it out.
        lp.bottomMargin = dpToPx(8);
        container.setLayoutParams(lp);

        // The radius is passed as a raw pixel value, not through dpToPx.
        background.setCornerRadius(4);

        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER;
        label.setLayoutParams(tlp);
        label.setGravity(Gravity.CENTER);

    }

    /**
     * Same sizing as layoutHeader but with 15dp side padding and no bottom margin. setDate always
     * calls layoutHeader, so a caller wanting the compact form has to call this after setDate.
     */
    public void layoutHeaderCompact() {
        int hPadding = dpToPx(15);
        label.measure(0, 0);
        int width = (label.getMeasuredWidth() + hPadding * 2);
        int minWidth = dpToPx(this.minWidth);
        if(width <minWidth){
            width = minWidth;
        }
        int height = dpToPx(headerHeight);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        container.setLayoutParams(lp);

        background.setCornerRadius(4);

        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        tlp.gravity = Gravity.CENTER;
        label.setLayoutParams(tlp);
        label.setGravity(Gravity.CENTER);

    }


    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        background.setColor(getColor("date_border_color"));
        background.setStroke(dpToPx(1), getColor("date_border_color"));
        container.setBackground(background);
        label.setTextColor(getColor("group_notif_msg_text"));
    }

    /**
     * A null date is stored but leaves the label text and layout unchanged. The today and
     * yesterday checks replace the formatted date, with today checked first.
     */
    public void setDate(Date date) {
        this.date = date;
        if (date != null) {
            String displayDate = DateUtils2.formatShortDate(date);
            if(DateFormatter.isToday(date)){
                displayDate = localize("today");
            }else if(DateFormatter.isYesterday(date)){
                displayDate = localize("yesterday");
            }
            label.setText(displayDate);
            layoutHeader();
        }
    }
}
