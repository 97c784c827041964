/*
 * Shows an informational message in a scrolling area with a Continue button fixed at the bottom.
 * setText puts the caller's text into the message view. continueButton is public, so the owner of
 * this view attaches its action. viewWillAppear reduces the navigation bar to a back button and a
 * localized title.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;

import org.json.JSONObject;

public class PaymentServiceInfoView extends NavBarMenuView {
    protected NestedScrollView scrollView;
    protected TextView messageView;
    public PrimaryButton continueButton;

    public PaymentServiceInfoView(@NonNull Context context) {
        super(context);
    }
    
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Info message view
        scrollView = new NestedScrollView(context);
        messageView = new TextView(context);
        scrollView.addView(messageView);
        scrollView.setBackgroundColor(getColor("background_color"));
        addView(scrollView);
        
        // Continue button
        continueButton = new PrimaryButton(context);
        continueButton.setText(localize("continue"));
        applyFont(continueButton.getLabel(), 2, 17,
                getColor("white"));
        addView(continueButton);

        setBackgroundColor(Color.WHITE);
        
        layoutViews();
    }

    /**
     * Lays out all child views with proper positioning
     */
    protected void layoutViews() {
        // Scroll view
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = dpToPx(56);
        // 98dp is the 50dp button plus its 24dp top and 24dp bottom margins, so the scroll area
        // ends just above the button.
        lp.bottomMargin = dpToPx(98);
        scrollView.setLayoutParams(lp);
        
        // Message view
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dpToPx(16));
        lp.setMarginEnd(dpToPx(16));
        lp.topMargin = dpToPx(24);
        messageView.setLayoutParams(lp);

        // Continue button
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
        lp.gravity = Gravity.BOTTOM;
        lp.setMarginStart(dpToPx(24));
        lp.setMarginEnd(dpToPx(24));
        lp.bottomMargin = dpToPx(24);
        lp.topMargin = dpToPx(24);
        continueButton.setLayoutParams(lp);
    }

    @Override
    public void setData(JSONObject data) {
        // Only stores the data without calling super; nothing on this screen is rendered from it.
        this.data = data;
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        // A null text leaves the previous message in place.
        if (text != null) {
            messageView.setText(text);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("important_service_info"), true);
    }
    
}
