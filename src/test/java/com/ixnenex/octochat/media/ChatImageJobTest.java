package com.ixnenex.octochat.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.CameraActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.views.chat.ChatMediaPreviewView;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.OneToOneChatTest;
import com.ixnenex.octochat.views.signup.Screens;
import app.config.ThemeHelper;
import com.ixnenex.octochat.views.common.AlbumGalleryView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.core.cells.chat.chatSubCells.ChatMediaCell;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.error.SecurityUtils;
import java.net.URLDecoder;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import com.ixnenex.core.Core;
import com.ixnenex.core.service.client.ClientOkhttp;
import app.call2.MediaTransfer;
import app.contacts3.DatabaseHub;
import org.json.JSONObject;
import java.net.URLEncoder;

import server.BackendServer;
import server.StorageRoutes;
import server.TestPeer;

/** Media in a chat: a gallery photo sent and downloaded back, cropped or drawn on before sending; a camera shot; a retried upload; a video, compressed from 30 MB. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = DeviceContentResolver.class)
public class ChatImageJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    /** The device plays the message sounds the app asks for; Robolectric's player knows no media by default. */
    @Before
    public void deviceMediaPlayer() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
    }

    /** Glide is a JVM-wide singleton holding the content resolver of the Application it first met; each test's app gets its own. */
    @Before
    public void freshGlide() {
        com.bumptech.glide.Glide.tearDown();
    }

    /** FileProvider keeps the storage roots of the first app it served (the camera's output file); each test's app has its own folders. */
    @Before
    public void freshFileProvider() {
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** One JPEG in MediaStore's images table, served by the content resolver as the gallery reads it. */
    public static Uri galleryImage(long id) {
        return galleryImage(id, 64, 48);
    }

    /** A gallery photo of the given size. */
    static Uri galleryImage(long id, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        return galleryImage(id, bitmap, "jpg");
    }

    /** A gallery photo of the given pixels, saved as "jpg" or "png". */
    static Uri galleryImage(long id, Bitmap bitmap, String ext) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        bitmap.compress(ext.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, file);
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        Gallery.row = new Object[]{id, "/storage/emulated/0/DCIM/Camera/photo" + id + "." + ext, "photo" + id + "." + ext,
                "Camera", ext.equals("png") ? "image/png" : "image/jpeg", 1700000000L, file.size(),
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE};
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Gallery.inserted.clear();
        shadowOf(App.instance.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file.toByteArray()));
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return uri;
    }

    /** One MP4 of the given size in MediaStore's video table, with the metadata its copy reports. */
    static byte[] galleryVideo(long id, int size) {
        byte[] mp4 = new byte[size];
        new java.util.Random(id).nextBytes(mp4);
        String name = "clip" + id + ".mp4";
        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        Gallery.row = new Object[]{id, "/storage/emulated/0/DCIM/Camera/" + name, name, "Camera", "video/mp4", 1700000000L, mp4.length,
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO};
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(App.instance.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(mp4));
        String copy = App.instance.getCacheDir().getAbsolutePath() + "/Videos/" + name;
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return mp4;
    }

    /** MediaStore as the app queries it: the images and files tables with one row (found by its name), and an empty videos table. */
    public static class Gallery extends ContentProvider {
        static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE, MediaStore.Files.FileColumns.MEDIA_TYPE};
        static Object[] row;
        static final java.util.List<Uri> inserted = new java.util.concurrent.CopyOnWriteArrayList<>();
        static final java.util.Map<Uri, String> names = new java.util.concurrent.ConcurrentHashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = projection != null ? projection : COLUMNS;
            MatrixCursor cursor = new MatrixCursor(columns);
            boolean video = row[4].equals("video/mp4");
            boolean otherName = selection != null && selection.contains(MediaStore.MediaColumns.DISPLAY_NAME) && !java.util.Arrays.asList(args).contains(row[2]);
            if (!otherName && (uri.toString().contains(video ? "/video/" : "/images/") || uri.toString().contains("/file"))) {
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    int at = java.util.Arrays.asList(COLUMNS).indexOf(columns[i]);
                    values[i] = at >= 0 ? row[at] : null;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) {
            if (names.containsKey(uri)) return android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(names.get(uri)));
            return uri.toString().contains("/images/") ? ("image/png".equals(row[4]) ? "image/png" : "image/jpeg") : uri.toString().contains("/video/") ? "video/mp4" : null;
        }
        /** A file the app saves to the gallery gets a row id, a file behind it and the type its name tells. */
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri saved = Uri.withAppendedPath(uri, String.valueOf(System.nanoTime()));
            inserted.add(saved);
            names.put(saved, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            return saved;
        }

        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            java.io.File file = new java.io.File(App.instance.getCacheDir(), "gallery-" + uri.getLastPathSegment() + ".jpg");
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static <T extends View> T find(View root, Class<T> type) {
        return OneToOneChatTest.find(root, type);
    }

    /** A tap on the first cell of the list named so, as RecyclerTouchListener sees it. */
    public static void tapFirst(RecyclerView list, String cellName) {
        AppHarness.waitFor("a cell in " + list.getParent().getClass().getSimpleName(), () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        });
        View cell = null;
        for (int i = 0; cell == null && i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getClass().getSimpleName().equals(cellName)) cell = list.getChildAt(i);
        }
        assertNotNull(cellName, cell);
        long now = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    /** An image message as the app sends it: the URL-encoded body JSON, encrypted with the message id. */
    static String mediaMessage(String id, String to, JSONObject body) throws Exception {
        String encrypted = SecurityUtils.encryptWithDefaultIv(URLEncoder.encode(body.toString(), "UTF-8").replace("+", "%20"), id);
        return "<message xmlns='jabber:client' type='chat' id='" + id + "' to='" + to + "'><body>" + encrypted
                + "</body><chatcontent xmlns='urn:xmpp:content' broadcast_id='' broadcast_msgid='' message_type='image'/></message>";
    }

    /** Attachment "gallery" → the album → its photo: the preview. */
    static ChatMediaPreviewView pick(ChatView chatView) {
        chatView.onAttachmentPress(1, null);
        AppHarness.waitFor("the albums", () -> ChatActionController.getInstance().getCurrentView() instanceof AlbumGalleryView);
        tapFirst(find(ChatActionController.getInstance().getCurrentView(), RecyclerView.class), "AlbumCellView");
        AppHarness.waitFor("the album's photos", () -> ChatActionController.getInstance().getCurrentView() instanceof GalleryView);
        tapFirst(find(ChatActionController.getInstance().getCurrentView(), RecyclerView.class), "PhotoCell");
        AppHarness.waitFor("the preview", () -> ChatActionController.getInstance().getCurrentView() instanceof ChatMediaPreviewView);
        AppHarness.idle(500);
        return (ChatMediaPreviewView) ChatActionController.getInstance().getCurrentView();
    }

    static void send(ChatMediaPreviewView preview) throws Exception {
        java.lang.reflect.Field send = ChatMediaPreviewView.class.getDeclaredField("sendButton");
        send.setAccessible(true);
        OneToOneChatTest.tap((View) send.get(preview));
    }

    /** The image of the next media message the peer gets, as the storage holds it. */
    static Bitmap sentImage(TestPeer peer) throws Exception {
        Stanza got = OneToOneChatTest.next(peer, "<body");
        String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId()), "UTF-8");
        byte[] stored = StorageRoutes.files.get(new JSONObject(body).getJSONObject("media").getString("file_url"));
        assertNotNull("the image at the storage", stored);
        return android.graphics.BitmapFactory.decodeByteArray(stored, 0, stored.length);
    }

    /** The sent image has the 90x120 photo's size, with no transparent band. */
    static void assertPhotoSize(Bitmap sent) {
        assertEquals("90x120", sent.getWidth() + "x" + sent.getHeight());
        assertTrue("opaque corners", Color.alpha(sent.getPixel(0, 0)) == 255 && Color.alpha(sent.getPixel(89, 119)) == 255);
    }

    /** Attachment "gallery" → the album → its photo → the preview's send button. */
    public static void pickAndSend(ChatView chatView) throws Exception {
        send(pick(chatView));
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aGalleryPhotoIsUploadedSentAndDownloadedBack() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971509000001");
        galleryImage(9001);
        try (TestPeer peer = TestPeer.register(server, "971509000002").connect()) {
            ChatView chatView = OneToOneChatTest.openChatWith(peer);
            pickAndSend(chatView);

            Stanza got = OneToOneChatTest.next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId()), "UTF-8");
            JSONObject media = new JSONObject(body).getJSONObject("media");
            byte[] uploaded = StorageRoutes.files.get(media.getString("file_url"));
            assertNotNull("the image at the storage", uploaded);
            assertTrue(uploaded.length > 0 && StorageRoutes.files.containsKey(media.getString("thumb_image")));

            String me = Core.INSTANCE.getUsername() + "@" + server.domain();
            peer.send(mediaMessage("m9001", me, new JSONObject(body)));
            AppHarness.waitFor("the peer's photo in the app", () -> DatabaseHub.messageRepository.getActiveMessageById("m9001") != null);
            com.ixnenex.model.Message received = DatabaseHub.messageRepository.getActiveMessageById("m9001");
            String url = MediaTransfer.buildMessageUrl(received, received.getFileUrl());
            assertTrue(url, url.startsWith(Core.INSTANCE.getDownloadUrl()));
            java.util.concurrent.CompletableFuture<byte[]> downloaded = java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try (okhttp3.Response response = ClientOkhttp.INSTANCE.clientBuilder().build()
                        .newCall(ClientOkhttp.INSTANCE.getRequestBuilder().url(url).get().build()).execute()) {
                    return response.body().bytes();
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
            AppHarness.waitFor("the download", downloaded::isDone);
            assertArrayEquals(url, uploaded, downloaded.get());
        }
    }

    /** A portrait PNG photo whose 256-pixel-wide thumbnail stays over 200 KB as PNG is sent with its thumbnail. */
    @Test
    public void aLargePngPhotoIsSentWithItsThumbnail() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971539000001");
        int[] noise = new int[600 * 1200];
        java.util.Random random = new java.util.Random(9081);
        for (int i = 0; i < noise.length; i++) noise[i] = 0xff000000 | random.nextInt(0x1000000);
        galleryImage(9081, Bitmap.createBitmap(noise, 600, 1200, Bitmap.Config.ARGB_8888), "png");
        try (TestPeer peer = TestPeer.register(server, "971539000002").connect()) {
            pickAndSend(OneToOneChatTest.openChatWith(peer));
            Stanza got = OneToOneChatTest.next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId()), "UTF-8");
            JSONObject media = new JSONObject(body).getJSONObject("media");
            assertTrue("the photo and its thumbnail at the storage", StorageRoutes.files.containsKey(media.getString("file_url"))
                    && StorageRoutes.files.containsKey(media.getString("thumb_image")));
        }
    }

    /** A photo, a document and a link sent in a chat are counted in its profile and listed in its Links and Documents tabs. */
    @Test
    public void aChatsPhotoDocumentAndLinkShowInItsProfile() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971509000031");
        galleryImage(9031);
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        try (TestPeer peer = TestPeer.register(server, "971509000032").connect()) {
            ChatView chatView = OneToOneChatTest.openChatWith(peer);
            pickAndSend(chatView);
            OneToOneChatTest.next(peer, "<body");
            OneToOneChatTest.pickFrom(activity, chatView, 4, OneToOneChatTest.Documents.put("plan.txt", "the plan".getBytes("UTF-8")));
            OneToOneChatTest.next(peer, "<body");
            OneToOneChatTest.type(chatView, "see https://octochat.example.org/plan");
            OneToOneChatTest.next(peer, "<body");

            Screens.tap(ChatActionController.getInstance().getNavigation().navBar.chatProfileView);
            AppHarness.waitFor("the profile", () -> Screens.top() instanceof com.ixnenex.octochat.views.profile.ChatProfileView);
            com.ixnenex.octochat.views.settings.components.SettingsTextRowView media = Screens.withText(Screens.top(),
                    com.ixnenex.octochat.views.settings.components.SettingsTextRowView.class, ThemeHelper.getString("media_links_docs"));
            AppHarness.waitFor("three counted", () -> "3".equals(media.getHintText()));
            media.performClick();
            AppHarness.waitFor("shared media", () -> Screens.top() instanceof com.ixnenex.octochat.views.chat.media.SharedMediaView);
            Screens.click(Screens.top(), ThemeHelper.getString("links_tab"));
            AppHarness.waitFor("the link", () -> shown(Screens.top(), "https://octochat.example.org/plan"));
            Screens.click(Screens.top(), ThemeHelper.getString("documents_tab"));
            AppHarness.waitFor("the document", () -> shown(Screens.top(), "plan.txt"));
        }
    }

    private static boolean shown(View root, String text) {
        android.widget.TextView view = Screens.withText(root, android.widget.TextView.class, text);
        return view != null && view.isShown();
    }

    /** Preview → crop → a crop box reaching past the photo's right edge → done → send: the sent image is the box within the photo. */
    @Test
    public void aPhotoCroppedInThePreviewIsSentCroppedToThePhoto() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971534000001");
        galleryImage(9041);
        try (TestPeer peer = TestPeer.register(server, "971534000002").connect()) {
            ChatMediaPreviewView preview = pick(OneToOneChatTest.openChatWith(peer));
            preview.onNavBarClick(21, null);
            AppHarness.waitFor("the crop editor", () -> ChatActionController.getInstance().getCurrentView() instanceof app.editor.ImageEditView);
            app.editor.ImageEditView editor = (app.editor.ImageEditView) ChatActionController.getInstance().getCurrentView();
            com.theartofdev.edmodo.cropper.CropImageView cropper = find(editor, com.theartofdev.edmodo.cropper.CropImageView.class);
            AppHarness.waitFor("the photo in the cropper", () -> cropper.getCropRect() != null);
            cropper.setCropRect(new android.graphics.Rect(40, 0, 200, 48));
            editor.onNavBarClick(1, null);
            AppHarness.waitFor("the preview again", () -> ChatActionController.getInstance().getCurrentView() == preview);
            android.widget.ImageView photo = find(preview, ja.burhanrashid52.photoeditor.PhotoEditorView.class).getSource();
            AppHarness.waitFor("the cropped photo loaded in the preview", () -> photo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
            send(preview);

            Bitmap sent = sentImage(peer);
            assertTrue("24x48 wanted: " + sent.getWidth() + "x" + sent.getHeight(), Math.abs(sent.getHeight() - 2 * sent.getWidth()) <= 2);
        }
    }

    /** Preview → draw → a stroke across the photo's middle → done → send: the sent image is green where the stroke runs, not the photo's colour. */
    @Test
    public void aStrokeDrawnInThePreviewIsInTheSentImage() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971536000001");
        galleryImage(9061, 90, 120);
        try (TestPeer peer = TestPeer.register(server, "971536000002").connect()) {
            ChatMediaPreviewView preview = pick(OneToOneChatTest.openChatWith(peer));
            preview.onNavBarClick(15, null);
            AppHarness.waitFor("the drawing editor", () -> ChatActionController.getInstance().getCurrentView() instanceof app.editor.DrawingEditorView);
            app.editor.DrawingEditorView editor = (app.editor.DrawingEditorView) ChatActionController.getInstance().getCurrentView();
            View canvas = find(editor, ja.burhanrashid52.photoeditor.DrawingView.class);
            AppHarness.waitFor("the drawing canvas laid out", () -> canvas.getWidth() > 0);
            AppHarness.idle(300);
            long now = SystemClock.uptimeMillis();
            float y = canvas.getHeight() / 2f;
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
            for (int i = 1; i <= 10; i++) {
                canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, canvas.getWidth() * i / 10f, y, 0));
            }
            canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, canvas.getWidth(), y, 0));
            AppHarness.idle(200);
            OneToOneChatTest.tap(((app.editor.ConfirmCancelBar) ProfilePhotoJobTest.field(editor, app.editor.DrawingEditorView.class, "actionBar")).doneButton);
            AppHarness.waitFor("the preview again", () -> ChatActionController.getInstance().getCurrentView() == preview);
            send(preview);

            Bitmap sent = sentImage(peer);
            assertPhotoSize(sent);
            int pixel = sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2);
            assertTrue(sent.getWidth() + "x" + sent.getHeight() + " " + Integer.toHexString(pixel),
                    Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
        }
    }

    /** Preview → text → typed text → done → send: the sent image is green where the text sits over the photo. */
    @Test
    public void textAddedInThePreviewIsInTheSentImage() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971537000001");
        galleryImage(9071, 90, 120);
        try (TestPeer peer = TestPeer.register(server, "971537000002").connect()) {
            ChatMediaPreviewView preview = pick(OneToOneChatTest.openChatWith(peer));
            preview.onNavBarClick(22, null);
            AppHarness.waitFor("the text editor", () -> ChatActionController.getInstance().getCurrentView() instanceof app.editor.TextEditView);
            app.editor.TextEditView editor = (app.editor.TextEditView) ChatActionController.getInstance().getCurrentView();
            ((android.widget.EditText) ProfilePhotoJobTest.field(editor, app.editor.TextEditView.class, "textInput")).setText("WWW");
            AppHarness.idle(300);
            OneToOneChatTest.tap(((app.editor.ConfirmCancelBar) ProfilePhotoJobTest.field(editor, app.editor.TextEditView.class, "toolbar")).doneButton);
            AppHarness.waitFor("the preview again", () -> ChatActionController.getInstance().getCurrentView() == preview);
            AppHarness.idle(300);
            send(preview);

            Bitmap sent = sentImage(peer);
            assertPhotoSize(sent);
            int green = 0;
            for (int x = 0; x < sent.getWidth(); x++) {
                for (int y = 0; y < sent.getHeight(); y++) {
                    int pixel = sent.getPixel(x, y);
                    if (Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60) green++;
                }
            }
            assertTrue(sent.getWidth() + "x" + sent.getHeight() + ": " + green + " text pixels", green > 50);
        }
    }

    /**
     * Attachment "camera" → the in-app camera (Camera1 engine; the device's back camera gives the frame, its GL surface is
     * reported ready) → capture → confirm → done → the photo's preview → send: the peer gets the frame, and the shot is
     * saved to the gallery (MediaStore) as it is sent.
     */
    @Test
    @Config(shadows = DeviceCamera.class)
    public void aPhotoTakenWithTheInAppCameraIsSent() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971534000003");
        galleryImage(9043);
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA);
        DeviceCamera.install();
        try (TestPeer peer = TestPeer.register(server, "971534000004").connect()) {
            ChatView chatView = OneToOneChatTest.openChatWith(peer);
            chatView.onAttachmentPress(0, null);
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull("the camera started", started);
            CameraActivity camera = startCamera(started);
            ((View) ProfilePhotoJobTest.field(camera, CameraActivity.class, "captureButton")).performClick();
            View confirm = (View) ProfilePhotoJobTest.field(camera, CameraActivity.class, "editButton");
            AppHarness.waitFor("the photo taken", confirm::isShown);
            OneToOneChatTest.tap(confirm);
            View doneButton = (View) ProfilePhotoJobTest.field(camera, CameraActivity.class, "doneButton");
            AppHarness.waitFor("done", doneButton::isShown);
            OneToOneChatTest.tap(doneButton);
            AppHarness.waitFor("the camera's result", camera::isFinishing);
            shadowOf(activity).receiveResult(started.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            AppHarness.waitFor("the photo's preview", () -> ChatActionController.getInstance().getCurrentView() instanceof com.ixnenex.octochat.views.common.ImageEditView);
            AppHarness.idle(500);
            OneToOneChatTest.tap(((com.ixnenex.octochat.views.common.ImageEditView) ChatActionController.getInstance().getCurrentView()).sendButton);

            assertTrue("the camera's frame is sent", cameraFrame(sentImage(peer)));
            java.util.function.LongSupplier inGallery = () -> Gallery.inserted.stream().filter(row -> cameraFrame(
                    android.graphics.BitmapFactory.decodeFile(new java.io.File(App.instance.getCacheDir(), "gallery-" + row.getLastPathSegment() + ".jpg").getPath()))).count();
            AppHarness.waitFor("the sent shot saved to the gallery", () -> inGallery.getAsLong() >= 2);
            assertEquals("the shot copied out of the camera, then saved to the gallery as it is sent", 2, inGallery.getAsLong());

            chatView.onRequestRecording();
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(8, asked.requestCode);
            shadowOf(App.instance).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(8, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                assertTrue("the microphone granted for a voice note opens no camera", !new android.content.ComponentName(activity, CameraActivity.class).equals(next.intent.getComponent()));
            }
        }
    }

    /**
     * Attachment "camera" → a long press on the capture button records a video (Camera1 engine, the device's recorder)
     * → a tap stops it → the preview's send: the peer gets the recorded video, its bytes at the storage.
     */
    @Test
    @Config(shadows = {DeviceCamera.class, DeviceRecorder.class, DeviceRecorder.Retriever.class})
    public void aVideoRecordedWithTheInAppCameraIsSent() throws Exception {
        BackendServer server = AppHarness.server();
        MainActivity activity = OneToOneChatTest.startLoggedIn("971537000005");
        galleryImage(9075);
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        DeviceCamera.install();
        byte[] video = new byte[5000];
        new java.util.Random(75).nextBytes(video);
        DeviceRecorder.recording = video;
        try (TestPeer peer = TestPeer.register(server, "971537000006").connect()) {
            ChatView chatView = OneToOneChatTest.openChatWith(peer);
            chatView.onAttachmentPress(0, null);
            CameraActivity camera = startCamera(shadowOf(activity).getNextStartedActivityForResult());
            View capture = (View) ProfilePhotoJobTest.field(camera, CameraActivity.class, "captureButton");
            capture.performLongClick();
            AppHarness.waitFor("recording", () -> {
                try {
                    return (boolean) ProfilePhotoJobTest.field(camera, CameraActivity.class, "isRecording");
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            AppHarness.idle(500);
            capture.performClick();
            AppHarness.waitFor("the camera's result", camera::isFinishing);
            AppHarness.waitFor("the video's preview", () -> ChatActionController.getInstance().getCurrentView() instanceof com.ixnenex.octochat.views.common.ImageEditView);
            AppHarness.idle(500);
            OneToOneChatTest.tap(((com.ixnenex.octochat.views.common.ImageEditView) ChatActionController.getInstance().getCurrentView()).sendButton);

            Stanza got = OneToOneChatTest.next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId()), "UTF-8");
            assertArrayEquals(body, video, StorageRoutes.files.get(new JSONObject(body).getJSONObject("media").getString("file_url")));
        }
    }

    /** The in-app camera as the chat started it, its engine open on the device's camera and its preview running. */
    static CameraActivity startCamera(org.robolectric.shadows.ShadowActivity.IntentForResult started) throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
        com.otaliastudios.cameraview.CameraView cameraView = find(camera.getWindow().getDecorView(), com.otaliastudios.cameraview.CameraView.class);
        com.otaliastudios.cameraview.engine.CameraEngine engine = (com.otaliastudios.cameraview.engine.CameraEngine) ProfilePhotoJobTest.field(cameraView, com.otaliastudios.cameraview.CameraView.class, "mCameraEngine");
        AppHarness.waitFor("the camera open", () -> engine.getState() == com.otaliastudios.cameraview.engine.orchestrator.CameraState.ENGINE);
        java.lang.reflect.Method surface = com.otaliastudios.cameraview.preview.CameraPreview.class.getDeclaredMethod("dispatchOnSurfaceAvailable", int.class, int.class);
        surface.setAccessible(true);
        surface.invoke(ProfilePhotoJobTest.field(cameraView, com.otaliastudios.cameraview.CameraView.class, "mCameraPreview"), 1080, 1920);
        AppHarness.waitFor("the camera's preview", () -> engine.getState() == com.otaliastudios.cameraview.engine.orchestrator.CameraState.PREVIEW);
        return camera;
    }

    static boolean cameraFrame(Bitmap image) {
        if (image == null || image.getWidth() * 3 != image.getHeight() * 4) return false;
        int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        return Math.abs(Color.red(pixel) - 30) < 20 && Math.abs(Color.blue(pixel) - 220) < 20;
    }

    /** A small video picked from the gallery is sent as it is (no compression under 30 MB): the storage holds its bytes. */
    @Test
    public void aGalleryVideoIsUploadedAndSent() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("97152700005");
        byte[] video = galleryVideo(9025, 4096);
        try (TestPeer peer = TestPeer.register(server, "97152700006").connect()) {
            pickAndSend(OneToOneChatTest.openChatWith(peer));

            Stanza got = OneToOneChatTest.next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId()), "UTF-8");
            assertArrayEquals(body, video, StorageRoutes.files.get(new JSONObject(body).getJSONObject("media").getString("file_url")));
        }
    }

    /**
     * A gallery video of 30 MB is compressed before it is sent: the device's codecs take its video track's frames
     * (passed through as they are), and the storage holds what the compressor wrote, not the 30 MB picked.
     */
    @Test
    @Config(shadows = DeviceCodec.class)
    public void aGalleryVideoOf30MbIsCompressedBeforeItIsSent() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971536000003");
        galleryVideo(9063, 30 * 1024 * 1024);
        DeviceCodec.install();
        byte[] frames = new byte[64 * 1024];
        new java.util.Random(9063).nextBytes(frames);
        android.media.MediaFormat track = android.media.MediaFormat.createVideoFormat(android.media.MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        track.setLong(android.media.MediaFormat.KEY_DURATION, 3_000_000L);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(
                App.instance.getCacheDir().getAbsolutePath() + "/Videos/clip9063.mp4"), track, frames);
        try (TestPeer peer = TestPeer.register(server, "971536000004").connect()) {
            pickAndSend(OneToOneChatTest.openChatWith(peer));

            Stanza got = OneToOneChatTest.next(peer, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(((Message) got).getBody(), got.getStanzaId()), "UTF-8");
            assertArrayEquals(body, frames, StorageRoutes.files.get(new JSONObject(body).getJSONObject("media").getString("file_url")));
        }
    }

    /** The storage refuses the upload: the photo is marked failed (upload state 0), nothing is sent; the cell's retry button uploads and sends it. */
    @Test
    public void aRefusedUploadMarksThePhotoFailedAndItsRetrySendsIt() throws Exception {
        BackendServer server = AppHarness.server();
        OneToOneChatTest.startLoggedIn("971509000003");
        galleryImage(9003);
        try (TestPeer peer = TestPeer.register(server, "971509000004").connect()) {
            ChatView chatView = OneToOneChatTest.openChatWith(peer);
            StorageRoutes.failNextUploads = 1;
            pickAndSend(chatView);
            AppHarness.waitFor("the photo marked failed", () -> {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
                java.util.List<com.ixnenex.model.Message> list = DatabaseHub.messageRepository.getRecentMessages(chatView.getCurrentChat().getId());
                return list != null && list.stream().anyMatch(m -> "image".equals(m.getMsgType())
                        && DatabaseHub.messageRepository.getActiveMessageById(m.getMid()).getIsUploading() == 0);
            });
            assertTrue(peer.inbox.stream().noneMatch(event -> event.optString("xml").contains("<body")));

            java.lang.reflect.Field retry = ChatMediaCell.class.getDeclaredField("uploadButton");
            retry.setAccessible(true);
            AppHarness.waitFor("the cell's retry button", () -> {
                ChatMediaCell cell = find(chatView, ChatMediaCell.class);
                return cell != null && ((View) retryButton(cell, retry)).isShown();
            });
            OneToOneChatTest.tap((View) retryButton(find(chatView, ChatMediaCell.class), retry));
            assertTrue("the retried photo reaches the peer", sentImage(peer).getWidth() > 0);
        }
    }

    static Object retryButton(ChatMediaCell cell, java.lang.reflect.Field field) {
        try {
            return field.get(cell);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
