/*
 * A contact header cell restyled for VIP screens. It has no listener, its second labels are
 * hidden, and its divider uses the "vip_border" color and gets a zero start margin after every
 * layout pass.
 */
package com.ixnenex.octochat.views.vip;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ixnenex.octochat.views.settings.components.ContactHeaderView;

public class VipBorderedCell extends ContactHeaderView {
    public VipBorderedCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        listener = null;
        hideSecondLabels();
        divider.setBackgroundColor(getColor("vip_border"));
    }

    @Override
    public void hideSecondLabelsAndDivider(boolean animated) {
        super.hideSecondLabelsAndDivider(animated);
        // INVISIBLE rather than GONE keeps the sub-label's space in the layout.
        nameSubLabel.setVisibility(INVISIBLE);
        requestLayout(animated);
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        if (divider != null) {
            divider.setBackgroundColor(getColor("vip_border"));
        }
    }

    /**
     * Runs after the superclass has positioned the divider, so the zero start margin overrides
     * whatever start margin it set.
     */
    @Override
    public void requestLayout(boolean animated) {
        super.requestLayout(animated);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) divider.getLayoutParams();
        layoutParams.setMarginStart(0);
        divider.setLayoutParams(layoutParams);
    }
}
