package com.ixnenex.octochat.views.chat.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.model.MessageBodyHelper;
import com.ixnenex.octochat.views.chat.ChatListActionsTest;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.GroupChatTest;
import com.ixnenex.octochat.views.chat.OneToOneChatTest;
import com.ixnenex.octochat.views.chat.polls.cells.PollResultCell;
import com.ixnenex.octochat.views.profile.ChatProfileView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import app.call.RpcManager;

import org.json.JSONArray;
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

/** A poll made from a group's attachment menu, sent to the members, voted on from the poll screen, then by a member. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PollsTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    public static JSONObject post(BackendServer server, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void createSendAndVote() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504000007");
        try (TestPeer peer = TestPeer.register(server, "971504000008").connect()) {
            ChatView chatView = GroupChatTest.createGroupWith(activity, peer, "Lunch club");
            chatView.onAttachmentPress(6, null);
            View root = activity.getWindow().getDecorView();
            AppHarness.waitFor("poll form", () -> OneToOneChatTest.find(root, PollCreateView.class) != null);
            PollCreateView form = OneToOneChatTest.find(root, PollCreateView.class);
            form.questionInput.setText("Lunch?");
            JSONArray options = form.optionsList.getChosenOptions();
            options.getJSONObject(0).put("name", "Tea");
            options.getJSONObject(1).put("name", "Coffee");
            form.submitPoll();
            AppHarness.waitFor("the poll in the chat", () -> chatView.messages.stream().anyMatch(m -> m.getOriginalDbMessage() != null
                    && "poll_message".equals(m.getOriginalDbMessage().getMsgType())));
            com.ixnenex.model.Message pollMessage = chatView.messages.stream().map(m -> m.getOriginalDbMessage())
                    .filter(m -> m != null && "poll_message".equals(m.getMsgType())).findFirst().get();
            String pollId = MessageBodyHelper.getPollMessage(pollMessage).optString("poll_id");
            OneToOneChatTest.next(peer, pollMessage.getMid());
            JSONObject created = new JSONObject(post(server, "/api/v1/user/poll/get", new JSONObject().put("poll_id", pollId)).getString("data"));
            assertEquals("Lunch?", created.getString("name"));
            assertEquals(2, created.getJSONArray("choices").length());

            com.ixnenex.octochat.model.Message cell = chatView.messages.stream().filter(m -> m.getOriginalDbMessage() == pollMessage).findFirst().get();
            chatView.onMessageClick(cell, chatView.messages.indexOf(cell));
            AppHarness.waitFor("the poll opened", () -> OneToOneChatTest.find(root, PollChatView.class) != null);
            PollChatView pollView = OneToOneChatTest.find(root, PollChatView.class);
            AppHarness.waitFor("poll choices", () -> pollView.optionsView.getAdapter().items != null
                    && pollView.optionsView.getAdapter().items.length() == 2);
            JSONObject coffee = pollView.optionsView.getAdapter().items.getJSONObject(1);
            coffee.put("isChecked", true);
            pollView.optionsView.addSelectedVote(coffee);
            pollView.submitVote();

            AppHarness.waitFor("the vote counted", () -> {
                try {
                    JSONArray choices = new JSONObject(post(server, "/api/v1/user/poll/get", new JSONObject().put("poll_id", pollId))
                            .getString("data")).getJSONArray("choices");
                    return choices.getJSONObject(1).getInt("votes") == 1 && choices.getJSONObject(0).getInt("votes") == 0;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertTrue(OneToOneChatTest.next(peer, "poll_message").getStanzaId() != null);

            post(server, "/api/v1/user/poll/update", new JSONObject().put("username", peer.username).put("poll_id", pollId)
                    .put("data", new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("name", "Tea")
                            .put("voters", new JSONArray().put(peer.username)))).toString()));
            peer.send(GroupChatTest.publish(peer, chatView.getChatModel().getId(), pollMessage.getMid(),
                    new JSONObject(pollMessage.getMsgBody()).put("message", "poll_update")));
            AppHarness.waitFor("the member's vote shown in the open poll", () -> {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                View tea = ChatListActionsTest.text(pollView.optionsView, "Tea");
                while (tea != null && !(tea instanceof PollResultCell)) tea = (View) tea.getParent();
                return tea != null && ChatListActionsTest.text(tea, "1") != null && ChatListActionsTest.text(tea, "1").isShown();
            });
        }
    }

    @Test
    public void closingThePollListStopsItsCellsTicking() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971504000017");
        try (TestPeer peer = TestPeer.register(server, "971504000018").connect()) {
            ChatView chatView = GroupChatTest.createGroupWith(activity, peer, "Book club");
            chatView.onAttachmentPress(6, null);
            View root = activity.getWindow().getDecorView();
            AppHarness.waitFor("poll form", () -> OneToOneChatTest.find(root, PollCreateView.class) != null);
            PollCreateView form = OneToOneChatTest.find(root, PollCreateView.class);
            form.questionInput.setText("Next book?");
            JSONArray options = form.optionsList.getChosenOptions();
            options.getJSONObject(0).put("name", "Dune");
            options.getJSONObject(1).put("name", "Emma");
            form.submitPoll();
            AppHarness.waitFor("the poll in the chat", () -> chatView.messages.stream().anyMatch(m -> m.getOriginalDbMessage() != null
                    && "poll_message".equals(m.getOriginalDbMessage().getMsgType())));

            app.events2.NotificationHub.dispatch("VIEW_PROFILE_INFO", new JSONObject().put("chatId", chatView.getChatModel().getId()));
            AppHarness.waitFor("group info", () -> OneToOneChatTest.find(root, ChatProfileView.class) != null);
            ((View) AppHarness.field(ChatProfileView.class, OneToOneChatTest.find(root, ChatProfileView.class), "pollsRow")).performClick();
            AppHarness.waitFor("the poll in the list", () -> OneToOneChatTest.find(root, PollsView2.PollCell.class) != null);
            activity.onBackPressed();
            AppHarness.waitFor("the poll list closed and its cells no longer ticking", () -> {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
                return OneToOneChatTest.find(root, PollsView.class) == null
                        && !app.util.ForegroundTicker.getInstance().hasTickableOfType(PollsView2.PollCell.class);
            });
        }
    }
}
