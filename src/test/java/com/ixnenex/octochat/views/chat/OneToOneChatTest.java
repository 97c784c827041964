package com.ixnenex.octochat.views.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.AChat;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.core.components.ChatHeaderView;
import app.config.ThemeHelper;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.utils.ContactManager;
import app.events2.NotificationHub;

import app.call.RpcManager;
import app.contacts3.DatabaseHub;
import app.error.SecurityUtils;

import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.annotation.Config;

import server.BackendServer;
import server.StorageRoutes;
import server.TestPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OneToOneChatTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    /** A fresh process has no signalling socket; the user signed up by an earlier test in this JVM is still on it. */
    @Before
    public void noSessionLeftOver() {
        RpcManager.getInstance().closeConnection(false);
    }

    /** Robolectric's active network has no INTERNET capability; the app sends only when it has. */
    public static void online() {
        AppHarness.online();
    }

    /**
     * Starts MainActivity for a newly signed-up user and lets its delayed start-up work run. That work checks
     * Play Services, which fail while the build's resources lack google_play_services_version (lead's manifest
     * work); only that failure is let pass here.
     */
    public static MainActivity startLoggedIn(String msisdn) {
        AppHarness.signUp(msisdn);
        MainActivity activity = AppHarness.startMainActivity();
        online();
        try {
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            if (!e.getClass().getSimpleName().equals("GooglePlayServicesMissingManifestValueException")) throw e;
        }
        AppHarness.idle(500);
        return activity;
    }

    /** The first view of the type under root, depth first. */
    public static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types the text into the chat's input bar and sends it as its send button does. */
    public static void type(ChatView chatView, String text) {
        chatView.inputBar.messageInput.getInputField().setText(text);
        chatView.onSend(chatView.getInputText(), null);
    }

    /** A finger down and up on the view, as its touch listener sees a tap. */
    public static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        AppHarness.idle(100);
    }

    public static ChatView openChatWith(TestPeer peer) {
        AtomicReference<Object> chat = new AtomicReference<>();
        ChatManager.getInstance().getOrCreateChat(ContactManager.INSTANCE.getContactFromId(peer.jid), chat::set);
        AppHarness.waitFor("chat", () -> chat.get() != null);
        NotificationHub.dispatch("OPEN_CHAT_VIEW", chat.get());
        AppHarness.waitFor("chat view", () -> ChatActionController.getInstance().getChatView() != null);
        return ChatActionController.getInstance().getChatView();
    }

    /** The next stanza the peer gets that holds the given text (an element name), idling the app meanwhile. */
    public static Stanza next(TestPeer peer, String holding) throws Exception {
        AtomicReference<String> found = new AtomicReference<>();
        AppHarness.waitFor("a stanza with " + holding, () -> {
            for (org.json.JSONObject event; (event = peer.inbox.poll()) != null; ) {
                String xml = event.optString("xml");
                if (xml.contains(holding)) {
                    found.set(xml);
                    return true;
                }
            }
            return false;
        });
        return PacketParserUtils.parseStanza(found.get());
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void textSentFromChatViewReachesThePeer() throws Exception {
        BackendServer server = AppHarness.server();
        startLoggedIn("971504000001");
        try (TestPeer peer = TestPeer.register(server, "971504000002").connect()) {
            ChatView chatView = openChatWith(peer);
            type(chatView, "hello peer");
            Stanza got = next(peer, "<body");
            String body = SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId());
            assertTrue(body, URLDecoder.decode(body, "UTF-8").contains("\"message\":\"hello peer\""));
            assertEquals(Core.INSTANCE.getUsername() + "@" + server.domain(), got.getFrom().asBareJid().toString());
        }
    }

    /** A text message as the app sends it: the URL-encoded body JSON, encrypted with the message id. */
    static String textMessage(String id, String to, String text) throws Exception {
        String json = new org.json.JSONObject().put("message", text).put("message_type", "text").toString();
        String body = SecurityUtils.encryptWithDefaultIv(java.net.URLEncoder.encode(json, "UTF-8").replace("+", "%20"), id);
        return "<message xmlns='jabber:client' type='chat' id='" + id + "' to='" + to + "'><body>" + body
                + "</body><chatcontent xmlns='urn:xmpp:content' broadcast_id='' broadcast_msgid='' message_type='text'/></message>";
    }

    @Test
    public void aReplyShowsUnreadInTheListAndThenInTheChat() throws Exception {
        BackendServer server = AppHarness.server();
        startLoggedIn("971504000003");
        String me = Core.INSTANCE.getUsername() + "@" + server.domain();
        try (TestPeer peer = TestPeer.register(server, "971504000004").connect()) {
            peer.send(textMessage("r1", me, "hi from peer"));
            ChatListView list = ChatActionController.getInstance().getChatListView().chatListView;
            AppHarness.waitFor("the peer's chat in the list", () -> list.chatsAdapter.getChatAt(0) != null
                    && list.chatsAdapter.getChatAt(0).getId().startsWith(peer.username));
            AChat chat = list.chatsAdapter.getChatAt(0);
            assertEquals(1, chat.getUnreadCount());

            NotificationHub.dispatch("OPEN_CHAT_VIEW", chat);
            AppHarness.waitFor("chat view", () -> ChatActionController.getInstance().getChatView() != null);
            ChatView chatView = ChatActionController.getInstance().getChatView();
            AppHarness.waitFor("the reply in the chat", () -> chatView.messages.stream()
                    .anyMatch(m -> "hi from peer".equals(m.getText())));
        }
    }

    private static String receipt(String kind, String id, String to) {
        return "<message xmlns='jabber:client' type='chat' id='" + id + "' to='" + to + "'><" + kind
                + " xmlns='urn:xmpp:receipts' id='" + id + "'/></message>";
    }

    /** Delivered then read receipts move the sent message forward, a late delivered receipt does not move it back, and its info shows when it was read. */
    @Test
    public void receiptsOnlyMoveAMessageForward() throws Exception {
        BackendServer server = AppHarness.server();
        startLoggedIn("971504000015");
        String me = Core.INSTANCE.getUsername() + "@" + server.domain();
        try (TestPeer peer = TestPeer.register(server, "971504000016").connect()) {
            ChatView chatView = openChatWith(peer);
            type(chatView, "read me");
            String id = next(peer, "<body").getStanzaId();

            peer.send(receipt("received", id, me));
            AppHarness.waitFor("delivered", () -> "D".equals(DatabaseHub.messageRepository.getMessageStatus(id)));
            peer.send(receipt("seen", id, me));
            AppHarness.waitFor("read", () -> "S".equals(DatabaseHub.messageRepository.getMessageStatus(id)));
            peer.send(receipt("received", id, me));
            AppHarness.idle(1500);
            assertEquals("S", DatabaseHub.messageRepository.getMessageStatus(id));

            com.ixnenex.octochat.model.Message sent = chatView.messages.stream().filter(m -> id.equals(m.getId())).findFirst().get();
            chatView.messagesAdapter.setSelectedMessages(java.util.List.of(sent));
            chatView.onSelectionChanged(1);
            AppHarness.idle(300);
            tap(ChatActionController.getInstance().getNavigation().navBar.messageActionBar.infoButton);
            android.view.View root = ChatActionController.getInstance().getActivity().getWindow().getDecorView();
            AppHarness.waitFor("the read time in the message's info", () -> ChatListActionsTest.text(root, ThemeHelper.getString("read_by")) != null
                    && header((android.view.View) ChatListActionsTest.text(root, ThemeHelper.getString("read_by")).getParent()).matches("(?s).*\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d.*"));
        }
    }

    /** The texts shown in the chat header, one line each. */
    private static String header(android.view.View view) {
        if (view instanceof android.widget.TextView) return ((android.widget.TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts.append(header(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The header shows when the offline peer was last seen (from the server's last activity), then that the peer is typing. */
    @Test
    public void headerShowsLastSeenThenTyping() throws Exception {
        BackendServer server = AppHarness.server();
        startLoggedIn("97152100010");
        String me = Core.INSTANCE.getUsername() + "@" + server.domain();
        try (TestPeer peer = TestPeer.register(server, "97152100011")) {
            server.store.user(peer.username).lastSeen = System.currentTimeMillis() - 5_000L;
            ChatHeaderView head = openChatWith(peer).mNavigationView.navBar.chatProfileView;
            AppHarness.waitFor("last seen in the header", () -> header(head).contains(ThemeHelper.getString("today_at")));

            peer.connect().send("<message xmlns='jabber:client' type='chat' to='" + me
                    + "'><composing xmlns='http://jabber.org/protocol/chatstates'/></message>");
            AppHarness.waitFor("typing in the header", () -> header(head).contains(ThemeHelper.getString("typing") + "\n"));
        }
    }

    /** Glide is a JVM-wide singleton holding the Application it first met; each test's app gets its own. */
    @Before
    public void freshGlide() {
        com.bumptech.glide.Glide.tearDown();
    }

    /** A GIF picked from the chat's sticker panel (the GIF service's trending list, its thumbnail loaded) reaches the peer as an image message whose GIF loads. */
    @Test
    public void gifFromTheStickerPanelReachesThePeer() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = startLoggedIn("97152100012");
        try (TestPeer peer = TestPeer.register(server, "97152100013").connect()) {
            ChatView chatView = openChatWith(peer);
            chatView.onAction(2, null);
            android.view.View root = activity.getWindow().getDecorView();
            AppHarness.waitFor("sticker panel", () -> find(root, StickerPanel.class) != null);
            StickerPanel panel = find(root, StickerPanel.class);
            AppHarness.waitFor("trending GIFs", panel::isGifsReady);
            panel.showGifs();
            androidx.recyclerview.widget.RecyclerView grid = find(find(panel, app.gifs.GifResultsView.class), androidx.recyclerview.widget.RecyclerView.class);
            grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            android.view.View first = grid.getChildAt(0);
            android.widget.ImageView thumbnail = find(first, android.widget.ImageView.class);
            AppHarness.waitFor("the GIF's thumbnail", () -> thumbnail.getDrawable() instanceof com.bumptech.glide.load.resource.gif.GifDrawable);
            float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
            long now = android.os.SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            grid.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
            AppHarness.waitFor("GIF preview", () -> find(root, com.ixnenex.octochat.views.common.ImageEditView.class) != null);
            tap(find(root, com.ixnenex.octochat.views.common.ImageEditView.class).sendButton);

            Stanza got = next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId()), "UTF-8");
            String url = new org.json.JSONObject(body).getJSONObject("media").getString("file_url");
            assertTrue(body, url.startsWith(server.baseUrl() + "/gifs/"));
            try (java.io.InputStream gif = new java.net.URL(url).openStream()) {
                assertEquals(120, javax.imageio.ImageIO.read(gif).getWidth());
            }
        }
    }

    /** The body JSON of the next message the peer gets. */
    public static org.json.JSONObject nextBody(TestPeer peer) throws Exception {
        Stanza got = next(peer, "<body");
        return new org.json.JSONObject(URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId()), "UTF-8"));
    }

    /** A contact card from the attachment menu's contact picker, then the device's position from the location picker, reach the peer. */
    @Test
    public void contactCardAndLocationReachThePeer() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = startLoggedIn("971532000001");
        try (TestPeer peer = TestPeer.register(server, "971532000002").connect()) {
            ChatView chatView = openChatWith(peer);
            chatView.onAttachmentPress(5, null);
            AppHarness.waitFor("contact picker", () -> ChatActionController.getInstance().getCurrentView() instanceof com.ixnenex.octochat.views.contacts.ContactsView);
            ((com.ixnenex.octochat.views.contacts.ContactsView) ChatActionController.getInstance().getCurrentView()).jsonSelectionListener
                    .onJsonArray(new org.json.JSONArray().put(new org.json.JSONObject().put("displayName", "Sam").put("mobileNumber", "+971532000099")));
            AppHarness.waitFor("share card", () -> ChatActionController.getInstance().getCurrentView() instanceof com.ixnenex.octochat.views.contacts.ShareContactsView);
            java.lang.reflect.Field send = com.ixnenex.octochat.views.contacts.ShareContactsView.class.getDeclaredField("sendButton");
            send.setAccessible(true);
            tap((android.view.View) send.get(ChatActionController.getInstance().getCurrentView()));
            org.json.JSONObject card = nextBody(peer);
            assertEquals(card.toString(), "contact", card.optString("message_type"));
            assertTrue(card.toString(), card.toString().contains("+971532000099"));

            shadowOf(App.instance).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            chatView.onAttachmentPress(2, null);
            AppHarness.waitFor("location picker", () -> ChatActionController.getInstance().getCurrentView() instanceof com.ixnenex.octochat.views.common.LocationPickerView);
            com.ixnenex.octochat.views.common.LocationPickerView picker = (com.ixnenex.octochat.views.common.LocationPickerView) ChatActionController.getInstance().getCurrentView();
            android.location.Location fix = new android.location.Location("gps");
            fix.setLatitude(25.2048);
            fix.setLongitude(55.2708);
            picker.onLocationChanged(fix);
            picker.onNavBarClick(15, null);
            org.json.JSONObject location = nextBody(peer);
            assertEquals(location.toString(), "location", location.optString("message_type"));
            assertTrue(location.toString(), location.toString().contains("25.2048") && location.toString().contains("55.2708"));
        }
    }

    /** The device's document provider as the pickers hand its files over: name, size and type of each, and its bytes. */
    public static class Documents extends android.content.ContentProvider {
        static final java.util.Map<String, byte[]> files = new java.util.HashMap<>();

        public static android.net.Uri put(String name, byte[] bytes) {
            files.put(name, bytes);
            org.robolectric.Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
            android.net.Uri uri = android.net.Uri.parse("content://com.android.externalstorage.documents/document/" + name);
            shadowOf(App.instance.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(bytes));
            return uri;
        }

        @Override public boolean onCreate() { return true; }

        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            byte[] bytes = files.get(uri.getLastPathSegment());
            if (bytes != null) cursor.addRow(new Object[]{uri.getLastPathSegment(), bytes.length});
            return cursor;
        }

        @Override public String getType(android.net.Uri uri) {
            return java.net.URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        }

        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Picks the file from the system picker the attachment menu item opens. */
    public static void pickFrom(MainActivity activity, ChatView chatView, int item, android.net.Uri file) {
        chatView.onAttachmentPress(item, null);
        AppHarness.idle(300);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(file));
    }

    /** A document and a song picked from the attachment menu are uploaded and reach the peer; the document the peer sends back shows in the chat. */
    @Test
    public void documentAndAudioFromThePickersReachThePeer() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = startLoggedIn("971532000005");
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] notes = "minutes of the meeting".getBytes("UTF-8"), song = new byte[2048];
        new java.util.Random(5).nextBytes(song);
        try (TestPeer peer = TestPeer.register(server, "971532000006").connect()) {
            ChatView chatView = openChatWith(peer);
            pickFrom(activity, chatView, 4, Documents.put("notes.txt", notes));
            org.json.JSONObject document = nextBody(peer);
            assertEquals(document.toString(), "file", document.optString("message_type"));
            org.junit.Assert.assertArrayEquals(notes, StorageRoutes.files.get(document.getJSONObject("media").getString("file_url")));

            pickFrom(activity, chatView, 3, Documents.put("song.mp3", song));
            org.json.JSONObject audio = nextBody(peer);
            assertEquals(audio.toString(), "audio", audio.optString("message_type"));
            org.junit.Assert.assertArrayEquals(song, StorageRoutes.files.get(audio.getJSONObject("media").getString("file_url")));

            String me = Core.INSTANCE.getUsername() + "@" + server.domain();
            String json = java.net.URLEncoder.encode(document.toString(), "UTF-8").replace("+", "%20");
            peer.send("<message xmlns='jabber:client' type='chat' id='d1' to='" + me + "'><body>" + SecurityUtils.encryptWithDefaultIv(json, "d1")
                    + "</body><chatcontent xmlns='urn:xmpp:content' broadcast_id='' broadcast_msgid='' message_type='file'/></message>");
            AppHarness.waitFor("the peer's document in the chat", () -> chatView.messages.stream()
                    .anyMatch(m -> m.getOriginalDbMessage() != null && "d1".equals(m.getOriginalDbMessage().getMid()) && "file".equals(m.getOriginalDbMessage().getMsgType())));
        }
    }

    /**
     * A tap on the mic in the input bar → the recording
     * panel, kept two seconds → its send button: the recorder's file, saved to MediaStore, reaches the peer as an audio message.
     */
    @Test
    @Config(shadows = com.ixnenex.octochat.media.DeviceRecorder.class)
    public void voiceNoteRecordedFromTheInputBarReachesThePeer() throws Exception {
        BackendServer server = AppHarness.server();
        startLoggedIn("971537000003");
        com.ixnenex.octochat.media.ChatImageJobTest.galleryImage(9073);
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] voice = new byte[3000];
        new java.util.Random(37).nextBytes(voice);
        com.ixnenex.octochat.media.DeviceRecorder.recording = voice;
        try (TestPeer peer = TestPeer.register(server, "971537000004").connect()) {
            ChatView chatView = openChatWith(peer);
            Class<?> bar = com.ixnenex.octochat.core.components.ChatInputBar.class;
            com.ixnenex.octochat.core.components.IconButton mic = (com.ixnenex.octochat.core.components.IconButton) com.ixnenex.octochat.media.ProfilePhotoJobTest.field(chatView.inputBar, bar, "micButton");
            tap(mic);
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            Object panel = com.ixnenex.octochat.media.ProfilePhotoJobTest.field(chatView.inputBar, bar, "voiceRecordPanel");
            Class<?> panelType = com.ixnenex.octochat.core.components.ChatInputBar.VoiceRecordPanel.class;
            AppHarness.waitFor("two seconds recorded", () -> {
                try {
                    return (int) com.ixnenex.octochat.media.ProfilePhotoJobTest.field(panel, panelType, "elapsedSeconds") >= 2;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            tap((android.view.View) com.ixnenex.octochat.media.ProfilePhotoJobTest.field(panel, panelType, "sendButton"));

            org.json.JSONObject audio = nextBody(peer);
            assertEquals(audio.toString(), "audio", audio.optString("message_type"));
            org.junit.Assert.assertArrayEquals(voice, StorageRoutes.files.get(audio.getJSONObject("media").getString("file_url")));
        }
    }

    /** A tap on the list's cell at the position, as RecyclerTouchListener sees it. */
    public static void tapAt(androidx.recyclerview.widget.RecyclerView list, int position) {
        AppHarness.waitFor("cell " + position, () -> {
            list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > position;
        });
        android.view.View cell = list.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    /** An installed pack shows in the sticker tab's tray; a sticker tapped from it reaches the peer. */
    @Test
    public void stickerFromAnInstalledPackReachesThePeer() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = startLoggedIn("971532000007");
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);
        com.ixnenex.octochat.backend.managers.StickerPackManager packs = com.ixnenex.octochat.backend.managers.ServiceManager.getInstance().userManager;
        AtomicReference<org.json.JSONObject> list = new AtomicReference<>();
        packs.fetchPackList(list::set);
        AppHarness.waitFor("the shop's packs", () -> list.get() != null);
        packs.downloadPackWithPermission(packs.findPackById("cats"), null);
        AppHarness.waitFor("pack installed", () -> "downloaded".equals(packs.getDownloadState("cats")));
        try (TestPeer peer = TestPeer.register(server, "971532000008").connect()) {
            ChatView chatView = openChatWith(peer);
            chatView.onAction(2, null);
            android.view.View root = activity.getWindow().getDecorView();
            AppHarness.waitFor("sticker panel", () -> find(root, StickerPanel.class) != null);
            com.ixnenex.octochat.views.chat.components.StickersPanel stickers = find(find(root, StickerPanel.class), com.ixnenex.octochat.views.chat.components.StickersPanel.class);
            tapAt(find(find(stickers, com.ixnenex.octochat.views.chat.components.StickerTrayView.class), androidx.recyclerview.widget.RecyclerView.class), 2);
            AppHarness.waitFor("the pack's stickers", stickers::hasStickers);
            tapAt(find(stickers, androidx.recyclerview.widget.RecyclerView.class), 0);

            org.json.JSONObject sticker = nextBody(peer);
            assertEquals(sticker.toString(), "sticker", sticker.optString("message_type"));
            assertEquals(sticker.toString(), "cats", sticker.getJSONObject("media").optString("package_id"));
        }
    }

    /** A link typed into the chat shows its page's title in the preview over the input bar; the sent message carries the preview to the peer. */
    @Test
    public void linkPreviewShowsAndReachesThePeer() throws Exception {
        BackendServer server = AppHarness.server();
        startLoggedIn("971535000001");
        javax.net.ssl.SSLSocketFactory systemTls = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory();
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.linkPages.clientContext().getSocketFactory());
        try (TestPeer peer = TestPeer.register(server, "971535000002").connect()) {
            ChatView chatView = openChatWith(peer);
            String link = server.linkPages.baseUrl() + "/news/desert-rain";
            chatView.inputBar.messageInput.getInputField().setText(link);
            AppHarness.waitFor("link preview", chatView.attachmentPanel::isPreviewShown);
            assertEquals("Desert Rain", find(chatView.attachmentPanel, android.widget.TextView.class).getText().toString());
            chatView.onSend(chatView.getInputText(), null);

            org.json.JSONObject body = nextBody(peer);
            assertEquals(body.toString(), link, body.optString("message"));
            assertEquals(body.toString(), "Desert Rain", body.optString("link_title"));
            assertEquals(body.toString(), "Filed under news", body.optString("link_description"));
        } finally {
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
        }
    }

    /**
     * Sixty documents from a peer, their files gone from the storage: the newest one's download is tapped and, while it
     * runs, the list is scrolled up so that its cell shows another document. Once the download has failed and the list
     * is scrolled back, the newest document offers its download again.
     */
    @Test
    public void aDocumentWhoseDownloadFailedWhileItsCellShowedAnotherOffersItsDownloadAgain() throws Exception {
        BackendServer server = AppHarness.server();
        startLoggedIn("971547000001");
        shadowOf(App.instance).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        try (TestPeer peer = TestPeer.register(server, "971547000002").connect()) {
            ChatView chatView = openChatWith(peer);
            String me = Core.INSTANCE.getUsername() + "@" + server.domain();
            for (int i = 0; i < 60; i++) {
                String json = java.net.URLEncoder.encode(new org.json.JSONObject().put("message_type", "file").put("media", new org.json.JSONObject()
                        .put("file_url", "gone" + i + ".txt").put("file_name", "gone" + i + ".txt").put("file_size", "4096")).toString(), "UTF-8").replace("+", "%20");
                peer.send("<message xmlns='jabber:client' type='chat' id='gone" + i + "' to='" + me + "'><body>" + SecurityUtils.encryptWithDefaultIv(json, "gone" + i)
                        + "</body><chatcontent xmlns='urn:xmpp:content' broadcast_id='' broadcast_msgid='' message_type='file'/></message>");
            }
            AppHarness.waitFor("the peer's documents in the chat", () -> chatView.messages.size() >= 60);
            androidx.recyclerview.widget.RecyclerView list = chatView.messagesList;
            tapAt(list, 0);
            Class<?> cellType = com.ixnenex.octochat.core.cells.chat.chatSubCells.FileMessageCell.class, base = cellType.getSuperclass();
            android.view.View cell = find(list.getChildAt(0), com.ixnenex.octochat.core.cells.chat.chatSubCells.FileMessageCell.class);
            assertEquals("gone59", ((com.ixnenex.model.Message) AppHarness.field(base, cell, "message")).getMid());
            android.view.View download = (android.view.View) AppHarness.field(cellType, cell, "downloadButton");
            long now = android.os.SystemClock.uptimeMillis();
            download.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            download.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
            for (int step = 0; step < 40; step++) list.scrollBy(0, -90);
            assertTrue("the cell shows another document", !"gone59".equals(((com.ixnenex.model.Message) AppHarness.field(base, cell, "message")).getMid()));

            AppHarness.waitFor("the download failed", () -> DatabaseHub.messageRepository.getActiveMessageById("gone59").getIsUploading() == 5);
            AppHarness.idle(300);
            for (int step = 0; step < 40; step++) list.scrollBy(0, 90);
            android.view.View newest = find(list.getChildAt(0), com.ixnenex.octochat.core.cells.chat.chatSubCells.FileMessageCell.class);
            assertEquals("gone59", ((com.ixnenex.model.Message) AppHarness.field(base, newest, "message")).getMid());
            assertEquals("its download offered again", android.view.View.VISIBLE, ((android.view.View) AppHarness.field(cellType, newest, "downloadButton")).getVisibility());
        }
    }
}
