package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.views.common.MessageOptionsView;

import app.call.RpcManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;
import server.TestPeer;

/** The one-to-one chat's own menu: search inside the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ChatMenuJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    /** Opens the chat's menu from its nav bar and picks the shown option, as a tap on it does. */
    static void menu(MainActivity activity, ChatView chatView, String key) {
        chatView.onNavBarClick(2, null);
        AppHarness.idle(300);
        MessageOptionsView options = OneToOneChatTest.find(activity.getWindow().getDecorView(), MessageOptionsView.class);
        assertNotNull(key, ChatListActionsTest.text(options, chatView.localize(key)));
        options.listener.onOptionSelected(key, null);
        AppHarness.idle(300);
    }

    /** The peer's texts, received and shown in the open chat. */
    static ChatView chatWithTexts(TestPeer peer, String... texts) throws Exception {
        String me = Core.INSTANCE.getUsername() + "@" + AppHarness.server().domain();
        for (String text : texts) peer.send(OneToOneChatTest.textMessage("m" + System.nanoTime(), me, text));
        ChatView chatView = OneToOneChatTest.openChatWith(peer);
        AppHarness.waitFor("the peer's texts in the chat", () -> java.util.Arrays.stream(texts)
                .allMatch(text -> chatView.messages.stream().anyMatch(m -> text.equals(m.getText()))));
        return chatView;
    }

    @Test
    public void searchInTheChatCountsTheMessagesWithTheTypedTerm() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971538000001");
        try (TestPeer peer = TestPeer.register(server, "971538000002").connect()) {
            ChatView chatView = chatWithTexts(peer, "apple pie", "banana split", "apple juice");
            menu(activity, chatView, "search");
            android.widget.EditText field = chatView.mNavigationView.navBar.secondaryView.searchField;
            assertTrue(field.isShown());
            field.setText("apple");
            AppHarness.waitFor("two matches", () -> ChatListActionsTest.text(chatView.inputBar, "Item 1: 2") != null);
            field.setText("banana");
            AppHarness.waitFor("one match", () -> ChatListActionsTest.text(chatView.inputBar, "Item 1: 1") != null);
        }
    }
}
