/*
 * Builds a bottom sheet that introduces the challenges feature, with a header and close button, a
 * banner, a title, a subtitle, a footer with a tappable highlighted phrase, and a start button.
 * initContext creates the view tree: a scroll view holds a frame container, which holds a vertical
 * layout for the header, banner and texts, while the footer and button sit directly in the frame
 * container at its bottom. initContext then calls layoutViews to size everything. setData can
 * later replace the texts, banner and button from JSON. Taps reach the inherited delegate: close
 * calls onClose, start calls onStart, and the highlighted footer phrase calls onComplete.
 */
package com.ixnenex.octochat.views.discover.games;

import android.content.Context;
import android.graphics.Outline;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.common.BottomSheetView;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import analytics.EventTracker;

import org.json.JSONObject;

public class GoChatChallengeCard extends BottomSheetView {

    protected NestedScrollView scrollView;
    protected FrameLayout contentContainer;
    protected LinearLayout contentLayout;
    protected FrameLayout headerContainer;
    protected TextView headerText;
    protected LabeledButton closeButton;
    protected ImageView bannerImage;
    protected TextView titleText;
    protected TextView subtitleText;
    protected TextView footerText;
    protected PrimaryButton startButton;
    /**
     * Category label for discover tracking; while it is null, start taps are not tracked. It must
     * be set through setDiscoverAction before the tap to be recorded.
     */
    private String discoverAction;

    private void onCloseTapped(BaseView view) {
        if (this.delegate != null)
            this.delegate.onClose();
    }

    /**
     * Tracking uses the header text as it is at tap time, so a header replaced by setData or
     * setTitle is what gets recorded. Tracking runs even when no delegate is set.
     */
    private void onStartTapped(BaseView view) {
        if (discoverAction != null)
            EventTracker.trackDiscover(discoverAction, "Games", headerText.getText().toString(), "Continue");

        if (this.delegate != null)
            this.delegate.onStart();
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new NestedScrollView(context);
        // Fill-viewport stretches the container to at least the sheet height, so the
        // bottom-gravity footer and button rest at the sheet's bottom when the content is short.
        scrollView.setFillViewport(true);
        addView(scrollView);

        contentContainer = new FrameLayout(context);
        scrollView.addView(contentContainer);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The footer and button are later added as siblings of this layout inside the frame
        // container and overlap its bottom area. The bottom margin set in layoutViews keeps this
        // layout's content clear of them.
        contentContainer.addView(contentLayout);

        headerContainer = new FrameLayout(context);
        contentLayout.addView(headerContainer);

        headerText = new TextView(context);
        headerText.setText(localize("gochat_challenges"));
        applyFontWithSPSizeUnit(headerText, 5, 17, getColor("shortcut_bg_selected"));
        headerContainer.addView(headerText);

        closeButton = new LabeledButton(context);
        closeButton.setText(localize("close"));
        closeButton.setLabelFont(0, 17, getColor("gochat_orange"));
        closeButton.setOnTapListener(this::onCloseTapped);
        headerContainer.addView(closeButton);

        int resIdBanner;

        // Right-to-left layouts get the mirrored banner resource. setData repeats the same choice
        // when its JSON has no banner key.
        if (isRtlLayout())
            resIdBanner = ThemeHelper.getThemedIcon("go_chat_challenge_banner_ar");
        else
            resIdBanner = ThemeHelper.getThemedIcon("go_chat_challenge_banner");

        bannerImage = new ImageView(context);
        bannerImage.setImageResource(resIdBanner);
        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // The rounded rectangle is computed from the view's current size each time the outline is
        // requested, so the corners follow the size layoutViews assigns. Without setClipToOutline
        // the image would not be clipped to it.
        bannerImage.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int cornerRadius = dpToPx(15);
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        bannerImage.setClipToOutline(true);

        contentLayout.addView(bannerImage);

        titleText = new TextView(context);
        titleText.setSingleLine(false);
        titleText.setText(localize("welcome_to_go_challenges"));
        applyFontWithSPSizeUnit(titleText, 5, 22, getColor("navigation_title"));
        titleText.setLetterSpacing(0.01f);
        setLineHeight(titleText, 28);
        contentLayout.addView(titleText);

        subtitleText = new TextView(context);
        subtitleText.setSingleLine(false);
        subtitleText.setText(localize("find_lots_of_exciting_challenges"));
        applyFontWithSPSizeUnit(subtitleText, 6, 13, getColor("navigation_title"));
        setLineHeight(subtitleText, 16);
        contentLayout.addView(subtitleText);

        footerText = new TextView(context);
        footerText.setSingleLine(false);
        footerText.setText(localize("gochat_challenges_is_in_line_with_our_terms_and_conditions_policy"));
        applyFontWithSPSizeUnit(footerText, 6, 12, getColor("about_color"));
        contentContainer.addView(footerText);

        // Only the matching substring of the footer becomes clickable, in orange, and it calls
        // onComplete rather than onStart.
        setClickableHighLightedText(
                footerText, localize("terms_and_conditions_policy"), getColor("gochat_orange"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (delegate != null)
                            delegate.onComplete();
                    }
                }
        );

        startButton = new PrimaryButton(context);
        startButton.setText(localize("get_started"));
        startButton.setLabelFont(1, 16, getColor("white"));
        startButton.getLabel().setLetterSpacing(0.01f);
        startButton.setOnTapListener(this::onStartTapped);
        contentContainer.addView(startButton);

        // Runs last because it sets layout params on every view created above; calling it earlier
        // would dereference fields that are still null.
        layoutViews();
    }

    void applyBackground() {
        int titleColor = getColor("navigation_title");

        // Guards a theme change that arrives before initContext has built the views. Only
        // headerText is checked, since all three views are created in the same method.
        if (headerText != null) {
            headerText.setTextColor(getColor("shortcut_bg_selected"));
            titleText.setTextColor(titleColor);
            subtitleText.setTextColor(titleColor);
        }
    }

    public GoChatChallengeCard(@NonNull Context context) {
        super(context);
    }

    @Override
    public int getViewHeight() {
        // Leaves 60dp of screen above the sheet. On a landscape tablet the screen width is used
        // instead. For example, at 3x density a 2400px height gives 2400 - 180 = 2220.
        int height = (getScreenHeight() - dpToPx(60));

        if (isTablet() && isLandscape())
            height = getScreenWidth() - dpToPx(60);

        return height;
    }

    public void layoutViews() {
        int headerHeight = dpToPx(44);
        int smallSpace = dpToPx(12);
        int padding = dpToPx(16);
        int largeSpace = dpToPx(24);
        int actionHeight = dpToPx(50);

        // The banner spans the screen width less 16dp on each side; on tablets it uses the sheet's
        // own width. At 3x density on a 1080px screen, the width is 1080 - 96 = 984 and the height
        // is (int) (984 * 0.6341...) = 624.
        int imageWidth = getScreenWidth() - (2 * padding);
        if (isTablet())
            imageWidth = getViewWidth() - ( 2 * padding);

        // banner height follows its fixed aspect ratio
        int imageHeight = (int) (imageWidth * 0.6341463414634146);

        FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(scrollViewParams);

        FrameLayout.LayoutParams contentContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentContainer.setLayoutParams(contentContainerParams);

        FrameLayout.LayoutParams startButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, actionHeight);
        startButtonParams.gravity =  Gravity.BOTTOM | Gravity.CENTER;
        startButtonParams.setMargins(largeSpace, 0, largeSpace, padding);
        startButton.setLayoutParams(startButtonParams);

        // Measuring with zero specs means unspecified in both directions, so the height is that of
        // the text laid out with no width limit. That height is used below to reserve footer
        // space.
        footerText.measure(0, 0);
        FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        footerParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // The margin lifts the footer above the button, which is actionHeight tall with a
        // padding-sized bottom margin, and leaves a half-padding gap between them.
        footerParams.setMargins(padding, 0, padding, (padding / 2) + actionHeight + padding);
        footerText.setLayoutParams(footerParams);

        // Space reserved under the content for the footer block: footer height plus padding, then
        // the button and its margin. At 3x density, a 48px footer gives 48 + 48 + 150 + 48 = 294,
        // and the content bottom margin becomes 342.
        int footerTotalHeight = 0 + (footerText.getMeasuredHeight() + padding) + actionHeight + padding;
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.bottomMargin = footerTotalHeight + padding;
        contentLayout.setLayoutParams(contentLayoutParams);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
        headerParams.topMargin = largeSpace;
        // The end margin insets the close button, while the header text stays centred across the
        // full container.
        headerParams.setMarginEnd(padding);
        headerContainer.setLayoutParams(headerParams);

        FrameLayout.LayoutParams headerTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerTextParams.gravity = Gravity.CENTER;
        headerText.setLayoutParams(headerTextParams);

        // A fixed 70dp width at the end keeps the close button's tap area the same size whatever
        // its label is.
        FrameLayout.LayoutParams closeButtonParams = new FrameLayout.LayoutParams(dpToPx(70), FrameLayout.LayoutParams.MATCH_PARENT);
        closeButtonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        closeButton.setLayoutParams(closeButtonParams);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        imageParams.setMargins(padding, smallSpace, padding, 0);
        bannerImage.setLayoutParams(imageParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(padding, padding, padding, 0);
        titleText.setLayoutParams(titleParams);

        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(padding, smallSpace, padding, 0);
        subtitleText.setLayoutParams(subtitleParams);
    }

    @Override
    public void onThemeChanged(String theme) {
        // getColor resolves against the current theme, so the text colours are set again after the
        // base class handles the change.
        super.onThemeChanged(theme);

        applyBackground();
    }

    public void setDiscoverAction(String action) {
        this.discoverAction = action;
    }

    /**
     * This replaces the header text that onStartTapped reports.
     */
    public void setTitle(String title) {
        headerText.setText(title);
    }

    @Override
    public void setData(JSONObject object) {
        super.setData(object);

        // Fields are read from the nested get_started object when that key exists, and otherwise
        // from the top level.
        if (object.has("get_started"))
            object = object.optJSONObject("get_started");

        if (object.has("header"))
            headerText.setText(object.optString("header"));

        if (object.has("close_button"))
            closeButton.setText(object.optString("close_button"));

        // Only a non-object banner value loads from the network, appended to the discover base
        // URL. An object value leaves the current image as it is. A missing key restores the
        // bundled, direction-aware image.
        if (object.has("banner")) {
            if (object.optJSONObject("banner") == null)
                ImageLoader.loadWithEmptySignature(Core.INSTANCE.getDiscoverUrl() + object.optString("banner"), bannerImage);
        } else {
            int resIdBanner;

            if (isRtlLayout())
                resIdBanner = ThemeHelper.getThemedIcon("go_chat_challenge_banner_ar");
            else
                resIdBanner = ThemeHelper.getThemedIcon("go_chat_challenge_banner");
            bannerImage.setImageResource(resIdBanner);
        }

        if (object.has("title"))
            titleText.setText(object.optString("title"));

        // A subtitle value takes priority over a description value; with neither present, the
        // current text stays.
        if (object.has("subtitle"))
            subtitleText.setText(object.optString("subtitle"));
        else if (object.has("description"))
            subtitleText.setText(object.optString("description"));

        // The footer is replaced only when both keys exist, so the highlight is always applied to
        // the new text and never to stale text.
        if (object.has("footer") && object.has("highlighted")) {
            footerText.setText(object.optString("footer"));
            setClickableHighLightedText(footerText, object.optString("highlighted"), getColor("gochat_orange"), new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           if (delegate != null)
                               delegate.onComplete();
                       }
                   }
            );
        }

        if (object.has("button")) {
            startButton.setText(object.optString("button"));
            // Replaces the listener set in initContext, so later taps go straight to
            // delegate.onStart without the discover tracking in onStartTapped.
            startButton.setOnTapListener((LabeledButton.ButtonTapListener) view -> {
                delegate.onStart();
            });
        }
    }

}
