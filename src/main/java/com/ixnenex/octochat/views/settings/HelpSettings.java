/*
 * Shows the help page of the settings screens as a list of option ids and reacts to a tap on one.
 * A tap either pushes another page onto the navigation view, opens a popup, or runs a
 * developer-only action: resetting purchased packs, resetting the bot question limit, or sharing
 * log files. The option list comes from the static helpOptions array, which initContext widens in
 * developer builds before the base class setup runs. The server mode popup ends with a
 * confirmation whose two buttons both terminate the process.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import analytics.EventTracker;
import app.events2.NotificationHub;
import app.listener.JsonObjectListener;
import app.ui.web.ContactUsPage;
import app.util.FileUtils;
import app.util.Logger2;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.components.PrivacyOptionsView;
import com.ixnenex.octochat.views.settings.components.ServerModeView;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaFileHelper;

import app.config.ThemeHelper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class HelpSettings extends SettingsDimens {
    /**
     * Static and shared by every instance; once initContext swaps in the longer developer array,
     * later instances keep it too.
     */
    protected static String[] helpOptions = {"terms_privacy", "contact_us", "app_info", "server_mode"};
    /**
     * Holds the server mode popup builder so the option callback can dismiss the same popup it
     * belongs to.
     */
    private PopupFactory.PopupBuilder tonePopup;

    /**
     * Replaces whatever popup is on top with a ServerModeView, which is given this page's
     * navigation view. Choosing any action other than cancel then asks the user to confirm that
     * the app will exit.
     */
    private void showServerModePopup() {
        // Dismisses the current top popup first, so the server mode view is not stacked above it.
        PopupOverlay.getInstance().dismissTopPopup();
        ServerModeView serverMode = new ServerModeView(getContext());
        serverMode.mNavigationView = this.mNavigationView;
        serverMode.listener = new PrivacyOptionsView.OptionListener() {
            @Override
            public void onOptionSelected(String action) {
                ChatActionController.getInstance().dismissPopup(tonePopup);
                // A null action or "cancel" (in any letter case) only closes the popup; nothing is
                // applied and the app keeps running.
                if (action == null || action.equalsIgnoreCase("cancel")) return;
                // Both buttons end the process: negative kills it and exits with status 1, and
                // positive exits with status 0. Either way the new config is picked up on the next
                // launch.
                ChatActionController.getInstance().showContinuePopup("Close App", "We will exit your app, so the new config can take effect in your next session", new PopupFactory.PopupListener2() {
                    @Override
                    public void onNegative(PopupFactory.PopupItem item) {
                        Process.killProcess(Process.myPid());
                        System.exit(1);
                    }

                    @Override
                    public void onPositive(PopupFactory.PopupItem item) {
                        System.exit(0);
                    }
                });
            }
        };
        // The builder is assigned before the popup is shown, so tonePopup is already set whenever
        // onOptionSelected above can run.
        tonePopup = PopupFactory.createBuilder(getContext());
        tonePopup.setContent(serverMode);
        PopupOverlay.getInstance().showAttachment(tonePopup.create());
    }

    @Override
    protected void initContext(Context context) {
        // The developer array adds "send_logs" and "reset_bot_limit" to the four normal options.
        // Swapping it before super.initContext means the base setup already sees the longer array.
        if (Core.isDev()){
            helpOptions = new String[]{"terms_privacy", "contact_us", "app_info", "server_mode", "send_logs", "reset_bot_limit"};
        }
        super.initContext(context);
    }

    @Override
    protected void applyLayoutMargins() {
        // Leaves a 56dp top margin above the option list.
        int margin56 = dpToPx(56);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.setMargins(0, margin56, 0, 0);
        optionsList.setLayoutParams(flp);
    }

    @Override
    public void onOptionSelected(String id) {
        // Each page-opening case records a tracking event right after pushing its view. The
        // "server_mode" and developer cases track nothing here.
        switch (id) {
            case "app_info":
                setNavigationViewItemState(new AppInfoView(context), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_HELP_APP_INFO");
                break;

            case "terms_privacy":
                setNavigationViewItemState(new TermsPrivacyView(context), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_HELP_TERMS_AND_PRIVACY_POLICY");
                break;

            case "contact_us":
                setNavigationViewItemState(new ContactUsPage(getContext()), true);
                EventTracker.getInstance().trackEvent("OPEN_SETTING_HELP_CONTACT_US");
                break;
            case "server_mode":
                showServerModePopup();
                break;
            // Shows the loader, consumes "subs" purchases through the billing lifecycle, and then,
            // once that call reports back, clears local pack and chat list state on the main
            // thread.
            case "reset_packages":
                //reset chat packages
                LoaderPopupView.getInstance().showOnMainThread(null);
                App.instance.getBillingLifecycle().consumePurchases("subs", new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject result) {
                        postToMainThread(() -> resetPackages());
                    }

                    // Hides the loader before cleaning up. It then drops purchased packs and
                    // clears the chat list, and finally asks billing to refresh purchases so the
                    // state is rebuilt from the store.
                    private static void resetPackages() {
                        LoaderPopupView.getInstance().hide();
                        ServiceManager.getInstance().userManager.cleanupPurchasedPacks();
                        ServiceManager.getInstance().chatListManager.clear();
                        App.instance.getBillingLifecycle().refreshPurchases();
                    }
                });
                break;
            case "reset_bot_limit":
                //reset bot limit
                ServiceManager.getInstance().analyticsManager.resetBotLimit(new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject result) {
                        // A null result counts as failure: no toast and no chat sync. On success
                        // the toast is posted to the main thread, while startChatSync is called on
                        // whichever thread delivered the callback.
                        if (result != null) {
                            postToMainThread(() -> showBotLimitResetToast());
                            //update the bot list
                            ChatManager.getInstance().startChatSync();
                        }
                    }

                    private static void showBotLimitResetToast() {
                        ChatActionController.getInstance().showToast("Bot questions limit is reset");
                    }
                });
                break;
            case "send_logs":
                //send logs
                JSONObject logs = Logger2.getBuffer();
                File logFolder = MediaFileHelper.getInternalFolder("Logs");
                if (!logFolder.exists()) {
                    logFolder.mkdir();
                }
                File logFile = new File(logFolder, "logs.txt");
                FileUtils.writeFile(logFile, logs.toString());
                JSONObject coreLogs = Logger.journal;
                File coreLogFile = null;
                if (coreLogs != null) {
                    // The core journal is written to core_logs.txt only when Logger.journal is
                    // non-null, so the share may carry one file or two.
                    coreLogFile = new File(logFolder, "core_logs.txt");
                    FileUtils.writeFile(coreLogFile, coreLogs.toString());
                }


                // FileProvider turns each file into a content Uri under the "net.gochat.app"
                // authority, so the receiving app can read files in private storage.
                ArrayList<Uri> logUris = new ArrayList();
                //convert from paths to Android friendly Parcelable Uri's
                logUris.add(FileProvider.getUriForFile(getContext(), "net.gochat.app", logFile));
                if (coreLogFile != null) {
                    logUris.add(FileProvider.getUriForFile(getContext(), "net.gochat.app", coreLogFile));
                }

                // ACTION_SEND_MULTIPLE with EXTRA_STREAM sends every log Uri as an attachment. The
                // chooser is started from the context cast to BaseActivity, so this page must be
                // hosted by one.
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                String devMail = ThemeHelper.devLogsMail;
                // A recipient is added only when ThemeHelper.devLogsMail is non-empty; otherwise
                // the user fills in the address.
                if (devMail != null && !devMail.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ThemeHelper.devLogsMail});
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, "Android Logs");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logUris);
                ((BaseActivity) getContext()).startActivity(Intent.createChooser(intent, ThemeHelper.getString("send_logs")));
                break;
        }
    }

    @Override
    public void onThemeChanged(String mode) {
        super.onThemeChanged(mode);
        // Puts the back button back after the base class reapplies the theme.
        if (mNavigationView != null) mNavigationView.showBackButton();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        App.instance.logScreenView("Entered_Help_Page");
        // Gives the nav bar a 2.0f elevation and broadcasts "CLOSE_KEYBOARD" through
        // NotificationHub each time the page is shown.
        mNavigationView.navBar.setElevation(2.0f);
        NotificationHub.notifyEvent("CLOSE_KEYBOARD");
    }

    public HelpSettings(@NonNull Context context) {
        super(context);
    }

    @Override
    public String[] getOptionsArray() {
        // Returns the static array, so its contents depend on whether initContext has run in a
        // developer build.
        return helpOptions;
    }

    @Override
    public String getTitle() {
        return localize("help");
    }
}
