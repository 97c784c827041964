package com.ixnenex.octochat.activites;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.signup.GetStartedView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the backend replacement on 127.0.0.1, then App and MainActivity under Robolectric,
 * pointed at it by the health-check URL setting. Writes a screenshot of what shows to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aNewUserSeesGetStarted() throws Exception {
        AppHarness.freshInstall();
        MainActivity activity = AppHarness.startMainActivity();

        BaseView top = activity.navigator.getCurrentView();
        assertNotNull(top);
        assertTrue(top.getClass().getName(), top instanceof GetStartedView);
        AppHarness.screenshot(activity.getWindow().getDecorView(), "get_started");
    }

    @Test
    public void aSignedUpUserSeesTheChatsTab() throws Exception {
        AppHarness.signUp("971501234567");
        MainActivity activity = AppHarness.startMainActivity();
        AppHarness.idle(1000);

        BaseView top = activity.navigator.getCurrentView();
        assertTrue(String.valueOf(top), top instanceof ChatBaseView);
        AppHarness.screenshot(activity.getWindow().getDecorView(), "chats");
    }
}
