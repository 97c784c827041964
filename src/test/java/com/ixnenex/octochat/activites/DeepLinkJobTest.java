package com.ixnenex.octochat.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.views.callLogs.CallLogsView;
import com.ixnenex.octochat.views.chat.channels.ChannelChatView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Links into the app (VIEW intents on MainActivity): /c/&lt;link&gt; opens that channel, /d/&lt;section&gt;
 * goes through DeepLinkHandler to its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class DeepLinkJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    static MainActivity open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppHarness.idle(200);
        return activity;
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aChannelLinkOpensTheChannel() {
        AppHarness.signUp("971503000201");
        MainActivity activity = open(link("https://messenger.example/c/citynews"));

        AppHarness.waitFor("channel opened", () -> activity.navigator.getStackLength() > 1);
        BaseView top = activity.navigator.getCurrentView();
        assertTrue(top.getClass().getName(), top instanceof ChannelChatView);
        assertEquals("City News", ((ChannelChatView) top).getCurrentChat().getTitle());
    }

    @Test
    public void aSectionLinkOpensItsTab() {
        AppHarness.signUp("971503000202");
        MainActivity activity = open(link("https://messenger.example/d/calls"));

        AppHarness.waitFor("calls tab", () -> "calls".equals(activity.chatsView.currentTab));
        assertEquals(View.VISIBLE, ShellJobsTest.shown(activity.chatsView, CallLogsView.class).getVisibility());
    }
}
