/*
 * Lays out a gift card screen with a fixed header (title, close button, bottom separator) pinned
 * 35dp from the top, a scrolling body and a "view voucher" button pinned to the bottom. The body
 * holds a rounded, elevated card with a themed banner image, a read-only title field and a
 * subtitle, followed by a "sent by" row with a small rounded remote image and a phone label.
 * initContext builds and nests the views with placeholder text. setData fills the title, subtitle
 * and phone number, loads the "bannerImage" URL into the small image, and only then applies layout
 * params, so sizes and margins are set whenever setData runs.
 */
package app.ui.gift;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.CommonUtils;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.components.TextInputView;

import app.image.ImageLoader;

import org.json.JSONObject;

import app.config.ThemeHelper;

public class GiftCardView extends BaseView {


    protected FrameLayout headerFrame;
    /**
     * Public so the owning screen can attach its own tap handling.
     */
    public LabeledButton closeButton;
    protected TextView titleLabel;
    private View separator;
    protected ScrollView scrollView;
    private LinearLayout contentLayout;
    /**
     * Public so the owner can reach the card container directly.
     */
    public LinearLayout cardLayout;
    protected FrameLayout sentByLayout;
    private ImageView bannerImageView;
    protected TextInputView titleField;
    protected TextView subtitleLabel;
    protected TextView sentByLabel;
    protected ImageView bannerView;
    protected TextView phoneLabel;
    /**
     * Public so the owner can attach the voucher action.
     */
    public PrimaryButton viewVoucherButton;


    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        headerFrame = new FrameLayout(context);

        titleLabel = new TextView(context);
        titleLabel.setText(localize("a_gift_for_you"));
        applyFont(titleLabel, 5, 17, getColor("shortcut_bg_selected"));

        closeButton = new LabeledButton(context);
        closeButton.setText(localize("close"));
        closeButton.setLabelFont(0, 17, getColor("gochat_orange"));
        closeButton.getLabel().setLetterSpacing(-0.02f);

        separator = new View(context);
        separator.setBackgroundColor(getColor("smiles_separator"));


        scrollView = new ScrollView(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        // Shared 5dp rounded background: the card uses it, and the sent-by image gets a copy of
        // it.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dpToPx(5));
        drawable.setColor(getColor("app_bg"));

        // Card Layout
        cardLayout = new LinearLayout(context);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.setBackground(drawable);
        cardLayout.setElevation(dpToPx(5));

        // Banner ImageView (inside card)
        bannerImageView = new ImageView(context);
        bannerImageView.setImageResource(ThemeHelper.getThemedIcon("smiles_message_image"));

        titleField = new TextInputView(context);
        titleField.setFontStyle(5,20,getColor("navigation_title"));
        titleField.setText("Title change that");
        // Non-editable with lines hidden, so the TextInputView acts as a styled label for the gift
        // title.
        titleField.setEditable(false);
        titleField.hideLines();
        subtitleLabel = new TextView(context);
        applyFont(subtitleLabel, 0, 15, getColor("about_color"));
        subtitleLabel.setText("SubTitle change that this just to test the long sentence that means just testing.");


        sentByLayout = new FrameLayout(context);
        sentByLabel = new TextView(context);
        applyFont(sentByLabel, 0, 15, getColor("navigation_title"));
        sentByLabel.setText("Sent by this just to test a long sentence that means just testing.");
        sentByLabel.setLetterSpacing(-0.02f);

        bannerView = new ImageView(context);
        // A copy of the card's drawable is used; setClipToOutline with its 5dp corners clips the
        // loaded image to rounded edges.
        bannerView.setBackground(drawable.getConstantState().newDrawable());
        bannerView.setClipToOutline(true);

        phoneLabel = new TextView(context);
        applyFont(phoneLabel, 1, 12, getColor("grey_color"));
        phoneLabel.setText("3456789");
        phoneLabel.setLetterSpacing(0.02f);


        viewVoucherButton = new PrimaryButton(context);
        viewVoucherButton.setText(localize("view_voucher"));
        viewVoucherButton.setLabelFont(1, 16, getColor("white"));
        viewVoucherButton.getLabel().setLetterSpacing(0.01f);


        // ── Header areas ───────────────────────────────────────────────────
        headerFrame.addView(titleLabel);
        headerFrame.addView(closeButton);
        headerFrame.addView(separator);
        // The header is added before the scroll view and the button, so all three are direct
        // children of this view and are stacked by their margins and gravity.
        addView(headerFrame);

        // ── Content area ───────────────────────────────────────────────────
        contentLayout.addView(cardLayout);

        // Card interior
        cardLayout.addView(bannerImageView);
        cardLayout.addView(titleField);
        cardLayout.addView(subtitleLabel);

        sentByLayout.addView(sentByLabel);
        sentByLayout.addView(bannerView);
        contentLayout.addView(sentByLayout);
        contentLayout.addView(phoneLabel);
        scrollView.addView(contentLayout);
        addView(scrollView);
        addView(viewVoucherButton);

    }

    protected void applyLayoutParams() {

        int padding = dpToPx(16);
        int padding24 = dpToPx(24);
        int crossImageSize = dpToPx(21);

        // Banner image keeps a fixed width-to-height ratio
        float defaultWidth = getScreenWidth() - (padding * 2);
        float defaultRatio = 0.99224806f;
        float imageHeight = defaultWidth / defaultRatio;

        int headerHeight = dpToPx(68);
        int bannerWidth = dpToPx(80);
        int bannerHeight = dpToPx(32);
        int buttonSize = dpToPx(50);


        // HeaderFrame
        FrameLayout.LayoutParams paramsHeader = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,headerHeight);
        paramsHeader.topMargin = dpToPx(35);
        headerFrame.setLayoutParams(paramsHeader);


        // Title Label
        FrameLayout.LayoutParams paramsNameTitle = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        paramsNameTitle.gravity = Gravity.CENTER_HORIZONTAL;
        titleLabel.setLayoutParams(paramsNameTitle);


        //Close
        FrameLayout.LayoutParams paramsClose = new FrameLayout.LayoutParams(
                crossImageSize * 2, crossImageSize
        );
        // The close button is 42dp by 21dp and anchored to the end with a 16dp margin.
        paramsClose.gravity = Gravity.END;
        paramsClose.setMarginEnd(padding);
        closeButton.setLayoutParams(paramsClose);

        // Separator
        FrameLayout.LayoutParams paramsSeparator = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, getSeparatorHeight()
        );
        paramsSeparator.gravity = Gravity.BOTTOM;
        separator.setLayoutParams(paramsSeparator);



        FrameLayout.LayoutParams paramsScrollView = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Starts the scroll area below the 68dp header and the header's 35dp top margin.
        paramsScrollView.topMargin = headerHeight + dpToPx(35);
        // Reserves the 50dp button height plus its 16dp bottom margin, so the last scrolled
        // content stays above the voucher button.
        paramsScrollView.bottomMargin = buttonSize + padding;
        scrollView.setLayoutParams(paramsScrollView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(params);


        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params1.setMarginEnd(padding);
        params1.topMargin = padding;
        params1.bottomMargin = dpToPx(7);
        params1.setMarginStart(padding);
        cardLayout.setLayoutParams(params1);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, (int) imageHeight);
        bannerImageView.setLayoutParams(params2);

        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params3.topMargin = padding/2;
        params3.gravity = Gravity.CENTER_HORIZONTAL;
        titleField.setLayoutParams(params3);

        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params4.gravity = Gravity.CENTER_HORIZONTAL;
        params4.bottomMargin = dpToPx(11);
        subtitleLabel.setLayoutParams(params4);
        subtitleLabel.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params5.topMargin = padding;
        sentByLayout.setLayoutParams(params5);

        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The label's end margin is 16 + 16 + 80 = 112dp, so its text stops 16dp before the 80dp
        // image, which sits 16dp from the end.
        params6.setMarginEnd(padding + padding + bannerWidth);
        params6.setMarginStart(padding);
        sentByLabel.setLayoutParams(params6);

        FrameLayout.LayoutParams params7 = new FrameLayout.LayoutParams(
                bannerWidth, bannerHeight);
        params7.gravity = Gravity.END;
        params7.setMarginEnd(padding);
        // The image is 80dp by 32dp; setClipToOutline on its rounded background trims the loaded
        // picture to those corners.
        bannerView.setLayoutParams(params7);

        LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params8.topMargin = padding;
        params8.bottomMargin = padding;
        params8.setMarginStart(padding);
        params8.setMarginEnd(padding);
        phoneLabel.setLayoutParams(params8);

        FrameLayout.LayoutParams params9 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, buttonSize, Gravity.BOTTOM);
        params9.bottomMargin = padding;
        params9.setMarginStart(padding24);
        params9.setMarginEnd(padding24);
        viewVoucherButton.setLayoutParams(params9);
    }



    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        // Missing keys become empty strings through optString, so absent fields clear the
        // placeholder text.
        titleField.setText(data.optString("title"));
        subtitleLabel.setText(data.optString("subTitle"));
        phoneLabel.setText(data.optString("number"));

        String bannerImageUrl = data.optString("bannerImage");
        // The relative banner path is turned into an absolute URL before loading into the small
        // sent-by image, not the card's banner.
        ImageLoader.loadWithEmptySignature(CommonUtils.toAbsoluteDiscoverUrl(bannerImageUrl), bannerView);

        // Layout params are applied here rather than in initContext, so sizes depend on the screen
        // width at the time data arrives.
        applyLayoutParams();
    }

    public GiftCardView(Context context) {
        super(context);
    }

    /**
     * Exposes the phone label so the owner can restyle it or read its text.
     */
    public TextView getPhone() {
        return phoneLabel;
    }
}
