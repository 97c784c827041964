package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.utils.ContactManager;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.call.RpcManager;
import app.error.SecurityUtils;
import broadcast.BroadcastCreateView;
import broadcast.BroadcastView;

import org.jivesoftware.smack.packet.Message;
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

    @Test
    public void createAListAndSendToIt() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504000013");
        try (TestPeer peer = TestPeer.register(server, "971504000014").connect()) {
            View root = activity.getWindow().getDecorView();
            ChatActionController.getInstance().startNewBroadcast();
            AppHarness.waitFor("recipient picker", () -> OneToOneChatTest.find(root, BroadcastView.class) != null);
            OneToOneChatTest.find(root, BroadcastView.class).selectionListener
                    .onContactsSelected(Collections.singletonList(ContactManager.INSTANCE.getContactFromId(peer.jid)));
            AppHarness.waitFor("list form", () -> OneToOneChatTest.find(root, BroadcastCreateView.class) != null);
            BroadcastCreateView form = OneToOneChatTest.find(root, BroadcastCreateView.class);
            OneToOneChatTest.find(form, android.widget.EditText.class).setText("Friends");
            form.onNavBarClick(15, null);
            AppHarness.waitFor("the list opened", () -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return ChatActionController.getInstance().getChatView() instanceof BroadCastChatView;
            });

            OneToOneChatTest.type(ChatActionController.getInstance().getChatView(), "to all");
            Message got = (Message) OneToOneChatTest.next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(got.getBody(), got.getStanzaId()), "UTF-8");
            assertTrue(body, body.contains("\"message\":\"to all\""));
        }
    }
}
