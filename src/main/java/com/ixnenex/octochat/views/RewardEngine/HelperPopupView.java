/*
 * A bottom sheet that shows a centered title with a close button, above a vertical list of text
 * rows built from a JSON array. initContext creates the views once. setHelperListText rebuilds the
 * rows and then calls applyLayoutParams, and getViewHeight measures the result to choose the
 * sheet's height. A tap on the close button goes to the listener passed to setDelegate, so
 * setDelegate must be called before that button can be tapped.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.BadgeComponent;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.common.BottomSheetView;
import com.ixnenex.octochat.views.common.PosterSheetView;

import app.config.ThemeHelper;

import org.json.JSONArray;

public class HelperPopupView extends BottomSheetView {

    protected LinearLayout itemContainer;
    protected FrameLayout titleContainer;
    protected LabelView titleView;
    protected IconButton closeButton;

    /**
     * Receives onClose when the close button is tapped; it is set only through setDelegate and is
     * dereferenced without a null check.
     */
    protected PosterSheetView.PosterSheetListener delegate2;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        addView(itemContainer);

        // Not added to itemContainer here; setHelperListText inserts it as the first child each
        // time it rebuilds the list.
        titleContainer = new FrameLayout(context);

        titleView = new LabelView(context);
        titleView.setText(localize("daily_token_limit_title"));
        setLineHeight(titleView.getLabel(), 24);
        titleView.setTextGravity(4);
        applyFontWithSPSizeUnit(titleView.getLabel(), 5, 16, getColor("text_color"));
        titleContainer.addView(titleView);

        closeButton = new IconButton(context);
        closeButton.setIconResource(ThemeHelper.getThemedIcon("reward_close_btn"), 0);
        closeButton.setOnTapListener(btn -> onCloseTapped(btn));
        titleContainer.addView(closeButton);
    }

    /**
     * Puts 16dp side margins and 24dp top and bottom margins around the list, centers the title,
     * and pins a 30dp close button to the end, centered vertically.
     */
    public void applyLayoutParams() {
        int space16 = dpToPx(16);
        int space24 = dpToPx(24);
        int closeFabSize = dpToPx(30);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(space16);
        params.setMarginEnd(space16);
        params.topMargin = space24;
        params.bottomMargin = space24;
        itemContainer.setLayoutParams(params);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleContainer.setLayoutParams(titleParams);

        FrameLayout.LayoutParams titleViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleViewParams.gravity = Gravity.CENTER;
        titleView.setLayoutParams(titleViewParams);

        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeFabSize, closeFabSize);
        closeParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        closeButton.setLayoutParams(closeParams);

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public int getViewHeight() {
        // The width is capped at the screen width and the height is left unconstrained, so the
        // measured height is the content's full natural height.
        int wSpec = MeasureSpec.makeMeasureSpec(getScreenWidth(), MeasureSpec.AT_MOST);
        int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(wSpec, hSpec);

        int measuredHeight = getMeasuredHeight();
        int height = getScreenHeight();
        // This is 60% of the screen height; for example, a 2000px screen gives 1200.
        double threshold = height - height * 0.4;

        // On a tablet in landscape the height is screen height minus 60dp whatever the content.
        if (isTablet() && isLandscape()) {
            measuredHeight = height - dpToPx(60);
        } else {
            // Because threshold is below height, the second test implies the first, so clamping
            // happens only when the content is at least a full screen tall. On a 2000px screen,
            // 1500px content stays 1500 and 2100px becomes 2000 minus 60dp.
            if ((measuredHeight > threshold) && ((measuredHeight >= height))) {
                measuredHeight = height - dpToPx(60);
            }
        }
        return measuredHeight;
    }

    /**
     * A null or empty array leaves the current rows alone and only reapplies layout params.
     * Otherwise every row is removed and the title is re-added first, so repeated calls replace
     * the rows rather than append to them.
     */
    public void setHelperListText(JSONArray results) {
        if (results != null && results.length() > 0) {
            itemContainer.removeAllViews();
            itemContainer.addView(titleContainer);

            int textSpCount = results.length();
            int textColor = getColor("profile_info_title");

            for (int i = 0; i < textSpCount; i++) {
                BadgeComponent textView = new BadgeComponent(getContext());
                applyFontWithSPSizeUnit(textView.getLabel(), 0, 16, textColor);
                textView.getLabel().setSingleLine(false);
                textView.setTextColor(textColor);
                setLineHeight(textView.getLabel(), 24);
                textView.getLabel().setLetterSpacing(0.032f);

                // Entries are read by index with optString, so non-string entries are turned into
                // text.
                String text = results.optString(i);
                textView.setText(text);
                itemContainer.addView(textView);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP | Gravity.START;
                // Only the first row gets a 24dp top margin, which separates it from the title;
                // later rows sit directly below one another.
                if (i == 0) {
                    params.topMargin = dpToPx(24);
                }
                textView.setLayoutParams(params);
            }
        }
        applyLayoutParams();
    }

    public HelperPopupView(@NonNull Context context) {
        super(context);
    }

    private void onCloseTapped(BaseView btn) {
        delegate2.onClose();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }

    public void setDelegate(PosterSheetView.PosterSheetListener posterSheetListener) {
        delegate2 = posterSheetListener;
    }

    /**
     * Replaces the localized default title set in initContext.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
