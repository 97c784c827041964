/*
 * Displays the e-wallet remittance terms. A web view loads a terms page from the core discover
 * URL, and a full-width OK button sits at the bottom; a localized description label is also built
 * inside a scroll view. initContext builds the views, starts the page load, lays the views out and
 * registers for NETWORK_CHANGE, so onNotification reloads the page whenever connectivity changes.
 * viewWillDisappear removes that listener only on a non-animated disappearance. setData replaces
 * the description with the "terms" string of the passed JSON.
 */
package com.ixnenex.octochat.views.ewallet.remittance;

import android.content.Context;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import app.events2.NotificationHub;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.views.NavBarMenuView;

import org.json.JSONObject;

public class RemittanceTermsView extends NavBarMenuView {

    protected ScrollView scrollView;
    protected LabelView descriptionText;
    protected WebView webView;
    public PrimaryButton okButton;

    public RemittanceTermsView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        if (settings != null) {
            // Text zoom is a percentage, so page text renders at 45% of its normal size; built-in
            // zoom stays on with its on-screen controls hidden, which leaves pinch zoom as the
            // only zoom gesture.
            settings.setTextZoom(45);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
        addView(webView);

        scrollView = new ScrollView(context);

        descriptionText = new LabelView(context);
        descriptionText.getLabel().setSingleLine(false);
        descriptionText.setText(localize("terms_conditions_description"));
        applyFontWithSPSizeUnit(descriptionText.getLabel(), 0, 14, getColor("about_color"));
        setLineHeight(descriptionText.getLabel(), 20);
        descriptionText.getLabel().setLetterSpacing(0.02f);
        scrollView.addView(descriptionText);

        okButton = new PrimaryButton(context);
        okButton.setText(localize("ok_got_it"));
        okButton.setOnTapListener(this::onOkTapped);
        applyFont(okButton.getLabel(), 2, 17, getColor("white"));
        addView(okButton);

        loadTermsPage();
        layoutViews();
        setBackgroundColor(getColor("background_color"));

        // network
        NotificationHub.addListener("NETWORK_CHANGE", this);
    }

    public void layoutViews() {
        int margin = dpToPx(24);
        int padding = dpToPx(16);
        int buttonHeight = dpToPx(50);
        // Reserves the button's 50dp plus a 24dp margin above and below it, 98dp in total, so the
        // content views end just above the button instead of running under it.
        int bottomR = margin + buttonHeight + margin;

        FrameLayout.LayoutParams scrollviewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The scroll view is inset 16dp at each side while the web view below uses no side margin,
        // and both start 56dp from the top.
        scrollviewParams.setMargins(padding, dpToPx(56), padding, bottomR);
        scrollView.setLayoutParams(scrollviewParams);

        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webViewParams.setMargins(0, dpToPx(56), 0, bottomR);
        webView.setLayoutParams(webViewParams);

        FrameLayout.LayoutParams descriptionTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        descriptionTextParams.topMargin = dpToPx(16);
        descriptionText.setLayoutParams(descriptionTextParams);
        descriptionText.setTextGravity(Gravity.START | Gravity.TOP);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        // Pinned to the bottom edge with 24dp on the start, end and bottom, so its top sits
        // exactly at the 98dp band the content views leave free.
        buttonParams.gravity = Gravity.BOTTOM | Gravity.START;
        buttonParams.setMarginStart(margin);
        buttonParams.setMarginEnd(margin);
        buttonParams.bottomMargin = margin;
        okButton.setLayoutParams(buttonParams);
    }

    protected void loadTermsPage() {
        // The file name is appended to the discover URL as is, with no check for an existing
        // slash.
        String uri = Core.INSTANCE.getDiscoverUrl() + "/ewallet_terms.html";
        webView.loadUrl(uri);
    }

    // MARK: - NotificationListener
    @Override
    public void onNotification(String name, Object notification) {
        super.onNotification(name, notification);
        // The base class handles every notification first; the name match here ignores case.
        if (name != null && name.equalsIgnoreCase("NETWORK_CHANGE")) {
            // network is changed, reload the page
            webView.reload();
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {
            // set page elements
            String terms = data.optString("terms");
            descriptionText.setText(terms);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("terms_and_conditions"), true);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        // An animated disappearance keeps the NETWORK_CHANGE listener registered, so the page
        // still reloads on network changes after that.
        if (!animated) {
            NotificationHub.removeListener(this);
        }
    }

    private void onOkTapped(BaseView view) {
        // The OK button does nothing else: it only sets the navigation flag to true through the
        // base class.
        setNavigationFlag(true);
    }
}
