package com.ixnenex.octochat.activites;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.signup.GetStartedView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.BackendServer;

/**
 * The program's start: the backend replacement on 127.0.0.1, then App and MainActivity under Robolectric,
 * pointed at it by the health-check URL setting. Writes a screenshot of what shows to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = new BackendServer().start(Integer.getInteger("gochat.server.port", 0));
        System.setProperty("gochat.health.url", server.healthUrl());
        System.setProperty("gochat.dev", "true");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aNewUserSeesGetStarted() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        BaseView top = activity.navigator.getCurrentView();
        assertNotNull(top);
        assertTrue(top.getClass().getName(), top instanceof GetStartedView);
        screenshot(activity.getWindow().getDecorView(), "get_started");
    }

    static void screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
