/*
 * Builds an about screen with a logo image, a licenses button that pushes the licenses screen, a
 * rights line and a version line, all stacked in one vertical container. initContext creates every
 * child and then calls layoutViews, which sets each child's size and margins, so layoutViews and
 * onThemeChanged both depend on initContext having run first. Tapping the logo repeatedly shows
 * the signalling host as a toast and, further on, toggles the stats preference. viewWillAppear
 * sets up the navigation bar each time the screen is shown.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.error.DebugLog;

import analytics.EventTracker;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.AppPreferences;

import java.net.URI;
import java.util.HashMap;

import net.gochat.app.R;

public class AppInfoView extends NavBarMenuView {
    protected LinearLayout container;
    protected ImageView logoImage;
    protected LabeledButton licensesButton;
    protected LinearLayout aboutContainer;
    protected TextView rightsText;
    protected TextView versionText;

    /**
     * Maps exact signalling host URLs to short aliases for the toast; a host not listed here is
     * shown by its URI authority instead.
     */
    public static final HashMap<String, String> hostAliases = new HashMap<String, String>();

    static {
        hostAliases.put("https://callh1.signal.example", "h1");
        hostAliases.put("https://callh2.signal.example", "h2");
        hostAliases.put("https://callh3.signal.example", "h3");
        hostAliases.put("https://callh11.signal.example", "h11");
        hostAliases.put("https://callk1.signal.example", "k1");
        hostAliases.put("https://callk2.signal.example", "k2");
        hostAliases.put("https://callk3.signal.example", "k3");
        hostAliases.put("https://callk11.signal.example", "k11");
    }

    private boolean initialized = false;

    public AppInfoView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onThemeChanged(String theme)
    {
        super.onThemeChanged(theme);

        // The rights and version text share the about colour, and the licenses label uses the
        // settings title colour, matching what initContext applied.
        int color = getColor("about_color");
        licensesButton.setTextColor(getColor("settings_title"));
        rightsText.setTextColor(color);
        versionText.setTextColor(color);

        container.setBackgroundColor(getColor("app_bg"));
        setBackgroundColor(getColor("background_color"));
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container);

        logoImage = new ImageView(context);
        logoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // tapCount rises by one per tap until it reaches 4, so the 5th tap takes this
                // branch, raises secretTapCount and shows the host. Counting from a fresh view,
                // the 5th and 10th taps show the host. The 15th tap makes secretTapCount 3, resets
                // it to 0, toggles stats and returns before tapCount is cleared, so the 16th tap
                // shows the host again.
                if (tapCount == 4) {
                    secretTapCount++;
                    if (secretTapCount == 3) {
                        secretTapCount = 0;

                        AppPreferences prefs = AppPreferences.instance;
                        // Flips the stats flag read from the preferences and shows a toast with
                        // the state it is now in.
                        if (prefs.getJsonBoolean("enable_stats")) {
                            prefs.setStatsEnabled(false);
                            ChatActionController.getInstance().showToast("stats disabled");
                        } else {
                            prefs.setStatsEnabled(true);
                            ChatActionController.getInstance().showToast("stats enabled");
                        }

                        return;
                    }

                    tapCount = 0;
                    String hostUrl = Core.INSTANCE.getAppSignallingHost();
                    if (hostUrl != null && !hostUrl.isEmpty()) {
                        // The raw URL is looked up first and then its lowercase form, so a host
                        // that differs from a key only in letter case still finds its alias.
                        String key = hostUrl.toLowerCase();
                        if (hostAliases.containsKey(hostUrl) || hostAliases.containsKey(key)) {
                            String server = hostAliases.get(hostUrl);
                            if (server == null || server.isEmpty()) {
                                server = hostAliases.get(key);
                            }
                            ChatActionController.getInstance().showToast(server);
                        } else {
                            try {
                                URI uri = new URI(hostUrl);
                                String server = uri.getAuthority();
                                ChatActionController.getInstance().showToast(server);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            }
                        }
                    }
                } else {
                    tapCount++;
                }
            }
        });
        setSoundEffectsEnabled(false);
        logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(logoImage);
        logoImage.setImageResource(R.drawable.gochat_app_info);

        licensesButton = new LabeledButton(context);
        licensesButton.setText(localize("licenses"));
        container.addView(licensesButton);
        licensesButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView view) {
                // The outer class's context is named explicitly because this code runs inside the
                // anonymous listener.
                LicensesScreen licensesScreen = new LicensesScreen(AppInfoView.this.context);
                mNavigationView.pushView(licensesScreen, true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_HELP_APP_INFO_GO_TO_LICENSES");
            }
        });

        aboutContainer = new LinearLayout(context);
        aboutContainer.setOrientation(LinearLayout.VERTICAL);
        container.addView(aboutContainer);

        rightsText = new TextView(context);
        rightsText.setText(ThemeHelper.getString("all_rights_reserved"));
        aboutContainer.addView(rightsText);

        versionText = new TextView(context);
        aboutContainer.addView(versionText);

        String versionName = "1.0.37";
        int buildNumber = 632;

        try {
            versionName = localize("version_number").replace("$number",versionName) + "." + buildNumber;
            versionText.setText(versionName);
        }
        catch (Exception e)
        {
            DebugLog.logError(e);
        }


        licensesButton.setLabelFont(Typeface.NORMAL, 16, getColor("settings_title"));
        applyFont(rightsText, Typeface.NORMAL, 12, getColor("about_color"));
        applyFont(versionText, Typeface.NORMAL, 12, getColor("about_color"));

        // layoutViews must run after every child exists, since it sets layout params on each of
        // them.
        layoutViews();

        container.setBackgroundColor(getColor("app_bg"));
        setBackgroundColor(getColor("background_color"));
    }

    protected void layoutViews() {
        int headerH = dpToPx(56);

        int versionMargin = dpToPx(30);
        int padding = dpToPx(16);

        // The logo height scales with screen width by 1.086, e.g. a 1080 px wide screen gives
        // (int)(1080 * 1.086) = 1172 px.
        int imgH = (int) (getScreenWidth() * 1.086);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, imgH);
        // The logo starts headerH (56 dp) below the container's top.
        linearParams.topMargin = headerH;
        logoImage.setLayoutParams(linearParams);

        int btnH = dpToPx(40);
        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnH);
        linearParams.gravity = Gravity.START | Gravity.TOP;
        linearParams.setMarginStart(padding);
        licensesButton.setLayoutParams(linearParams);

        // These params go to the button's inner text through setTextLayout, aligning it
        // bottom-start with 12 dp above and 4 dp below.
        params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        params.topMargin = dpToPx(12);
        params.bottomMargin = dpToPx(4);
        params.gravity = Gravity.START | Gravity.BOTTOM;
        licensesButton.setTextLayout(params);

        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.START;
        linearParams.setMarginStart(padding);
        rightsText.setLayoutParams(linearParams);

        // The version line gets 4 dp above it and 16 dp below it, which is the last gap in the
        // container.
        linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.START;
        linearParams.setMarginStart(padding);
        linearParams.topMargin = dpToPx(4);
        linearParams.bottomMargin = dpToPx(16);
        versionText.setLayoutParams(linearParams);
    }

    @Override
    public void viewWillAppear(Boolean animated)
    {
        super.viewWillAppear(animated);

        // This runs on every appearance, so whatever bar state other screens left behind is
        // replaced here.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("app_info"), true);
        mNavigationView.setTitleFont(11, 16);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
    }

    // Taps on the logo: five open the signalling host display, a further three toggle stats
    private int tapCount, secretTapCount;

    protected int selectedIndex = 0;
}
