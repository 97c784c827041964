package com.ixnenex.octochat.views.settings;

import static com.ixnenex.octochat.views.signup.Screens.click;
import static com.ixnenex.octochat.views.signup.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.call.RpcManager;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ETNotificationManager;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.chat.ChatListActionsTest;
import com.ixnenex.octochat.views.common.ColorGridView;
import com.ixnenex.octochat.views.common.WallpaperPreviewView;
import com.ixnenex.octochat.views.signup.Screens;
import com.ixnenex.utils.AppPreferences;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;
import server.TestPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AlertsAndChatSettingsJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    private static void openSettingsList(String msisdn) {
        Screens.online();
        RpcManager.getInstance().closeConnection(false);
        AppHarness.signUp(msisdn);
        AppHarness.startMainActivity();
        AppHarness.idle(1000);
        Screens.openTab("more");
        AppHarness.waitFor("profile settings", () -> top() instanceof ProfileSettingsView);
        click(top(), ThemeHelper.getString("settings"));
        AppHarness.waitFor("settings list", () -> top() instanceof SettingsListView);
    }

    private static void tapRow(RecyclerView list, int index) {
        AppHarness.waitFor("row " + index, () -> list.getChildCount() > index);
        View row = list.getChildAt(index);
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void theChosenCallRingtoneIsKept() {
        openSettingsList("971508100011");
        click(top(), ThemeHelper.getString("notifications"));
        AppHarness.waitFor("notification settings", () -> top() instanceof NotificationSettingsView);
        NotificationSettingsView alerts = (NotificationSettingsView) top();
        click(alerts.callRow, ThemeHelper.getString("ringtone"));
        AppHarness.waitFor("ringtone list", () -> top() instanceof RingtoneSettings);
        click(top(), ThemeHelper.getString("gochat_ringtone"));
        ChatActionController.getInstance().getNavigation().onNavBarClick(15, null);
        AppHarness.waitFor("back on notifications", () -> top() == alerts);
        assertEquals(ETNotificationManager.INSTANCE.getRawUri("incoming_ringtone").toString(),
                AppPreferences.instance.getJsonString("CALL_NOTIFICATION_TONE"));
        assertNotNull(Screens.withText(alerts.callRow, TextView.class, ThemeHelper.getString("gochat_ringtone")));
    }

    @Test
    public void theContactJoinedSwitchIsKeptByTheServer() {
        BackendServer server = AppHarness.server();
        String msisdn = "971508100013";
        openSettingsList(msisdn);
        click(top(), ThemeHelper.getString("notifications"));
        AppHarness.waitFor("notification settings", () -> top() instanceof NotificationSettingsView);
        CompoundButton joined = Screens.first(((NotificationSettingsView) top()).newContactRow, CompoundButton.class);
        assertTrue(joined.isChecked());
        joined.performClick();
        AppHarness.waitFor("off on the server", () -> !server.store.userByMsisdn(msisdn).newContactsPN);
        AppHarness.idle(500);
        assertFalse(joined.isChecked());

        ChatActionController.getInstance().getNavigation().popView(false);
        AppHarness.waitFor("settings list", () -> top() instanceof SettingsListView);
        AppPreferences.instance.putBoolean("get_contact_joined_status", true);
        click(top(), ThemeHelper.getString("notifications"));
        AppHarness.waitFor("notification settings", () -> top() instanceof NotificationSettingsView);
        assertFalse(Screens.first(((NotificationSettingsView) top()).newContactRow, CompoundButton.class).isChecked());
    }

    @Test
    public void aSolidColourWallpaperAndCameraRollAreSavedFromChatSettings() {
        openSettingsList("971508100012");
        click(top(), ThemeHelper.getString("chat_settings"));
        AppHarness.waitFor("chat settings", () -> top() instanceof ChatSettingsView);
        ChatSettingsView chat = (ChatSettingsView) top();
        CompoundButton cameraRoll = Screens.first(chat.saveToCameraRollRow, CompoundButton.class);
        cameraRoll.performClick();
        AppHarness.waitFor("camera roll off", () -> !AppPreferences.instance.getBoolean("MEDIA_VISIBILITY", true));

        click(chat, ThemeHelper.getString("wallpaper"));
        AppHarness.waitFor("wallpaper options", () -> top() instanceof WallpaperSettings);
        click(top(), ThemeHelper.getString("solid_colors"));
        AppHarness.waitFor("colours", () -> top() instanceof ColorGridView);
        tapRow(Screens.first(top(), RecyclerView.class), 2);
        AppHarness.waitFor("preview", () -> top() instanceof WallpaperPreviewView);
        Screens.tap(Screens.withText(top(), LabeledButton.class, ThemeHelper.getString("set_as_wallpaper")));
        AppHarness.waitFor("wallpaper saved", () -> "solid_color".equals(AppPreferences.instance.getJsonString("wallpaper_type")));
        assertFalse(AppPreferences.instance.getJsonString("wallpaper_value").isEmpty());
        cameraRoll.performClick(); // back on, as the later tests in this JVM (same preferences) expect sent photos saved
        AppHarness.waitFor("camera roll on again", () -> AppPreferences.instance.getBoolean("MEDIA_VISIBILITY", false));
    }

    @Test
    public void clearAllChatsThenDeleteAllChatsFromChatHistory() throws Exception {
        try (TestPeer peer = TestPeer.register(AppHarness.server(), "971508100013").connect()) {
            openSettingsList("971508100014");
            String chatId = ChatListActionsTest.chatFrom(peer, "clear me").getChat().getId();
            chatHistory("clear_all_chats");
            AppHarness.waitFor("chat cleared in the DB", () -> DatabaseHub.recentChatManager.findRecent(chatId) == null);
            AppHarness.waitFor("message gone from the chats list", () -> ChatListActionsTest.row(ChatListActionsTest.list(), peer) == null
                    || ChatListActionsTest.text(ChatListActionsTest.row(ChatListActionsTest.list(), peer), "clear me") == null);

            ChatListActionsTest.chatFrom(peer, "delete me");
            chatHistory("delete_all_chats");
            AppHarness.waitFor("chat deleted in the DB", () -> DatabaseHub.recentChatManager.findRecent(chatId) == null);
            AppHarness.waitFor("chat gone from the chats list", () -> ChatListActionsTest.row(ChatListActionsTest.list(), peer) == null);
        }
    }

    /** Settings, chat settings, chat history: the option, confirmed; back on the settings list. */
    private static void chatHistory(String option) {
        click(top(), ThemeHelper.getString("chat_settings"));
        AppHarness.waitFor("chat settings", () -> top() instanceof ChatSettingsView);
        click(top(), ThemeHelper.getString("chat_history"));
        AppHarness.waitFor("chat history", () -> top() instanceof ChatHistoryView);
        click(top(), ThemeHelper.getString(option));
        // The recents the chats list cached (with the rosters it built for them) are dropped, as memory does in time:
        // the peer has no stored roster row.
        DatabaseHub.recentChatManager.getAllRecents().forEach(r -> Core.INSTANCE.getDaoSession().getRecentDao().detach(r));
        Screens.tap(Screens.withText(PopupOverlay.getInstance().getLastPopup(), LabeledButton.class, ThemeHelper.getString("yes")));
        ChatActionController.getInstance().getNavigation().popView(false);
        ChatActionController.getInstance().getNavigation().popView(false);
        AppHarness.waitFor("settings list", () -> top() instanceof SettingsListView);
    }
}
