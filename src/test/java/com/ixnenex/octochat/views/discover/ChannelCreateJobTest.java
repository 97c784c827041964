package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.texts;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.config.ThemeHelper;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.views.channels.CreateChannelView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.chat.ChatListView;
import com.ixnenex.octochat.views.contacts.ContactPickerView;
import com.ixnenex.octochat.views.common.TitledCellView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import server.BackendServer;
import server.DiscoverChannelsRoutes;

/** My own channel: created from the new-chat picker (/channels/createChannel on the signalling host). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelCreateJobTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aChannelIsCreatedFromTheNewChatPicker() throws Exception {
        ChatBaseView home = DiscoverSteps.start("971507100101");
        DiscoverSteps.findType(home, ChatListView.class).openNewChat();
        AppHarness.waitFor("picker", () -> top() instanceof ContactPickerView);
        ContactPickerView picker = (ContactPickerView) top();
        android.view.View row = DiscoverSteps.find(picker, ThemeHelper.getString("create_new_channel"));
        while (!(row instanceof TitledCellView)) row = (android.view.View) row.getParent();
        DiscoverSteps.tap(row);
        AppHarness.waitFor("create screen", () -> top() instanceof CreateChannelView);
        CreateChannelView create = (CreateChannelView) top();
        List<android.widget.EditText> fields = editTexts(create, new java.util.ArrayList<>());
        fields.get(0).setText("Harbour Walks");
        fields.get(1).setText("Walks along the old harbour");
        fields.get(2).setText("Welcome aboard");
        create.onNavBarClick(1, null);
        String me = Core.INSTANCE.getUsername();
        DiscoverChannelsRoutes channels = DiscoverChannelsRoutes.of(server);
        AppHarness.waitFor("channel created", () -> channels.namesOwnedBy(me).contains("Harbour Walks"));
        AppHarness.waitFor("my new channel opened", () -> top() instanceof com.ixnenex.octochat.views.chat.channels.ChannelChatView
                && shows(top().getRootView(), "Harbour Walks"));
        assertEquals(List.of("Harbour Walks"), channels.namesOwnedBy(me));
        BotChatJobTest.send(top(), "First walk at dawn");
        String id = (String) AppHarness.field(com.ixnenex.octochat.views.chat.ChatView.class, top(), "chatId");
        AppHarness.waitFor("the owner's post at the server", () -> channels.postsOf(id).size() == 1);
        assertEquals("First walk at dawn", ChannelsJobTest.postText(channels.postsOf(id).get(0)));
        AppHarness.waitFor("the post shown", () -> shows(top(), "First walk at dawn"));
        org.json.JSONArray listed = DiscoverSteps.post("/channels/getChannels", new org.json.JSONObject()).getJSONObject("data").getJSONArray("list");
        assertFalse("a private channel is not listed in discover", listed.toString().contains("Harbour Walks"));

        com.ixnenex.octochat.activites.ChatActionController.getInstance().getNavigation().popToRoot(false);
        AppHarness.waitFor("in my chats", () -> top() == home && shows(DiscoverSteps.findType(home, ChatListView.class), "Harbour Walks"));
    }

    private static List<android.widget.EditText> editTexts(android.view.View view, List<android.widget.EditText> found) {
        if (view instanceof android.widget.EditText && view.isShown()) found.add((android.widget.EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) editTexts(((android.view.ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
