package input;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;

import app.chat2.CountedTextField;

/**
 * Counted text field with two presentation presets for read-only rows that open an editor when
 * tapped.
 */
public class TextInputField extends CountedTextField {

    public TextInputField(Context context) {
        super(context);
    }

    /**
     * No separator lines and no background of its own, so the field blends into its row.
     */
    public void applyFlatStyle() {
        setSeparatorsVisible(false);
        setBackgroundColor(Color.TRANSPARENT);
        inputField.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Hides the counter and lets the text take the full width of the row.
     */
    public void applyCompactStyle() {
        setCounterSuppressed(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        inputField.setLayoutParams(params);
    }
}
