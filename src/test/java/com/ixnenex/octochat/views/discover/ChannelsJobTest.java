package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.findType;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.openDiscover;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.texts;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;


import app.config.ThemeHelper;
import app.ui.sheets.ChatMuteSheet;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.channels.ActionLinkFieldEditView;
import com.ixnenex.octochat.views.channels.ActionLinkPreviewView;
import com.ixnenex.octochat.views.channels.ActionLinkSettingsView;
import com.ixnenex.octochat.views.channels.ChannelDetailView;
import com.ixnenex.octochat.views.channels.ChannelEditor;
import com.ixnenex.octochat.views.channels.ChannelInfoEditView;
import com.ixnenex.octochat.views.channels.WelcomeMessageSettingsView;
import com.ixnenex.octochat.views.chat.ChatListActionsTest;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;

import app.error.SecurityUtils;
import app.extensions.ChatContentElement;

import com.ixnenex.ui.models.MessageDetail;
import com.ixnenex.utils.MediaBitmapUtils;
import com.ixnenex.utils.MessageFactory;


import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;
import server.DiscoverChannelsRoutes;
import server.StorageRoutes;

/** Channels: from the discover feed (join, leave, posts) and from a link (private join, share, owner edits, action links); /channels/* on the signalling host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelsJobTest {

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
    public void aChannelFromDiscoverIsJoinedAndLeft() throws Exception {
        DiscoverView discover = openDiscover("971507000101");
        AppHarness.waitFor("channels section", () -> shows(discover, "City News"));

        click(discover, "City News");
        AppHarness.waitFor("channel opened", () -> top() instanceof ChannelChatView);
        ChannelChatView chat = (ChannelChatView) top();
        ChannelDetailView info = openInfo(chat);
        AppHarness.waitFor("join button", () -> shows(info, ThemeHelper.getString("join_channel")));
        String me = Core.INSTANCE.getUsername();
        DiscoverChannelsRoutes channels = DiscoverChannelsRoutes.of(server);

        click(info, ThemeHelper.getString("join_channel"));
        AppHarness.waitFor("joined", () -> channels.roleOf("ch_city", me) == 0 && shows(info, ThemeHelper.getString("leave_channel")));
        AppHarness.screenshot(info.getRootView(), "channel_joined");
        ChatActionController.getInstance().getNavigation().popView(false);
        AppHarness.waitFor("the welcome message in the open feed", () -> top() == chat && shows(chat, "Welcome to City News"));

        ChannelDetailView joined = openInfo(chat);
        click(joined, ThemeHelper.getString("leave_channel"));
        String confirm = ThemeHelper.getString("leave").toUpperCase();
        AppHarness.waitFor("leave question", () -> shows(joined.getRootView(), confirm));
        click(joined.getRootView(), confirm);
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
        AppHarness.waitFor("the post counted as seen", () -> seenCount("ch_football", "post-football-1") == 1);

        chat.prepareForMessages();
        AppHarness.waitFor("the post shown again", () -> shows(chat, "Final score 2-1, a late winner"));
        AppHarness.idle(1000);
        assertEquals("a post already seen here is not counted again", 1, seenCount("ch_football", "post-football-1"));
    }

    /** A read post's acknowledgement that the server refuses is sent again with a later batch. */
    @Test
    public void aRefusedAcknowledgementIsSentAgain() throws Exception {
        postAsOwner("ch_football", "system", "post-football-2", "Half time, still level");
        BackendServer.Handler ack = DiscoverSteps.serverRoute("POST /channels/acknowledgeChannelMessageEx");
        java.util.concurrent.atomic.AtomicInteger refused = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger acknowledged = new java.util.concurrent.atomic.AtomicInteger();
        server.route("POST", "/channels/acknowledgeChannelMessageEx", request -> {
            if (String.valueOf(request.json.get("ackList")).contains("post-football-2")) {
                if (refused.getAndIncrement() == 0) return BackendServer.map("status", 1, "message", "try again later");
                acknowledged.incrementAndGet();
            }
            return ack.handle(request);
        });
        try {
            DiscoverView discover = openDiscover("971507000103");
            AppHarness.waitFor("channels section", () -> shows(discover, "Football Today"));
            click(discover, "Football Today");
            AppHarness.waitFor("channel opened", () -> top() instanceof ChannelChatView);
            AppHarness.waitFor("the owner's post", () -> shows(top(), "Half time, still level"));
            AppHarness.waitFor("the acknowledgement refused", () -> afterAckDelay(() -> refused.get() == 1));
            AppHarness.waitFor("the acknowledgement sent again", () -> afterAckDelay(() -> acknowledged.get() > 0));
        } finally {
            server.route("POST", "/channels/acknowledgeChannelMessageEx", ack);
        }
    }

    /** Moves the clock on, as the ack queue sends a batch every 2 s, then tells whether the condition holds. */
    private static boolean afterAckDelay(java.util.function.BooleanSupplier condition) {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(500));
        return condition.getAsBoolean();
    }

    /** The seen count the server gives with a channel's post. */
    private static int seenCount(String channelId, String messageId) {
        try {
            JSONArray posts = DiscoverSteps.post("/channels/getChannelMessages", new JSONObject().put("channelId", channelId)).getJSONArray("data");
            for (int i = 0; i < posts.length(); i++) {
                if (messageId.equals(posts.getJSONObject(i).getString("messageId"))) return posts.getJSONObject(i).getInt("seen_counter");
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static ChannelChatView openByLink(String link) {
        String url = ServiceManager.getInstance().syncManager.getChannelShareUrl(link);
        new android.app.Instrumentation().callActivityOnNewIntent(DiscoverSteps.activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        AppHarness.waitFor("channel opened by its link", () -> top() instanceof ChannelChatView);
        return (ChannelChatView) top();
    }

    private static ChannelDetailView openInfo(ChannelChatView chat) {
        chat.onNavBarClick(2, null);
        AppHarness.waitFor("menu", () -> shows(chat.getRootView(), ThemeHelper.getString("view_channel_info")));
        click(chat.getRootView(), ThemeHelper.getString("view_channel_info"));
        AppHarness.waitFor("channel info", () -> top() instanceof ChannelDetailView);
        return (ChannelDetailView) top();
    }

    @Test
    public void aPrivateChannelIsJoinedThroughItsLinkSharedAndMuted() throws Exception {
        postAsOwner("ch_club", "system", "post-club-1", "Chapter one tonight");
        DiscoverSteps.start("97152400101");
        ChannelDetailView info = openInfo(openByLink("bookclub-invite"));
        AppHarness.waitFor("join button", () -> shows(info, ThemeHelper.getString("join_channel")));
        String me = Core.INSTANCE.getUsername();
        click(info, ThemeHelper.getString("join_channel"));
        AppHarness.waitFor("joined", () -> DiscoverChannelsRoutes.of(server).roleOf("ch_club", me) == 0);

        String url = ServiceManager.getInstance().syncManager.getChannelShareUrl("bookclub-invite");
        click(info, url);
        Intent chooser = Shadows.shadowOf(DiscoverSteps.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Follow this channel on GoChat:") && text.endsWith(url)
                && !text.contains("share_channel_message") && !text.contains("$"));

        AppHarness.waitFor("in my chats", () -> ChatManager.getInstance().getChat("ch_club") != null);
        ChatActionController.getInstance().getNavigation().popToRoot(false);
        ChatActionController.getInstance().openChat(ChatManager.getInstance().getChat("ch_club"));
        AppHarness.waitFor("channel from my chats", () -> top() instanceof ChannelChatView);
        ChannelChatView feed = (ChannelChatView) top();
        AppHarness.waitFor("the owner's post", () -> shows(feed, "Chapter one tonight"));
        assertEquals(0, DiscoverSteps.post("/channels/deleteMessage", new JSONObject().put("channelId", "ch_club")
                .put("username", "system").put("messageId", new JSONArray().put("post-club-1"))).getInt("status"));
        App.instance.reconnect();
        AppHarness.waitFor("the deleted post gone from the feed", () -> !shows(feed, "Chapter one tonight"));
        ChannelDetailView member = openInfo(feed);
        click(member, "Mute");
        AppHarness.waitFor("mute sheet", () -> findType(member.getRootView(), ChatMuteSheet.class) != null);
        click(findType(member.getRootView(), ChatMuteSheet.class), ThemeHelper.getString("mute"));
        AppHarness.waitFor("muted", () -> DiscoverChannelsRoutes.of(server).mutedFor("ch_club", me));
    }

    @Test
    @Config(shadows = com.ixnenex.octochat.media.DeviceContentResolver.class)
    public void theOwnerEditsTheDescriptionWelcomeMessageAndPicture() throws Exception {
        DiscoverSteps.start("97152400102");
        String link = "walks" + Core.INSTANCE.getUsername();
        String id = createOwnChannel(link);
        ChannelDetailView info = openInfo(openByLink(link));
        info.onNavBarClick(2, null);
        AppHarness.waitFor("options", () -> shows(info.getRootView(), ThemeHelper.getString("edit_channel_info")));
        click(info.getRootView(), ThemeHelper.getString("edit_channel_info"));
        AppHarness.waitFor("edit screen", () -> top() instanceof ChannelInfoEditView);
        ChannelInfoEditView edit = (ChannelInfoEditView) top();
        DiscoverChannelsRoutes channels = DiscoverChannelsRoutes.of(server);

        click(edit, "Walks");
        AppHarness.waitFor("description editor", () -> top() instanceof ChannelEditor);
        DiscoverSteps.findType(top(), EditText.class).setText("Evening walks by the sea");
        top().onNavBarClick(1, null);
        AppHarness.waitFor("description saved", () -> channels.textsOf(id).get(0).equals("Evening walks by the sea"));

        AppHarness.waitFor("edit screen again", () -> top() == edit);
        click(edit, ThemeHelper.getString("welcome_message").toUpperCase());
        AppHarness.waitFor("welcome settings", () -> top() instanceof WelcomeMessageSettingsView);
        WelcomeMessageSettingsView settings = (WelcomeMessageSettingsView) top();
        DiscoverSteps.findType(settings, EditText.class).performClick();
        AppHarness.waitFor("welcome editor", () -> top() instanceof ChannelEditor);
        DiscoverSteps.findType(top(), EditText.class).setText("Welcome to the walks");
        top().onNavBarClick(1, null);
        AppHarness.waitFor("back to welcome settings", () -> top() == settings);
        settings.onNavBarClick(0, null);
        AppHarness.waitFor("welcome message saved", () -> channels.textsOf(id).get(1).contains("Welcome to the walks"));

        AppHarness.waitFor("edit screen for the picture", () -> top() == edit);
        com.ixnenex.octochat.media.ChatImageJobTest.galleryImage(9402);
        DiscoverSteps.tap((android.view.View) AppHarness.field(com.ixnenex.octochat.views.signup.ProfileSetupView.class, edit, "editButton"));
        android.view.View sheet = com.ixnenex.octochat.core.popup.PopupOverlay.getInstance().getLastPopup();
        DiscoverSteps.tapInWindow(DiscoverSteps.find(sheet, ThemeHelper.getString("gallery")));
        AppHarness.waitFor("the photos", () -> top() instanceof com.ixnenex.octochat.views.common.PhotosGalleryView);
        com.ixnenex.octochat.media.ChatImageJobTest.tapFirst(DiscoverSteps.findType(top(), androidx.recyclerview.widget.RecyclerView.class), "PhotoCell");
        AppHarness.waitFor("the cropper", () -> top() instanceof com.ixnenex.octochat.views.settings.ImageCropView);
        top().onNavBarClick(1, null);
        AppHarness.waitFor("the picture kept", () -> !channels.textsOf(id).get(2).isEmpty());
        String picture = channels.textsOf(id).get(2);
        assertTrue(picture, StorageRoutes.files.containsKey(picture.substring(picture.lastIndexOf('/') + 1)));
        assertEquals(picture, DiscoverSteps.post("/channels/getChannelDetails", new JSONObject().put("channelId", id)).getJSONObject("data").getString("picture"));
        ChatActionController.getInstance().getNavigation().popToRoot(false);
        AppHarness.idle(500);
        android.widget.ImageView shown = (android.widget.ImageView) AppHarness.field(com.ixnenex.octochat.views.profile.ChatProfileView.class, openInfo(openByLink(link)), "profileImage");
        AppHarness.waitFor("the new picture in the channel's info", () -> shown.isShown() && shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && android.graphics.Color.red(((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5)) > 180);
    }

    @Test
    public void aChannelWithoutAWelcomeMessageOffersTheDefaultWelcomeWithItsName() throws Exception {
        DiscoverSteps.start("97152400103");
        String link = "walks" + Core.INSTANCE.getUsername();
        createOwnChannel(link);
        ChannelDetailView info = openInfo(openByLink(link));
        info.onNavBarClick(2, null);
        AppHarness.waitFor("options", () -> shows(info.getRootView(), ThemeHelper.getString("edit_channel_info")));
        click(info.getRootView(), ThemeHelper.getString("edit_channel_info"));
        AppHarness.waitFor("edit screen", () -> top() instanceof ChannelInfoEditView);
        click(top(), ThemeHelper.getString("welcome_message").toUpperCase());
        AppHarness.waitFor("welcome settings", () -> top() instanceof WelcomeMessageSettingsView);
        WelcomeMessageSettingsView settings = (WelcomeMessageSettingsView) top();

        assertEquals("Welcome to Harbour Walks Official", findType(settings, EditText.class).getText().toString());
        assertTrue(texts(findType(settings, app.chat2.WelcomeCell.class)).toString(),
                shows(findType(settings, app.chat2.WelcomeCell.class), "Welcome to Harbour Walks Official"));
    }

    /** A private channel "Harbour Walks" the signed-up user owns, created as the create screen does; returns its id. */
    private static String createOwnChannel(String link) throws Exception {
        return DiscoverSteps.post("/channels/createChannel", new JSONObject().put("username", Core.INSTANCE.getUsername()).put("name", "Harbour Walks")
                .put("description", "Walks").put("link", link).put("visibility", "private")).getJSONObject("data").getJSONObject("channel").getString("channelId");
    }

    @Test
    public void theOwnerPostsAnActionLink() throws Exception {
        DiscoverSteps.start("971533000201");
        String link = "walks" + Core.INSTANCE.getUsername();
        String id = createOwnChannel(link);
        App.instance.reconnect();
        AppHarness.waitFor("in my chats", () -> ChatManager.getInstance().getChat(id) != null);
        ChatActionController.getInstance().openChat(ChatManager.getInstance().getChat(id));
        AppHarness.waitFor("my channel", () -> top() instanceof ChannelChatView);
        ChannelChatView chat = (ChannelChatView) top();
        chat.onAttachmentPress(8, null);
        AppHarness.waitFor("action link form", () -> top() instanceof ActionLinkSettingsView);
        ActionLinkSettingsView form = (ActionLinkSettingsView) top();
        String[][] fields = {{"enter_link_here", "https://harbour.example/tickets"}, {"enter_text_here", "Book a walk"}, {"enter_text_here", "Guided walks every evening"}};
        for (String[] field : fields) {
            EditText input = hinted(form, ThemeHelper.getString(field[0]));
            input.performClick();
            AppHarness.waitFor("field editor", () -> top() instanceof ActionLinkFieldEditView);
            EditText editor = DiscoverSteps.findType(top(), EditText.class);
            editor.setText(field[1]);
            editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
            AppHarness.waitFor("form again", () -> top() == form);
        }
        click(form, ThemeHelper.getString("preview_action_link"));
        AppHarness.waitFor("preview", () -> top() instanceof ActionLinkPreviewView);
        DiscoverSteps.press(top(), ThemeHelper.getString("send_broadcast"));
        AppHarness.waitFor("posted", () -> DiscoverChannelsRoutes.of(server).postsOf(id).size() == 1);
        assertTrue(DiscoverChannelsRoutes.of(server).postsOf(id).get(0).contains("action_link_message"));
        AppHarness.waitFor("back in the channel", () -> top() == chat);
    }

    /** Signs in, creates the user's own channel and opens it from the chat list; returns the channel's id. */
    private static String openOwnChannel(String msisdn) throws Exception {
        DiscoverSteps.start(msisdn);
        String id = createOwnChannel("walks" + Core.INSTANCE.getUsername());
        App.instance.reconnect();
        AppHarness.waitFor("in my chats", () -> shows(ChatListActionsTest.list(), "Harbour Walks"));
        click(ChatListActionsTest.list(), "Harbour Walks");
        AppHarness.waitFor("my channel", () -> top() instanceof ChannelChatView);
        return id;
    }

    @Test
    public void theOwnersTextPostReachesTheChannelAndItsDeleteLeavesIt() throws Exception {
        String id = openOwnChannel("971533000202");
        ChannelChatView chat = (ChannelChatView) top();
        BotChatJobTest.send(chat, "Low tide walk at six");
        DiscoverChannelsRoutes channels = DiscoverChannelsRoutes.of(server);
        AppHarness.waitFor("posted", () -> channels.postsOf(id).size() == 1);
        assertEquals("Low tide walk at six", postText(channels.postsOf(id).get(0)));
        assertTrue(shows(chat, "Low tide walk at six"));
        assertTrue(ChatManager.getInstance().getChat(id) instanceof com.ixnenex.core.sample.model.ChannelChat);

        com.ixnenex.octochat.model.Message post = chat.messages.stream().filter(m -> "Low tide walk at six".equals(m.getText())).findFirst().get();
        chat.messagesAdapter.setSelectedMessages(java.util.Collections.singletonList(post));
        chat.onSelectionChanged(1);
        chat.showDeleteMessagesPopup();
        AppHarness.idle(300);
        DiscoverSteps.findType(DiscoverSteps.activity.getWindow().getDecorView(), com.ixnenex.octochat.views.common.MessageOptionsView.class).listener.onOptionSelected("delete", null);
        AppHarness.waitFor("deleted at the server", () -> seenCount(id, post.getId()) == -1);
        AppHarness.waitFor("gone from the owner's feed", () -> !shows(chat, "Low tide walk at six"));
    }

    @Test
    public void theOwnersPostReadBackIsTheirOwn() throws Exception {
        String id = openOwnChannel("971533000203");
        ChannelChatView chat = (ChannelChatView) top();
        BotChatJobTest.send(chat, "High tide at noon");
        AppHarness.waitFor("posted", () -> DiscoverChannelsRoutes.of(server).postsOf(id).size() == 1);

        chat.prepareForMessages();
        // MessageFactory marks what the feed reads back from the server as a carbon copy.
        AppHarness.waitFor("the post read back from the server", () -> chat.messages.stream().anyMatch(m -> "High tide at noon".equals(m.getText())
                && Boolean.TRUE.equals(m.getOriginalDbMessage().getIsCarbon())));
        com.ixnenex.model.Message post = chat.messages.stream().filter(m -> "High tide at noon".equals(m.getText())).findFirst().get().getOriginalDbMessage();
        assertTrue("the owner's own post, read back, is theirs", post.getIsSender());
    }

    /** The text of a posted stanza, read as a follower's app reads it. */
    static String postText(String stanza) throws Exception {
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("id='([^']+)'").matcher(stanza);
        java.util.regex.Matcher body = java.util.regex.Pattern.compile("<body>([^<]+)</body>").matcher(stanza);
        assertTrue(id.find() && body.find());
        String json = MediaBitmapUtils.urlDecode(SecurityUtils.decryptWithDefaultIv(body.group(1), id.group(1)));
        return new JSONObject(json).getString("message");
    }

    /** The first shown, still empty field whose hint is this text. */
    private static EditText hinted(android.view.View view, String hint) {
        if (view instanceof EditText && view.isShown() && ((EditText) view).getText().length() == 0
                && hint.contentEquals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = hinted(((android.view.ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }
}
