package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.openDiscover;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.texts;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The discover tab: the feed's sections with the server's content, and news by category. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverFeedTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Test
    public void theFeedShowsTheServersSections() throws Exception {
        DiscoverView discover = openDiscover("971507000001");

        AppHarness.waitFor("feed", () -> shows(discover, "City News") && shows(discover, "Word Hunt"));
        AppHarness.screenshot(discover.getRootView(), "discover_feed");
        assertTrue(texts(discover).toString(), shows(discover, "Football Today") && shows(discover, "Desert safari"));
        assertFalse("a private channel is not listed", shows(discover, "Book Club"));
    }

    @Test
    public void newsShowsTheCategoriesAndACategorysItems() throws Exception {
        DiscoverView discover = openDiscover("971507000002");
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", 7);

        click(discover, "News");
        AppHarness.waitFor("news screen", () -> top() instanceof AllNewsView);
        AllNewsView news = (AllNewsView) top();
        AppHarness.waitFor("categories", () -> shows(news, "Sports") && shows(news, "Technology"));
        click(news, "Sports");
        AppHarness.waitFor("sports items", () -> shows(news, "National team wins qualifier"));
        AppHarness.screenshot(news.getRootView(), "discover_news");
        assertFalse(texts(news).toString(), shows(news, "New metro line opens downtown"));
    }
}
