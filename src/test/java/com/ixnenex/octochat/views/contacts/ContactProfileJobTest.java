package com.ixnenex.octochat.views.contacts;

import static com.ixnenex.octochat.views.signup.Screens.click;
import static com.ixnenex.octochat.views.signup.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import app.call.RpcManager;
import app.config.ThemeHelper;
import app.contacts.ContactSyncJobTest;
import app.contacts3.DatabaseHub;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.OneToOneChatTest;
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.settings.components.SettingsTextRowView;
import com.ixnenex.octochat.views.signup.Screens;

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
public class ContactProfileJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aContactWhoHidesLastSeenIsNotShownOnline() throws Exception {
        BackendServer server = AppHarness.server();
        try (TestPeer peer = TestPeer.register(server, "971508100031").connect()) {
            peer.send("<iq type='set' id='hide-1'><query xmlns='jabber:iq:user_activities' status='hide_lastseen' mode='1'/></iq>");
            peer.next(5);
            assertEquals(1, server.store.userByMsisdn("971508100031").lastSeenMode);
            Screens.online();
            RpcManager.getInstance().closeConnection(false);
            AppHarness.signUp("971508100032");
            AppHarness.startMainActivity();
            AppHarness.idle(1000);

            ChatProfileView profile = openProfile(OneToOneChatTest.openChatWith(peer));
            AppHarness.idle(2000);
            assertNull(Screens.withText(profile, TextView.class, ThemeHelper.getString("online")));
        }
    }

    @Test
    public void aContactMutedFromTheirProfileStaysMuted() throws Exception {
        BackendServer server = AppHarness.server();
        try (TestPeer peer = TestPeer.register(server, "971508100033").connect()) {
            server.store.userByMsisdn("971508100033").vcard.put("nickName", "Mute Friend");
            ContactSyncJobTest.addressBook(new String[]{"1", "Mute Friend", "+971 50 810 0033"});
            Screens.online();
            RpcManager.getInstance().closeConnection(false);
            AppHarness.signUp("971508100034");
            AppHarness.startMainActivity();
            AppHarness.idle(1000);

            ContactSyncJobTest.tapRefreshOnTheContactsTab();
            AppHarness.waitFor("the friend in the server's roster", () -> server.store.userByMsisdn("971508100034").roster.contains(peer.jid));
            AppHarness.waitFor("the friend's roster row", () -> DatabaseHub.contactRepository.findRoster(peer.jid) != null);

            ChatProfileView profile = openProfile(OneToOneChatTest.openChatWith(peer));
            SettingsTextRowView muteRow = Screens.withText(profile, SettingsTextRowView.class, ThemeHelper.getString("mute_name"));
            muteRow.performClick();
            AppHarness.waitFor("mute sheet", () -> Screens.withText(PopupOverlay.getInstance().getLastPopup(), LabeledButton.class, ThemeHelper.getString("mute")) != null);
            Screens.tap(Screens.withText(PopupOverlay.getInstance().getLastPopup(), LabeledButton.class, ThemeHelper.getString("mute")));
            AppHarness.waitFor("muted in the DB", () -> DatabaseHub.contactRepository.findRoster(peer.jid).getIsMute());
            AppHarness.idle(1000);
            assertEquals(ThemeHelper.getString("yes"), muteRow.getHintText());
        }
    }

    /** The chat menu's "view contact", as the user opens a contact's profile from the chat. */
    static ChatProfileView openProfile(ChatView chat) {
        chat.onNavBarClick(2, null);
        AppHarness.waitFor("menu", () -> Screens.withText(chat.getRootView(), TextView.class, ThemeHelper.getString("view_contact")) != null);
        click(chat.getRootView(), ThemeHelper.getString("view_contact"));
        AppHarness.waitFor("contact profile", () -> top() instanceof ChatProfileView);
        return (ChatProfileView) top();
    }
}
