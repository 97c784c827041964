/*
 * Adapts the inherited category menu for a bottom sheet. Initialization adds a themed background
 * and sets singleSelect, and layout fixes the view at 48dp tall.
 */
package com.ixnenex.octochat.views.discover;

import android.content.Context;
import android.widget.FrameLayout;

public class BottomSheetSectionView extends CategoryMenuView {

    @Override
    protected void initContext(Context context) {

        super.initContext(context);

        setBackgroundColor(getColor("bottom_sheet_bg"));
        singleSelect = true;
    }

    @Override
    public void layoutMenu() {
        super.layoutMenu();

        // Runs after super.layoutMenu() so these params replace whatever menuList had; the -8dp
        // start margin pulls the list past the view's start edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMarginStart(-dpToPx(8));
        menuList.setLayoutParams(params);

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(48)));
    }

    public BottomSheetSectionView(Context context) {
        super(context);
    }

}
