package com.ixnenex.octochat.views.contacts;

import static com.ixnenex.octochat.views.signup.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.call.RpcManager;
import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import app.json.JsonUtils;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.OneToOneChatTest;
import com.ixnenex.octochat.views.chat.media.SharedMediaView;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.StarredMessagesView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;
import com.ixnenex.octochat.views.signup.Screens;

import org.json.JSONObject;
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
public class ContactProfileMediaJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aStarredLinkShowsOnTheContactsProfile() throws Exception {
        BackendServer server = AppHarness.server();
        Screens.online();
        RpcManager.getInstance().closeConnection(false);
        AppHarness.signUp("971508100021");
        AppHarness.startMainActivity();
        AppHarness.idle(1000);
        try (TestPeer peer = TestPeer.register(server, "971508100022").connect()) {
            ChatView chatView = OneToOneChatTest.openChatWith(peer);
            String chatId = chatView.getChatModel().getId();
            OneToOneChatTest.type(chatView, "our page https://octochat.example.org/page");
            RecyclerView list = Screens.first(chatView, RecyclerView.class);
            AppHarness.waitFor("message shown", () -> Screens.withText(list, TextView.class, "our page https://octochat.example.org/page") != null);
            View row = Screens.withText(list, TextView.class, "our page https://octochat.example.org/page");
            while (row.getParent() != list) row = (View) row.getParent();
            row.performLongClick();
            AppHarness.idle(300);
            Screens.tap(ChatActionController.getInstance().getNavigation().navBar.messageActionBar.starButton);
            AppHarness.waitFor("starred", () -> DatabaseHub.favoritesDatabaseManager.countStarredMessages(chatId) == 1);

            JSONObject info = new JSONObject();
            JsonUtils.putString(info, "chatId", chatId);
            NotificationHub.dispatch("VIEW_PROFILE_INFO", info);
            AppHarness.waitFor("contact profile", () -> top() instanceof ChatProfileView);
            ChatProfileView profile = (ChatProfileView) top();
            SettingsTextRowView mediaLinks = Screens.withText(profile, SettingsTextRowView.class, ThemeHelper.getString("media_links_docs"));
            SettingsTextRowView starred = Screens.withText(profile, SettingsTextRowView.class, ThemeHelper.getString("starred_messages"));
            AppHarness.waitFor("media, links and docs counted", () -> "1".equals(mediaLinks.getHintText()));
            assertEquals("1", starred.getHintText());

            starred.performClick();
            AppHarness.waitFor("starred list", () -> top() instanceof StarredMessagesView);
            AppHarness.waitFor("the starred message", () -> Screens.withText(top(), TextView.class, "our page https://octochat.example.org/page") != null);
            ChatActionController.getInstance().getNavigation().popView(true);
            AppHarness.waitFor("profile again", () -> top() == profile);
            mediaLinks.performClick();
            AppHarness.waitFor("shared media", () -> top() instanceof SharedMediaView);
        }
    }
}
