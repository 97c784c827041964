/*
 * Builds a settings row with a title and a single-line subtitle stacked at the start, an arrow
 * icon at the top end and a bottom separator. initContext creates the views, calls the
 * onViewsCreated hook, then positions them through layoutDefault, which puts a 16dp top margin on
 * the title. setData fills the title and icon from a JSON object and applies hideIcon.
 * onThemeChanged recolours the text, separator and background. Subclasses extend it through
 * onViewsCreated, layoutDefault and onRowTapped.
 */
package com.ixnenex.octochat.views.settings.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;

import net.gochat.app.R;

import org.json.JSONObject;

public class SettingsRow extends BaseView {
    public static int rowHeight = 70;
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView iconView;
    protected View separatorView;
    protected Switch switchView;
    protected LinearLayout textContainer;
    /**
     * This is read only in setData, so a change takes effect on the next non-null setData call.
     */
    public boolean hideIcon = false;

    public SettingsRow(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        iconView =  new ImageView(context);

        addView(iconView);

        titleView = new TextView(context);

        applyFont(titleView, 0, 17, getColor("settings_title"));

        subtitleView = new TextView(context);
        subtitleView.setSingleLine(true);
        // Long subtitles are cut to one line ending in an ellipsis.
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(subtitleView, 0, 12, getColor("about_color"));

        separatorView = new View(context);
        separatorView.setBackgroundColor(getColor("gochat_separator"));

        addView(separatorView);

        // The default is the right arrow; setData replaces it when the data has an "icon" key.
        iconView.setImageResource(R.drawable.arrow_right_grey);

        textContainer = new LinearLayout(context);

        textContainer.setOrientation(LinearLayout.VERTICAL);

        addView(textContainer);
        textContainer.addView(titleView);
        textContainer.addView(subtitleView);

        // Runs once every base view exists and before layout, so subclass views can be added here.
        onViewsCreated();

        layoutDefault();

        titleView.setText("name");
        subtitleView.setText("option");

        setBackgroundColor(getColor("white"));
    }

    protected void layoutViews(int topMargin) {
        FrameLayout.LayoutParams params;
        LinearLayout.LayoutParams cParams;
        // 16dp serves both as the icon's top offset and as the start margin of the text and
        // separator.
        int dp16 = dpToPx(16);
        int dp50 = dpToPx(50);
        int dp24 = dpToPx(24);
        int dp4 = dpToPx(4);

        // The icon is a 50x24dp box at the end, 16dp from the top, not vertically centred.
        params = new FrameLayout.LayoutParams(dp50, dp24);
        params.gravity = Gravity.END;
        params.setMargins(0, dp16, 0, 0);
        iconView.setLayoutParams(params);
        iconView.setScaleType(ImageView.ScaleType.CENTER);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        params.setMarginStart(dp16);
        params.gravity = Gravity.BOTTOM;
        separatorView.setLayoutParams(params);

        // The text container fills the row height and is centred vertically, 16dp from the start.
        params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.setMarginStart(dp16);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textContainer.setLayoutParams(params);

        cParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // topMargin goes above the title and 4dp below it, separating it from the subtitle.
        cParams.setMargins(0, topMargin, 0, dp4);

        titleView.setLayoutParams(cParams);

        cParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        subtitleView.setLayoutParams(cParams);
    }

    public void setTitleSpacing(float spacing, float lineSpacing) {
        // Returns without effect if the views have not been created yet.
        if(titleView ==null) {
            return;
        }
        titleView.setLetterSpacing(spacing);
        // lineSpacing is extra space added between lines; a multiplier of 1 keeps the normal line
        // height.
        titleView.setLineSpacing(lineSpacing, 1);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        titleView.setTextColor(getColor("settings_title"));
        subtitleView.setTextColor(getColor("about_color"));
        separatorView.setBackgroundColor(getColor("gochat_separator"));
        setBackgroundColor(getColor("white"));
    }

    @Override
    public void setData(JSONObject json) {
        super.setData(json);

        if (json == null) {
            return;
        }

        if (json.has("name")) {
            titleView.setText(json.optString("name"));
        }

        if(json.has("icon")) {
            String iconName = json.optString("icon");
            String packageName = context.getPackageName();
            // getIdentifier returns 0 for an unknown name, so the icon then shows no image.
            int iconId = SettingsRow.this.getResources().getIdentifier(iconName, "drawable", packageName);

            iconView.setImageResource(iconId);
        }

            // Visibility is applied on every non-null setData, even when the data has no icon.
            if (hideIcon) {
                iconView.setVisibility(INVISIBLE);
            } else {
                iconView.setVisibility(VISIBLE);
            }
        }

    protected void onViewsCreated() {
    }


    public void hideSeparator() {
        separatorView.setVisibility(INVISIBLE);
    }

    public void onRowTapped() {
    }

    protected void layoutDefault() {
        // The default layout uses a 16dp top margin for the title; subclasses can override it with
        // a different value.
        layoutViews(dpToPx(16));
    }

    public void hideSubtitle() {
        // GONE frees the subtitle's space in textContainer, unlike the INVISIBLE used for the
        // separator.
        subtitleView.setVisibility(GONE);
    }

    public TextView getSubtitleLabel() {
        return subtitleView;
    }

    public Switch getSwitch() {
        return switchView;
    }

    public TextView getTitleLabel() {
        return titleView;
    }

    public void showSeparator() {
        separatorView.setVisibility(VISIBLE);
    }

    public void setHint(String title) {
        // A TextView hint shows only while the title text is empty.
        titleView.setHint(title);
    }

    public void setSubTitle(String title) {
        subtitleView.setText(title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
    public void setTitleTextSize(int size) {
        // The size is in dip units, so it does not follow the user's font scale the way sp would.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }
}
