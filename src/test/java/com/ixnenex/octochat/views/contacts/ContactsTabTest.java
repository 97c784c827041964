package com.ixnenex.octochat.views.contacts;

import static com.ixnenex.octochat.views.signup.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.TextView;

import app.call.RpcManager;
import app.contacts.ContactSyncJobTest;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.signup.Screens;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import server.BackendServer;
import server.TestPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ContactsTabTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void theContactsTabListsSearchesAndOpensMySyncedContacts() throws Exception {
        BackendServer server = AppHarness.server();
        try (TestPeer pal = TestPeer.register(server, "971508000302").connect();
             TestPeer other = TestPeer.register(server, "971508000303")) {
            Screens.online();
            RpcManager.getInstance().closeConnection(false);
            AppHarness.signUp("971508000304");
            AppHarness.startMainActivity();
            AppHarness.idle(1000);
            ContactSyncJobTest.addressBook(new String[]{"1", "Tab Pal", "+971 50 800 0302"},
                    new String[]{"2", "Other Friend", "+971 50 800 0303"});
            Screens.openTab("contacts");
            ChatBaseView base = ChatActionController.getInstance().getChatListView();
            base.onNavBarClick(13, null);
            AppHarness.waitFor("both contacts listed", () -> withText(base, TextView.class, "Tab Pal") != null
                    && withText(base, TextView.class, "Other Friend") != null);
            assertEquals(Set.of(pal.jid, other.jid), server.store.userByMsisdn("971508000304").roster);

            base.onNavBarClick(3, null);
            base.mNavigationView.navBar.searchBar.searchField.setText("pal");
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            AppHarness.waitFor("only the match", () -> withText(base, TextView.class, "Tab Pal") != null
                    && withText(base, TextView.class, "Other Friend") == null);

            Screens.click(Screens.first(base, ContactsView2.class), "Tab Pal");
            AppHarness.waitFor("the chat with the pal", () -> Screens.top() instanceof ChatView
                    && ((ChatView) Screens.top()).getCurrentChat().getId().startsWith(pal.username));
        }
    }

    @Test
    public void theContactsTabAddsAContactThroughTheAddressBook() {
        Screens.online();
        RpcManager.getInstance().closeConnection(false);
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CONTACTS);
        AppHarness.signUp("971508000301");
        MainActivity activity = AppHarness.startMainActivity();
        AppHarness.idle(1000);

        Screens.openTab("contacts");
        ContactsView2 contacts = Screens.first(Screens.top(), ContactsView2.class);
        AppHarness.waitFor("contacts tab shown", () -> contacts.isShown() && contacts.newContactButton.getWidth() > 0);
        Screens.tap(contacts.newContactButton);

        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertNotNull(insert);
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
    }
}
