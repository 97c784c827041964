/*
 * Web page that shows a help site. initContext turns on automatic image loading and picks
 * ThemeHelper.supportUrl for right-to-left layouts and faqUrl otherwise. viewWillAppear reduces
 * the navigation bar to a back button and the localized "contact_us" title. setData ignores its
 * input, so the page depends only on layout direction.
 */
package app.ui.web;

import android.content.Context;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;

import app.web.BaseWebPage;

import org.json.JSONObject;

public class ContactUsPage extends BaseWebPage {

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // enable images, then load url to webview
        WebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            webSettings.setLoadsImagesAutomatically(true);
        }

        // The URL is chosen once here, so a later change in layout direction does not reload a
        // different page.
        if (isRtlLayout()) {

            webView.loadUrl(ThemeHelper.supportUrl);
        } else {

            webView.loadUrl(ThemeHelper.faqUrl);
        }


    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // hide app toolbar
        mNavigationView.hideAllBars();

        // show back button
        mNavigationView.showBackButton();

        // show title
        mNavigationView.setTitleWithFlag(localize("contact_us"), true);
    }

    @Override
    public void setData(JSONObject jsonObject) {

    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    public ContactUsPage(@NonNull Context context) {
        super(context);
    }
}
