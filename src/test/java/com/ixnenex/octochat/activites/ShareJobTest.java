package com.ixnenex.octochat.activites;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.backend.managers.ChatManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.cells.ContactCell2;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.views.chat.ChatView;
import com.ixnenex.octochat.views.chat.ChatView2;
import com.ixnenex.octochat.views.common.ImageEditView;
import com.ixnenex.utils.ContactManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import server.BackendServer;
import server.TestPeer;

/**
 * Content shared from another app (ACTION_SEND): MainActivity hands it to ChatActionController,
 * which asks whom to send it to and opens the chosen chat with the text ready in its input.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class ShareJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    public static <T extends View> T find(View root, Class<T> type, java.util.function.Predicate<T> which) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE && which.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, which);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void tapIn(RecyclerView list, View row) {
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    /** Chooses the peer in the recipient picker the share opened, as a user taps it and then "next". */
    static void choose(MainActivity activity, TestPeer peer) {
        AppHarness.waitFor("recipient picker", () -> activity.navigator.getCurrentView() instanceof ChatView2);
        BaseView picker = activity.navigator.getCurrentView();
        AtomicReference<ContactCell2> row = new AtomicReference<>();
        AppHarness.waitFor("the peer listed", () -> {
            row.set(find(picker, ContactCell2.class, cell -> {
                JSONObject data = cell.getData();
                return data != null && data.toString().contains(peer.username);
            }));
            return row.get() != null;
        });
        tapIn(find(picker, RecyclerView.class, list -> true), row.get());
        ShellJobsTest.tap(find(picker, IconButton.class, button -> button.getParent() == picker));
    }

    static ActivityController<MainActivity> startWithAChatWith(TestPeer peer) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.idle(300);
        AtomicReference<Object> chat = new AtomicReference<>();
        ChatManager.getInstance().getOrCreateChat(ContactManager.INSTANCE.getContactFromId(peer.jid), chat::set);
        AppHarness.waitFor("chat with the peer", () -> chat.get() != null);
        return controller;
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void sharedTextOpensTheChosenChatWithTheText() throws Exception {
        BackendServer server = AppHarness.server();
        AppHarness.signUp("971503000301");
        try (TestPeer peer = TestPeer.register(server, "971503000302")) {
            ActivityController<MainActivity> controller = startWithAChatWith(peer);
            MainActivity activity = controller.get();

            controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "shared from another app"));
            choose(activity, peer);

            AppHarness.waitFor("the chat, the text in its input", () -> activity.navigator.getCurrentView() instanceof ChatView
                    && find(activity.navigator.getCurrentView(), EditText.class,
                    input -> "shared from another app".contentEquals(input.getText())) != null);
            assertTrue(((ChatView) activity.navigator.getCurrentView()).getCurrentChat().getId().startsWith(peer.username));
        }
    }

    @Test
    public void aSharedImageOpensTheEditorForTheChosenChat() throws Exception {
        BackendServer server = AppHarness.server();
        AppHarness.signUp("971503000303");
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File image = new File(App.instance.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (TestPeer peer = TestPeer.register(server, "971503000304")) {
            ActivityController<MainActivity> controller = startWithAChatWith(peer);
            MainActivity activity = controller.get();

            controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
            choose(activity, peer);

            AppHarness.waitFor("the image editor", () -> activity.navigator.getCurrentView() instanceof ImageEditView);
        }
    }
}
