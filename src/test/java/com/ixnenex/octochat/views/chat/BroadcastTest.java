package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.utils.ContactManager;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import app.call.RpcManager;
import app.error.SecurityUtils;
import broadcast.BroadcastCreateView;
import broadcast.BroadcastView;
import broadcast.BroadcastInfoView;
import app.ui.sheets.PopupSheet;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.activites.ShareJobTest;
import app.contacts.ContactSyncJobTest;
import app.contacts.ContactSyncManager;
import com.ixnenex.octochat.core.cells.ContactCell2;
import com.ixnenex.octochat.views.signup.Screens;
import androidx.recyclerview.widget.RecyclerView;
import com.ixnenex.octochat.views.settings.components.ContactHeaderView;
import com.ixnenex.octochat.views.settings.components.EditFieldView;
import java.util.Arrays;
import java.util.stream.Collectors;
import org.robolectric.RuntimeEnvironment;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;
import server.TestPeer;

/** A broadcast list made from the new-chat picker's broadcast entry, then a message sent to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BroadcastTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    /** Makes a list from the new-chat picker's broadcast entry (recipients, then name and create); returns its chat view. */
    public static ChatView createList(MainActivity activity, String name, TestPeer... peers) {
        View root = activity.getWindow().getDecorView();
        ChatActionController.getInstance().startNewBroadcast();
        AppHarness.waitFor("recipient picker", () -> OneToOneChatTest.find(root, BroadcastView.class) != null);
        OneToOneChatTest.find(root, BroadcastView.class).selectionListener.onContactsSelected(Arrays.stream(peers)
                .map(peer -> ContactManager.INSTANCE.getContactFromId(peer.jid)).collect(Collectors.toList()));
        AppHarness.waitFor("list form", () -> OneToOneChatTest.find(root, BroadcastCreateView.class) != null);
        BroadcastCreateView form = OneToOneChatTest.find(root, BroadcastCreateView.class);
        OneToOneChatTest.find(form, android.widget.EditText.class).setText(name);
        form.onNavBarClick(15, null);
        AppHarness.waitFor("the list opened", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ChatActionController.getInstance().getChatView() instanceof BroadCastChatView;
        });
        return ChatActionController.getInstance().getChatView();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void createAListAndSendToIt() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504000013");
        try (TestPeer peer = TestPeer.register(server, "971504000014").connect()) {
            ChatView list = createList(activity, "Friends", peer);
            OneToOneChatTest.type(list, "to all");
            Message got = (Message) OneToOneChatTest.next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(got.getBody(), got.getStanzaId()), "UTF-8");
            assertTrue(body, body.contains("\"message\":\"to all\""));
            BroadcastInfoView info = openInfo(activity.getWindow().getDecorView());
            AppHarness.waitFor("the recipients count in the list's info", () -> ChatListActionsTest.text(info, "Recipients: 1") != null);
        }
    }

    /** Taps the confirm button of the popup shown last. */
    static void confirm(String label) {
        android.widget.PopupWindow alert = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View button = ChatListActionsTest.text(alert.getContentView(), label);
        while (!(button instanceof LabeledButton)) button = (View) button.getParent();
        OneToOneChatTest.tap(button);
    }

    /** Opens the open list's info by a tap on the nav bar's profile. */
    static BroadcastInfoView openInfo(View root) {
        OneToOneChatTest.tap(ChatActionController.getInstance().getNavigation().navBar.chatProfileView);
        AppHarness.waitFor("list info", () -> OneToOneChatTest.find(root, BroadcastInfoView.class) != null);
        return OneToOneChatTest.find(root, BroadcastInfoView.class);
    }

    /** From the list's info: add a recipient and send to him from the list's chat, rename the list, remove a recipient, then delete the list. */
    @Test
    public void editRecipientsAndNameThenDelete() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("97152100004");
        try (TestPeer first = TestPeer.register(server, "97152100005").connect();
             TestPeer second = TestPeer.register(server, "97152100006").connect();
             TestPeer added = TestPeer.register(server, "971521000007").connect()) {
            ContactSyncJobTest.addressBook(new String[]{"1", "Added Pal", "+971 52 100 0007"});
            ContactSyncJobTest.tapRefreshOnTheContactsTab();
            AppHarness.waitFor("the pal synced", () -> server.store.userByMsisdn("97152100004").roster.contains(added.jid) && !ContactSyncManager.getInstance().isWorking());
            String jid = createList(activity, "Family", first, second).getChatModel().getId();
            View root = activity.getWindow().getDecorView();
            BroadcastInfoView info = openInfo(root);

            info.onNavBarClick(8, null);
            AppHarness.waitFor("recipient picker", () -> OneToOneChatTest.find(root, ContactsView.class) != null);
            ContactsView picker = OneToOneChatTest.find(root, ContactsView.class);
            AppHarness.waitFor("the peer listed", () -> ShareJobTest.find(picker, ContactCell2.class, cell -> cell.getData() != null && cell.getData().toString().contains(added.username)) != null);
            ContactCell2 pal = ShareJobTest.find(picker, ContactCell2.class, cell -> cell.getData().toString().contains(added.username));
            ShareJobTest.tapIn((RecyclerView) pal.getParent(), pal);
            Screens.tap(ShareJobTest.find(picker, IconButton.class, button -> button.getParent() == picker));
            AppHarness.waitFor("added on the server, the picker closed", () -> server.store.broadcast(jid).get("users").toString().contains(added.username)
                    && ChatActionController.getInstance().getNavigation().getCurrentView() instanceof BroadcastInfoView);
            activity.onBackPressed();
            AppHarness.waitFor("back in the list's chat", () -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return ChatActionController.getInstance().getNavigation().getCurrentView() instanceof BroadCastChatView;
            });
            OneToOneChatTest.type(ChatActionController.getInstance().getChatView(), "to three");
            Message got = (Message) OneToOneChatTest.next(added, "<body");
            assertTrue(URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(got.getBody(), got.getStanzaId()), "UTF-8").contains("to three"));
            info = openInfo(root);

            OneToOneChatTest.find(info, ContactHeaderView.class).listener.onNameTapped();
            AppHarness.waitFor("name editor", () -> OneToOneChatTest.find(root, EditFieldView.class) != null);
            EditFieldView editor = OneToOneChatTest.find(root, EditFieldView.class);
            OneToOneChatTest.find(editor, android.widget.EditText.class).setText("Kin");
            editor.onNavBarClick(1, null);
            AppHarness.waitFor("renamed on the server", () -> "Kin".equals(server.store.broadcast(jid).get("name")));

            info.onContactSelected(ContactManager.INSTANCE.getContactFromId(first.jid));
            AppHarness.idle(300);
            OneToOneChatTest.find(root, PopupSheet.class).listener.onOptionSelected("remove", null);
            AppHarness.idle(300);
            confirm(info.localize("yes"));
            AppHarness.waitFor("removed on the server", () -> !server.store.broadcast(jid).get("users").toString().contains(first.username));

            View row = ChatListActionsTest.text(info, info.localize("delete_broadcast_list"));
            while (!row.hasOnClickListeners()) row = (View) row.getParent();
            row.performClick();
            AppHarness.idle(300);
            confirm(info.localize("delete"));
            AppHarness.waitFor("deleted on the server", () -> server.store.broadcast(jid) == null);
        }
    }
}
