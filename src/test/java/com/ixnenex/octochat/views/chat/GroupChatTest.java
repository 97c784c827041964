package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.chat.polls.PollsTest;
import com.ixnenex.utils.ContactManager;

import android.util.Pair;

import com.ixnenex.model.Vcard;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.call.RpcManager;
import app.mention.MentionParser;
import app.mention.TagEditText;
import app.newgroup.GroupCreateView;

import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.BackendServer;
import server.TestPeer;

/** A group made from the member picker's next screen (name, then create), then a message to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class GroupChatTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    /** Creates a group with the peer the way NewGroupView's confirm hands on to GroupCreateView; returns its chat view. */
    public static ChatView createGroupWith(MainActivity activity, TestPeer peer, String name) {
        Contact own = ChatContactManager.getInstance().getOwnContact();
        List<Contact> members = new ArrayList<>();
        members.add(ContactManager.INSTANCE.getContactFromId(peer.jid));
        members.add(own);
        List<Contact> admins = new ArrayList<>();
        admins.add(own);
        GroupCreateView create = new GroupCreateView(activity);
        create.setParticipants(members, admins);
        ChatActionController.getInstance().pushView(create, false);
        AppHarness.idle(300);
        OneToOneChatTest.find(OneToOneChatTest.find(create, GroupCreateView.GroupInfoPanel.class).nameField, android.widget.EditText.class).setText(name);
        create.onNavBarClick(15, null);
        AppHarness.waitFor("the group opened", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return ChatActionController.getInstance().getChatView() instanceof ChatGroupView;
        });
        return ChatActionController.getInstance().getChatView();
    }

    @Test
    public void createAGroupAndMessageIt() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504000009");
        try (TestPeer peer = TestPeer.register(server, "971504000010").connect()) {
            ChatView group = createGroupWith(activity, peer, "Team chat");
            String jid = group.getChatModel().getId();
            JSONObject stored = PollsTest.post(server, "/api/v1/user/group", new JSONObject().put("group", jid)
                    .put("username", com.ixnenex.core.Core.INSTANCE.getUsername()));
            assertEquals("Team chat", stored.getString("name"));
            assertTrue(stored.getJSONArray("members").toString().contains(peer.username));

            OneToOneChatTest.type(group, "hello team");
            Stanza got = OneToOneChatTest.next(peer, "pubsub#event");
            assertTrue(got.getFrom().toString().startsWith(jid));
        }
    }

    /** A mention typed as @name goes out as @username, with the name kept in the tags under the username. */
    @Test
    public void mentionsAreSentAsUsernames() throws Exception {
        TagEditText input = new TagEditText(RuntimeEnvironment.getApplication());
        Vcard bob = new Vcard("u9bob@" + AppHarness.server().domain());
        bob.setNickName("Bob");
        input.setText("hi @Bob, see you");
        input.addTaggedItem("@Bob", bob);

        Pair<String, JSONObject> sent = MentionParser.extractTaggedText(input);

        assertEquals("hi @u9bob, see you", sent.first);
        assertEquals("Bob", sent.second.getJSONObject("u9bob").getString("nickName"));
    }
}
