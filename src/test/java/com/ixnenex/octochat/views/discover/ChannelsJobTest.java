package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.openDiscover;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;

import app.config.ThemeHelper;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.views.channels.ChannelDetailView;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;

import app.error.SecurityUtils;
import app.extensions.ChatContentElement;

import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MessageFactory;


import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;
import server.DiscoverChannelsRoutes;

/** Channels from the discover feed: open one, join it from its info, leave it again (/channels/* on the signalling host). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelsJobTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @Test
    public void aChannelFromDiscoverIsJoinedAndLeft() throws Exception {
        DiscoverView discover = openDiscover("971507000101");
        AppHarness.waitFor("channels section", () -> shows(discover, "City News"));

        click(discover, "City News");
        AppHarness.waitFor("channel opened", () -> top() instanceof ChannelChatView);
        ChannelChatView chat = (ChannelChatView) top();
        chat.onNavBarClick(2, null);
        AppHarness.waitFor("menu", () -> shows(chat.getRootView(), ThemeHelper.getString("view_channel_info")));
        click(chat.getRootView(), ThemeHelper.getString("view_channel_info"));
        AppHarness.waitFor("channel info", () -> top() instanceof ChannelDetailView);
        ChannelDetailView info = (ChannelDetailView) top();
        AppHarness.waitFor("join button", () -> shows(info, ThemeHelper.getString("join_channel")));
        String me = Core.INSTANCE.getUsername();
        DiscoverChannelsRoutes channels = DiscoverChannelsRoutes.of(server);

        click(info, ThemeHelper.getString("join_channel"));
        AppHarness.waitFor("joined", () -> channels.roleOf("ch_city", me) == 0 && shows(info, ThemeHelper.getString("leave_channel")));
        AppHarness.screenshot(info.getRootView(), "channel_joined");

        click(info, ThemeHelper.getString("leave_channel"));
        String confirm = ThemeHelper.getString("leave").toUpperCase();
        AppHarness.waitFor("leave question", () -> shows(info.getRootView(), confirm));
        click(info.getRootView(), confirm);
        AppHarness.waitFor("left", () -> channels.roleOf("ch_city", me) == -1);
        assertEquals(-1, channels.roleOf("ch_city", me));
    }

    /** The channel's owner posts from their own app: an encrypted chat stanza, as ChannelMessageSender builds it. */
    private static void postAsOwner(String channelId, String owner, String id, String text) throws Exception {
        MessageDetail detail = new MessageDetail();
        detail.setMessage(text);
        detail.setMessageType("text");
        String body = MediaBitmapUtils.urlEncode(MessageFactory.createGson().toJson(detail)).replace("+", "%20");
        org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message();
        stanza.setTo(JidCreate.from(channelId));
        stanza.setFrom(JidCreate.from(owner));
        stanza.setBody(SecurityUtils.encryptWithDefaultIv(body, id));
        stanza.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        stanza.setStanzaId(id);
        stanza.addExtension(new ChatContentElement("text", "", ""));
        String xml = stanza.toXML(null).toString().replace("type='chat'", "type='channel'");
        JSONObject post = new JSONObject().put("channelId", channelId).put("message", new JSONObject().put("data", xml));
        assertEquals(0, DiscoverSteps.post("/channels/sendMessage", post).getInt("status"));
    }

    @Test
    public void aChannelsPostsShowInItsFeed() throws Exception {
        postAsOwner("ch_football", "system", "post-football-1", "Final score 2-1, a late winner");
        DiscoverView discover = openDiscover("971507000102");
        AppHarness.waitFor("channels section", () -> shows(discover, "Football Today"));

        click(discover, "Football Today");
        AppHarness.waitFor("channel opened", () -> top() instanceof ChannelChatView);
        ChannelChatView chat = (ChannelChatView) top();
        AppHarness.waitFor("the owner's post", () -> shows(chat, "Final score 2-1, a late winner"));
        AppHarness.screenshot(chat.getRootView(), "channel_feed");
    }
}
