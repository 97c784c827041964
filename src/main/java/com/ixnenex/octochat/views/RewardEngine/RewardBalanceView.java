/*
 * Shows the user's reward coin balance in a rounded card with a coin icon, an animated count, an
 * optional expiry pill and Redeem and History buttons. initContext builds the view tree once and
 * then calls layoutViews to attach layout params. Later, setData fills the count and the expiry
 * text from a JSON object. The last accepted "total" is kept in balanceValue, which the History
 * button passes to the history screen, so setData or setBalanceValue must run before a tap for
 * that screen to get the real balance. A fireworks GIF sits hidden over the content in the same
 * frame.
 */
package com.ixnenex.octochat.views.RewardEngine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.RewardEngine.history.RewardHistoryView;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.util.CommonUtils;

import org.json.JSONObject;

import java.util.Date;

public class RewardBalanceView extends BaseView {

    IconView coinIcon;
    FrameLayout rootFrame;
    LinearLayout contentLayout;
    LinearLayout buttonRow;
    LinearLayout topRow;
    LinearLayout balanceColumn;
    /**
     * Background of expiryView. setData and setWillExpireSoon recolor this same drawable rather
     * than replacing it, so the 8dp corner radius set in initContext is kept.
     */
    GradientDrawable expiryBackground;
    LabelView coinsValueView;
    LabelView availableLabel;
    LabelView expiryView;
    IconTextLayout redeemButton;
    IconTextLayout historyButton;
    /**
     * Added to rootFrame after contentLayout, so when visible it draws on top of the whole card;
     * it starts GONE.
     */
    private ImageView fireworksView;
    /**
     * Balance sent as "total" to the history screen. It stays "0" until setData gets a non-empty
     * total or setBalanceValue is called; setAvailablePoints does not change it.
     */
    private String balanceValue = "0";
    /**
     * Reference width passed to CommonUtils.scaleToWindow when sizing the expiry text.
     */
    final int designWidth = 375;
    public RewardBalanceView(@NonNull Context context) {
        super(context);
    }
    /**
     * Pushes a new rewards screen onto the controller; the tapped view argument is not used.
     */
    private void openRedeem(BaseView  view)
    {
        RewardsScreen rw = new RewardsScreen(getContext());
        ChatActionController.getInstance().pushView(rw,true);
    }
    /**
     * Opens the history screen with a JSON object whose only key is "total", carrying balanceValue
     * as a string, so it gets whatever balance setData or setBalanceValue last set.
     */
    private void openHistory(BaseView  view)
    {
        RewardHistoryView historyView = new RewardHistoryView(getContext());
        JSONObject data=new JSONObject();
        JsonUtils.put(data,"total",balanceValue);
        historyView.setData(data);
        ChatActionController.getInstance().pushView(historyView,true);

    }

    /**
     * Assigns layout params to the children built in initContext, so it must run after those views
     * exist; initContext calls it last. Sizes are in dp: a 64dp coin icon with 16dp after it, 12dp
     * margins around the top row and a 48dp button row.
     */
    private void layoutViews() {
        int coinIconSize = dpToPx(64);
        int buttons = dpToPx(48);
        this.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams5.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        topRow.setLayoutParams(layoutParams5);

        // Coin Icon
        LinearLayout.LayoutParams coinIconParams = new LinearLayout.LayoutParams(coinIconSize,coinIconSize);
        coinIcon.setIconLayout(coinIconSize,coinIconSize,Gravity.CENTER);
        coinIconParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        coinIconParams.setMarginEnd(dpToPx(16));
        coinIcon.setLayoutParams(coinIconParams);

        // Balance LinearLayout
        LinearLayout.LayoutParams balanceColumnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        balanceColumnParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        balanceColumn.setLayoutParams(balanceColumnParams);

        // Available Label
        LinearLayout.LayoutParams availableLabelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        availableLabelParams.gravity = Gravity.START;
        availableLabel.setLayoutParams(availableLabelParams);

        // Coins Value
        LinearLayout.LayoutParams coinsValueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        coinsValueParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        coinsValueParams.bottomMargin = dpToPx(6);
        coinsValueView.setLayoutParams(coinsValueParams);

// Expiry View
        FrameLayout.LayoutParams expiryViewTCParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        expiryViewTCParams.gravity = Gravity.CENTER; // Align text inside
        // These margins inset the label inside expiryView, whose rounded expiryBackground shows
        // around the text as the pill's inner spacing.
        expiryViewTCParams.setMargins(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2)); // Left, Top, Right, Bottom
        expiryView.getLabel().setLayoutParams(expiryViewTCParams); // Set params directly on the label
        LinearLayout.LayoutParams expiryViewParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        expiryViewParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        expiryViewParams.bottomMargin = dpToPx(12);
        expiryView.setLayoutParams(expiryViewParams);

        // Button Row LinearLayout
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttons);
        buttonRowParams.setMargins(0, 0, 0, dpToPx(12));
        buttonRow.setLayoutParams(buttonRowParams);

        this.measure(0, 0);

        int halfWidth = this.getMeasuredWidth() / 2;

        int leadingSpace = dpToPx(24);

// Redeem Button
        LinearLayout.LayoutParams redeemButtonParams = new LinearLayout.LayoutParams(0, buttons); // Use 0 width to allow weight distribution
        // With 12dp outer and 6dp inner margins on each button, the buttons sit 12dp from the card
        // edges and 12dp apart, and share the remaining width equally.
        redeemButtonParams.setMarginEnd(dpToPx(6));
        redeemButtonParams.setMarginStart(dpToPx(12));
        redeemButtonParams.weight = 1; // Distribute space equally
        redeemButtonParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        redeemButton.setLayoutParams(redeemButtonParams);

// History Button
        LinearLayout.LayoutParams historyButtonParams = new LinearLayout.LayoutParams(0, buttons); // Use 0 width to allow weight distribution
        historyButtonParams.setMarginStart(dpToPx(6));

        historyButtonParams.setMarginEnd(dpToPx(12));
        historyButtonParams.weight = 1; // Distribute space equally
        historyButtonParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        historyButton.setLayoutParams(historyButtonParams);




        // Fireworks view fills the frame
        FrameLayout.LayoutParams fireworksParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fireworksParams.gravity = Gravity.CENTER;
        fireworksView.setLayoutParams(fireworksParams);

        // Position the content layout inside the root frame
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(contentLayoutParams);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        // Root FrameLayout for Animation
        rootFrame = new FrameLayout(context);
        addView(rootFrame);

        // Main Content LinearLayout
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootFrame.addView(contentLayout);

        // Top Row LinearLayout (Horizontal)
        topRow = new LinearLayout(context);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(topRow);

        // Coin Icon
        coinIcon = new IconView(context);
        coinIcon.setImageResource(ThemeHelper.getThemedIcon("one_coin"));
        topRow.addView(coinIcon);

        // Balance LinearLayout (Vertical)
        balanceColumn = new LinearLayout(context);
        balanceColumn.setOrientation(LinearLayout.VERTICAL);
        topRow.addView(balanceColumn);

        // Available Points Label
        availableLabel = new LabelView(context);
        applyFont(availableLabel.getLabel(), Typeface.NORMAL, 14, getColor("rewards_text_color"));
        availableLabel.setTextGravity(GravityCompat.START);
        availableLabel.setText(localize("available_coins"));
        balanceColumn.addView(availableLabel);

        // Coins Value
        coinsValueView = new LabelView(context);
        applyFont(coinsValueView.getLabel(), 5, 34,getColor("coins_text_color"));
        coinsValueView.setTextGravity(GravityCompat.START);
        // Shows "0" until setData receives a non-empty total.
        coinsValueView.setText("0");
        balanceColumn.addView(coinsValueView);

        // Expiry label
        expiryView = new LabelView(context);
        // Text size is 12 scaled against the 375 reference width.
        applyFont(expiryView.getLabel(), Typeface.NORMAL, CommonUtils.scaleToWindow(context,12,designWidth),getColor("text_color"));
        expiryView.setTextGravity(GravityCompat.START); // Set gravity for the label itself
        // Starts GONE, so the card has no expiry row until setData parses an expiringSoonDate or
        // setExpiryHidden(false) is called.
        expiryView.setVisibility(GONE);

        expiryBackground = new GradientDrawable();
         // Rounded corners
        expiryBackground.setCornerRadius(dpToPx(8));
        expiryView.setBackground(expiryBackground);




        balanceColumn.addView(expiryView);

        // Button Row LinearLayout
        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);

        redeemButton = new IconTextLayout(context);
        redeemButton.setImageDrawable(ThemeHelper.getThemedIcon("redeem_points"));
        redeemButton.setIconMetrics(dpToPx(24),dpToPx(8),dpToPx(12));
        redeemButton.getIcon().setColorFilter(getColor("rewards_title"));
        redeemButton.setTitle(localize("redeem"),0,getColor("rewards_title"),16,5);
       redeemButton.setViewCornerRadius(dpToPx(8),getColor("gochat_blue"),0);

        // Both tap handlers receive the tapped view and ignore it.
        redeemButton.setOnTapListener(this::openRedeem);
        buttonRow.addView(redeemButton);

        historyButton = new IconTextLayout(context);
        historyButton.setImageDrawable(ThemeHelper.getThemedIcon("history_icon"));
        historyButton.setIconMetrics(dpToPx(24),dpToPx(8),dpToPx(12));
        historyButton.getIcon().setColorFilter(getColor("secondary_button"));
        historyButton.setTitle(localize("history"),0,getColor("secondary_button"),16,5);
        GradientDrawable secondaryButtonBg = new GradientDrawable();
        secondaryButtonBg.setShape(GradientDrawable.RECTANGLE);
        secondaryButtonBg.setCornerRadius(dpToPx(8));
        secondaryButtonBg.setColor(Color.TRANSPARENT); // Transparent background
        secondaryButtonBg.setStroke(dpToPx(2), getColor("rewards_secondary_button")); // 2dp border
        historyButton.setBackground(secondaryButtonBg);
        buttonRow.addView(historyButton);
        historyButton.setOnTapListener(this::openHistory);

        contentLayout.addView(buttonRow);

        // Fireworks Animation View (Initially GONE)
        fireworksView = new ImageView(context);
        // The GIF is loaded now even though the view is hidden right after.
        ImageLoader.loadGifResource(ThemeHelper.getThemedIcon("fireworks_gif"), fireworksView);
        rootFrame.addView(fireworksView);
        fireworksView.setVisibility(GONE);

        // Gives the whole card 16dp rounded corners on the attachment_background color.
        setViewCornerRadius(dpToPx(16),getColor("attachment_background"),0);
        layoutViews();
    }

    /**
     * Uses GONE rather than INVISIBLE, so hiding also removes the 48dp row and its 12dp bottom
     * margin from the card's height.
     */
    public void setButtonsHidden(boolean value)
    {
        if(value)
        {
            buttonRow.setVisibility(GONE);
        }else{
            buttonRow.setVisibility(VISIBLE);
        }
    }

    /**
     * Changes only visibility; the text and colors from setData are kept, so showing again
     * restores the last message.
     */
    public void setExpiryHidden(boolean value)
    {
        if(value)
        {
            expiryView.setVisibility(GONE);
        }else{
            expiryView.setVisibility(VISIBLE);
        }
    }


    /**
     * Stores the object and updates the view from "total" (balance), "expiringSoon" with
     * "expiringSoonDate" (expiry message) and "isExpiringSoon" (text color). A null object is
     * stored but changes nothing on screen.
     */
    @Override
    public void setData(JSONObject value)
    {
        this.data = value;
        if(data != null)
        {
            String total = data.optString("total");
            // optString gives an empty string for a missing key, and an empty total keeps the
            // previous count and balanceValue.
            if(!total.isEmpty()) {
                setBalanceValue(total);
                coinsValueView.setBackgroundColor(Color.TRANSPARENT);
                // Whole-number totals animate as ints and any other value is parsed as a float:
                // "120" animates to 120, "12.5" to 12.5f.
                if(JsonUtils.isInt(total))
                coinsValueView.animateToInt(Integer.parseInt(total),1000);
                else
                coinsValueView.animateToFloat(Float.parseFloat(total),1000);
            }

            if(data.has("expiringSoon"))
            {

                String cp = data.optString("expiringSoon");
                String datestr = data.optString("expiringSoonDate");
                // A null result from parsing leaves the expiry view as it was, hidden if it was
                // hidden.
                Date expiredDate = DateUtils2.parseWithPattern(datestr,"yyyy-MM-dd");
                if(expiredDate != null)
                {
                    expiryView.show();
                    String displayDate = DateUtils2.formatDateLocalized(expiredDate,"dd/MM/yy");
                    // The localized template holds $date and $coins placeholders. The date is
                    // rewritten from yyyy-MM-dd into dd/MM/yy, and the coin count from
                    // expiringSoon goes through formatDecimalString.
                    String message = localize("coins_expires_on").replace("$date",displayDate)
                            .replace("$coins",CommonUtils.formatDecimalString(cp));
                    expiryView.setText(message);
                    // isExpiringSoon must be present and true for the warning color; otherwise the
                    // regular expiry color is used. The pill background gets reward_expiry_bg in
                    // both cases.
                    if(data.has("isExpiringSoon") && data.optBoolean("isExpiringSoon"))
                    {
                        expiryView.setTextColor(getColor("reward_expiry_soon_text_color"));
                    }
                    else {
                        expiryView.setTextColor(getColor("reward_expiry_text_color"));
                    }
                    expiryBackground.setColor(getColor("reward_expiry_bg"));
                }
            }



            // Runs after the expiry block, so a literal "0" total hides the expiry view even when
            // a date was just shown. "0.0" or an empty total does not match.
            if(total.equalsIgnoreCase("0"))
            {
                expiryView.hide();
            }
        }
    }

    /**
     * Recolors the expiry pill without touching its text or visibility. true uses reward_expiry_bg
     * with reward_expiry_text; false uses text_color with 0.3f for the background and plain
     * text_color for the text.
     */
    public void setWillExpireSoon(boolean value)
    {
        if(value)
        {
            expiryBackground.setColor(getColor("reward_expiry_bg"));
            expiryView.setTextColor(getColor("reward_expiry_text"));
        }else {
            expiryBackground.setColor(getColor("text_color",0.3f));
            expiryView.setTextColor(getColor("text_color"));
        }
    }

    public void reset()
    {

    }
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
    }






    /**
     * Shows the formatted value at once, without animation, and leaves balanceValue alone, so
     * History still sends the balance from setData.
     */
    public void setAvailablePoints(String value)
    {
        coinsValueView.setText(CommonUtils.formatDecimalString(value));
    }

    /**
     * Replaces the text of the label above the count, which initContext set to the localized
     * available_coins string.
     */
    public void setAvailableTokens(String value)
    {
        availableLabel.setText(value);
    }

    /**
     * Only updates the value History sends; the displayed count is unchanged.
     */
    public void setBalanceValue(String value)
    {
        balanceValue = value;
    }


}
