/*
 * Offers a popup asking the user to grant a lock-screen app op, shown only on devices where the
 * system property ro.miui.ui.version.name is non-empty. The opening method checks a stored
 * preference flag and the device property, and only then queries the app op via isAppOpAllowed.
 * The popup's positive button opens the permission editor built by createPermissionEditorIntent,
 * falling back to the app's standard details settings screen. The negative button stores true
 * under the same key that gates the popup.
 */
package com.ixnenex.octochat.views.chat;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import ads.BlendAdUtils;
import app.config.ThemeHelper;
import app.util.CommonUtils;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.utils.AppPreferences;

import java.lang.reflect.Method;

public class MiuiLockScreenPopup {

    public static void showLockScreenPermissionPopup(Context ctx){

        // The if has no braces, so the nested app-op check is its whole body, and the app op is
        // queried only after both the flag and device checks pass.
        if(!AppPreferences.instance.getJsonBoolean("XIAOMI_SHOW_POPUP_SCREEN_LOCK") && isMiuiUi())
            // 10020 is the MIUI app-op checked for the lock screen
            if(!isAppOpAllowed(10020)) {
                PopupFactory.PopupDefinition def = PopupFactory.create(ctx)
                        .setTexts(ThemeHelper.getString("xaiomi_lock_screen_q"), "", ThemeHelper.getString("not_now"),
                                ThemeHelper.getString("settings"))
                        .setSpacing(CommonUtils.dpIntToPx(40))
                        .setListener(new PopupFactory.PopupActionListener() {
                            @Override
                            public void onPositive(PopupFactory.PopupButton item) {
                                Intent intent = createPermissionEditorIntent();
                                // Needed because ctx may not be an Activity, and starting an
                                // activity from any other kind of context requires a new task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    ctx.startActivity(intent); // Open permission editor screen
                                }catch (Exception ex){
                                    try {
                                        intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse("package:" + App.instance.getPackageName()));
                                        ctx.startActivity(intent); // Open app settings screen
                                    }catch (Exception ex2){
                                        Log.e("TAG", "onCancel: " );
                                    }

                                }
                            }

                            @Override
                            public void onNegative(PopupFactory.PopupButton item) {
                                AppPreferences.instance.putBoolean("XIAOMI_SHOW_POPUP_SCREEN_LOCK", true);
                            }
                        });
                PopupOverlay.getInstance().showAttachment(def.build());
            }
    }

    public static Intent createPermissionEditorIntent() {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // The extras identify this app by its process uid and package name.
        intent.putExtra("extra_package_uid", Process.myUid());
        intent.putExtra("extra_pkgname", App.instance.getPackageName());
        return intent;
    }

    /**
     * Calls checkOpNoThrow(int, int, String) by reflection with this process's uid and package,
     * and returns true only when the mode equals MODE_ALLOWED. Any exception is logged and yields
     * true, for example when the method cannot be found or the service cast fails. Callers then
     * treat the op as allowed and show no popup.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isAppOpAllowed(int op){
        try {
            AppOpsManager appOpsManager = (AppOpsManager) App.instance.getSystemService("appops");
            Method checkOpNoThrowMethod = AppOpsManager.class.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            int status = (int) checkOpNoThrowMethod.invoke(appOpsManager, op, Process.myUid(), App.instance.getPackageName());
            return status == AppOpsManager.MODE_ALLOWED;
        }catch (Exception ex){
            Log.e("TAG", "isCustomPermissionGranted: " );
        }
        return true;

    }

    /**
     * A null or empty property value gives false; any other value gives true.
     */
    public static boolean isMiuiUi() {
        String sMiuiUiName = BlendAdUtils.getSystemProperty("ro.miui.ui.version.name");

        if (!TextUtils.isEmpty(sMiuiUiName)) {
            return true;
        }
        return false;
    }

}
