/*
 * Lets the user step a quantity between 1 and 2 with minus and plus buttons around a count label.
 * The label's text is the only store of the count: getChosenNumber parses it back each time.
 * setCount enables or disables each button and sets its colors to match. Each real change is
 * reported to the ChangeListener as a string.
 */
package com.ixnenex.octochat.views.smiles.components.cells;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.json.JsonUtils;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.ThemedButton;

public class QuantityStepperCell extends BaseView {

    ThemedButton minusButton;
    LabelView countLabel;
    ThemedButton plusButton;
    /**
     * May be null; the steppers check for it before every call.
     */
    protected ChangeListener changeListener;

    public interface ChangeListener {
        void onChanged(String value);
    }


    public QuantityStepperCell(Context context) {
        super(context);
    }

    /**
     * Example: 2 becomes 1, the label shows "1" and the listener hears "1". From 1 the new value 0
     * is not shown or reported, and setCount(0) keeps minus disabled.
     */
    private void decrement(BaseView bv) {
        Integer countInt = getChosenNumber();
        countInt--;
        if (countInt > 0) {
            String text = String.valueOf(countInt);
            countLabel.setText(text);
            if (changeListener != null) {
                changeListener.onChanged(text);
            }
        }
        setCount(countInt);
    }

    /**
     * At 2 or more, only the plus button is disabled and nothing else changes. From 1 it moves to
     * 2, and setCount(2) disables plus before the label and listener are updated.
     */
    private void increment(BaseView bv) {
        Integer countInt = getChosenNumber();

        if(countInt >= 2){
            plusButton.setEnabledState(false);
            setPlusEnabled(false);
        } else {
            countInt++;
            setCount(countInt);
            String text = String.valueOf(countInt);
            countLabel.setText(text);
            if (changeListener != null) {
                changeListener.onChanged(text);
            }
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        minusButton = new ThemedButton(context);
        GradientDrawable dr = new GradientDrawable();
        dr.setShape(GradientDrawable.RECTANGLE);
        dr.setColor(getColor("gochat_blue"));
        dr.setCornerRadius(dpToPx(6));

        minusButton.setText("-");
        minusButton.setOnTapListener(this::decrement);
        minusButton.setCornerRadius(dpToPx(6));

        countLabel = new LabelView(context);
        // The label starts at "1", so the setCount call further down starts with minus disabled
        // and plus enabled.
        countLabel.setText(String.valueOf(1));
        countLabel.applyLabelFont(1, 11, getColor("navigation_title"));

        plusButton = new ThemedButton(context);
        plusButton.setText("+");
        plusButton.setOnTapListener(this::increment);
        dr.setColor(getColor("gochat_separator"));
        plusButton.setCornerRadius(dpToPx(6));


        addView(minusButton);
        addView(countLabel);
        addView(plusButton);

        setCount(getChosenNumber());
        layoutViews();
    }

    private void layoutViews() {
        // Both buttons are 28 by 26 dp and placed at the end edge. Minus sits 70 dp in from the
        // end, and the label stretches between 28 dp margins with its text centered.
        dpToPx(70);
        dpToPx(16);
        dpToPx(45);
        int countWidth = dpToPx(70);

        // plus button
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(dpToPx(28), dpToPx(26));
        fl.gravity=Gravity.END;
        plusButton.setLayoutParams(fl);

        // count label
        fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(26));
        fl.leftMargin = dpToPx(28);
        fl.rightMargin = dpToPx(28);
        fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        countLabel.setLayoutParams(fl);
        countLabel.setTextGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        countLabel.getLabel().setGravity(Gravity.CENTER);

        // minus button
        fl = new FrameLayout.LayoutParams(dpToPx(28), dpToPx(26));
        fl.gravity = Gravity.END;
        fl.setMarginEnd(countWidth);
        minusButton.setLayoutParams(fl);

        fl = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(fl);
    }

    /**
     * Changes colors only; whether taps are accepted is set separately through setEnabledState in
     * setCount and increment.
     */
    public void setMinusEnabled(boolean enabled) {
        if(enabled){
            minusButton.applyCustomColors(getColor("gochat_blue"), android.graphics.Color.WHITE);
        }else{
            minusButton.applyCustomColors(getColor("disabled_voucher_btn"), android.graphics.Color.WHITE);
        }
    }

    public void setPlusEnabled(boolean enabled) {
        if(enabled){
            plusButton.applyCustomColors(getColor("gochat_blue"), android.graphics.Color.WHITE);
        }else{
            plusButton.applyCustomColors(getColor("disabled_voucher_btn"), android.graphics.Color.WHITE);
        }
    }

    /**
     * Returns 0 when the label is not yet built, is empty, or does not parse as an int, so callers
     * see 0 as "no valid count".
     */
    public int getChosenNumber(){
        int countInt = 0;
        if(countLabel != null) {
            String countString = countLabel.getText();
            if ((countString != null) && (!countString.isEmpty())) {
                if (JsonUtils.isInt(countString)) {
                    countInt = Integer.parseInt(countString);
                }
            }
        }
        return countInt;
    }

    /**
     * Example: 1 enables plus only, 2 enables minus only, and 0 disables both.
     */
    void setCount(int count) {
        minusButton.setEnabledState(count > 1);
        setMinusEnabled(count > 1);

        plusButton.setEnabledState(count<2);
        setPlusEnabled(count<2);
    }

    @Override
    public void onThemeChanged(String themeName) {
        super.onThemeChanged(themeName);
        countLabel.setTextColor(getColor("navigation_title"));
        setCount(getChosenNumber());
    }

    public void setChangeDelegate(ChangeListener changeListener) {
        this.changeListener =changeListener;
    }

}
