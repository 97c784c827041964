package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.core.cells.chat.ChatCell2;
import com.ixnenex.octochat.backend.managers.ChatManager;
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
import com.ixnenex.octochat.views.profile.ChatProfileView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.settings.components.EditFieldView;
import com.ixnenex.octochat.core.components.LabeledButton;
import app.ui.sheets.PopupSheet;

import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;
import org.junit.After;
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

/** A group made from the member picker's next screen (name, then create), then messages to it and back from a member. */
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

    /** Creates a group with the peer (and any others) the way NewGroupView's confirm hands on to GroupCreateView; returns its chat view. */
    public static ChatView createGroupWith(MainActivity activity, TestPeer peer, String name, TestPeer... others) {
        Contact own = ChatContactManager.getInstance().getOwnContact();
        List<Contact> members = new ArrayList<>();
        members.add(ContactManager.INSTANCE.getContactFromId(peer.jid));
        for (TestPeer other : others) members.add(ContactManager.INSTANCE.getContactFromId(other.jid));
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

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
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

            peer.send(publish(peer, jid, "g1", new JSONObject().put("message", "hello back").put("message_type", "text")));
            AppHarness.waitFor("the member's reply in the open group chat", () -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return ChatListActionsTest.text(group, "hello back") != null;
            });

            com.ixnenex.octochat.model.Message reply = group.messages.stream().filter(m -> "hello back".equals(m.getText())).findFirst().get();
            group.messagesAdapter.setSelectedMessages(List.of(reply));
            group.onSelectionChanged(1);
            AppHarness.idle(300);
            OneToOneChatTest.tap(ChatActionController.getInstance().getNavigation().navBar.messageActionBar.moreButton);
            android.view.View root = activity.getWindow().getDecorView();
            AppHarness.waitFor("the message's more menu", () -> ChatListActionsTest.text(root, "Reply privately") != null);
            com.ixnenex.octochat.views.signup.Screens.click(root, "Copy message");
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            assertTrue(String.valueOf(clipboard.getPrimaryClip()), clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("hello back"));
        }
    }

    /** The soft keyboard's send action on the group's input, which comes with no key event, leaves the typed text in place. */
    @Test
    public void keyboardSendActionInAGroup() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504330001");
        try (TestPeer peer = TestPeer.register(server, "971504330002").connect()) {
            TagEditText input = createGroupWith(activity, peer, "Keyboard").inputBar.messageInput.getInputField();
            input.setText("see you at six");
            input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
            assertEquals("see you at six", input.getText().toString());
        }
    }

    /** A member's app makes a group with this user: listed under its name, opened with its creation notice, its info naming its creator and admin. */
    @Test
    public void addedToAMembersGroup() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("97152100041");
        try (TestPeer peer = TestPeer.register(server, "97152100042").connect()) {
            String jid = "g" + System.nanoTime() + "@mix." + server.domain(), me = com.ixnenex.core.Core.INSTANCE.getUsername();
            peer.send("<iq xmlns='jabber:client' type='set' id='j1' to='" + jid + "'><join xmlns='urn:xmpp:mix:0'/></iq>");
            peer.send("<iq xmlns='jabber:client' type='set' id='j2' to='" + jid + "'><query xmlns='jabber:iq:mixgroupchat' status='set_group_info'>"
                    + "<profile><vCard xmlns='vcard-temp'><nickName>Peer crew</nickName></vCard></profile></query></iq>");
            peer.send("<iq xmlns='jabber:client' type='set' id='j3' to='" + jid + "'><query xmlns='jabber:iq:mixgroupchat' status='add_participants_ex'>"
                    + "<participants><participant>" + me + "@" + server.domain() + "</participant></participants></query></iq>");
            AppHarness.waitFor("a member on the server", () -> stored(server, peer, jid, "members").contains(me));
            ChatListView list = ChatListActionsTest.list();
            AppHarness.waitFor("the group listed under its name", () -> {
                ChatListActionsTest.layOut(list);
                return ChatListActionsTest.text(list.chatsList, "Peer crew") != null;
            });
            android.view.View row = ChatListActionsTest.text(list.chatsList, "Peer crew");
            while (!(row instanceof ChatCell2)) row = (android.view.View) row.getParent();
            OneToOneChatTest.tap(((ChatCell2) row).getChildAt(1));
            AppHarness.waitFor("the group opened with its creation notice", () -> ChatActionController.getInstance().getChatView() instanceof ChatGroupView
                    && ChatListActionsTest.text(ChatActionController.getInstance().getChatView(), "Created group: Peer crew, 97152100042") != null
                    && ChatListActionsTest.text(ChatActionController.getInstance().getChatView(), "Group member added: 97152100042, You") != null);

            OneToOneChatTest.tap(ChatActionController.getInstance().getNavigation().navBar.chatProfileView);
            android.view.View root = activity.getWindow().getDecorView();
            AppHarness.waitFor("the info naming the creator", () -> OneToOneChatTest.find(root, ChatProfileView.class) != null
                    && showsTextStarting(root, "Created by: 97152100042"));
            ChatProfileView info = OneToOneChatTest.find(root, ChatProfileView.class);
            assertTrue(adminShown(info, "97152100042"));
            assertFalse(adminShown(info, info.localize("you")));
        }
    }

    /** Whether the participant row of that name shows the admin label. */
    private static boolean adminShown(ChatProfileView info, String name) {
        android.view.View row = ChatListActionsTest.text(info, name);
        while (!(row instanceof app.ui.sheets.ContactCell)) row = (android.view.View) row.getParent();
        return ChatListActionsTest.text(row, info.localize("admin")).isShown();
    }

    private static boolean showsTextStarting(android.view.View view, String start) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().startsWith(start)) return view.isShown();
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (showsTextStarting(((android.view.ViewGroup) view).getChildAt(i), start)) return true;
        }
        return false;
    }

    /** A message to the group as the app publishes it: the body JSON, URL-encoded and encrypted with the message id. */
    public static String publish(TestPeer peer, String group, String id, JSONObject json) throws Exception {
        String body = app.error.SecurityUtils.encryptWithDefaultIv(java.net.URLEncoder.encode(json.toString(), "UTF-8").replace("+", "%20"), id);
        return "<iq xmlns='jabber:client' type='set' id='" + id + "' to='" + group + "'><pubsub xmlns='http://jabber.org/protocol/pubsub'>"
                + "<publish node='urn:xmpp:mix:nodes:messages'><item><body xmlns='jabber:client' message_id='" + id + "' message_type='"
                + json.getString("message_type") + "' sent_from='" + peer.jid + "'>" + body + "</body></item></publish></pubsub></iq>";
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

    /** Two mentions where one name starts the other each go out as their own username. */
    @Test
    public void mentionsWhoseNamesShareAPrefixAreSentAsTheirUsernames() throws Exception {
        TagEditText input = new TagEditText(RuntimeEnvironment.getApplication());
        Vcard bob = new Vcard("u9bob@" + AppHarness.server().domain());
        bob.setNickName("Bob");
        Vcard bobby = new Vcard("u9rob@" + AppHarness.server().domain());
        bobby.setNickName("Bobby");
        input.setText("hi @Bob and @Bobby");
        input.addTaggedItem("@Bob", bob);
        input.addTaggedItem("@Bobby", bobby);

        assertEquals("hi @u9bob and @u9rob", MentionParser.extractTaggedText(input).first);
    }

    /** The group's members, admins or name as the server keeps them, asked by the peer (a member throughout). */
    private static String stored(BackendServer server, TestPeer peer, String jid, String list) {
        try {
            return String.valueOf(PollsTest.post(server, "/api/v1/user/group", new JSONObject().put("group", jid)
                    .put("username", peer.username)).opt(list));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Renamed and described from the info: the header, the chat's title, the server and the other member get the new name and description. */
    @Test
    public void renameFromTheInfo() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("97152100031");
        try (TestPeer peer = TestPeer.register(server, "97152100032").connect()) {
            ChatView group = createGroupWith(activity, peer, "Old name");
            String jid = group.getChatModel().getId();
            android.view.View root = activity.getWindow().getDecorView();
            app.events2.NotificationHub.dispatch("VIEW_PROFILE_INFO", new JSONObject().put("chatId", jid));
            AppHarness.waitFor("group info", () -> OneToOneChatTest.find(root, ChatProfileView.class) != null);
            ChatProfileView info = OneToOneChatTest.find(root, ChatProfileView.class);
            android.view.View name = ChatListActionsTest.text(info, "Old name");
            while (!name.hasOnClickListeners()) name = (android.view.View) name.getParent();
            name.performClick();
            AppHarness.waitFor("the name editor", () -> OneToOneChatTest.find(root, EditFieldView.class) != null);
            EditFieldView editor = OneToOneChatTest.find(root, EditFieldView.class);
            OneToOneChatTest.find(editor, android.widget.EditText.class).setText("New name");
            editor.onNavBarClick(1, null);

            AppHarness.waitFor("renamed on the server", () -> stored(server, peer, jid, "name").equals("New name"));
            OneToOneChatTest.next(peer, "<nickName>New name</nickName>");
            AppHarness.waitFor("the new name in the info's header", () -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return ChatListActionsTest.text(info, "New name") != null;
            });

            android.view.View description = ChatListActionsTest.text(info, info.localize("add_group_description"));
            while (!description.hasOnClickListeners()) description = (android.view.View) description.getParent();
            description.performClick();
            AppHarness.waitFor("the description editor", () -> OneToOneChatTest.find(root, EditFieldView.class) != null);
            editor = OneToOneChatTest.find(root, EditFieldView.class);
            OneToOneChatTest.find(editor, android.widget.EditText.class).setText("Plans for Friday");
            editor.onNavBarClick(1, null);
            AppHarness.waitFor("described on the server", () -> stored(server, peer, jid, "description").equals("Plans for Friday"));
            OneToOneChatTest.next(peer, "<descriptionText>Plans for Friday</descriptionText>");
            AppHarness.waitFor("the description in the info", () -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return ChatListActionsTest.text(info, "Plans for Friday") != null;
            });
            activity.onBackPressed();
            AppHarness.waitFor("the new name as the chat's title", () -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return OneToOneChatTest.find(root, ChatProfileView.class) == null && ChatListActionsTest.text(ChatActionController.getInstance().getNavigation().navBar, "New name") != null;
            });
        }
    }

    /** Taps the info's row of that text, then the sheet's option of that text. */
    private static void confirmInSheet(android.view.View root, ChatProfileView info, String row, String option) {
        android.view.View tapped = ChatListActionsTest.text(info, info.localize(row));
        while (!tapped.hasOnClickListeners()) tapped = (android.view.View) tapped.getParent();
        tapped.performClick();
        AppHarness.waitFor("the sheet", () -> OneToOneChatTest.find(root, app.ui.sheets.ExitOrMuteSheet.class) != null
                && ChatListActionsTest.text(OneToOneChatTest.find(root, app.ui.sheets.ExitOrMuteSheet.class), info.localize(option)) != null);
        tapped = ChatListActionsTest.text(OneToOneChatTest.find(root, app.ui.sheets.ExitOrMuteSheet.class), info.localize(option));
        while (!(tapped instanceof LabeledButton)) tapped = (android.view.View) tapped.getParent();
        OneToOneChatTest.tap(tapped);
    }

    /** From the group's info: add a member from the picker, make the peer admin, remove the added one, then exit from the sheet and delete the group. */
    @Test
    public void adminManagesMembersThenExits() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("97152100001");
        try (TestPeer peer = TestPeer.register(server, "97152100002").connect();
             TestPeer added = TestPeer.register(server, "97152100003").connect()) {
            ChatView group = createGroupWith(activity, peer, "Crew");
            String jid = group.getChatModel().getId();
            android.view.View root = activity.getWindow().getDecorView();
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
            app.events2.NotificationHub.dispatch("VIEW_PROFILE_INFO", new JSONObject().put("chatId", jid));
            AppHarness.waitFor("group info", () -> OneToOneChatTest.find(root, ChatProfileView.class) != null);
            ChatProfileView info = OneToOneChatTest.find(root, ChatProfileView.class);

            info.onNavBarClick(8, null);
            AppHarness.waitFor("member picker", () -> OneToOneChatTest.find(root, ContactsView.class) != null);
            OneToOneChatTest.find(root, ContactsView.class).selectionListener
                    .onContactsSelected(List.of(ContactManager.INSTANCE.getContactFromId(added.jid)));
            AppHarness.waitFor("added on the server", () -> stored(server, peer, jid, "members").contains(added.username));

            makeAdminThenRemove(server, root, info, jid, peer, added);

            String me = com.ixnenex.core.Core.INSTANCE.getUsername();
            confirmInSheet(root, info, "exit_group", "exit_game");
            AppHarness.waitFor("left on the server", () -> !stored(server, peer, jid, "members").contains(me));

            AppHarness.waitFor("the delete row", () -> ChatListActionsTest.text(info, info.localize("delete_group")) != null);
            confirmInSheet(root, info, "delete_group", "delete");
            AppHarness.waitFor("the group gone from the chats", () -> ChatManager.getInstance().getChat(jid) == null
                    && ChatActionController.getInstance().getChatListView().chatListView.chatsAdapter.chats.stream()
                    .noneMatch(chat -> jid.equals(chat.getId())));
            AppHarness.waitFor("the group gone from the DB", () -> app.contacts3.DatabaseHub.recentChatManager.findRecent(jid) == null
                    && app.contacts3.DatabaseHub.contactRepository.findRoster(jid) == null);
            assertTrue(PollsTest.post(server, "/api/v1/user/group", new JSONObject().put("group", jid).put("username", me)).getBoolean("error"));
            assertTrue(stored(server, peer, jid, "members").contains(peer.username));
        }
    }

    /** From the info's member sheets: makes one member admin, then removes the other and confirms. */
    private static void makeAdminThenRemove(BackendServer server, android.view.View root, ChatProfileView info, String jid, TestPeer admin, TestPeer removed) {
        info.onContactSelected(ContactManager.INSTANCE.getContactFromId(admin.jid));
        AppHarness.idle(300);
        OneToOneChatTest.find(root, PopupSheet.class).listener.onOptionSelected("make_an_admin", null);
        AppHarness.waitFor("made admin on the server", () -> stored(server, admin, jid, "admins").contains(admin.username));

        info.onContactSelected(ContactManager.INSTANCE.getContactFromId(removed.jid));
        AppHarness.idle(300);
        OneToOneChatTest.find(root, PopupSheet.class).listener.onOptionSelected("remove", null);
        AppHarness.idle(300);
        android.widget.PopupWindow alert = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.view.View confirm = ChatListActionsTest.text(alert.getContentView(), info.localize("yes"));
        while (!(confirm instanceof LabeledButton)) confirm = (android.view.View) confirm.getParent();
        OneToOneChatTest.tap(confirm);
        AppHarness.waitFor("removed on the server", () -> !stored(server, admin, jid, "members").contains(removed.username));
    }

    /** A group made with three members: one made admin and another removed from the info; the chat tells of the removal and this user's exit leaves the group. */
    @Test
    public void exitAfterARemoval() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("97152100051");
        try (TestPeer peer = TestPeer.register(server, "97152100052").connect();
             TestPeer removed = TestPeer.register(server, "97152100053").connect();
             TestPeer third = TestPeer.register(server, "97152100054").connect()) {
            ChatView group = createGroupWith(activity, removed, "Four", peer, third);
            String jid = group.getChatModel().getId();
            android.view.View root = activity.getWindow().getDecorView();
            OneToOneChatTest.tap(ChatActionController.getInstance().getNavigation().navBar.chatProfileView);
            AppHarness.waitFor("group info", () -> OneToOneChatTest.find(root, ChatProfileView.class) != null);
            ChatProfileView info = OneToOneChatTest.find(root, ChatProfileView.class);
            makeAdminThenRemove(server, root, info, jid, peer, removed);
            AppHarness.waitFor("the admin label in the info", () -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return adminShown(info, "97152100052");
            });
            AppHarness.waitFor("the removal in the chat", () -> {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                return group.messages.stream().anyMatch(m -> "Group member removed: 97152100053".equals(m.getText()));
            });

            String me = com.ixnenex.core.Core.INSTANCE.getUsername();
            confirmInSheet(root, info, "exit_group", "exit_game");
            AppHarness.waitFor("left on the server", () -> !stored(server, peer, jid, "members").contains(me));
            AppHarness.waitFor("the delete row", () -> ChatListActionsTest.text(info, info.localize("delete_group")) != null);
        }
    }
}
