package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.cells.chat.ChatCell2;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.common.MessageOptionsView;

import app.call.RpcManager;
import app.contacts3.DatabaseHub;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import server.BackendServer;
import server.TestPeer;

/** The chats list's own actions on a chat: archive and unarchive, pin, mute, delete, and search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ChatListActionsTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    public static ChatListView list() {
        return ChatActionController.getInstance().getChatListView().chatListView;
    }

    /** The peer writes first, so its chat appears in the chats list; returns that chat's row. */
    public static ChatCell2 chatFrom(TestPeer peer, String text) throws Exception {
        String me = Core.INSTANCE.getUsername() + "@" + AppHarness.server().domain();
        peer.send(OneToOneChatTest.textMessage("m" + System.nanoTime(), me, text));
        AppHarness.waitFor("the peer's row in the list", () -> row(list(), peer) != null);
        return row(list(), peer);
    }

    public static ChatCell2 row(BaseViewController view, TestPeer peer) {
        layOut(view);
        for (int i = 0; i < view.chatsList.getChildCount(); i++) {
            ChatCell2 cell = OneToOneChatTest.find(view.chatsList.getChildAt(i), ChatCell2.class);
            if (cell != null && cell.getChat() != null && cell.getChat().getId().startsWith(peer.username)) return cell;
        }
        return null;
    }

    /** The list's rows as a phone screen lays them out. */
    public static void layOut(BaseViewController view) {
        view.chatsList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.chatsList.layout(0, 0, 1080, 1920);
    }

    static boolean listed(BaseViewController view, TestPeer peer) {
        return view.chatsAdapter.chats != null && view.chatsAdapter.chats.stream().anyMatch(c -> c.getId().startsWith(peer.username));
    }

    /** The first shown text view under root whose text is the given one. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Holds a finger on the row past the long-press timeout; its touch overlay (child 1) takes the gesture. */
    public static void longPress(ChatCell2 cell) {
        View overlay = cell.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        AppHarness.idle(300);
    }

    /** Opens the row's "more" sheet and picks the option, as a tap on it does. */
    private static void option(MainActivity activity, ChatCell2 cell, String key) {
        cell.isOpen = true;
        cell.performAction(3);
        AppHarness.idle(300);
        MessageOptionsView options = OneToOneChatTest.find(activity.getWindow().getDecorView(), MessageOptionsView.class);
        options.listener.onOptionSelected(key, null);
        AppHarness.idle(300);
    }

    @After
    public void closeTheApp() {
        ChatManager.getInstance().clearAllData(); // the pin stays stored for the next user, whose number screen clears it
        AppHarness.closeMainActivity();
    }

    @Test
    public void archiveThenUnarchiveFromTheList() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504100001");
        try (TestPeer peer = TestPeer.register(server, "971504100002").connect()) {
            ChatCell2 cell = chatFrom(peer, "archive me");
            String id = cell.getChat().getId();
            ChatListView list = list();
            longPress(cell);
            assertNotNull(text(list, "Archive 1 chat"));
            OneToOneChatTest.tap(row(list, peer).getChildAt(1));
            assertNotNull(text(list, "Archive 0 chats"));
            OneToOneChatTest.tap(row(list, peer).getChildAt(1));
            OneToOneChatTest.tap(list.toolbarView);
            AppHarness.waitFor("archived in the DB", () -> Integer.valueOf(1).equals(DatabaseHub.recentChatManager.findRecent(id).getArchived()));
            AppHarness.waitFor("gone from the list", () -> row(list, peer) == null);

            text(list, "Archived chats").performClick();
            AppHarness.idle(500);
            ArchivedChatsFragment archive = OneToOneChatTest.find(activity.getWindow().getDecorView(), ArchivedChatsFragment.class);
            AppHarness.waitFor("the row in the archive", () -> row(archive, peer) != null);
            longPress(row(archive, peer));
            View unarchive = archive.mNavigationView.navBar.settingsButton;
            assertTrue(unarchive.isShown());
            OneToOneChatTest.tap(unarchive);
            AppHarness.waitFor("unarchived in the DB", () -> !Integer.valueOf(1).equals(DatabaseHub.recentChatManager.findRecent(id).getArchived()));
            AppHarness.waitFor("back in the list", () -> row(list, peer) != null);
        }
    }

    @Test
    public void pinnedChatGoesToTheTopAndMuteIsStored() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504100003");
        try (TestPeer older = TestPeer.register(server, "971504100004").connect();
             TestPeer newer = TestPeer.register(server, "971504100005").connect()) {
            ChatCell2 cell = chatFrom(older, "first");
            chatFrom(newer, "second");
            AppHarness.waitFor("newer on top", () -> list().chatsAdapter.getChatAt(0).getId().startsWith(newer.username));

            cell = row(list(), older);
            cell.isOpen = true;
            cell.performAction(1);
            AppHarness.waitFor("pinned on top", () -> list().chatsAdapter.getChatAt(0).getId().startsWith(older.username));
            assertTrue(ChatManager.getInstance().isPinned(older.jid));

            option(activity, row(list(), older), "mute");
            AppHarness.waitFor("muted in the DB", () -> DatabaseHub.goChatContactRepository.findByUsername(older.username).isMute == 1);
        }
    }

    @Test
    public void deleteChatFromTheListAfterConfirming() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504100006");
        try (TestPeer peer = TestPeer.register(server, "971504100007").connect()) {
            ChatCell2 cell = chatFrom(peer, "delete me");
            String id = cell.getChat().getId();
            option(activity, cell, "delete_chat");
            android.widget.PopupWindow alert = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertTrue(alert.isShowing());
            View confirm = text(alert.getContentView(), cell.localize("delete"));
            while (!(confirm instanceof LabeledButton)) confirm = (View) confirm.getParent();
            OneToOneChatTest.tap(confirm);
            AppHarness.waitFor("gone from the DB", () -> DatabaseHub.recentChatManager.findRecent(id) == null);
            AppHarness.waitFor("gone from the list", () -> !listed(list(), peer));
        }
    }

    @Test
    public void searchFindsTheChatByItsMessage() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504100008");
        try (TestPeer peer = TestPeer.register(server, "971504100009").connect()) {
            chatFrom(peer, "zebracrossing");
            ChatBaseView base = ChatActionController.getInstance().getChatListView();
            base.onNavBarClick(3, null);
            base.mNavigationView.navBar.searchBar.searchField.setText("zebra");
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            AppHarness.waitFor("the message among the results", () -> !list().searchOverlay.isHidden()
                    && text(list().searchOverlay, "zebracrossing") != null);
            assertFalse(list().searchOverlay.isHidden());
        }
    }

    /** The peer's chat rows among the search results. */
    static int results(View root, TestPeer peer) {
        int rows = root instanceof ChatCell2 && root.getClass() == ChatCell2.class && ((ChatCell2) root).getChat() != null
                && ((ChatCell2) root).getChat().getId().startsWith(peer.username) ? 1 : 0;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) rows += results(((ViewGroup) root).getChildAt(i), peer);
        return rows;
    }

    /** The chats load slowly (another load holds them) while the user types the name, takes a letter back and types it again: the chat is found once. */
    @Test
    public void aRetypedSearchShowsTheChatOnce() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971504100010");
        try (TestPeer peer = TestPeer.register(server, "971504100011").connect()) {
            String title = chatFrom(peer, "hello").getChat().getTitle();
            ChatBaseView base = ChatActionController.getInstance().getChatListView();
            base.onNavBarClick(3, null);
            EditText field = base.mNavigationView.navBar.searchBar.searchField;
            synchronized (ChatManager.getInstance()) {
                for (String typed : new String[] {title, title.substring(0, title.length() - 1), title}) {
                    field.setText(typed);
                    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
                }
            }
            AppHarness.waitFor("the chat among the results", () -> results(list().searchOverlay, peer) > 0);
            AppHarness.idle(1000);
            assertEquals(1, results(list().searchOverlay, peer));
        }
    }
}
