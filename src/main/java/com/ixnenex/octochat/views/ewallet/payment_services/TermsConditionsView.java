/*
 * Shows the Xbox terms and conditions. The page is fetched from the discover URL in English, or in
 * Arabic for right-to-left layouts, and the text of its first paragraph is shown in a scrolling
 * label with clickable links. If the page has no paragraph, the web view loads the page itself
 * instead. Both views start hidden, so nothing shows until a non-null response arrives.
 */
package com.ixnenex.octochat.views.ewallet.payment_services;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.image.HttpClient;
import app.image.RequestHandle;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.views.ewallet.remittance.RemittanceTermsView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TermsConditionsView extends RemittanceTermsView {
    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        this.descriptionText.setText("");
        // LinkMovementMethod makes taps on links work; the autolink mask turns web addresses,
        // email addresses, phone numbers and map addresses in the text into links.
        this.descriptionText.getLabel().setMovementMethod(LinkMovementMethod.getInstance());
        this.descriptionText.getLabel().setAutoLinkMask(Linkify.ALL);
        this.descriptionText.getLabel().setLinkTextColor(this.getColor("gochat_orange"));
        this.descriptionText.getLabel().setLinksClickable(true);

        if (this.isRtlLayout()) {
            this.descriptionText.getLabel().setTextDirection(View.TEXT_DIRECTION_RTL);
            this.descriptionText.getLabel().setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            this.descriptionText.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
        }

        // The scroll view is added here, and it stays hidden along with the web view until
        // loadTermsPage decides which one to show.
        this.addView(this.scrollView);
        this.webView.setVisibility(View.GONE);
        this.scrollView.setVisibility(View.GONE);
    }

    @Override
    public void layoutViews() {
        super.layoutViews();

        // A wrapping label 16dp from the top with 8dp side margins, aligned to the start edge so
        // it follows the layout direction.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = this.dpToPx(16);
        layoutParams.setMarginStart(dpToPx(8));
        layoutParams.setMarginEnd(dpToPx(8));
        layoutParams.gravity = Gravity.START;
        this.descriptionText.setLayoutParams(layoutParams);
        this.descriptionText.setTextGravity(Gravity.TOP | Gravity.START );
    }

    @Override
    protected void loadTermsPage() {
        String termsUrl = Core.INSTANCE.getDiscoverUrl() + "/xbox_terms.html";

        if (this.isRtlLayout()) {
            termsUrl = Core.INSTANCE.getDiscoverUrl() + "/xbox_terms_ar.html";
        }

        final String targetUrl = termsUrl;

        // A null response leaves both views hidden.
        HttpClient.get(targetUrl, null, new RequestHandle.ResponseListener() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // Parsing and view updates are posted to the main thread, because Android
                    // views may be changed only on the UI thread.
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            String searchSelect = "p";
                            Document doc = Jsoup.parse(response);
                            // Only the first "p" element's text is shown. If there is none, the
                            // web view shows the page instead.
                            Element termsText = doc.select(searchSelect).first();

                            String description = null;

                            if (termsText != null) {
                                description = termsText.text();
                            }

                            if (description != null) {
                                descriptionText.getLabel().setText(description);

                                scrollView.setVisibility(View.VISIBLE);
                            }
                            else {
                                // The fallback makes the web view load the same URL again rather
                                // than showing the fetched text.
                                webView.setVisibility(View.VISIBLE);
                                scrollView.setVisibility(View.INVISIBLE);
                                webView.loadUrl(targetUrl);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        mNavigationView.setTitleWithFlag(this.localize("terms_and_conditions_cap"), true);
    }

    public TermsConditionsView(@NonNull Context context) {
        super(context);
    }
}
