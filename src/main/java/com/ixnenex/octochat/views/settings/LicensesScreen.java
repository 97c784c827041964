/*
 * Shows a scrollable list of licence entries taken from App.instance.getLicensesJson(), one
 * LicenseItem per array element, each with a name, a tappable URL and a "Released under" line.
 * initContext builds a ScrollView holding a vertical LinearLayout, fills it and then sets the
 * layout. A theme change empties the list and builds new items, whose initContext reads the
 * current colours. Tapping a URL opens it with an ACTION_VIEW intent.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.NavBarMenuView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicensesScreen extends NavBarMenuView {

    protected ScrollView scrollView;
    protected LinearLayout listLayout;

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        scrollView = new ScrollView(context);
        addView(scrollView);

        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listLayout);

        loadLicenses();
        applyLayout();
    }

    /**
     * A null or empty array adds nothing. Items are appended without clearing, so a reload must
     * first empty listLayout, as onThemeChanged does.
     */
    public void loadLicenses() {
        // Read and display licenses information
        JSONArray licenses = App.instance.getLicensesJson();
        if (licenses != null) {
            if (licenses.length() == 0) return;

            for (int i = 0; i < licenses.length(); i++) {
                LicenseItem item = new LicenseItem(context);
                item.bind(licenses.optJSONObject(i));
                // the last item gets its own margins
                if (i == licenses.length() - 1) {
                    item.applyLastItemMargins();
                }
                listLayout.addView(item);
            }
        }
    }
    /**
     * Paints the screen background, places the scroll view 56dp from the top filling the rest, and
     * lets the list grow with its items.
     */
    protected void applyLayout() {
        setBackgroundColor(getColor("bottom_sheet_bg"));
        int topMargin = dpToPx(56);
        FrameLayout.LayoutParams scrParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrParams.setMargins(0, topMargin, 0, 0);
        scrollView.setLayoutParams(scrParams);

        FrameLayout.LayoutParams sLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listLayout.setLayoutParams(sLayout);
    }
    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        // The null check covers a theme change before initContext has created the list; new items
        // pick up the current theme's colours when they are built.
        if (listLayout != null) {
            listLayout.removeAllViews();
            loadLicenses();
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("licenses"), true);
    }

    public LicensesScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * Each item builds its three text views once in initContext, and bind fills them later; item
     * keeps the bound JSON so the URL click can read it.
     */
    protected class LicenseItem extends BaseView {

        protected LinearLayout row;
        protected TextView nameText;
        protected TextView urlText;
        protected TextView licenseText;
        protected JSONObject item;

        public LicenseItem(@Nullable Context context) {
            super(context);
        }
        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            addView(row);

            nameText = new TextView(context);
            row.addView(nameText);

            urlText = new TextView(context);
            row.addView(urlText);

            licenseText = new TextView(context);
            row.addView(licenseText);

            applyFont(nameText, 2, 17, getColor("settings_title"));
            applyFont(urlText, 0, 14, getColor("secondary_button"));
            applyFont(licenseText, 0, 14, getColor("settings_title"));

            nameText.setGravity(Gravity.LEFT);
            urlText.setGravity(Gravity.LEFT);
            licenseText.setGravity(Gravity.LEFT);

            applyDefaultMargins();

            urlText.setClickable(true);
            // The URL is read from item when tapped, so it always uses the object most recently
            // bound.
            urlText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(item.optString("url"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // Launches the viewer from the item's context field, inherited from BaseView.
                    LicenseItem.this.context.startActivity(intent);
                }
            });

        }
        /**
         * setMargins sets left to 0 and the next line overrides it, giving 15dp left, 20dp top and
         * 15dp bottom at full width.
         */
        public void applyLastItemMargins() {
            LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rParams.setMargins(0, dpToPx(20), 0, dpToPx(15));
            rParams.leftMargin = dpToPx(15);
            setLayoutParams(rParams);
        }
        public void bind(JSONObject licenseJson)
        {
            item = licenseJson;
            nameText.setText(licenseJson.optString("name"));
            urlText.setText(licenseJson.optString("url"));
            // {"license":"MIT"} gives "Released under MIT"; a missing key leaves "Released under
            // ".
            licenseText.setText("Released under " + licenseJson.optString("license"));
        }
        /**
         * Called from initContext, so each item has these margins before any applyLastItemMargins
         * call replaces its params.
         */
        protected void applyDefaultMargins() {
            LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rParams.setMargins(0, dpToPx(20), 0, dpToPx(15));
            rParams.leftMargin = dpToPx(15);
            setLayoutParams(rParams);
        }
    }
}
