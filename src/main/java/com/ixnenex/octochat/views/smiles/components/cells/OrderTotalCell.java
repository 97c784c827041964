/*
 * Shows an order total: a localized "total" label on the start side, the price on the end side of
 * the same row, and a VAT line below. setData multiplies the unit cost and points by the quantity
 * and fills two localized templates. Colors come from theme keys and are set again on each theme
 * change.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ewallet.DataValidator;

import com.ixnenex.octochat.core.BaseView;

import org.json.JSONObject;

public class OrderTotalCell extends BaseView {

    protected LinearLayout container;
    protected FrameLayout labelRow;
    protected TextView totalLabel, priceLabel,vatLabel;

    public OrderTotalCell(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        labelRow = new FrameLayout(context);
        container.addView(labelRow);

        totalLabel = new TextView(context);
        totalLabel.setEllipsize(TextUtils.TruncateAt.END);
        totalLabel.setSingleLine();
        applyFont(totalLabel, 0, 16, getColor("settings_title"));
        // Letter spacing is in ems, so the spToPx result here is a much larger value than the raw
        // -0.02 and -0.01 used for the other two labels.
        totalLabel.setLetterSpacing(spToPx(0.03f));
        labelRow.addView(totalLabel);

        priceLabel = new TextView(context);
        applyFont(priceLabel, 3, 15, getColor("settings_title"));
        priceLabel.setLetterSpacing(-0.02f);
        labelRow.addView(priceLabel);

        vatLabel = new TextView(context);
        vatLabel.setEllipsize(TextUtils.TruncateAt.END);
        vatLabel.setLetterSpacing(-0.01f);
        applyFont(vatLabel, 0, 16, getColor("grey_color"));
        container.addView(vatLabel);

        applyTheme();
        layoutViews();
    }

    protected void layoutViews() {
        dpToPx(20);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelRow.setLayoutParams(lp);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.START | Gravity.TOP;
        flp.setMarginStart(0);
        totalLabel.setLayoutParams(flp);

        flp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        flp.setMarginEnd(0);
        flp.gravity = Gravity.END;
        priceLabel.setLayoutParams(flp);


        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin=dpToPx(4);
        vatLabel.setLayoutParams(lp);

        flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(flp);

        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        String text = localize("total");
        totalLabel.setText(text);
        int numberOfItems = data.optInt("numberOfItems");
        if (numberOfItems == 0) {
            numberOfItems = 1;
        }

        double usdCost = data.optDouble("cost");
        int pointsValue = data.optInt("pointsValue");
        String usdCostStr = "";
        // optDouble returns NaN when cost is absent or not a number, and the price part of the
        // template is then left empty.
        if (!Double.isNaN(usdCost)) {
            double usdCostValue = usdCost * numberOfItems;
            usdCostStr = DataValidator.getInstance().formatAedFlexible(usdCostValue);
        }
        String costInPointsStr = String.valueOf(pointsValue * numberOfItems);

        // formatting amount + price strings from template
        String priceTemplate = localize("smiles_amount_price");
        // "$value" is replaced first and "$p" after, in the result of the first replacement.
        String priceWithValue = priceTemplate.replace("$value", usdCostStr);
        String priceText = priceWithValue.replace("$p", costInPointsStr);

        priceLabel.setText(priceText);

        // A missing vatPercentage puts an empty string into the template.
        String vat = data.optString("vatPercentage");
        String vatTemplate = localize("smiles_vat_percentage");
        String vatString = vatTemplate.replace("$value",vat);
        vatLabel.setText(vatString);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        totalLabel.setTextColor(getColor("settings_title"));
        priceLabel.setTextColor(getColor("settings_title"));
        vatLabel.setTextColor(getColor("grey_color"));
        applyTheme();
    }

    void applyTheme(){
        setBackgroundColor(getColor("app_bg"));
    }

}
