/*
 * Shows a voucher offer as a card with the logo beside a two-row info column. The top row holds
 * the merchant name and a 'Gift for you' badge, and the bottom row holds the offer-type text and a
 * discount or countdown label. The cell nests the views it inherits from VoucherCell inside frames
 * it builds itself, attaches them in applyTextDirection and sizes them in layoutViews. setData
 * first lets VoucherCell fill the texts and image, then adds the countdown, badge visibility and
 * offer type. It then lays out again, because the margins depend on the measured label and badge
 * widths.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixnenex.octochat.core.components.IconLabelView2;

import java.util.Date;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.json.DateUtils2;

public class GiftVoucherCell extends VoucherCell {
    protected FrameLayout contentFrame;
    protected LinearLayout infoLayout;
    protected FrameLayout titleFrame, discountFrame;
    private IconLabelView2 giftBadge;

    public GiftVoucherCell(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        // The frames and badge are created before super.initContext so they already exist whenever
        // applyTextDirection, which adds views into them, runs.
        contentFrame = new FrameLayout(context);
        infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        titleFrame = new FrameLayout(context);
        discountFrame = new FrameLayout(context);
        giftBadge = new IconLabelView2(context);
        giftBadge.setText("Gift for you");
        applyFont(giftBadge.getLabel(), Typeface.BOLD, 12, getColor("gochat_orange"));
        giftBadge.getLabel().setLetterSpacing(0.02f);
        giftBadge.setImageDrawable(ThemeHelper.getThemedIcon("gift_for_you_icon"));

        super.initContext(context);
        // Restyled only after super.initContext, which is where VoucherCell creates discountLabel.
        discountLabel.setTextBackground(getColor("poll_indicator_bg"));
        discountLabel.setTextColor(getColor("shortcut_bg_selected"));
        discountLabel.setLetterSpacing(spToPx(0.02f));
        discountLabel.setEllipsize(TextUtils.TruncateAt.END);
        discountLabel.setMaxLines(2);
        offerDescription.setTextColor(getColor("voucher_discount"));
        setElevation(dpToPx(2));
        layoutViews();
    }

    @Override
    protected void applyTextDirection(Context context) {
        //Removes and adds the layouts
        removeAllViews();
        // Every container is emptied first, so running this again never adds a view that already
        // has a parent.
        contentFrame.removeAllViews();
        infoLayout.removeAllViews();
        titleFrame.removeAllViews();
        discountFrame.removeAllViews();

        addView(contentFrame);
        // merchantImage is detached from any parent before being added, since Android throws when
        // adding a view that already has one.
        removeViewFromParent(merchantImage);
        contentFrame.addView(merchantImage);
        contentFrame.addView(infoLayout);
        infoLayout.addView(titleFrame);
        titleFrame.addView(merchantName);
        titleFrame.addView(giftBadge);
        infoLayout.addView(discountFrame);
        discountFrame.addView(offerDescription);
        discountFrame.addView(discountLabel);
    }

    @Override
    protected void layoutViews() {
        int padding = dpToPx(16);
        int logoSize = dpToPx(40);
        int cellHeight = dpToPx(72);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        contentFrame.setLayoutParams(contentParams);

        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(logoSize, logoSize);
        logoParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        logoParams.setMarginStart(padding);
        merchantImage.setLayoutParams(logoParams);

        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        infoParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        // Starts the info column past the logo: 40dp plus 1.5 times 16dp gives a 64dp start
        // margin.
        infoParams.setMarginStart((int)(logoSize + padding * 1.5));
        infoLayout.setLayoutParams(infoParams);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        titleFrame.setLayoutParams(titleParams);

        LinearLayout.LayoutParams discountFrameParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        discountFrame.setLayoutParams(discountFrameParams);

        FrameLayout.LayoutParams discountParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        discountParams.gravity = Gravity.END;
        discountParams.setMarginEnd(padding);
        discountLabel.setLayoutParams(discountParams);

        // Measuring with unspecified specs gives the label's natural width, which the offer text
        // reserves as its end margin below.
        discountLabel.measure(0,0);
        int discountEnd = discountLabel.getMeasuredWidth();

        //Positions the Gift for you badge
        FrameLayout.LayoutParams giftForYouParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        giftForYouParams.gravity = Gravity.END;
        giftForYouParams.setMarginEnd(padding);
        giftBadge.layoutIconAndLabelCentered(padding, padding, dpToPx(4), Gravity.CENTER);
        giftBadge.setLayoutParams(giftForYouParams);
        giftBadge.measure(0,0);

        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        nameParams.gravity = Gravity.START;
        if(!giftBadge.isHidden()){
            // Keeps the name clear of the end-aligned badge by reserving the badge width, plus
            // 16dp for the badge's own margin, plus 8dp of gap; with the badge hidden the name
            // gets no end margin.
            nameParams.setMarginEnd(giftBadge.getMeasuredWidth() + padding + dpToPx(8));
        }
        merchantName.setLayoutParams(nameParams);

        FrameLayout.LayoutParams offerParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        offerParams.gravity = Gravity.START;
        offerParams.setMarginEnd(discountEnd + padding);
        offerDescription.setLayoutParams(offerParams);

        // The whole card is 72dp high, with 16dp end and bottom margins.
        FrameLayout.LayoutParams thisParams = new FrameLayout.LayoutParams(MATCH_PARENT, cellHeight);
        thisParams.setMarginEnd(padding);
        thisParams.bottomMargin = padding;
        setLayoutParams(thisParams);
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data == null) return;

        //Show / hide components
        String expiryDate = data.optString("expiryDate");

        //Add expiry date
        if (!expiryDate.isEmpty()) {
            Date date = DateUtils2.parseWithPattern(expiryDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            if (date != null) {
                Date today = new Date();
                // Only an expiry still in the future replaces the label with the time left; a past
                // date leaves the text VoucherCell set.
                if(date.getTime() - today.getTime() > 0){
                    String text = DateUtils2.formatTimeLeft(date, today, localize("expires_voucher_date"), true);
                    discountLabel.show();
                    discountLabel.setText(text);
                }
            }
        }

        //Hide gift for you badge if not a gift voucher
        if(!data.optString("isGifted").equals("true")) giftBadge.hide();
        else giftBadge.show();

        // The offer description is replaced by the offer-type value, or emptied when the data
        // lacks that key.
        String discount = keyMapper.localizeKeyFor("offerType", data);
        String discountText = "";
        if(data.has(discount)) discountText = data.optString(discount);
        offerDescription.setText(discountText);

        // Laid out again because the badge visibility and label text just changed the widths that
        // the margins are computed from.
        layoutViews();
    }
}
