package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.find;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.findType;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.press;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.tap;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.contacts3.DatabaseHub;

import com.ixnenex.model.Message;

import com.google.firebase.messaging.RemoteMessage;
import com.ixnenex.core.Core;
import com.ixnenex.core.service.FirebaseMessageService;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.core.components.ChatInputBar;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.cells.chat.ChatCell2;
import com.ixnenex.octochat.views.chat.ArchivedChatsFragment;
import com.ixnenex.octochat.views.chat.ChatListActionsTest;
import com.ixnenex.octochat.views.chat.ChatListView;
import com.ixnenex.octochat.views.chat.bot.BotChatView;
import com.ixnenex.octochat.views.chat.bot.BotFaqPage;
import com.ixnenex.octochat.views.chat.bot.BotInfoPage;
import com.ixnenex.octochat.views.chat.bot.BotProfileCard;
import com.ixnenex.octochat.views.settings.HelpSettings;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.activites.ChatActionController;

import app.config.ThemeHelper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.BotRoutes;

/** Chat with the server's bot, opened by its deep link: each prompt is answered from its text and counted against the quota; bot info, FAQ, mute, limit reset. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BotChatJobTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    static BotChatView openBot(String msisdn) {
        com.ixnenex.octochat.views.chat.ChatBaseView home = DiscoverSteps.start(msisdn);
        AppHarness.waitFor("the bot's row in the chats list", () -> ServiceManager.getInstance().analyticsManager.getBot("chatgpt") != null
                && shows(home, "Go Assistant"));
        DeepLinkHandler.getInstance().dispatchDeepLink(DiscoverSteps.activity, "chatgpt", null);
        AppHarness.waitFor("bot chat", () -> top() instanceof BotChatView);
        return (BotChatView) top();
    }

    /** The bot's answer, stored among the chat's messages. */
    static boolean answered(String text) {
        List<Message> messages = DatabaseHub.messageRepository.getRecentMessages("chatgpt");
        return messages != null && messages.stream().anyMatch(message -> text.equals(message.getMsgText()));
    }

    static void send(View chat, String prompt) throws Exception {
        findType(findType(chat, ChatInputBar.class), EditText.class).setText(prompt);
        AppHarness.idle(300);
        tap(sendButton(chat));
    }

    static View sendButton(View chat) throws Exception {
        Field sendButton = ChatInputBar.class.getDeclaredField("sendButton");
        sendButton.setAccessible(true);
        return (View) sendButton.get(findType(chat, ChatInputBar.class));
    }

    /** Taps the bot chat's menu button in the nav bar. */
    static void openMenu(BotChatView chat) {
        View menu = chat.mNavigationView.navBar.extraButton;
        AppHarness.waitFor("the menu button", menu::isShown);
        tap(menu);
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aPromptIsAnsweredAndCounted() throws Exception {
        BotChatView chat = openBot("971507000201");
        AppHarness.waitFor("quota shown", () -> shows(chat, "Remaining prompts: 3"));
        send(chat, "how tall is the tower");
        String me = Core.INSTANCE.getUsername();
        AppHarness.waitFor("prompt counted", () -> BotRoutes.of(server).usedBy(me, "chatgpt") == 1);
        AppHarness.waitFor("quota shown", () -> shows(chat, "Remaining prompts: 2"));

        Bundle push = new Bundle();
        push.putString("bot", "chatgpt");
        push.putString("title", "Go Assistant");
        push.putString("oneSignalNotificationId", "os-bot-1");
        Robolectric.setupService(FirebaseMessageService.class).onMessageReceived(new RemoteMessage(push));
        AppHarness.waitFor("the answer on the open chat", () -> top() == chat && shows(chat, "Your question has 5 words: tower the is tall how"));
        assertTrue(answered("Your question has 5 words: tower the is tall how"));
        NotificationManager notifications = (NotificationManager) App.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("the answer-ready notification opens the bot", shadowOf(notifications).getAllNotifications().stream()
                .filter(notification -> notification.contentIntent != null)
                .map(notification -> shadowOf(notification.contentIntent).getSavedIntent())
                .anyMatch(tap -> "ANS_READY".equals(tap.getStringExtra("TYPE")) && "os-bot-1".equals(tap.getStringExtra("oneSignalNotificationId"))));
        AppHarness.screenshot(chat.getRootView(), "bot_chat_answer");
    }

    /** At 0 prompts the screen turns send off; typing turns it on again (ChatView does on every change), and the tap's prompt is refused by the server, whose message the screen shows. */
    @Test
    public void anExhaustedQuotaIsRefused() throws Exception {
        BotChatView chat = openBot("971507000202");
        String me = Core.INSTANCE.getUsername();
        for (int i = 1; i <= 3; i++) {
            send(chat, "question number " + i);
            int used = i;
            AppHarness.waitFor("prompt " + i + " counted", () -> BotRoutes.of(server).usedBy(me, "chatgpt") == used);
            App.instance.reconnect();
            AppHarness.waitFor("answer " + i, () -> answered("Your question has 3 words: " + used + " number question"));
        }
        AppHarness.waitFor("no prompts left", () -> shows(chat, "Remaining prompts: 0") && shows(chat, "Your question has 3 words: 3 number question"));
        assertFalse("send turned off", sendButton(chat).isEnabled());

        send(chat, "one more");
        AppHarness.waitFor("the refusal shown", () -> "You have used all 3 questions".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shows(chat, "Remaining prompts: 0"));
        assertEquals(3, BotRoutes.of(server).usedBy(me, "chatgpt"));
    }

    @Test
    public void theBotIsMutedItsInfoShowsTheFaqAndHelpResetsTheLimit() throws Exception {
        BotChatView chat = openBot("971533000101");
        String me = Core.INSTANCE.getUsername();
        send(chat, "is it sunny");
        AppHarness.waitFor("prompt counted", () -> BotRoutes.of(server).usedBy(me, "chatgpt") == 1);

        openMenu(chat);
        AppHarness.waitFor("menu", () -> shows(chat.getRootView(), ThemeHelper.getString("mute_notifications")));
        click(chat.getRootView(), ThemeHelper.getString("mute_notifications"));
        AppHarness.waitFor("muted", () -> BotRoutes.of(server).mutedBy(me, "chatgpt"));

        openMenu(chat);
        AppHarness.waitFor("menu with unmute", () -> shows(chat.getRootView(), ThemeHelper.getString("go_chat_gpt_info"))
                && shows(chat.getRootView(), ThemeHelper.getString("unmute_notifications")));
        click(chat.getRootView(), ThemeHelper.getString("go_chat_gpt_info"));
        AppHarness.waitFor("bot info", () -> top() instanceof BotInfoPage);
        click(top(), ThemeHelper.getString("chatgpt_faqs"));
        AppHarness.waitFor("faq", () -> top() instanceof BotFaqPage && shows(top(), "How many questions can I ask?"));

        ChatActionController.getInstance().getNavigation().popToRoot(false);
        DiscoverSteps.tapTab(ChatActionController.getInstance().getChatListView(), "more");
        AppHarness.waitFor("settings", () -> top() instanceof ProfileSettingsView);
        click(top(), ThemeHelper.getString("help"));
        AppHarness.waitFor("help", () -> top() instanceof HelpSettings);
        click(top(), ThemeHelper.getString("reset_bot_limit"));
        AppHarness.waitFor("limit reset", () -> BotRoutes.of(server).usedBy(me, "chatgpt") == 0);
    }

    @Test
    public void anUnverifiedBotsInfoShowsNoVerifiedBadge() throws Exception {
        BotRoutes.of(server).setVerified("chatgpt", false);
        try {
            BotChatView chat = openBot("971507000204");
            openMenu(chat);
            AppHarness.waitFor("menu", () -> shows(chat.getRootView(), ThemeHelper.getString("go_chat_gpt_info")));
            click(chat.getRootView(), ThemeHelper.getString("go_chat_gpt_info"));
            AppHarness.waitFor("bot info", () -> top() instanceof BotInfoPage && shows(top(), "Go Assistant"));
            Field badge = BotProfileCard.class.getDeclaredField("verifiedBadge");
            badge.setAccessible(true);
            assertFalse(((View) badge.get(findType(top(), BotProfileCard.class))).isShown());
        } finally {
            BotRoutes.of(server).setVerified("chatgpt", true);
        }
    }

    @Test
    public void theBotsRowIsArchivedFromTheChatsListAndShowsInTheArchive() throws Exception {
        DiscoverSteps.start("971507000203");
        ChatListView list = ChatListActionsTest.list();
        AppHarness.waitFor("the bot's row", () -> find(list, "Go Assistant") != null);
        View row = find(list, "Go Assistant");
        while (!(row instanceof ChatCell2)) row = (View) row.getParent();
        ChatListActionsTest.longPress((ChatCell2) row);
        press(list, "Archive 1 chat");
        AppHarness.waitFor("archived", () -> DatabaseHub.botRepository.findById("chatgpt").isArchived() == 1);
        AppHarness.waitFor("gone from the list", () -> find(list, "Go Assistant") == null);

        click(list, ThemeHelper.getString("archived_chats"));
        AppHarness.waitFor("the archive", () -> top() instanceof ArchivedChatsFragment);
        AppHarness.waitFor("the bot's row in the archive", () -> find(top(), "Go Assistant") != null);

        ArchivedChatsFragment archive = (ArchivedChatsFragment) top();
        View archived = find(archive, "Go Assistant");
        while (!(archived instanceof ChatCell2)) archived = (View) archived.getParent();
        ChatListActionsTest.longPress((ChatCell2) archived);
        View unarchive = archive.mNavigationView.navBar.settingsButton;
        assertTrue(unarchive.isShown());
        tap(unarchive);
        AppHarness.waitFor("unarchived", () -> DatabaseHub.botRepository.findById("chatgpt").isArchived() == 0);
        ChatActionController.getInstance().getNavigation().popToRoot(false);
        AppHarness.waitFor("the bot's row back in the chats list", () -> find(list, "Go Assistant") != null);
    }
}
