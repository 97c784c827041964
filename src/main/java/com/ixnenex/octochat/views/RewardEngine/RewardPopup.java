/*
 * Builds a reward popup card entirely in code. The card has a header with a title and close
 * button, a poster image, an optional coin amount, description and message labels, an optional
 * expiry row, a primary and a secondary button, and an optional "do not show again" checkbox.
 * initContext creates every view with default localized text and hides the optional rows, then
 * sizes everything through applyLayoutParams. setData later overrides text, images, visibility and
 * tap actions from a JSON payload, including a per-language "popup" block picked by layout
 * direction, and calls applyLayoutParams again so changed sizes and newly shown rows get their
 * params. Taps close through the CloseListener and then may open the redeem dialog, the VIP list
 * or a deep link.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.common.RewardTicketView;

import java.util.Date;

import org.json.JSONObject;

import app.contacts3.DatabaseHub;
import app.util.CommonUtils;
import app.config.ThemeHelper;
import app.json.DateUtils2;

public class RewardPopup extends BaseView {
    RewardTicketView rootLayout;
    protected LinearLayout innerLayout;
    protected FrameLayout headerLayout;
    protected LinearLayout contentLayout;
    protected com.ixnenex.octochat.core.components.LabelView titleView;
    protected com.ixnenex.octochat.core.components.IconButton closeButton;
    protected com.ixnenex.octochat.core.components.LabelView coinsView;
    protected com.ixnenex.octochat.core.components.LabelView descriptionView;
    protected com.ixnenex.octochat.core.components.LabelView messageView;
    protected ThemedButton primaryButton;
    protected ThemedButton secondaryButton;
    protected CloseListener closeListener;
    protected ImageView posterImage;
    protected LinearLayout expiryRow;
    protected ImageView clockIcon;
    protected com.ixnenex.octochat.core.components.LabelView expiryView;
    protected com.ixnenex.octochat.core.components.CheckBoxView doNotShowCheckBox;
    /**
     * Set from the payload's "type" key and read only by setupViewForCategory, where the value
     * "vip" selects the VIP redeem variant; it stays null when no type is given.
     */
    protected String rewardType;
    /**
     * Poster size in design units, scaled against designWidth/designHeight in applyLayoutParams;
     * the VIP redeem branch enlarges it to 192 by 139, which shows only after applyLayoutParams
     * runs again.
     */
    private int posterWidth = 120;
    private int posterHeight = 99;
    /**
     * Top margin of the description in design units, raised to 24 for the "redeem" category and
     * read on the next applyLayoutParams pass.
     */
    private int descriptionTopMargin = 18;

    /**
     * Reference screen size that the CommonUtils scaling helpers divide against, so a design value
     * of 16 maps to 16 px only on a 375 by 812 screen.
     */
    final int designHeight = 812;
    final int designWidth = 375;

    public RewardPopup(@NonNull Context context) {
        super(context);
    }

    /**
     * Closes first, then opens the redeem dialog; closeListener is dereferenced directly, so
     * setCloseListener must be called before the secondary button can be tapped.
     */
    private void onSecondaryTap(BaseView sender) {
        closeListener.onClose();
        ChatActionController.getInstance().showRedeemDialog(null, null);
    }

    /**
     * Runs after the tap has toggled the box and writes "1" only when the result is checked;
     * unchecking writes nothing, so a value stored earlier stays in settings.
     */
    private void onCheckBoxTap(BaseView sender) {
        if (doNotShowCheckBox.getChecked()) {
            DatabaseHub.settingsManager.putSetting("REWARD_DONOT_SHOW_AGAIN", "1");
        }
    }


    /**
     * Bound by setData when the translated "button" block carries a non-empty deeplink, with the
     * link captured at that moment; if no close listener is set, neither the close nor the
     * dispatch happens.
     */
    private void onDeeplinkTap(String link, BaseView iconButton) {
        if (closeListener != null) {
            closeListener.onClose();
            DeepLinkHandler.getInstance().dispatchDeepLink(ChatActionController.getInstance().getActivity(), link, "");
        }
    }

    /**
     * Used as the primary action only for a "redeem" category whose type is "vip"; closes the
     * popup and opens the VIP list.
     */
    private void onVipTap(BaseView sender) {
        closeListener.onClose();
        ChatActionController.getInstance().showVipList("Rewards", null);
    }

    /**
     * Primary action for a non-VIP "redeem" category: the popup closes before the redeem dialog
     * opens.
     */
    private void onRedeemTap(BaseView sender) {
        closeListener.onClose();
        ChatActionController.getInstance().showRedeemDialog(null, null);
    }

    /**
     * Builds the view tree once: rootLayout holds innerLayout (header, poster, coins) above
     * contentLayout (description, message, expiry row, buttons, checkbox). The addView order fixes
     * the vertical order, because both containers are vertical LinearLayouts.
     */
    @Override
    protected void initContext(@NonNull Context context) {
        super.initContext(context);
        // Setup root layout
        rootLayout = new RewardTicketView(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        addView(rootLayout);
        innerLayout = new LinearLayout(context);
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(innerLayout);
        headerLayout = new FrameLayout(context);
        innerLayout.addView(headerLayout);
        titleView = new com.ixnenex.octochat.core.components.LabelView(context);
        titleView.getLabel().setSingleLine(false);
        // The font size is scaled from 20 design units by window width, and the line height from
        // 14 units by window height.
        applyFont(titleView.getLabel(), 5, CommonUtils.scaleToWindow(context, 20, designWidth), getColor("reward_expiry_text_color"));
        setLineHeight(titleView.getLabel(), CommonUtils.scaleHeightWithRatio(context, 14, designHeight));
        titleView.setTextGravity(Gravity.CENTER);
        titleView.setText(localize("reward"));
        headerLayout.addView(titleView);

        closeButton = new com.ixnenex.octochat.core.components.IconButton(context);
        closeButton.setIconResource(ThemeHelper.getThemedIcon("e&money_close_button"), 0);

        // This default action only closes the popup; setupViewForCategory or a translated button
        // deeplink may later replace it.
        closeButton.setOnTapListener(view -> onCloseTap(view));
        headerLayout.addView(closeButton);
        //add image view
        posterImage = new ImageView(context);
        posterImage.setImageResource(ThemeHelper.getThemedIcon("double_coin"));
        innerLayout.addView(posterImage);


        coinsView = new com.ixnenex.octochat.core.components.LabelView(context);
        applyFont(coinsView.getLabel(),5, CommonUtils.scaleToWindow(context,24,375), getColor("text_color"));
        setLineHeight(coinsView.getLabel(),CommonUtils.scaleHeightWithRatio(context,32,designHeight));
        coinsView.getLabel().setLetterSpacing(0.01F);
        coinsView.setTextGravity(Gravity.CENTER);
        // Has to run after coinsView exists, because setEarnedValueColor writes straight into
        // coinsView.
        setEarnedValueColor(getColor("reward_coins_color"));
        coinsView.setText("+3,000");
        // Stays hidden until setData receives a non-empty "coins" value, which replaces this text
        // and makes the row visible.
        coinsView.setVisibility(View.GONE);
        innerLayout.addView(coinsView);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(contentLayout);

        descriptionView = new com.ixnenex.octochat.core.components.LabelView(context);
        applyFont(descriptionView.getLabel(),5,CommonUtils.scaleToWindow(context,16,375), getColor("rewards_text_color"));
        setLineHeight(descriptionView.getLabel(),spToPx(24));
        descriptionView.setTextGravity(Gravity.CENTER);
        // The "$count" token in the localized string is replaced with 3000 until setData supplies
        // a real count.
        descriptionView.setText(localize("you_earned_coins").replace("$count", "3000"));
        contentLayout.addView(descriptionView);


        messageView = new com.ixnenex.octochat.core.components.LabelView(context);
        messageView.getLabel().setSingleLine(false);
        applyFont(messageView.getLabel(),0, CommonUtils.scaleToWindow(context, 14, designWidth),getColor("available_tokens_text"));
        setLineHeight(messageView.getLabel(),CommonUtils.scaleHeightWithRatio(context, 20, designHeight));
        messageView.getLabel().setLetterSpacing(0.01f);
        messageView.setTextGravity(Gravity.CENTER);
        messageView.setText(localize("first_reward_description"));
        contentLayout.addView(messageView);


        // Wrap clock icon and text in a card-like LinearLayout
        expiryRow = new LinearLayout(context);
        expiryRow.setOrientation(LinearLayout.HORIZONTAL);
        expiryRow.setGravity(Gravity.CENTER);
        // Set card background (rounded, surface color, no border)
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setShape(GradientDrawable.RECTANGLE);
        cardBg.setCornerRadius(dpToPx(12));
        cardBg.setColor(getColor("reward_expire_bg")); // surface color
        expiryRow.setBackground(cardBg);

        // Set padding for card effect
        int paddingValn = CommonUtils.scaleHeightWithRatio(context, 2, designHeight);
        expiryRow.setPadding(0, paddingValn, 0, paddingValn);
        contentLayout.addView(expiryRow);
        // Hidden until setData gets "expires_at" or a non-empty "expiry"; applyLayoutParams skips
        // hidden rows, so this row gets no params until it is shown.
        expiryRow.setVisibility(View.GONE);


        clockIcon = new ImageView(context);
        clockIcon.setImageResource(ThemeHelper.getThemedIcon("reward_clock"));
        expiryRow.addView(clockIcon);


        expiryView = new com.ixnenex.octochat.core.components.LabelView(context);
        applyFont(expiryView.getLabel(),0,14, getColor("text_color"));
        setLineHeight(expiryView.getLabel(),CommonUtils.scaleHeightWithRatio(context, 20, designHeight));
        expiryView.getLabel().setLetterSpacing(.01f);
        expiryView.setTextGravity(Gravity.CENTER);
        // The default expiry text shows today's date; setData overwrites it whenever it reveals
        // the row.
        String date = DateUtils2.formatShortDate(new Date());
        String txtExpire = localize("expires_on").replace("$date", date);
        expiryView.setText(txtExpire);
        expiryRow.addView(expiryView);

        primaryButton = new ThemedButton(context);
        primaryButton.setCornerRadius(dpToPx(8));
        applyFont(primaryButton.getLabel(),13,CommonUtils.scaleToWindow(context,17,designWidth), getColor("white"));
        primaryButton.setText(localize("go_to_rewards"));

        primaryButton.setOnTapListener(view -> onPrimaryTap(view));
        contentLayout.addView(primaryButton);

        secondaryButton = new ThemedButton(context);
        secondaryButton.setText(localize("return_to_rewards"));
        secondaryButton.getLabel().setGravity(Gravity.CENTER);
        secondaryButton.setFont(22,16,getColor("background_color"));
        secondaryButton.applyStyle(0,0,getColor("secondary_button"),dpToPx(8));
        secondaryButton.setTextColors(getColor("secondary_button"),getColor("pressed_btn_text"));
        secondaryButton.setOnTapListener((view) -> onSecondaryTap(view));
        // Only the VIP redeem branch of setupViewForCategory makes this button visible.
        secondaryButton.setVisibility(View.GONE);
        contentLayout.addView(secondaryButton);

        doNotShowCheckBox = new com.ixnenex.octochat.core.components.CheckBoxView(context);
        applyFont(doNotShowCheckBox.getLabel(),0,14,getColor("rewards_text_color"));
        doNotShowCheckBox.setCheckBoxSkin(getColor("settings_title"));
        doNotShowCheckBox.setText(localize("do_not_show_this_again"));
        doNotShowCheckBox.setChecked(false);
        doNotShowCheckBox.setIconResources(ThemeHelper.getThemedIcon("filled_square_check"),ThemeHelper.getThemedIcon("empty_square_check"));
        // Shown only for the "login-streak" category; taps go to onCheckBoxTap, which persists the
        // choice.
        doNotShowCheckBox.setVisibility(View.GONE);
        doNotShowCheckBox.setOnTapListener((view) -> onCheckBoxTap(view));
        contentLayout.addView(doNotShowCheckBox);

        // Must come last, because it reads and sets params on every view created above.
        applyLayoutParams();
    }


    /**
     * Rebuilds layout params from scratch on each call. Rows that are not VISIBLE keep whatever
     * params they had. It runs at the end of initContext and again at the end of setData, so
     * poster size, description margin and visibility changes made by setData take effect.
     */
    protected void applyLayoutParams() {
        Context context = getContext();
        int imageWidth = 24;
        int imageHeight = 24;
        int topPadding = 24;
        int primaryBtnHeight = 48;
        int checkboxMargin = 26;
        int padding_S = 8;
        int padding_XS = 4;
        int padding_L = 16;
        int padding_XL = 13;
        int paddingValue2 = 2;
        // Widest the title may get without running into the close button
        int idlt = (getScreenWidth() - (CommonUtils.scaleWidthWithRatio(context, padding_L, designWidth)*4) -(CommonUtils.getMaxScaledSize(context, imageWidth, designWidth, designHeight) + CommonUtils.scaleWidthWithRatio(context, padding_XL, designWidth)));

        // measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural size with no
        // parent limit.
        innerLayout.measure(0, 0);

        LinearLayout.LayoutParams imlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        innerLayout.setLayoutParams(imlp);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.gravity = Gravity.TOP;
        headerLayout.setLayoutParams(headerParams);

        // An unconstrained measure gives the title's natural one-line width, which is then
        // compared with idlt.
        titleView.measure(0, 0);
        FrameLayout.LayoutParams titleFl = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleFl.topMargin = CommonUtils.scaleHeight(context, topPadding);
        titleFl.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleFl);
        // A title wider than idlt gets a fixed width of idlt plus side margins, so the multi-line
        // label wraps instead of running under the close button. For example, a natural width of
        // 300 against 274 gives a width of 274 px.
        if (titleView.getMeasuredWidth() > idlt) {
            titleFl = new FrameLayout.LayoutParams(idlt, LinearLayout.LayoutParams.WRAP_CONTENT);
            titleFl.topMargin = CommonUtils.scaleHeight(context, topPadding);
            titleFl.gravity = Gravity.CENTER_HORIZONTAL;
            titleFl.setMarginStart(CommonUtils.scaleWidthWithRatio(context, padding_L, designWidth));
            titleFl.setMarginEnd(CommonUtils.scaleWidthWithRatio(context, padding_L, designWidth));
            titleView.setLayoutParams(titleFl);
        }

        // A square close button sized by getMaxScaledSize from 24 units and pinned top-end, with
        // the same top margin as the title so both sit on one line.
        FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(CommonUtils.getMaxScaledSize(context, imageWidth,designWidth, designHeight), CommonUtils.getMaxScaledSize(context, imageHeight, designWidth,designHeight));
        flParams.gravity = Gravity.TOP | Gravity.END;
        flParams.topMargin = CommonUtils.scaleHeight(context, topPadding);
        flParams.setMarginEnd(CommonUtils.scaleWidthWithRatio(context, padding_XL,designWidth));
        closeButton.setLayoutParams(flParams);

        LinearLayout.LayoutParams imagewlp = new LinearLayout.LayoutParams(
                CommonUtils.scaleWidthWithRatio(context, posterWidth, designWidth),
                CommonUtils.scaleHeightWithRatio(context, posterHeight, designHeight)
        );
        imagewlp.gravity = Gravity.CENTER_HORIZONTAL;
        imagewlp.topMargin = CommonUtils.scaleHeightWithRatio(context, 28,    designHeight);
        imagewlp.bottomMargin = CommonUtils.scaleHeightWithRatio(context, padding_L,    designHeight);
        posterImage.setLayoutParams(imagewlp);
        posterImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Coins params are set only when the row is visible; setData shows the row before calling
        // this method, so the params are applied on that pass.
        if (coinsView.getVisibility() == VISIBLE) {
            LinearLayout.LayoutParams vtwlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            vtwlp.bottomMargin = CommonUtils.scaleHeightWithRatio(context, 16, designHeight);
            coinsView.setLayoutParams(vtwlp);
        }

        contentLayout.measure(0, 0);
        LinearLayout.LayoutParams cllp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // 16 design units on each side scaled by width, and 24 at the bottom through scaleHeight
        // rather than the ratio helper.
        cllp.setMargins(CommonUtils.scaleWidthWithRatio(context, 16, designWidth), 0, CommonUtils.scaleWidthWithRatio(context, 16, designWidth), CommonUtils.scaleHeight(context, 24));
        contentLayout.setLayoutParams(cllp);

        LinearLayout.LayoutParams dllp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        dllp.topMargin = CommonUtils.scaleHeight(context, descriptionTopMargin);
        descriptionView.setLayoutParams(dllp);


        LinearLayout.LayoutParams pllp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        pllp.topMargin = CommonUtils.scaleHeightWithRatio(context, padding_S,    designHeight);
        messageView.setLayoutParams(pllp);

        if (expiryRow.getVisibility() == VISIBLE) {
            expiryRow.measure(0, 0);
            LinearLayout.LayoutParams erpLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            erpLp.topMargin = CommonUtils.scaleHeightWithRatio(context, padding_S,    designHeight);
            expiryRow.setLayoutParams(erpLp);

            LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(CommonUtils.getMaxScaledSize(context, 24, designWidth, designHeight), CommonUtils.getMaxScaledSize(context, 24, designWidth, designHeight));
            // Half of the scaled 8-unit padding above and below the icon; integer division
            // truncates, so a scaled 7 becomes 3.
            imgLp.topMargin = CommonUtils.scaleHeightWithRatio(context, padding_S, designHeight) / 2;
            imgLp.bottomMargin = CommonUtils.scaleHeightWithRatio(context, padding_S, designHeight) / 2;
            clockIcon.setLayoutParams(imgLp);

            LinearLayout.LayoutParams exlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            exlp.setMarginStart(CommonUtils.scaleWidthWithRatio(context, padding_XS,designWidth));
            exlp.topMargin = CommonUtils.scaleHeightWithRatio(context, paddingValue2,    designHeight);
            exlp.bottomMargin = CommonUtils.scaleHeightWithRatio(context, paddingValue2,    designHeight);
            expiryView.setLayoutParams(exlp);
        }
        // The primary button always gets params, with a fixed height of 48 design units scaled by
        // screen height.
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.scaleHeightWithRatio(context, primaryBtnHeight,    designHeight)
        );
        plp.gravity = Gravity.CENTER_HORIZONTAL;
        plp.topMargin = CommonUtils.scaleHeightWithRatio(context, padding_L, designHeight);
        primaryButton.setLayoutParams(plp);

        if (secondaryButton.getVisibility() == VISIBLE) {
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    CommonUtils.scaleHeightWithRatio(context, 44, designHeight)
            );
            slp.gravity = Gravity.CENTER_HORIZONTAL;
            slp.topMargin = CommonUtils.scaleHeightWithRatio(context, padding_S,designHeight);
            secondaryButton.setLayoutParams(slp);
        }

        if (doNotShowCheckBox.getVisibility() == VISIBLE) {
            // The checkbox reuses the 48-unit button height with 26-unit side margins and is
            // centred.
            LinearLayout.LayoutParams dnsc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CommonUtils.scaleHeightWithRatio(context, primaryBtnHeight, designHeight));
            dnsc.gravity = Gravity.CENTER;
            dnsc.setMargins(CommonUtils.scaleWidthWithRatio(context, checkboxMargin, designWidth), 0, CommonUtils.scaleWidthWithRatio(context, checkboxMargin, designWidth), 0);
            doNotShowCheckBox.setLayoutParams(dnsc);
        }

        // The card spans the width less 16 scaled units on each side and is centred horizontally
        // inside this view.
        FrameLayout.LayoutParams parentPanel = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentPanel.setMarginStart(CommonUtils.scaleWidthWithRatio(context, 16, designWidth));
        parentPanel.setMarginEnd(CommonUtils.scaleWidthWithRatio(context, 16, designWidth));
        parentPanel.gravity = Gravity.CENTER_HORIZONTAL;
        rootLayout.setLayoutParams(parentPanel);
    }


    /**
     * Key order matters. "type" is read before "category" so setupViewForCategory sees rewardType.
     * "category" runs after "coins", so category text overrides the coin subtitle. "title" and the
     * translated block come after "category" and win over it. The translation is the "ar" object
     * when the layout is RTL and has one, otherwise "en", so an RTL payload with only "en" still
     * gets English.
     */
    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // super.setData still receives a null payload before this early return, and the defaults
        // from initContext remain.
        if (data == null) return;
        JSONObject translatedData = null;
        if (data.has("popup")) {
            JSONObject translation = data.optJSONObject("popup");
            if (translation != null && isRtlLayout() && translation.has("ar")) {
                translatedData = translation.optJSONObject("ar");
            } else if (translation != null && translation.has("en")) {
                translatedData = translation.optJSONObject("en");
            }
        }

        if (data.has("header")) {
            titleView.setText(data.optString("header"));
        }
        if (data.has("poster")) {
            posterImage.setImageResource(ThemeHelper.getThemedIcon(data.optString("poster")));
        }
        if (data.has("type")) {
            rewardType = data.optString("type");
        }
        if (data.has("message")) {
            messageView.setText(data.optString("message"));
        }
        // The value is read as seconds and multiplied by 1000 for Date. A later "expiry" key
        // replaces this text, and an empty "expiry" hides the row again.
        if (data.has("expires_at")) {
            long arg = data.optLong("expires_at");
            expiryRow.setVisibility(VISIBLE);
            Date date = new Date(arg * 1000);
            String expDate = DateUtils2.formatDateLocalized(date, "dd-MMM-yyyy");
            String txtExpire = localize("valid_until").replace("$date", expDate);
            expiryView.setText(txtExpire);
        }

        // An empty coins string hides both the coin amount and the description. A non-empty one
        // shows "+ " plus the localized count, and a translated "subtitle" wins over the localized
        // sentence.
        if (data.has("coins")) {
            String arg = data.optString("coins");
            if(!arg.isEmpty()) {
                coinsView.setVisibility(VISIBLE);
                String coinCount = localize("coins_value").replace("$count", arg);
                coinsView.setText("+ "+coinCount);
                String txtMessage1;

                if (translatedData != null && translatedData.has("subtitle")) {
                    txtMessage1 = translatedData.optString("subtitle");
                } else {
                    txtMessage1 =localize("you_earned_coins").replace("$count", arg);
                }

                // An empty translated subtitle hides the description rather than showing an empty
                // line.
                if (!txtMessage1.isEmpty()) {
                    descriptionView.setText(txtMessage1);
                } else {
                    descriptionView.hide();
                }
            } else {
                coinsView.hide();
                descriptionView.hide();
            }
        }
        if (data.has("category")) {
            String arg = data.optString("category");
            setupViewForCategory(arg);
        }

        // An empty "title" leaves the earlier header or category title in place.
        if (data.has("title")) {
            String arg = data.optString("title");
            if (!arg.isEmpty())
                titleView.setText(arg);
        }

        if (data.has("expiry")) {
            String arg = data.optString("expiry");
            if (!arg.isEmpty()) {
                // The input must be year-month-day; it is parsed, then shown localized as
                // day-month-year.
                Date date = DateUtils2.parseWithPattern(arg, "yyyy-MM-dd");
                String txtExpire = DateUtils2.formatDateLocalized(date, "dd-MMM-yyyy");
                expiryRow.setVisibility(VISIBLE);
                String expText = localize("expires_on").replace("$date", txtExpire);
                expiryView.setText(expText);
            } else {
                expiryRow.setVisibility(View.GONE);
            }
        }

        // An empty translated "desc" or "title" hides that label entirely instead of clearing it.
        if (translatedData != null && translatedData.has("desc")) {
            String arg = translatedData.optString("desc");
            if (arg.isEmpty())
                messageView.hide();
            else
                messageView.setText(arg);
        }
        if (translatedData != null && translatedData.has("title")) {
            String arg11 = translatedData.optString("title");
            if (arg11.isEmpty())
                titleView.hide();
            else
                titleView.setText(arg11);
        }
        // to show the button text
        if (translatedData != null && translatedData.has("button")) {
            // optString on a nested object gives its JSON text, so this check only filters out an
            // empty value. When "button" is a plain string, optJSONObject returns null and nothing
            // changes.
            String arg = translatedData.optString("button");
            if (!arg.isEmpty()) {
                JSONObject buttonJson = translatedData.optJSONObject("button");
                if (buttonJson != null) {
                    if (buttonJson.has("text")) {
                        String text = buttonJson.optString("text");
                        if (!text.isEmpty())
                            primaryButton.setText(text);
                    }
                    if (buttonJson.has("deeplink") && !buttonJson.optString("deeplink").isEmpty()) {
                        String link = buttonJson.optString("deeplink");
                        // A deeplink replaces any primary tap listener set by
                        // setupViewForCategory, because this block runs after it.
                        primaryButton.setOnTapListener(view -> onDeeplinkTap(link, view));
                    }
                }
            }
        }
        // Re-applies params so changes made above take effect: shown rows, the VIP poster size and
        // the redeem description margin.
        applyLayoutParams();
    }

    /**
     * Only changes texts, visibility, listeners and sizing fields. Poster size and description
     * margin need a later applyLayoutParams call, which setData makes. Unknown categories fall to
     * the default branch.
     */
    public void setupViewForCategory(String category) {
        switch (category) {
            case "redeem":
                descriptionTopMargin = 24;
                titleView.setText(localize("your_reward"));
                descriptionView.setText(localize("congrats"));
                descriptionView.setTextSize(CommonUtils.scaleToWindow(getContext(), 20, designWidth));
                posterImage.setImageResource(ThemeHelper.getThemedIcon("redeem_success"));
                // "vip".equals stays false when rewardType is null, so a payload without "type"
                // takes the plain redeem listener.
                if ("vip".equals(rewardType)) { // vip redeem
                    posterWidth = 192;
                    posterHeight = 139;
                    titleView.setText(localize("go_vip_subscription"));
                    secondaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setText(localize("view_vip_subscription"));
                    primaryButton.setOnTapListener(this::onVipTap);
                } else {
                    primaryButton.setOnTapListener(this::onRedeemTap);
                }
                break;
            case "login-streak":
                titleView.setText(localize("your_daily_reward"));
                messageView.setText(localize("daily_login_bonus"));
                doNotShowCheckBox.setVisibility(View.VISIBLE);
                break;
            case "registration":
                primaryButton.setText(localize("go_to_rewards"));
                break;
            case "referral":// Referral rewards
                messageView.setText(localize("referral_reward"));
                primaryButton.setText(localize("okay"));
                break;
            case "re-login":
                titleView.setText(localize("welcome_back"));
                messageView.setText(localize("re_login_reward"));
                primaryButton.setText(localize("okay"));
                break;
            case "video-call":
            case "audio-call":
            case "audio-video-call":
                // Call rewards (audio, video or both)
                primaryButton.setText(localize("okay"));
                break;
            // Matched on purpose so this category keeps the defaults from initContext instead of
            // falling into the default branch.
            case "yearly-vip-subscription":
                // Keeps the default layout
                break;
            // Any other category string resets the title, description and primary text to the
            // generic reward wording.
            default:
                titleView.setText(localize("your_reward"));
                descriptionView.setText(localize("congrats"));
                primaryButton.setText(localize("return_to_rewards"));
                break;
        }
    }


    private void onCloseTap(BaseView sender) {
        closeListener.onClose();
    }

    /**
     * Default primary action, used until a category or a translated button deeplink replaces the
     * listener.
     */
    private void onPrimaryTap(BaseView sender) {
        closeListener.onClose();
    }

    @Override
    public void onThemeChanged(String theme) {

        super.onThemeChanged(theme);
    }

    /**
     * Returns this so creation and listener setup can be chained; all tap handlers depend on it
     * being set.
     */
    public RewardPopup setCloseListener(CloseListener listener) {
        this.closeListener = listener;
        return this;
    }

    /**
     * Colours only the coin label; initContext calls it with the "reward_coins_color" theme
     * colour.
     */
    public  void setEarnedValueColor(int color){
        coinsView.setTextColor(color);
    }
    /**
     * A single callback fired by every tap handler before any follow-up screen opens.
     */
    public interface CloseListener {
        void onClose();
    }
}
