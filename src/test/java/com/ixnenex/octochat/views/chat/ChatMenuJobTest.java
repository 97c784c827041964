package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.profile.ChatProfileView;

import app.call.RpcManager;
import com.ixnenex.utils.AppPreferences;
import app.contacts3.DatabaseHub;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;
import server.TestPeer;

/** The one-to-one chat's own menu: search inside the chat, clear the chat, a wallpaper from the library. */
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

    /** Taps the button of the shown confirm popup that reads the text. */
    static void confirm(MainActivity activity, String text) {
        View button = ChatListActionsTest.text(activity.getWindow().getDecorView(), text);
        while (!(button instanceof LabeledButton)) button = (View) button.getParent();
        OneToOneChatTest.tap(button);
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

    @Test
    public void clearChatFromTheMenuAndTheProfileEmptiesTheStoredChatAndTellsTheServer() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971538000003");
        try (TestPeer peer = TestPeer.register(server, "971538000004").connect()) {
            ChatView chatView = chatWithTexts(peer, "keep this?", "and this?");
            String jid = chatView.chatModel.getId();
            String me = Core.INSTANCE.getUsername();
            // a message from the peer the server still holds for the user, not yet acknowledged
            server.store.user(me).pending.put("held", new Object[]{"stanza", BackendServer.map("id", "held",
                    "xml", "<message from=\"" + peer.jid + "\" id=\"held\"/>")});

            menu(activity, chatView, "clear_chats");
            confirm(activity, chatView.localize("clear"));
            AppHarness.waitFor("the open chat emptied", () -> chatView.messages.stream().noneMatch(m -> "keep this?".equals(m.getText())));

            AppHarness.waitFor("the server dropped what it held", () -> !server.store.user(me).pending.containsKey("held"));
            AppHarness.waitFor("gone from the database", () -> DatabaseHub.messageRepository.getRecentMessages(jid).stream()
                    .noneMatch(m -> "keep this?".equals(m.getMsgText()) || "and this?".equals(m.getMsgText())));
            chatView.onNavBarClick(0, null);
            AppHarness.idle(500);
            ChatView reopened = OneToOneChatTest.openChatWith(peer);
            AppHarness.idle(1000);
            assertFalse(reopened.messages.stream().anyMatch(m -> "keep this?".equals(m.getText()) || "and this?".equals(m.getText())));

            peer.send(OneToOneChatTest.textMessage("m2", Core.INSTANCE.getUsername() + "@" + server.domain(), "and now this"));
            AppHarness.waitFor("the new text in the chat", () -> reopened.messages.stream().anyMatch(m -> "and now this".equals(m.getText())));
            menu(activity, reopened, "view_contact");
            AppHarness.waitFor("the contact's profile", () -> ChatActionController.getInstance().getCurrentView() instanceof ChatProfileView);
            ((View) com.ixnenex.octochat.media.ProfilePhotoJobTest.field(ChatActionController.getInstance().getCurrentView(), ChatProfileView.class, "clearChatsRow")).performClick();
            AppHarness.idle(300);
            confirm(activity, reopened.localize("clear"));
            AppHarness.waitFor("cleared from the profile", () -> DatabaseHub.messageRepository.getRecentMessages(jid).stream()
                    .noneMatch(m -> "and now this".equals(m.getMsgText())));
        }
    }

    /** A wallpaper picked from the library (chat menu, wallpaper, wallpaper library) is downloaded from the server and shown behind the chat. */
    @Test
    public void wallpaperFromTheLibraryIsDownloadedAndShownBehindTheChat() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971538000005");
        org.robolectric.Shadows.shadowOf(App.instance).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        try (TestPeer peer = TestPeer.register(server, "971538000006").connect()) {
            ChatView chatView = OneToOneChatTest.openChatWith(peer);
            menu(activity, chatView, "wallpaper");
            ChatActionController controller = ChatActionController.getInstance();
            AppHarness.waitFor("wallpaper settings", () -> controller.getCurrentView() instanceof com.ixnenex.octochat.views.settings.WallpaperSettings);
            View row = ChatListActionsTest.text(controller.getCurrentView(), chatView.localize("wallpaper_library"));
            while (!(row instanceof com.ixnenex.octochat.views.settings.components.SettingsTextRowView)) row = (View) row.getParent();
            row.performClick();
            AppHarness.waitFor("the library", () -> controller.getCurrentView() instanceof com.ixnenex.octochat.views.common.WallpaperGridView);
            OneToOneChatTest.tapAt(OneToOneChatTest.find(controller.getCurrentView(), androidx.recyclerview.widget.RecyclerView.class), 1);
            AppHarness.waitFor("the preview", () -> controller.getCurrentView() instanceof com.ixnenex.octochat.views.common.WallpaperPreviewView);
            confirm(activity, chatView.localize("set_as_wallpaper"));

            java.io.File file = com.ixnenex.octochat.backend.managers.ServiceManager.getInstance().presenceManager.getDownloadFile("lagoon.png");
            AppHarness.waitFor("the wallpaper set", () -> android.net.Uri.fromFile(file).toString().equals(AppPreferences.instance.getJsonString("wallpaper_value")));
            try (java.io.InputStream served = new java.net.URL(server.baseUrl() + "/wallpapers/lagoon.png").openStream()) {
                org.junit.Assert.assertArrayEquals(served.readAllBytes(), java.nio.file.Files.readAllBytes(file.toPath()));
            }
            int lagoon = java.awt.Color.getHSBColor(0.4f, 0.5f, 0.8f).getRGB();
            AppHarness.waitFor("the wallpaper behind the chat", () -> chatView.backgroundImage.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) chatView.backgroundImage.getDrawable()).getBitmap().getPixel(1, 1) == lagoon);
        }
    }
}
