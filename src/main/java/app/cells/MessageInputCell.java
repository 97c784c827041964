/*
 * A message bar holding a horizontal LinearLayout with a CaptchaView used as the text field and a
 * send button. initContext builds the row, lays it out, applies the theme and lifts the cell with
 * a 40dp elevation. applyTheme sets the text color, the button label font and a background with
 * rounded top corners. onThemeChanged repeats that after forwarding the theme to the button.
 */
package app.cells;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.CaptchaView;
import com.ixnenex.octochat.core.components.PrimaryButton;

public class MessageInputCell extends BaseView
{
    public MessageInputCell(@NonNull Context context)
    {
        super(context);
    }

    protected LinearLayout inputRow;
    public CaptchaView messageInput;
    public PrimaryButton sendButton;

    private void layoutInputRow() {
        final int paddingAll = dpToPx(16);
        int height = dpToPx(36);

        inputRow.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams llLp;
        // Message input (weight 0.58)

        llLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
        llLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        // With zero widths, the space left after margins is split by weight. No weightSum is set,
        // so the split is 0.58 : 0.27 of the 0.85 total, about 68% for the field and 32% for the
        // button.
        llLp.weight = 0.58f;
        llLp.setMarginStart(paddingAll);
        llLp.topMargin = paddingAll;
        llLp.bottomMargin = paddingAll;
        // The field is at least 32dp tall, while its width comes only from the weight.
        messageInput.setMinimumHeight(2 * paddingAll);
        messageInput.setLayoutParams(llLp);
        messageInput.getInputField().setGravity(Gravity.START|Gravity.CENTER_VERTICAL);

        // Send button (weight 0.27)
        llLp = new LinearLayout.LayoutParams(0, height);
        llLp.gravity = Gravity.START|Gravity.CENTER_VERTICAL;
        llLp.weight = .27f;
        llLp.setMarginStart(paddingAll);
        llLp.setMarginEnd(paddingAll);
        llLp.topMargin = paddingAll;
        llLp.bottomMargin = paddingAll;
        sendButton.setLayoutParams(llLp);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(inputRow);

        messageInput = new CaptchaView(context);
        messageInput.hideSticker();
        messageInput.getInputField().setHint(localize("add_a_message"));
        applyFontWithSPSizeUnit(messageInput.getInputField(),0, 15, getColor("settings_title"));
        inputRow.addView(messageInput);

        sendButton = new PrimaryButton(context);
        sendButton.setText(localize("send"));
        sendButton.setRadius(dpToPx(10));
        sendButton.getLabel().setLetterSpacing(0.03f);
        inputRow.addView(sendButton);

        layoutInputRow();
        // applyTheme then calls setBackground with the rounded shape, which replaces this plain
        // color.
        setBackgroundColor(Color.WHITE);
        applyTheme();
        setElevation(dpToPx(40));
    }


    void applyTheme() {
        messageInput.getInputField().setTextColor(getColor("settings_title"));

        // Top corners rounded, bottom corners square
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(getColor("app_bg"));
        int r = dpToPx(16);
        // GradientDrawable reads the radii as x/y pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the two top corners get 16dp.
        shape.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});

        applyFontWithSPSizeUnit(sendButton.getLabel(), 13, 17, getColor("white"));

        setBackground(shape);
    }


    @Override
    public void onThemeChanged(String theme)
    {
        super.onThemeChanged(theme);
        // sendButton is null until initContext creates it; the guard keeps applyTheme from
        // touching an unbuilt cell.
        if (sendButton != null) {
            sendButton.onThemeChanged(theme);
            applyTheme();
        }
    }
}
