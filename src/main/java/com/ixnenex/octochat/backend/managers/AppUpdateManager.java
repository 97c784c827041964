/*
 * Compares the version string configured in Core with the versionName of the installed package.
 * When the configured one is newer, it shows a confirmation popup whose confirm button opens the
 * app's store listing. checkForUpdate drives the flow: it reads both versions, calls
 * isNewerVersion, then showUpdateDialog. The public updating flag it sets keeps overlapping checks
 * from stacking dialogs.
 */
package com.ixnenex.octochat.backend.managers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

/**
 * Shows update dialog if the configured app version is newer than the installed one
 */
public class AppUpdateManager {
    private static AppUpdateManager instance;

    /**
     * Creates the shared instance lazily on the first call; every later call returns the same
     * object, so all callers share one updating flag.
     */
    public static AppUpdateManager getInstance() {
        if (instance == null) {
            instance = new AppUpdateManager();
        }
        return instance;
    }

    public void reset() {
    }

    private String getAppPackageName() {
        if (App.instance != null) {
            return App.instance.getPackageName();
        }
        return null;
    }

    /**
     * Reads versionName from the PackageManager for this app's own package; returns null when the
     * app instance is missing or the lookup throws NameNotFoundException, which is logged.
     */
    private String getInstalledVersionName() {
        try {
            if (App.instance != null && getAppPackageName() != null) {
                PackageInfo appPackageInfo = App.instance.getPackageManager().getPackageInfo(getAppPackageName(), 0);
                return appPackageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logError(e);
        }
        return null;
    }

    /**
     * Does nothing without an app instance or package name; any exception from opening the listing
     * is logged, not thrown.
     */
    private void openStore() {
        if (App.instance == null)
            return;
        if (getAppPackageName() == null)
            return;
        try {
            ChatActionController.getInstance().openStoreListing(getAppPackageName());
        } catch (Exception e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Clears updating only on the early exit and in onConfirm; onCancel leaves it true, so after a
     * cancel later checkForUpdate calls return at once.
     */
    private void showUpdateDialog(String versionName) {
        if (App.instance == null) {
            updating = false;
            return;
        }
        PopupOverlay.getInstance().showPendingAttachment();
        ChatActionController.getInstance().showConfirmPopup(
                ThemeHelper.getString("update_message_title"),
                ThemeHelper.getString("update_message_new"),
                ThemeHelper.getString("update").toUpperCase(),
                false,
                new PopupFactory.PopupListener2() {
                    @Override
                    public void onConfirm(PopupFactory.PopupItem item) {
                        updating = false;
                        openStore();
                    }

                    @Override
                    public void onCancel(PopupFactory.PopupItem item) {
                    }
                }
        );
    }

    public boolean updating = false;

    public void checkForUpdate() {
        // Re-entry guard: the flag stays true while a dialog is pending, and every path that ends
        // without a dialog resets it.
        if (updating) return;
        updating = true;

        if (App.instance == null) {
            updating = false;
            return;
        }

        String version = getInstalledVersionName();
        String appVersion = Core.INSTANCE.getAppVersion();
        if (    appVersion == null || version == null ||
                TextUtils.isEmpty(appVersion) || TextUtils.isEmpty(version))
        {
            updating = false;
            return;
        }

        // The configured version is passed as current, so the dialog appears only when it is newer
        // than the installed one.
        if (isNewerVersion(appVersion, version))
        {
            showUpdateDialog(appVersion);
        } else {
            updating = false;
        }
    }

    /**
     * Compares dot-separated parts left to right and returns true when current is newer than next;
     * a part where either side is not an integer is skipped. Example: current "2.1", next "2.0.9":
     * 2 equals 2, then 1 > 0, so true; current "1.2", next "1.2.3": shared parts are equal and
     * current is shorter, so false.
     */
    public boolean isNewerVersion(String current, String next) {
        String[] currents = current.split("\\.");
        String[] nexts = next.split("\\.");
        int minLength = Math.min(currents.length, nexts.length);
        boolean newer = false;

        for (int i = 0; i < minLength; i++) {
            String curStr = currents[i];
            String nextStr = nexts[i];

            if (JsonUtils.isInt(curStr) && JsonUtils.isInt(nextStr)) {
                int curInt = Integer.parseInt(curStr);
                int nextInt = Integer.parseInt(nextStr);
                if (curInt > nextInt) {
                    newer = true;
                    break;
                }
                // A smaller part on the current side decides the result at once, before any later
                // part or the lengths are considered.
                if (curInt < nextInt)
                    return false;
            }
        }
        // return true if a newer part was found, or if we have reached this
        // statement without one and current has more parts
        // Example: current (1.2.1.logs.whatever)
        // next (1.2.1) then it is still newer.
        return newer || currents.length > nexts.length;
    }
}
