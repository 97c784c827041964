/*
 * A rounded, selectable card that shows a field label at the start, a localized amount at the end,
 * and a check mark when the entry is selected. setData sets the text and the check icon's
 * visibility, then calls layoutCell. layoutCell reads that visibility to decide how much room the
 * check takes, so it must run after the visibility is set.
 */
package app.cells;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import com.ixnenex.octochat.core.BaseView;

import org.json.JSONObject;

public class SelectableAccountCell extends BaseView {

    protected FrameLayout container;
    protected TextView titleLabel;
    protected TextView valueLabel;
    protected ImageView checkIcon;
    protected GradientDrawable background;

    public SelectableAccountCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new FrameLayout(context);
        background = new GradientDrawable();
        background.setColor(getColor("menu_item_bg"));
        // The card background uses 12dp rounded corners in the "menu_item_bg" colour.
        background.setCornerRadius(dpToPx(12));
        container.setBackground(background);
        addView(container);

        titleLabel = new TextView(context);
        applyFont(
                titleLabel,
                6,
                17,
                getColor("navigation_title")
        );
        container.addView(titleLabel);

        valueLabel = new TextView(context);
        applyFont(
                valueLabel,
                6,
                15,
                getColor("about_color")
        );
        container.addView(valueLabel);

        checkIcon = new ImageView(context);
        checkIcon.setImageResource(ThemeHelper.getThemedIcon("check_icon"));
        container.addView(checkIcon);
    }

    protected void layoutCell() {

        int margin = dpToPx(16);
        // The title's end margin is a fixed 117dp, leaving that much room for the amount and the
        // check mark whatever their width.
        int titleEndMargin = dpToPx(117);
        int checkGap = dpToPx(14);
        int signSize = dpToPx(13);
        int strokeSize = dpToPx(1);

        FrameLayout.LayoutParams params;

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The container is inset by 1dp on every side, so 1dp of the outer view shows around the
        // rounded card.
        params.setMargins(strokeSize, strokeSize, strokeSize, strokeSize);
        container.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(margin);
        params.setMarginEnd(titleEndMargin);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        titleLabel.setLayoutParams(params);

        int checkSize = 0;
        int checkMargin = 0;
        // A GONE check icon gets zero size and zero margin, so it takes no space.
        if (checkIcon.getVisibility() == VISIBLE) {
            checkSize = signSize;
            checkMargin = checkGap;
        }

        params = new FrameLayout.LayoutParams(checkSize, checkSize);
        params.setMarginEnd(checkMargin);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        checkIcon.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // The amount stops 13 + 14 + 14 = 41dp from the end when selected, and 0 + 14 + 14 = 28dp
        // when not.
        params.setMarginEnd(checkSize + checkGap + checkGap);
        valueLabel.setLayoutParams(params);
    }

    @Override
    public void setData(JSONObject object) {
        super.setData(object);
        // A null object still reaches the parent, but it leaves this cell's text and check
        // unchanged.
        if (object == null) return;

        boolean selected = object.optBoolean("isSelected");

        if (selected == true) {
            checkIcon.setVisibility(VISIBLE);
        } else {
            checkIcon.setVisibility(GONE);
        }

        String labelId = object.optString("labelId");
        String fieldLabel = object.optString("fieldLabel");
        String fieldLabel_ar = object.optString("fieldLabel_ar");
        String fieldDecription = object.optString("fieldDecription");
        String fieldValue = object.optString("fieldValue");

        titleLabel.setText(fieldLabel);

        // The "aed_amount" template has its "$amount" placeholder replaced by fieldValue as it
        // stands, with no number formatting.
        String amount = localize("aed_amount");
        amount = amount.replace("$amount", fieldValue);
        valueLabel.setText(amount);

        // The layout must follow the visibility change, because layoutCell sizes the check mark
        // from it.
        layoutCell();
    }
}
