package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.model.Message;
import com.ixnenex.octochat.views.common.MessageOptionsView;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;

import app.call.RpcManager;
import app.contacts3.DatabaseHub;
import app.error.SecurityUtils;

import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;
import server.TestPeer;

/** Deleting a sent message from ChatView's selection: for everyone (the peer is told) or for me (only here). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DeleteMessagesTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    private static Message sent(ChatView chatView, String text) {
        OneToOneChatTest.type(chatView, text);
        AppHarness.waitFor("the message in the chat", () -> chatView.messages.stream().anyMatch(m -> text.equals(m.getText())));
        return chatView.messages.stream().filter(m -> text.equals(m.getText())).findFirst().get();
    }

    /** Selects the message as a long press does and picks the option of the delete popup. */
    private static void delete(MainActivity activity, ChatView chatView, Message message, String option) {
        chatView.messagesAdapter.setSelectedMessages(Collections.singletonList(message));
        chatView.onSelectionChanged(1);
        chatView.showDeleteMessagesPopup();
        AppHarness.idle(300);
        MessageOptionsView options = OneToOneChatTest.find(activity.getWindow().getDecorView(), MessageOptionsView.class);
        options.listener.onOptionSelected(option, null);
        AppHarness.idle(300);
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void deleteForEveryoneReachesThePeerAndDeleteForMeStaysHere() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504000005");
        try (TestPeer peer = TestPeer.register(server, "971504000006").connect()) {
            ChatView chatView = OneToOneChatTest.openChatWith(peer);
            Message first = sent(chatView, "oops");
            OneToOneChatTest.next(peer, "<body");

            delete(activity, chatView, first, "delete_for_everyone");
            Stanza withdrawn = OneToOneChatTest.next(peer, "<body");
            assertEquals(first.getId(), withdrawn.getStanzaId());
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(
                    ((org.jivesoftware.smack.packet.Message) withdrawn).getBody(), withdrawn.getStanzaId()), "UTF-8");
            assertEquals("1", new JSONObject(body).optString("Deleted_message"));
            assertTrue(DatabaseHub.messageRepository.getActiveMessageById(first.getId()).isMarkDeleted());

            Message second = sent(chatView, "just mine");
            OneToOneChatTest.next(peer, "<body");
            delete(activity, chatView, second, "delete_for_me");
            AppHarness.waitFor("deleted here", () -> DatabaseHub.messageRepository.getActiveMessageById(second.getId()) == null);
            assertFalse(chatView.messages.contains(second));
            AppHarness.idle(500);
            assertFalse(peer.inbox.stream().anyMatch(e -> e.optString("xml").contains(second.getId())));
        }
    }

    /** Deleting for everyone is offered for one's own messages up to an hour old. */
    @Test
    public void deleteForEveryoneWindowIsOneHour() {
        Message message = new Message();
        Date now = new Date();
        message.setCreatedAt(new Date(now.getTime() - 59 * 60_000L));
        assertTrue(ChatMessageManager.getInstance().isRecentCreated(now, message));
        message.setCreatedAt(new Date(now.getTime() - 61 * 60_000L));
        assertFalse(ChatMessageManager.getInstance().isRecentCreated(now, message));
    }
}
