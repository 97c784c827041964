/*
 * Renders one offer as a fixed-height rounded card with a merchant logo, the merchant name, an
 * offer description and a discount label, replacing the default card views it inherits.
 * initContext builds these views, and applyTextDirection swaps them in. layoutViews positions them
 * with margins derived from the measured label. setData fills them from offer JSON through
 * localized keys, using fallback fields and an image loaded by offer id.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.LabelComponent;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.views.discover.DiscoverCardView;

import org.json.JSONObject;

import app.config.ThemeHelper;
import app.image.ImageLoader;
import app.smiles.SmilesResponseModel;

public class VoucherCell extends DiscoverCardView {
    protected ImageView merchantImage;
    protected TextView merchantName;
    protected LabelView offerDescription;
    protected LabelComponent discountLabel;
    /**
     * Maps base field names to the data's localized keys for every lookup in setData.
     */
    protected SmilesResponseModel keyMapper;

    public VoucherCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {

        // The views are created before super.initContext so they exist whenever
        // applyTextDirection, which adds them, runs.
        keyMapper = new SmilesResponseModel();
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(dpToPx(8));
        gradientDrawable.setColor(getColor("about_color"));
        merchantImage = new ImageView(context);
        merchantImage.setBackground(gradientDrawable);
        // Clipping to the outline lets the rounded background round the corners of the loaded
        // logo.
        merchantImage.setClipToOutline(true);

        merchantName = new TextView(context);
        // Placeholder text shown until setData replaces it.
        merchantName.setText("Mama\u2019esh");
        merchantName.setEllipsize(TextUtils.TruncateAt.END);
        merchantName.setSingleLine();
        applyFont(merchantName, Typeface.NORMAL, 16, getColor("settings_title"));
        merchantName.setLetterSpacing(spToPx(0.03f));

        offerDescription = new LabelView(context);
        offerDescription.setText("2 for 1 on Fatayers");
        offerDescription.applyLabelFont(Typeface.NORMAL, 12, getColor("grey_color"));
        offerDescription.getLabel().setLetterSpacing(spToPx(0.02f));

        discountLabel = new LabelComponent(context);
        discountLabel.setText(localize("discount"));

        super.initContext(context);
        GradientDrawable gradientDrawable2 = new GradientDrawable();
        gradientDrawable2.setColor(getColor("app_bg"));
        gradientDrawable2.setStroke((int)dpToPx(0.5f),getColor("gochat_separator_dark"));
        gradientDrawable2.setCornerRadius(dpToPx(12));
        // Clips the children to the 12dp rounded outline of the card's background.
        setClipToOutline(true);
        setBackground(gradientDrawable2);
    }

    @Override
    protected void applyTextDirection(Context context){
        super.applyTextDirection(context);
        // The inherited banner, rating, title and logo views are dropped so only the voucher views
        // show.
        removeView(bannerImage);
        removeView(ratingView);
        removeView(titleView);
        removeView(logoImage);
        addView(merchantImage);
        addView(merchantName);
        addView(offerDescription);
        addView(discountLabel);
    }

    @Override
    protected void layoutViews() {
        super.layoutViews();
        int padding = dpToPx(16);
        int logoSize = dpToPx(40);
        int cellHeight = dpToPx(72);

        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(logoSize, logoSize);
        logoParams.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        logoParams.setMarginStart(padding);
        merchantImage.setLayoutParams(logoParams);

        FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        nameParams.topMargin = padding;
        // The text starts after the logo: a 40dp logo plus twice 16dp gives 72dp.
        nameParams.setMarginStart(logoSize + padding * 2);
        merchantName.setLayoutParams(nameParams);

        FrameLayout.LayoutParams discountParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        discountParams.gravity = Gravity.BOTTOM | Gravity.END;
        discountParams.setMarginEnd(padding);
        discountParams.bottomMargin = padding;
        discountLabel.setLayoutParams(discountParams);

        // The label's natural size, measured with unspecified specs, is used below for the end
        // margins and the height check.
        discountLabel.measure(0,0);
        int discountEnd = discountLabel.getMeasuredWidth();

        //Adjusts Label layout the merchant name is longer than it should
        merchantName.measure(0,0);
        int merchantNameHeight = merchantName.getMeasuredHeight() + padding;
        int occupiedSpace = discountLabel.getMeasuredHeight() + merchantNameHeight + padding;
        // Example at 72dp: a 20dp name gives 36dp, and a 28dp label makes 28 + 36 + 16 = 80 > 72.
        // The bottom margin then becomes 72 - 36 - 2 = 34dp, which lifts the label.
        if(occupiedSpace > cellHeight){
            discountParams.bottomMargin = cellHeight - merchantNameHeight - dpToPx(2);
            discountLabel.setLayoutParams(discountParams);
        }

        nameParams = (FrameLayout.LayoutParams)merchantName.getLayoutParams();
        // The name and the offer text both stop this far from the end, the label width plus 24dp,
        // so neither runs under the label.
        int nameEnd = (int)(discountEnd + padding * 1.5);
        nameParams.setMarginEnd(nameEnd);
        merchantName.setLayoutParams(nameParams);

        FrameLayout.LayoutParams offerParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        offerParams.gravity = Gravity.BOTTOM | Gravity.START;
        offerParams.setMarginStart(logoSize + padding * 2);
        offerParams.setMarginEnd(nameEnd);
        offerParams.bottomMargin = padding;
        offerDescription.setLayoutParams(offerParams);

        // A fixed 72dp card with 16dp side and bottom margins.
        FrameLayout.LayoutParams thisParams = new FrameLayout.LayoutParams(MATCH_PARENT, cellHeight);
        thisParams.setMarginEnd(padding);
        thisParams.setMarginStart(padding);
        thisParams.bottomMargin = padding;
        setLayoutParams(thisParams);
    }

    @Override
    public void setData(JSONObject data) {
        // Null data keeps the current contents.
        if (data == null) return;
        this.data = data;

        String merchantNameKey = keyMapper.localizeKeyFor("merchantName", data);
        String descriptionKey = keyMapper.localizeKeyFor("offerTitleDescription", data);
        String discountKey = keyMapper.localizeKeyFor("typeDescription", data);

        String merchantNameValue = data.optString(merchantNameKey);
        String descriptionValue = data.optString(descriptionKey);
        // An empty offer title falls back to voucherDescription, and an empty type description
        // falls back to offerType; an absent fallback key leaves the value empty.
        if(descriptionValue.isEmpty()){
            descriptionKey = keyMapper.localizeKeyFor("voucherDescription", data);
            if(data.has(descriptionKey)) descriptionValue = data.optString(descriptionKey);
        }
        String discountValue = data.optString(discountKey);
        if(discountValue.isEmpty()){
            discountKey = keyMapper.localizeKeyFor("offerType", data);
            if(data.has(discountKey)) discountValue = data.optString(discountKey);
        }

        merchantName.setText(merchantNameValue);
        offerDescription.setText(descriptionValue);
        discountLabel.setText(discountValue);

        String offerId = data.optString("offerId");
        // The offer id comes from offerId, or from offer when offerId is empty.
        if(offerId.isEmpty() && data.has("offer")) offerId = data.optString("offer");
        if (!offerId.isEmpty()) {
            // Fake offers with a localImageId use a bundled themed icon, and other offers load a
            // remote image by id. With no id the image is left as it was.
            if(data.optBoolean("isFake") && data.has("localImageId")){
                merchantImage.setImageResource(ThemeHelper.getThemedIcon(data.optString("localImageId")));
            }
            else{
                String url = ServiceManager.getInstance().dataManager.getOfferImageUrl(offerId);
                ImageLoader.loadWithEmptySignature(url, merchantImage);
            }
        }
    }

    //Sets a fixed width on the discount label
    public void setLabelWidth(int width){
        int padding = dpToPx(16);
        // A later layoutViews call replaces these params with new WRAP_CONTENT label params.
        FrameLayout.LayoutParams discountParams = new FrameLayout.LayoutParams(width, WRAP_CONTENT);
        discountParams.gravity = Gravity.BOTTOM | Gravity.END;
        discountParams.setMarginEnd(padding);
        discountParams.bottomMargin = padding;
        discountLabel.setLayoutParams(discountParams);
    }
}
