/*
 * Turns one transaction JSON record into a card row. It reuses the voucher cell's merchant name
 * and offer description labels and adds its own amount, date, arrow and separator views.
 * initContext creates the extra views and then lets the base set up. applyTextDirection moves the
 * labels into a vertical column with the date-and-arrow row and the separator beneath, while the
 * amount floats at the cell's top end. setData fills the texts through TransactionItem, styles the
 * amount by transaction type and reruns layoutViews, which measures the amount so the merchant
 * name stays clear of it.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.smiles.TransactionItem;

import org.json.JSONObject;

import app.config.ThemeHelper;

public class TransactionCell extends VoucherCell {

    private LinearLayout contentLayout;
    private TextView amountView;
    private TextView descriptionView;
    private ImageView arrowView;
    private View separatorView;
    /**
     * Holds the date text and the arrow side by side beneath the offer description.
     */
    protected FrameLayout rowFrame;

    public TransactionCell(Context context) {
        super(context);
    }

    // Initialize UI components
    @Override
    protected void initContext(Context context) {



        // These views are built before super.initContext because the overridden applyTextDirection
        // and layoutViews dereference them, so they must already exist if the base setup reaches
        // either method.
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout);


        // Description view (bottom row - transaction date)
        rowFrame = new FrameLayout(context);
        descriptionView = new TextView(context);
        applyFont(descriptionView, 0, 12, getColor("about_color"));
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setLetterSpacing(0.04f);


        // Amount view (top end)
        amountView = new TextView(context);
        applyFont(amountView, 3, 15, getColor("navigation_title"));
        amountView.setEllipsize(TextUtils.TruncateAt.END);


        // Arrow
        arrowView = new ImageView(context);
        arrowView.setImageResource(ThemeHelper.getThemedIcon("right_arrow"));
        if (isRtlLayout()) {
            arrowView.setScaleX(-1);
        }

        // Separator
        separatorView = new View(context);
        separatorView.setBackgroundColor(getColor("gochat_separator"));

        super.initContext(context);

        // These two base labels are restyled after super.initContext, so these settings replace
        // whatever the base applied.
        offerDescription.getLabel().setLetterSpacing(-0.01f);
        offerDescription.applyLabelFont(0, 16, getColor("grey_color"));

        // Up to three lines ending in an ellipsis let long partner descriptions wrap beside the
        // amount instead of being cut to one line.
        merchantName.setSingleLine(false);
        merchantName.setMaxLines(3);
        merchantName.setEllipsize(TextUtils.TruncateAt.END);
        applyFont(merchantName, 0, 15, getColor("navigation_title"));

        // Transparent background
        setBackgroundColor(Color.TRANSPARENT);
        setBackground(null);
    }

    @Override
    protected void applyTextDirection(Context context){
        super.applyTextDirection(context);

        // The voucher image and discount label are dropped. The four text views are detached from
        // wherever the base placed them, because a view that already has a parent cannot be added
        // to another. rowFrame, arrowView and separatorView are not detached, so they must have no
        // parent when this runs.
        removeView(merchantImage);
        removeView(discountLabel);
        removeViewFromParent(descriptionView);
        removeViewFromParent(amountView);
        removeViewFromParent(offerDescription);
        removeViewFromParent(merchantName);

        contentLayout.addView(merchantName);
        contentLayout.addView(offerDescription);
        contentLayout.addView(rowFrame);
        contentLayout.addView(separatorView);
        rowFrame.addView(descriptionView);
        rowFrame.addView(arrowView);
        // The amount is added to the cell rather than the column, and after contentLayout, so it
        // is drawn over the column's top end instead of taking a row of its own.
        this.addView(amountView);

    }

    @Override
    protected void layoutViews() {
        int padding16 = dpToPx(16);
        int padding12 = dpToPx(12);
        int mMarginLeftMax = dpToPx(96);



        // A zero spec is UNSPECIFIED, so the measured width is the text's natural width. setData
        // sets the new text before calling this, so the width matches the current amount.
        amountView.measure(0, 0); // Measure to get the amount width
        int minSpace = amountView.getMeasuredWidth();


        FrameLayout.LayoutParams mainParamsMain = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mainParamsMain.topMargin = padding12;

        contentLayout.setLayoutParams(mainParamsMain);


        // Amount - anchored to the top end
        FrameLayout.LayoutParams amountParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        amountParams.topMargin = padding12;
        amountParams.gravity = Gravity.END;
        amountParams.setMarginEnd(dpToPx(4));
        amountView.setLayoutParams(amountParams);
        amountView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        amountView.setPaddingRelative(0, 0, dpToPx(2), 0);

        // Merchant name - reserve space at the end for the amount
        LinearLayout.LayoutParams titleRowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Reserves the amount's width plus 15dp at the end. For example, an amount measured at
        // 120px with 15dp = 30px gives a 150px end margin, and the name wraps before that point.
        titleRowParams.setMarginEnd(minSpace + dpToPx(15));

        merchantName.setLayoutParams(titleRowParams);

        // Offer description
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dpToPx(2);
        offerDescription.setLayoutParams(titleParams);
        offerDescription.getLabel().setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        offerDescription.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        // Description and arrow row
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dpToPx(8);
        rowFrame.setLayoutParams(rowParams);
        // Description - Account for arrow width on right
        LayoutParams descParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        descParams.gravity = Gravity.START | Gravity.TOP;
        // The 27dp end margin clears the 16dp arrow at the end of the same frame plus an 11dp gap.
        descParams.setMarginEnd(dpToPx(27));
        descriptionView.setLayoutParams(descParams);

        // Arrow
        LayoutParams arrowParams = new LayoutParams(padding16, padding16);
        arrowParams.gravity = Gravity.END | Gravity.TOP;
        arrowView.setLayoutParams(arrowParams);

        // Separator
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        separatorParams.topMargin = padding16;
        separatorView.setLayoutParams(separatorParams);

        // Cell itself
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The cell's own params are replaced on every layoutViews call, giving each row a 16dp end
        // and bottom gap.
        mainParams.setMarginEnd(padding16);
        mainParams.bottomMargin = padding16;
        setLayoutParams(mainParams);
    }

    // Set data for the cell
    @Override
    public void setData(JSONObject data) {

        // The base runs first, so even a null record reaches super.setData before this method
        // stops.
        super.setData(data);

        if (data == null) return;

        // Use model class for parsing
        TransactionItem item = new TransactionItem();
        // The mapping below puts the partner activity description in merchantName, the formatted
        // member id in offerDescription, the date in the bottom row and the signed amount at the
        // top end.
        item.transaction = data;

        String remainingText = item.getFormattedMemberId();
        String descText = item.getTransactionDate();
        descriptionView.setText(descText);

        String pointsText = item.getSignedAmount();
        amountView.setText(pointsText);

        String offerText = item.getPartnerActivityDescription();
        merchantName.setText(offerText);
        offerDescription.setText(remainingText);

        // Styling based on transaction type
        if (data.has("transactionType")) {
            // If transactionType is present but not an object, typeObj is null and the amount
            // keeps its current style.
            JSONObject typeObj = data.optJSONObject("transactionType");
            // A transactionType object with no value key also leaves the amount style untouched.
            // Only the exact value earning gets font style 1 in gochat_blue; any other value falls
            // back to style 3 in navigation_title.
            if (typeObj != null && typeObj.has("value")) {
                String typeValue = typeObj.optString("value");
                if (typeValue.equals("earning")) {
                    applyFont(amountView, 1, 15, getColor("gochat_blue"));
                }
                else {
                    applyFont(amountView, 3, 15, getColor("navigation_title"));
                }
            }
        }
        else {
            applyFont(amountView, 3, 15, getColor("navigation_title"));
        }

        // Layout runs again so the merchant name's end margin is recomputed from the new amount
        // width.
        layoutViews();
    }
}
