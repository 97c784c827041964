/*
 * Shows a label with a short counter text pinned to its end. The main label's end margin is sized
 * to the counter's measured width, so the two never overlap. setDetails sets both texts and the
 * strike-through state, then recomputes that margin through layoutLabel. setText clears the
 * counter.
 */
package app.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixnenex.octochat.core.components.LabelComponent;

public class BadgeLabelView extends LabelComponent {

    private TextView counterLabel;

    public BadgeLabelView(Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        applyFont(label, 13, 12, getColor("gochat_orange"));
        // The main label may wrap onto a second line, while the counter stays on one line.
        label.setSingleLine(false);
        label.setMaxLines(2);

        counterLabel = new TextView(context);
        applyFont(counterLabel, 13, 12, getColor("shortcut_bg_selected"));
        counterLabel.setLetterSpacing(-0.019f);
        counterLabel.setSingleLine(true);
        addView(counterLabel);
    }

    @Override
    protected void layoutLabel() {

        int pad = dpToPx(2);
        int sidePad = dpToPx(5);
        FrameLayout.LayoutParams parms;

        // counter label
        parms = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parms.gravity =Gravity.END|Gravity.CENTER_VERTICAL;
        parms.setMarginEnd(sidePad);
        parms.topMargin = pad;
        parms.bottomMargin = pad;
        counterLabel.setLayoutParams(parms);
        counterLabel.setGravity(Gravity.CENTER);

        // Measuring with 0 (UNSPECIFIED) specs gives the counter's natural single-line width. For
        // example, with a 14dp counter the label reserves 14 + 2 × 5 = 24dp at its end. With a
        // zero width the label reserves only the 5dp side padding.
        counterLabel.measure(0, 0);
        int counterWidth = counterLabel.getMeasuredWidth();
        if (counterWidth>0)
            counterWidth += 2*sidePad;
        else
            counterWidth = sidePad;

        // label
        parms = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parms.gravity =Gravity.START|Gravity.CENTER_VERTICAL;
        parms.setMarginStart(sidePad);
        parms.setMarginEnd(counterWidth);
        parms.topMargin = pad;
        parms.bottomMargin = pad;
        label.setLayoutParams(parms);
        label.setGravity(Gravity.CENTER);
    }

    public void setDetails(String label, String counter, boolean isStriked) {

        // A null or empty counter becomes "" and a null label becomes "", so neither setText call
        // receives null.
        counter = (counter==null || counter.isEmpty())?"":counter;
        label = (label == null)?"":label;
        this.label.setText(label);
        counterLabel.setText(counter);
        // Alpha is reset first so that a row previously shown struck through at half opacity
        // returns to full opacity.
        this.label.setAlpha(1f);
        if (isStriked) {
            this.label.setAlpha(0.5f);
            // OR adds only the strike-through bit and keeps the other paint flags. The AND-NOT in
            // the else branch clears only that bit.
            this.label.setPaintFlags(this.label.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            this.label.setPaintFlags(this.label.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // The counter text may have changed width, so the label's end margin is recomputed.
        layoutLabel();
    }

    @Override
    public void setText(String text) {
        // Clears any counter left by setDetails, so text set through this path is not shown next
        // to a stale counter.
        counterLabel.setText("");
        super.setText(text);
    }
}
