package app.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnenex.core.sample.manager.ContactEventManager;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.call.SignallingMessageJobTest;
import app.contacts3.DatabaseHub;
import server.TestPeer;

/**
 * Stanzas carrying a namespace no provider knows reach the app's XMPPClient without breaking it; a peer's presence
 * reaches ContactEventManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class UnknownNamespaceTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void unknownElementsAreSkippedAndTheNextMessageIsStored() throws Exception {
        try (TestPeer peer = TestPeer.register(AppHarness.server(), "971502000501").connect()) {
            String me = SignallingMessageJobTest.signedUpAndConnected("971502000502");
            peer.send("<message xmlns='jabber:client' type='chat' id='odd-1' to='" + me + "'>"
                    + "<gadget xmlns='urn:example:unknown' level='3'><part>x</part></gadget></message>");
            peer.send("<presence xmlns='jabber:client' to='" + me + "'><mood xmlns='urn:example:unknown'/></presence>");
            SignallingMessageJobTest.sendText(peer, me, "after-odd", "still here");

            AppHarness.waitFor("message stored", () -> DatabaseHub.messageRepository.findMessageById("after-odd") != null);
            assertEquals("still here", DatabaseHub.messageRepository.findMessageById("after-odd").getMsgText());
            assertTrue(ContactEventManager.INSTANCE.isContactOnline(peer.jid));

            peer.send("<presence xmlns='jabber:client' type='unavailable' to='" + me + "'/>");
            AppHarness.waitFor("peer offline", () -> !ContactEventManager.INSTANCE.isContactOnline(peer.jid));
        }
    }
}
