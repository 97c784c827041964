package com.ixnenex.octochat.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.calls.ConferenceCallActivity;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.navigation.CallReturnBanner;
import com.ixnenex.octochat.core.navigation.NavigationTabBar;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.callLogs.CallLogsView;
import com.ixnenex.octochat.views.chat.ChatListView;
import com.ixnenex.octochat.views.contacts.ContactsView2;
import com.ixnenex.octochat.views.discover.DiscoverView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.events2.NotificationHub;

/**
 * The logged-in shell of MainActivity: the bottom tabs switching the home screens and "more" opening
 * settings, the return-to-call banner, alerts and toasts over the current screen, sheets closed by a
 * link that arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ShellJobsTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        AppHarness.idle(300);
    }

    static NavigationTabBar.TabItem tab(MainActivity activity, String id) {
        for (NavigationTabBar.TabItem item : activity.navigator.tabBar.tabs) {
            if (item.getData() != null && id.equals(item.getData().optString("id"))) return item;
        }
        throw new AssertionError("no tab " + id);
    }

    static View shown(ViewGroup parent, Class<?> type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (type.isInstance(child)) return child;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void bottomTabsSwitchTheHomeScreens() {
        AppHarness.signUp("971503000001");
        MainActivity activity = AppHarness.startMainActivity();
        AppHarness.waitFor("tab bar", () -> activity.navigator.tabBar.tabs.size() == 5);

        String[] ids = {"calls", "discover", "contacts", "chats"};
        Class<?>[] screens = {CallLogsView.class, DiscoverView.class, ContactsView2.class, ChatListView.class};
        for (int i = 0; i < ids.length; i++) {
            tap(tab(activity, ids[i]));
            assertEquals(ids[i], activity.chatsView.currentTab);
            for (Class<?> screen : screens) {
                View view = shown(activity.chatsView, screen);
                assertEquals(ids[i] + " shows " + screen.getSimpleName(), screen == screens[i],
                        view.getVisibility() == View.VISIBLE);
            }
        }

        tap(tab(activity, "more"));
        AppHarness.waitFor("settings", () -> activity.navigator.getCurrentView() instanceof ProfileSettingsView);
    }

    @Test
    public void theReturnToCallBannerShowsDuringACallAndOpensIt() throws Exception {
        AppHarness.signUp("971503000002");
        MainActivity activity = AppHarness.startMainActivity();
        assertTrue(activity.navigator.isStatusBannerHidden());
        App.instance.callInProgress = true;
        try {
            NotificationHub.notifyEvent("SHOW_CALL_BAR");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            AppHarness.waitFor("call banner", () -> !activity.navigator.isStatusBannerHidden());

            View banner = shown(activity.navigator, CallReturnBanner.class);
            banner.performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertNotNull(started);
            ActivityInfo target = activity.getPackageManager().getActivityInfo(started.getComponent(), 0);
            assertEquals(ConferenceCallActivity.class.getName(), target.targetActivity);
        } finally {
            App.instance.callInProgress = false;
        }
        NotificationHub.notifyEvent("HIDE_CALL_BAR");
        AppHarness.waitFor("banner hidden", () -> activity.navigator.isStatusBannerHidden());
    }

    @Test
    public void anAlertShowsOverTheCurrentScreenUntilItsButtonIsTapped() throws Exception {
        AppHarness.signUp("971503000003");
        MainActivity activity = AppHarness.startMainActivity();
        AppHarness.waitFor("tab bar", () -> activity.navigator.tabBar.tabs.size() == 5);
        tap(tab(activity, "more"));
        AppHarness.waitFor("settings", () -> activity.navigator.getCurrentView() instanceof ProfileSettingsView);

        Thread worker = new Thread(() -> App.instance.showAlertPopup("The code has expired"));
        worker.start();
        worker.join();
        PopupOverlay overlay = PopupOverlay.getInstance();
        AppHarness.waitFor("alert", () -> overlay.getParent() == activity.contentLayout);
        assertEquals(overlay, activity.contentLayout.getChildAt(activity.contentLayout.getChildCount() - 1));
        TextView message = ShareJobTest.find(overlay, TextView.class, text -> "The code has expired".contentEquals(text.getText()));
        assertNotNull(message);

        tap(ShareJobTest.find(overlay, LabeledButton.class, button -> button.getLabel().getText().length() > 0));
        AppHarness.waitFor("alert closed", () -> overlay.getParent() == null);
        assertTrue(activity.navigator.getCurrentView() instanceof ProfileSettingsView);

        App.instance.showErrorToast("No connection");
        AppHarness.idle(100);
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkOpenedWhileASheetIsUpClosesTheSheet() {
        AppHarness.signUp("971503000004");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppHarness.idle(300);
        ChatActionController.getInstance().showProfileSheet(false);
        AppHarness.idle(300);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/d/calls")));
        AppHarness.waitFor("calls tab", () -> "calls".equals(activity.chatsView.currentTab));
        assertTrue(!sheet.isShowing());
    }
}
