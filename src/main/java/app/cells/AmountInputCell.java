/*
 * A single-line amount entry row: a currency label at the start, an optional down-arrow button
 * after it, an EditText for the amount, and a separator along the bottom. initContext creates the
 * children and then calls layoutAmountRow. That method computes each start margin from the label's
 * measured width and from whether the arrow is hidden. It must therefore run again whenever the
 * label text or the arrow's visibility changes, as setCurrency does. getAmount reads the typed
 * text back as a number and falls back to 0 on anything it cannot parse.
 */
package app.cells;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.util.DecimalInputFilter;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabelView;
import app.config.ThemeHelper;
import app.json.JsonUtils;

public class AmountInputCell extends BaseView
{
    public AmountInputCell(@NonNull Context context)
    {
        super(context);
    }

    protected LabelView currencyLabel;
    protected IconButton arrowDownButton;

    protected EditText amountField;
    protected View separator;

    public void focusInput(){

        amountField.requestFocus();
    }
    public IconButton getArrowDownBtn(){
        return arrowDownButton;
    }

    public LabelView getCurrencyLabel(){
        return currencyLabel;
    }

    public EditText getInputField(){
        return amountField;
    }

    public String getText(){
        return amountField.getText().toString();
    }

    /**
     * Replaces the whole filter array, so the default DecimalInputFilter installed in initContext
     * is dropped rather than combined with the new one.
     */
    public void setAmountFilters(DecimalInputFilter filter){
        amountField.setFilters(new InputFilter[]{filter});
    }


    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        currencyLabel=new LabelView(context);
        currencyLabel.setText(localize("aed"));
        currencyLabel.applyLabelFont(5, 24,getColor("navigation_title"));
        addView(currencyLabel);


        arrowDownButton=new IconButton(context);
        arrowDownButton.setImageDrawable(ThemeHelper.getThemedIcon("arrow_down"));
        addView(arrowDownButton);
        // The arrow starts hidden, and while hidden layoutAmountRow gives it zero width, so the
        // field sits right after the label.
        arrowDownButton.hide();

        amountField =new EditText(context);
        amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        amountField.setMaxLines(1);

        applyFont(amountField,9, 24,getColor("navigation_title"));


        amountField.setHint(localize("enter_amount"));
        amountField.setHintTextColor(getColor("about_color"));
        // The phone input class brings up a dial-style keypad; the InputFilter set below further
        // restricts what is actually accepted.
        amountField.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(amountField);
        LayerDrawable borders = getBorders(0,0,0,0,0,0);
        amountField.setBackground(borders);

        // Default filter for every new cell; setAmountFilters swaps it out wholesale.
        amountField.setFilters(new InputFilter[]{new DecimalInputFilter(10000, 2)});


        separator=new View(context);
        separator.setBackgroundColor(getColor("gochat_separator"));

        addView(separator);
        // Must come after every child is created, since the layout measures the label and reads
        // the arrow's hidden state.
        layoutAmountRow();


    }

    protected void layoutAmountRow() {
        int handOffset = dpToPx(16);
        int between = dpToPx(7);
        int iconW = 0, iconTop = 0;
        // When the arrow is hidden, both iconW and iconTop stay 0, which collapses the arrow and
        // removes its gap from the field's offset.
        if (!arrowDownButton.isHidden()) {
            iconW = dpToPx(13);
            iconTop = dpToPx(3);
        }

        // Currency label (start)
        currencyLabel.measure(0, 0);
        int cW = currencyLabel.getMeasuredWidth();
        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        fllp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        fllp.setMarginStart(handOffset);
        currencyLabel.setLayoutParams(fllp);
        currencyLabel.setTextGravity(Gravity.START|Gravity.CENTER_VERTICAL);

        // Arrow directly after the label
        fllp = new FrameLayout.LayoutParams(iconW, LayoutParams.MATCH_PARENT);
        fllp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        fllp.topMargin = iconTop;
        // The gap between label and arrow reuses iconTop, so it is 3dp when the arrow shows and 0
        // when it is hidden.
        fllp.setMarginStart(handOffset + cW + iconTop);
        arrowDownButton.setLayoutParams(fllp);
        arrowDownButton.setIconSize(iconW, iconW, Gravity.CENTER);

        // Input field after the arrow
        int labelAndChevron = handOffset + cW + iconTop + iconW + between;
        fllp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fllp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        fllp.setMarginStart(labelAndChevron);
        fllp.setMarginEnd(handOffset);
        amountField.setLayoutParams(fllp);
        amountField.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        // In RTL the gravity becomes absolute RIGHT rather than relative START, so the text hugs
        // the right edge of the field.
        if (isRtlLayout())
            amountField.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);

        // Separator (bottom)
        fllp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getSeparatorHeight());
        fllp.gravity = Gravity.BOTTOM | Gravity.START;
        // Inset only at the start; the separator runs to the end edge.
        fllp.setMarginStart(handOffset);
        separator.setLayoutParams(fllp);
    }

    /**
     * Strips commas before parsing, so "1,250.50" becomes "1250.50" and returns 1250.5. A null
     * field, null text or any text that JsonUtils.isDouble rejects yields 0 instead of throwing.
     */
    public Double getAmount(){

        if(amountField==null)
            return 0d;

        Editable text = amountField.getText();
        if(text==null)
            return 0d;

        String amountText=text.toString();

        amountText = amountText.replace(",", "");

        if(!JsonUtils.isDouble(amountText))
            return 0d;

        return Double.parseDouble(amountText);
    }

    @Override
    public void onThemeChanged(String theme){

        // Only the label and field text colors are refreshed; the hint color, separator color and
        // field borders keep the values set in initContext.
        super.onThemeChanged(theme);

        int primaryColor=getColor("navigation_title");

        currencyLabel.setTextColor(primaryColor);
        amountField.setTextColor(primaryColor);


    }

    @Override
    public void setText(String text){

        amountField.setText(text);

    }

    /**
     * The label's width feeds the arrow and field margins, so a new currency string needs a fresh
     * layout pass.
     */
    public void setCurrency(String currency)
    {
        currencyLabel.setText(currency);
        layoutAmountRow();
    }
}
