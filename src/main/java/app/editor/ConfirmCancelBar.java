/*
 * A black bar with two labeled buttons: cancel sits at the start edge and done at the end edge,
 * both centered vertically. initContext creates, styles and adds both buttons, then positions
 * them. Done starts hidden, so the owning view decides when it appears.
 */
package app.editor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;

public class ConfirmCancelBar extends BaseView {
    /**
     * These are public so the owning view can attach tap listeners. Both are null until
     * initContext has run.
     */
    public LabeledButton doneButton;
    public LabeledButton cancelButton;

    private void layoutButtons() {
        // Despite the name, the margin is 24 dp. Both buttons use it, so they sit equally inset
        // from the two edges.
        int m16 = dpToPx(24);
        FrameLayout.LayoutParams cancel = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        cancel.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
        cancel.setMarginStart(m16);
        cancelButton.setLayoutParams(cancel);

        FrameLayout.LayoutParams done = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        done.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        done.setMarginEnd(m16);
        doneButton.setLayoutParams(done);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        doneButton = new LabeledButton(getContext());
        doneButton.setText(ThemeHelper.getString("done"));
        doneButton.setTextGravity(Gravity.CENTER);
        applyFontWithSPSizeUnit(doneButton.getLabel(), 1, 16, getColor("white"));
        setLineHeight(doneButton.getLabel(), 20, true);
        addView(doneButton);
        // Done is added but hidden, while cancel stays visible from the start.
        doneButton.setVisibility(View.GONE);

        cancelButton = new LabeledButton(getContext());
        cancelButton.setText(ThemeHelper.getString("cancel"));
        cancelButton.setTextGravity(Gravity.CENTER);
        applyFontWithSPSizeUnit(cancelButton.getLabel(), 1, 16, getColor("white"));
        setLineHeight(cancelButton.getLabel(), 20, true);
        addView(cancelButton);

        // This must run after both buttons exist, because layoutButtons sets layout params on each
        // of them.
        layoutButtons();
        setBackgroundColor(0xff000000);
    }

    public ConfirmCancelBar(@NonNull Context context) {
        super(context);
    }
}
