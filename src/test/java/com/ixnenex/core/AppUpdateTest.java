package com.ixnenex.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.utils.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import server.BackendServer;

/** The app update prompt: a newer version named by the health check is offered on resume and opens the store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AppUpdateTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aNewerVersionFromTheHealthCheckIsOfferedOnResume() throws Exception {
        BackendServer server = AppHarness.server();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Core core = Core.INSTANCE;
        String installed = App.instance.getPackageManager().getPackageInfo(App.instance.getPackageName(), 0).versionName;
        server.store.latestAndroidVersion = "99.0";
        try {
            AppHarness.waitFor("the newer version", () -> {
                core.checkAvailableDomain();
                return "99.0".equals(core.getAppVersion());
            });
            controller.pause().resume();
            String update = ThemeHelper.getString("update").toUpperCase();
            AppHarness.waitFor("update prompt", () -> PopupOverlay.getInstance().getLastPopup() != null
                    && find(PopupOverlay.getInstance().getLastPopup(), update) != null);

            View button = find(PopupOverlay.getInstance().getLastPopup(), update);
            while (!(button instanceof LabeledButton)) button = (View) button.getParent();
            long t = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            AppHarness.idle(300);
            Intent store = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("market://details?id=" + App.instance.getPackageName(), store.getDataString());
        } finally {
            server.store.latestAndroidVersion = null;
            AppHarness.waitFor("a reply without a version", () -> {
                core.checkAvailableDomain();
                String cached = AppPreferences.instance.getPrefString("LAST_HEALTH_CHECK_RESP");
                JSONObject reply = JsonUtils.parse(cached);
                return reply != null && reply.optString("android_version").isEmpty();
            });
            core.setAppVersion(installed);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
