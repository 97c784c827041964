package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.utils.ContactManager;
import com.ixnenex.octochat.model.Message;

import java.net.URLDecoder;
import java.util.Collections;

import app.call.RpcManager;
import app.contacts3.DatabaseHub;
import app.error.SecurityUtils;

import org.jivesoftware.smack.packet.Stanza;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.BackendServer;
import server.TestPeer;

/** Actions on a message selected in a one-to-one chat: reply, forward, star, copy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ChatMessageActionsTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    /** Opens the chat with the peer after it wrote the text, and selects that message as a long press does. */
    private static ChatView selectFrom(TestPeer peer, String id, String text) throws Exception {
        String me = Core.INSTANCE.getUsername() + "@" + AppHarness.server().domain();
        peer.send(OneToOneChatTest.textMessage(id, me, text));
        ChatView chatView = OneToOneChatTest.openChatWith(peer);
        AppHarness.waitFor("the message in the chat", () -> chatView.messages.stream().anyMatch(m -> text.equals(m.getText())));
        Message message = chatView.messages.stream().filter(m -> text.equals(m.getText())).findFirst().get();
        chatView.messagesAdapter.setSelectedMessages(Collections.singletonList(message));
        chatView.onSelectionChanged(1);
        return chatView;
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void replyQuotesTheMessageToThePeer() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971504100011");
        try (TestPeer peer = TestPeer.register(server, "971504100012").connect()) {
            ChatView chatView = selectFrom(peer, "q1", "lunch?");
            chatView.replyToMessage();
            assertEquals("q1", chatView.getReplyID());
            chatView.inputBar.messageInput.getInputField().setText("sure");
            chatView.onSend(chatView.getInputText(), chatView.getReplyID());
            Stanza got = OneToOneChatTest.next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(
                    ((org.jivesoftware.smack.packet.Message) got).getBody(), got.getStanzaId()), "UTF-8");
            assertTrue(body, body.contains("\"message\":\"sure\""));
            assertEquals("q1", new org.json.JSONObject(body).optString("replyTo"));
        }
    }

    @Test
    public void forwardedMessageReachesTheOtherChat() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504100017");
        try (TestPeer from = TestPeer.register(server, "971504100018").connect();
             TestPeer to = TestPeer.register(server, "971504100019").connect()) {
            ChatView chatView = selectFrom(from, "f1", "pass it on");
            chatView.shareMessage();
            AppHarness.waitFor("the forward picker", () -> OneToOneChatTest.find(activity.getWindow().getDecorView(), ChatView2.class) != null);
            OneToOneChatTest.find(activity.getWindow().getDecorView(), ChatView2.class).selectionListener
                    .onContactsSelected(Collections.singletonList(ContactManager.INSTANCE.getContactFromId(to.jid)));
            Stanza got = OneToOneChatTest.next(to, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(
                    ((org.jivesoftware.smack.packet.Message) got).getBody(), got.getStanzaId()), "UTF-8");
            assertTrue(body, body.contains("\"message\":\"pass it on\""));
            assertEquals("1", new org.json.JSONObject(body).optString("forwarded_message"));
        }
    }

    @Test
    public void starredMessageIsStoredAmongTheStarred() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971504100013");
        try (TestPeer peer = TestPeer.register(server, "971504100014").connect()) {
            ChatView chatView = selectFrom(peer, "s1", "keep this");
            chatView.starMessage();
            AppHarness.waitFor("starred", () -> DatabaseHub.favoritesDatabaseManager.getAllStarredMessages().stream()
                    .anyMatch(s -> "s1".equals(s.getMid())));
            assertTrue(DatabaseHub.messageRepository.getActiveMessageById("s1").getFavourite());
        }
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971504100015");
        try (TestPeer peer = TestPeer.register(server, "971504100016").connect()) {
            ChatView chatView = selectFrom(peer, "c1", "copy me");
            chatView.copyMessage();
            ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
            assertTrue(String.valueOf(clipboard.getPrimaryClip()), clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("copy me"));
        }
    }
}
