package com.ixnenex.octochat.views.signup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.json.JsonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.BaseView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** What a user does on the people part's screens: taps by touch, finds a view by its text, reads the top screen. */
public final class Screens {

    private Screens() {
    }

    public static void online() {
        AppHarness.online();
        Bundle meta = shadowOf(App.instance.getPackageManager())
                .getInternalMutablePackageInfo(App.instance.getPackageName()).applicationInfo.metaData;
        if (meta != null && meta.getInt("com.google.android.gms.version") == 0) {
            meta.putInt("com.google.android.gms.version",
                    App.instance.getResources().getInteger(net.gochat.app.R.integer.google_play_services_version));
        }
        AppHarness.waitFor("health check", () -> Core.INSTANCE.getRegistrationDomain().startsWith("http"));
    }

    public static void tap(View v) {
        if (v == null) throw new AssertionError("nothing to tap");
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    /** The innermost view whose own text, or whose label's text, is the given one. */
    public static <T extends View> T withText(View root, Class<T> type, String text) {
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = withText(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        if (type.isInstance(root) && hasText(root, text)) return type.cast(root);
        return null;
    }

    public static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView) return text.contentEquals(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Clicks the row or button that shows the given text, as a finger on it would. */
    public static void click(View root, String text) {
        AppHarness.waitFor("a view showing \"" + text + "\"", () -> withText(root, TextView.class, text) != null);
        View v = withText(root, TextView.class, text);
        while (v != null && !v.hasOnClickListeners() && !(v.getParent() instanceof RecyclerView)) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) throw new AssertionError("nothing to click showing \"" + text + "\"");
        if (v.getParent() instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) v.getParent();
            long t = SystemClock.uptimeMillis();
            float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        } else {
            v.performClick();
        }
        AppHarness.idle(300);
    }

    /** Opens a tab of the bar at the bottom of the home screen. */
    public static void openTab(String id) {
        JSONObject item = new JSONObject();
        JsonUtils.putString(item, "id", id);
        ChatActionController.getInstance().getNavigation().onTabBarClick(0, item);
        AppHarness.idle(500);
    }

    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    public static BaseView top() {
        return ChatActionController.getInstance().getNavigation().getCurrentView();
    }
}
