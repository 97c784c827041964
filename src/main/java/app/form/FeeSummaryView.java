/*
 * Renders a rounded card with a transaction-fee row, a transfer-amount row and a hidden,
 * multi-line approximation note. initContext builds the views top to bottom, then styles them
 * through setColors and sizes them through applyLayout. setData recomputes the fee hint from the
 * payload and setAmountValue replaces the amount hint, both through the "aed_amount" template.
 * onThemeChanged re-runs setColors so the theme colors follow theme switches.
 */
package app.form;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.TextRow;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeeSummaryView extends BaseView {
    protected LinearLayout container;
    protected SettingsTextRowView feeRow, amountRow;
    protected TextRow note;
    protected GradientDrawable background;

    /**
     * Every view is null-checked, so calling this before initContext has created a view simply
     * skips that view.
     */
    private void setColors() {
        int txtGreyColor = getColor("grey_color");
        int txtLightBlueMedium = getColor("navigation_title");
        int separatorColor = getColor("VAT_separator_color");

        if(feeRow != null) {
            feeRow.setTitleFont(0, 12, txtGreyColor);
            feeRow.setHintFont(0, 12, txtLightBlueMedium);
            feeRow.setSeparatorColor(separatorColor);
        }
        if(amountRow != null) {
            amountRow.setTitleFont(0, 12, txtGreyColor);
            amountRow.setHintFont(0, 12, txtLightBlueMedium);
            amountRow.setSeparatorColor(separatorColor);
        }
        if(note != null) applyFontWithSPSizeUnit(note.getLabel(), 0, 12, getColor("about_color"));
        if(background != null) background.setColor(getColor("docs_header"));
        
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        feeRow = new SettingsTextRowView(context);
        // The title's "$value" is filled with "0" and the fee hint starts at "5.00"; the fee hint
        // stays at that starting value until setData replaces it.
        feeRow.setTitle(localize("transaction_fee").replace("$value", "0"));
        feeRow.setHint(localize("aed_amount").replace("$amount", "5.00"));
        feeRow.clearMargins();
        container.addView(feeRow);

        amountRow = new SettingsTextRowView(context);
        amountRow.setTitle(localize("transfer_amount"));
        amountRow.setHint(localize("aed_amount").replace("$amount", "0.00"));
        amountRow.clearMargins();
        container.addView(amountRow);

        note = new TextRow(context);
        note.getLabel().setSingleLine(false);
        // The note starts hidden and only showIndicativeRate makes it visible.
        note.hide();
        note.setText(localize("transfer_amount_shown_is_an_approximation"));
        setLineHeight(note.getLabel(), 16);
        container.addView(note);
        
        background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(4));
        setBackground(background);
        
        // Colors are applied only after every view exists; otherwise the null checks in setColors
        // would leave the views unstyled.
        setColors();
        applyLayout();
    }

    protected void applyLayout() {
        int rowHeight = dpToPx(32);
        int margin = dpToPx(12);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, dpToPx(4), margin, margin);
        container.setLayoutParams(params);

        // Both rows share one params object at a fixed 32dp height, while the note gets its own
        // wrap-content params so its multi-line text can grow.
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
        feeRow.setLayoutParams(rowParams);
        amountRow.setLayoutParams(rowParams);

        rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        note.setLayoutParams(rowParams);
    }

    /**
     * Any non-null payload makes the note visible; a null payload returns early and leaves the
     * note hidden.
     */
    public void showIndicativeRate(JSONObject data){
        if(data == null){
            return;
        }
        note.show();
        JSONArray agents = data.optJSONArray("agents");

        if(agents != null){
            if(agents.length() > 0){
                JSONObject agent = agents.optJSONObject(0);
                if(agent != null){
                    if(agent.has("indicativeRateAvailable")) {
                        boolean indicativeRateVisible = agent.optBoolean("indicativeRateAvailable");
                        if(indicativeRateVisible) {
                            note.show();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onThemeChanged(String themeKey) {
        super.onThemeChanged(themeKey);
        setColors();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if(data == null){
            return;
        }

        // The fee defaults to 0, and optDouble yields NaN when a key is missing or not numeric, so
        // each NaN is dropped. For example, fee.amount 5 and vat 0.25 give 5.25, while a missing
        // "fee" with vat 0.25 gives 0.25.
        double fee = 0;
        JSONObject feeObject = data.optJSONObject("fee");
        if(feeObject != null){
            fee = feeObject.optDouble("amount");
            if (Double.isNaN(fee)) {
                fee = 0;
            }

        }
        double vat = data.optDouble("vat");

        if(!Double.isNaN(vat)){
            fee += vat;
        }

        // The summed fee is formatted by the shared message manager and then substituted for
        // "$amount" in the "aed_amount" template.
        String feeValue = ServiceManager.getInstance().messageManager.formatAmount(fee);

        feeRow.setHint(localize("aed_amount").replace("$amount", feeValue));
    }

    public FeeSummaryView(@NonNull Context context) {
        super(context);
    }

    /**
     * The given string is inserted into the template as is, with no formatting applied.
     */
    public void setAmountValue(String amountValue){
        amountRow.setHint(localize("aed_amount").replace("$amount", amountValue));

    }

}
