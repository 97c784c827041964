/*
 * Shows one section as a small, letter-spaced title above a multi-line subtitle capped at six
 * lines. setData writes both texts, clearing either one when its key is absent. applyMargins sets
 * the container's 16dp side insets and the spacing around the two texts.
 */
package com.ixnenex.octochat.views.discover.go_services.go_insurance;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;

import org.json.JSONObject;

public class TitleSubtitleView extends BaseView {
    protected LinearLayout container;
    protected TextView titleText;
    protected LabelView subtitleView;

    public TitleSubtitleView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        titleText = new TextView(context);
        applyFont(titleText, 15, 13, getColor("gray_label"));
        titleText.setLetterSpacing(0.15f);

        subtitleView = new LabelView(context);
        subtitleView.getLabel().setSingleLine(false);
        // Text beyond six lines is cut off.
        subtitleView.getLabel().setMaxLines(6);
        applyFont(subtitleView.getLabel(), 16, 13, getColor("go_insurance_subtitle_color"));
        // The text is aligned to the start edge and centered vertically within the label.
        subtitleView.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        subtitleView.getLabel().setLetterSpacing(0.01f);
        container.addView(titleText);
        container.addView(subtitleView);
        applyMargins();
    }

    /**
     * Gives the title 32dp above and 16dp below, and the subtitle 16dp below. The start and end
     * insets mirror in right-to-left layouts, and setData reapplies all of this after each bind.
     */
    void applyMargins() {
        int margin = dpToPx(16);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootParams.setMarginStart(margin);
        rootParams.setMarginEnd(margin);
        container.setLayoutParams(rootParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = margin*2;
        titleParams.bottomMargin = margin;
        titleText.setLayoutParams(titleParams);

        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.bottomMargin = margin;
        subtitleView.setLayoutParams(subtitleParams);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Keys that are missing clear the previous text, so a recycled view does not show an
        // earlier section's title or subtitle.
        if(data.has("title")) {
            titleText.setText(data.optString("title"));
        } else {
            titleText.setText("");
        }
        if(data.has("subtitle")) {
            subtitleView.setText(data.optString("subtitle"));
        } else {
            subtitleView.setText("");
        }
        applyMargins();
    }
}
