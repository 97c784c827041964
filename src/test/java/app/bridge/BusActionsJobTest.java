package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.core.sample.model.Chat;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.call.SignallingMessageJobTest;
import app.contacts3.DatabaseHub;
import app.event.ErrorResponse;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessage;
import app.service.message.ServiceMessages;
import bus.ResponseListener;
import server.BackendServer;
import server.Store;
import server.TestPeer;

/**
 * Bus actions of a signed-up user reach UserService, ContactCommandHandler and ChatActionHandler through
 * the Dispatcher; each result comes back as a ServiceEnvelope, and the change lands on the server or in the DB.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BusActionsJobTest {

    private final List<ServiceEnvelope> replies = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @ResponseListener
    public void onResponse(ServiceEnvelope envelope) {
        replies.add(envelope);
    }

    @After
    public void stopListening() {
        AppHarness.closeMainActivity();
        BusSingleton.INSTANCE.unregister(this);
    }

    @Test
    public void profileUpdateBecomesTheServersVcard() {
        SignallingMessageJobTest.signedUpAndConnected("971502000301");
        BusSingleton.INSTANCE.register(this);
        Profile profile = new Profile();
        profile.setNickName("Services Tester");
        profile.setStatus("Testing the bus");

        post(ServiceMessages.updateUserProfile(profile));

        Store.User me = AppHarness.server().store.userByMsisdn("971502000301");
        assertEquals("Services Tester", me.vcard.get("nickName"));
        assertEquals("Testing the bus", me.vcard.get("status"));
    }

    @Test
    public void blockUnblockAndArchiveAChat() throws Exception {
        BackendServer server = AppHarness.server();
        try (TestPeer peer = TestPeer.register(server, "971502000302").connect()) {
            String me = SignallingMessageJobTest.signedUpAndConnected("971502000303");
            BusSingleton.INSTANCE.register(this);
            SignallingMessageJobTest.sendText(peer, me, "bus-1", "hi");
            AppHarness.waitFor("chat stored", () -> DatabaseHub.recentChatManager.findRecent(peer.jid) != null);
            Store.User user = server.store.userByMsisdn("971502000303");

            post(ServiceMessages.blockContact(peer.username));
            assertTrue(user.blocked.contains(peer.jid));
            post(ServiceMessages.unblockContact(peer.username));
            assertFalse(user.blocked.contains(peer.jid));

            Chat chat = SignallingMessageJobTest.chatWith(peer, "971502000302");
            post(ServiceMessages.archiveChat(chat));
            assertEquals(1, (int) DatabaseHub.recentChatManager.findRecent(peer.jid).getArchived());
        }
    }

    /** Posts the action and returns its reply, failing on an error reply. */
    private ServiceEnvelope post(ServiceMessage action) {
        BusSingleton.INSTANCE.postAction(action);
        AppHarness.waitFor(action.action + " reply", () -> replies.stream().anyMatch(e -> e.request == action));
        ServiceEnvelope reply = replies.stream().filter(e -> e.request == action).findFirst().get();
        if (reply.event instanceof ErrorResponse) {
            throw new AssertionError(action.action + " failed: " + ((ErrorResponse) reply.event).getCode());
        }
        return reply;
    }
}
