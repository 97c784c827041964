/*
 * A bottom sheet showing one reward: a fixed header with a title and close button, a scrollable
 * body, and a redeem button pinned over the bottom. The body holds a top image, an icon and title
 * row, a description and an AttachmentContainerView list. setData fills these from optional
 * reward_data, header and body sections and sets the button's text and enabled state. A tap on
 * redeem flows onRedeemTapped, then loadRewardDetails (spinner on, request started), then
 * onDetailsLoaded (handle cleared), then handleRedeemResult on the main thread, which shows the
 * success popup or a failure message and hides the spinner. rewardType and expiryDate are stored
 * by setData and read later when the result and status text are handled.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.common.BottomSheetView;

import app.image.ImageLoader;
import app.image.RequestHandle;
import app.call2.MediaTransfer;
import app.events2.NotificationHub;
import app.json.DateUtils2;
import app.util.CommonUtils;
import app.config.ThemeHelper;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardDetailView extends BottomSheetView {

    protected RelativeLayout headerLayout;
    protected TextView titleView;
    protected IconButton closeButton;

    protected NestedScrollView scrollView;
    protected LinearLayout contentLayout;
    protected ImageView successImage;

    protected FrameLayout redeemedContainer;
    protected ImageView rewardIcon;
    protected TextView redeemedTitle;
    protected TextView redeemedDesc;

    protected FrameLayout bottomSheet;
    protected PrimaryButton redeemButton;
    /**
     * Taken from reward_data's "type" in setData; when it is "vip", a successful redeem also
     * refreshes the subscription status before the spinner is hidden.
     */
    private String rewardType;
    /**
     * A dd/MM/yy string built from header's status_time; applyStatus substitutes it for "$date" in
     * the expired and redeemed texts.
     */
    private String expiryDate;

    protected AttachmentContainerView rewardList;
    /**
     * Handle of the in-flight redeem request; non-null blocks a second request until
     * onDetailsLoaded clears it.
     */
    RequestHandle pendingRequest = null;


    public RewardDetailView(@NonNull Context context) {
        super(context);
    }

    /**
     * The tap does nothing unless the sheet's data holds an "id".
     */
    private void onRedeemTapped(BaseView btn) {
        if (data != null && data.has("id")) {
            String id = data.optString("id");
            loadRewardDetails(id);
        }
    }

    private void handleRedeemResult(JSONObject result) {
        // optBoolean yields false when "success" is absent, so such a result takes the failure
        // branch.
        if (result != null && result.optBoolean("success")) {
            redeemButton.setText(localize("redeemed"));

            // The popup shows whatever extractRedeemData returns for this result and the current
            // rewardType.
            ChatActionController.getInstance().showRewardPopup(ServiceManager.getInstance().backupManager.extractRedeemData(result, rewardType), true, true, null);
            NotificationHub.notifyEvent("REWARD_REDEEMED_REFRESH");

            // Disabled after success so the same reward cannot be sent again; pendingRequest was
            // already cleared in onDetailsLoaded.
            redeemButton.setEnabledState(false);

            // rewardType is set only when reward_data has a "type", so a success before that
            // leaves it null, which is treated as a non-"vip" type.
            if ("vip".equals(rewardType)) {
                // For vip rewards the spinner stays on until the subscription status returns, then
                // onRedeemSuccess hides it.
                ServiceManager.getInstance().chatListManager.fetchSubscriptionStatus(res -> onRedeemSuccess(res));
            } else {
                resetState();
            }
        } else {
            resetState();
            // The fallback text, used when the result is null or carries no "message".
            String message = localize("failed_to_redeem_error");

            if (result != null && result.has("message")) {
                message = result.optString("message");
            }
            ChatActionController.getInstance().showRedeemFailure(message);
        }
    }

    private void onDetailsLoaded(JSONObject result) {
        // Cleared before posting, so a new request is allowed as soon as the response arrives,
        // even before the UI update runs.
        pendingRequest = null;

        postToMainThread(() -> handleRedeemResult(result));
    }

    private void layoutViews() {
        int space16 = dpToPx(16);
        int headerHeight = dpToPx(60);
        int actButtonHeight = dpToPx(50);
        int closeButtonSize = dpToPx(34);
        int desiredSize = dpToPx(40);
        int titleSpace = dpToPx(22);
        int spaceGift = dpToPx(24);
        // bottom is 50 + 22 + 16 = 88dp, the height of the overlaid bottom sheet: the button plus
        // its top and bottom margins.
        int bottom = actButtonHeight + titleSpace + space16;

        // Header Layout
        FrameLayout.LayoutParams headerParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        headerLayout.setLayoutParams(headerParam);

        RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        titleView.setLayoutParams(titleParam);

        RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(closeButtonSize, closeButtonSize);
        closeParam.setMarginEnd(space16);
        closeParam.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        closeParam.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        closeButton.setLayoutParams(closeParam);

        // Scroll View
        FrameLayout.LayoutParams scrollParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Offsetting by the 60dp header height starts the scroll content below the header instead
        // of under it.
        scrollParam.topMargin = headerHeight;
        scrollView.setLayoutParams(scrollParam);

        // List Layout
        FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentParam);

        LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(139));
        imageParam.gravity = Gravity.CENTER_HORIZONTAL;
        imageParam.topMargin = spaceGift;
        imageParam.bottomMargin = spaceGift;
        successImage.setLayoutParams(imageParam);

        LinearLayout.LayoutParams redeemedParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        redeemedParam.setMargins(space16, 0, space16, 0);
        redeemedContainer.setLayoutParams(redeemedParam);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(desiredSize, desiredSize);
        iconParams.setMarginEnd(space16);
        iconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        rewardIcon.setLayoutParams(iconParams);

        FrameLayout.LayoutParams titleTextParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 40dp icon plus 16dp gives a 56dp start margin, leaving a 16dp gap after the icon. The
        // icon's own end margin does not push siblings in a FrameLayout.
        titleTextParam.setMarginStart(desiredSize + space16);
        titleTextParam.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        redeemedTitle.setLayoutParams(titleTextParam);

        LinearLayout.LayoutParams descParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descParam.setMargins(space16, space16, space16, 0);
        redeemedDesc.setLayoutParams(descParam);

        LinearLayout.LayoutParams redeemedListParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A bottom margin of 88 + 16 = 104dp lets the last list item scroll clear of the bottom
        // sheet that overlays the lower edge.
        redeemedListParam.setMargins(space16, dpToPx(24), space16, bottom + space16);
        rewardList.setLayoutParams(redeemedListParam);

        FrameLayout.LayoutParams sheetParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gravity bottom makes the sheet overlay the bottom of the scroll view rather than sit
        // below it.
        sheetParams.gravity = Gravity.BOTTOM;
        bottomSheet.setLayoutParams(sheetParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actButtonHeight);
        buttonParams.setMargins(space16, titleSpace, space16, space16);
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
        redeemButton.setLayoutParams(buttonParams);
    }

    private void loadRewardDetails(String id) {
        // While a request is in flight, further taps are ignored.
        if (pendingRequest != null) return;

        showLoading();
        // The callback goes to onDetailsLoaded, which posts the UI work to the main thread.
        pendingRequest = ServiceManager.getInstance().backupManager.redeemReward(id, null, json -> onDetailsLoaded(json));
    }

    /**
     * Only "vip" has an effect: the button is disabled when the current user is already VIP. Other
     * types leave the button unchanged.
     */
    private void applyRewardType(String type) {
        switch (type) {
            case "vip":
                if (Core.INSTANCE.isVIPUser())
                    redeemButton.setEnabledState(false);
                break;
        }
    }

    /**
     * Handles "expired", "redeemed" and "disabled", each of which disables the button; any other
     * status is ignored. The dated texts need expiryDate, which setData fills from status_time
     * before it calls this.
     */
    private void applyStatus(String status) {
        switch (status) {
            case "expired":
                if (expiryDate != null) {
                    String statusText = localize("expired_on");
                    redeemButton.setText(statusText.replace("$date", expiryDate));
                } else {
                    redeemButton.setText(localize("expired"));
                }
                redeemButton.setEnabledState(false);
                break;

            case "redeemed":
                if (expiryDate != null) {
                    String statusText = localize("redeemed_on");
                    redeemButton.setText(statusText.replace("$date", expiryDate));
                } else {
                    redeemButton.setText(localize("redeemed"));
                }
                redeemButton.setEnabledState(false);
                break;

            case "disabled":
                redeemButton.setEnabledState(false);
                break;
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        headerLayout = new RelativeLayout(context);
        titleView = new TextView(context);
        titleView.setText(localize("reward_details"));
        applyFontWithSPSizeUnit(titleView, 5, 16, getColor("reward_title_color"));
        headerLayout.addView(titleView);

        closeButton = new IconButton(context);
        closeButton.setIconResource(ThemeHelper.getThemedIcon("reward_close_btn"), 0);
        closeButton.setOnTapListener(btn -> onCloseTapped(btn));
        headerLayout.addView(closeButton);
        addView(headerLayout);

        scrollView = new NestedScrollView(context);
        // The scroll view's content is clipped to a rectangle with 16dp rounded corners.
        scrollView.setClipToOutline(true);
        scrollView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, android.graphics.Outline outline) {
                    outline.setRoundRect(0, 0,
                            view.getWidth(),
                            view.getHeight(),
                            dpToPx(16));
                }
            });
        addView(scrollView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        successImage = new ImageView(context);
        successImage.setImageResource(ThemeHelper.getThemedIcon("redeem_success"));
        contentLayout.addView(successImage);

        redeemedContainer = new FrameLayout(context);
        contentLayout.addView(redeemedContainer);

        rewardIcon = new ImageView(context);
        rewardIcon.setImageResource(ThemeHelper.getThemedIcon("redeemed_rewards"));
        redeemedContainer.addView(rewardIcon);

        redeemedTitle = new TextView(context);
        redeemedTitle.setText(localize("redeemed_rewards"));
        applyFontWithSPSizeUnit(redeemedTitle, 5, 20, getColor("reward_expire_popup_text"));
        redeemedContainer.addView(redeemedTitle);

        redeemedDesc = new TextView(context);
        redeemedDesc.setText(localize("redeemed_rewards_desc"));
        applyFontWithSPSizeUnit(redeemedDesc, 0, 16, getColor("profile_info_title"));
        contentLayout.addView(redeemedDesc);

        rewardList = new AttachmentContainerView(context);
        contentLayout.addView(rewardList);

        bottomSheet = new FrameLayout(context);
        GradientDrawable radialBg = new GradientDrawable();
        radialBg.setColor(getColor("bottom_sheet_bg"));
        // GradientDrawable reads the radii as pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top corners are rounded, by 40px.
        radialBg.setCornerRadii(new float[]{40.0F, 40.0F, 40.0F, 40.0F, 0.0F, 0.0F, 0.0F, 0.0F});
        // Raises the sheet so it casts a shadow over the scroll content beneath it.
        bottomSheet.setElevation(60);
        bottomSheet.setBackground(radialBg);
        addView(bottomSheet);

        redeemButton = new PrimaryButton(context);
        applyFont(redeemButton.getLabel(), 22, 16, getColor("white"));
        redeemButton.applyTwoToneStyle(getColor("gochat_blue"), getColor("gochat_orange"),
                getColor("white"), getColor("white"));
        redeemButton.setBackgroundColor(getColor("gochat_blue"));
        redeemButton.setViewCornerRadius(dpToPx(32), getColor("primary_btn"), 0);
        bottomSheet.addView(redeemButton);

        redeemButton.setOnTapListener(btn -> onRedeemTapped(btn));

        // Must run after every view above is created, since it sets layout params on each of them.
        layoutViews();
        applyBackground();
    }

    public void applyBackground() {
        // Body Background
        int bgColor = getColor("reward_next_bg");
        contentLayout.setBackgroundColor(bgColor);
    }

    @Override
    public int getViewHeight() {
        // Both specs are unspecified, so the content is measured at its natural size; the result
        // is capped at the base class's height.
        int wSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(wSpec, hSpec);
        return Math.min(getMeasuredHeight(), super.getViewHeight());
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        // The body color is read when applyBackground runs, so it is reapplied after a theme
        // change.
        applyBackground();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);

        // super.setData still receives the null before this early return.
        if (data == null) return;

        if (data.has("reward_data") && (data.optJSONObject("reward_data") != null)) {
            JSONObject reward_data = data.optJSONObject("reward_data");

            if (reward_data.has("price")) {
                String price = reward_data.optString("price");
                // The formatted price replaces "$count" in the localized button text.
                price = CommonUtils.formatDecimalString(price);

                String redeemText = localize("reward_redeem_value");
                redeemText = redeemText.replace("$count", price);
                redeemButton.setText(redeemText);
            }

            if (reward_data.has("type")) {
                rewardType = reward_data.optString("type");
                applyRewardType(rewardType);
            }
        }

        if (data.has("header") && (data.optJSONObject("header") != null)) {
            JSONObject header = data.optJSONObject("header");

            if (header.has("title")) {
                String title = header.optString("title");
                redeemedTitle.setText(title);
            }

            if (header.has("description")) {
                String redeemDesc = header.optString("description");
                redeemedDesc.setText(redeemDesc);
            }

            if (header.has("top_image")) {
                String rewardImage = header.optString("top_image");
                rewardImage = MediaTransfer.resolveUrl(rewardImage);
                ImageLoader.loadGif(rewardImage, successImage);
            }

            if (header.has("icon")) {
                String rewardIconUrl = header.optString("icon");
                rewardIconUrl = MediaTransfer.resolveUrl(rewardIconUrl);
                ImageLoader.loadGif(rewardIconUrl, rewardIcon);
            }

            if (header.has("status_time")) {
                // status_time is in seconds and is multiplied by 1000L in long arithmetic: in int,
                // any value above 2,147,483 seconds would overflow.
                int seconds = header.optInt("status_time");
                Date expiryTime = new Date(seconds * 1000L);
                expiryDate = DateUtils2.formatDateLocalized(expiryTime, "dd/MM/yy");
            }

            if (header.has("status")) {
                String status = header.optString("status");
                applyStatus(status);
            }
        }

        if (data.has("body") && (data.optJSONArray("body") != null)) {
            JSONArray primaryArray = data.optJSONArray("body");
            // The body array goes straight to rewardList as its data source.
            rewardList.setDataSource(primaryArray);
        }
    }

    /**
     * Hides the spinner; it is reached only through resetState.
     */
    private void resetRedeemButton() {
        redeemButton.hideSpinner();
    }

    private void onCloseTapped(BaseView btn) {
        delegate.onClose();
    }

    /**
     * The fetched status is not read; this only hides the spinner.
     */
    private void onRedeemSuccess(JSONObject result) {
        postToMainThread(() -> {
            resetState();
        });
    }

    /**
     * Shows the spinner; it is reached only through showLoading.
     */
    private void resetButtonState() {
        redeemButton.showSpinner();
    }

    public void resetState() {
        // Posted via postToMainThread. On the handleRedeemResult path the caller already runs in a
        // posted task, so this posts a second time.
        postToMainThread(() -> {
            resetRedeemButton();
        });
    }

    public void showLoading() {
        // Called from loadRewardDetails just before the request starts.
        postToMainThread(() -> {
            resetButtonState();
        });
    }
}
