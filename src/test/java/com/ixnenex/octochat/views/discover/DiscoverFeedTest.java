package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.openDiscover;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.texts;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ThemeHelper;

import com.ixnenex.octochat.views.chat.channels.ChannelChatView;
import com.ixnenex.octochat.views.discover.fifa.FifaDiscoverView;

import android.webkit.WebView;

import com.ixnenex.octochat.views.discover.calendar.CalendarScreen;

import android.content.Intent;

import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.views.common.PosterSheetView;
import com.ixnenex.utils.AppPreferences;

import java.util.concurrent.atomic.AtomicReference;

import android.view.View;

import com.ixnenex.octochat.core.popup.PopupOverlay;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;
import server.LinkPages;
import server.WalletRoutes;

/** The discover tab: the feed's sections with the server's content, and news by category. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscoverFeedTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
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

    @Test
    public void newsBuildsOneNewsScreenThatAsksForTheCategoriesOnce() throws Exception {
        BackendServer server = AppHarness.server();
        BackendServer.Handler categories = DiscoverSteps.serverRoute("GET /news/categories/*");
        java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
        DiscoverView discover = openDiscover("971507000003");
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", 7);
        server.route("GET", "/news/categories/*", request -> {
            asked.incrementAndGet();
            return categories.handle(request);
        });
        try {
            click(discover, "News");
            AppHarness.waitFor("categories", () -> top() instanceof AllNewsView && shows(top(), "Sports"));
            AppHarness.idle(1000);
            assertEquals(1, asked.get());
        } finally {
            server.route("GET", "/news/categories/*", categories);
        }
    }

    @Test
    public void aSharedNewsItemGetsTheShortenersLink() throws Exception {
        BackendServer server = AppHarness.server();
        try (AutoCloseable appDomain = DiscoverSteps.appDomain()) {
            DiscoverView discover = openDiscover("97154000001");
            AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
            DiscoverSteps.scrollList(discover, "Home", 7);
            click(discover, "News");
            AppHarness.waitFor("news screen", () -> top() instanceof AllNewsView);
            AllNewsView news = (AllNewsView) top();
            AppHarness.waitFor("categories", () -> shows(news, "Sports"));
            click(news, "Sports");
            AppHarness.waitFor("sports items", () -> shows(news, "National team wins qualifier"));
            View cell = DiscoverSteps.find(news, "National team wins qualifier");
            while (!(cell.getParent() instanceof RecyclerView)) cell = (View) cell.getParent();
            DiscoverSteps.tap(DiscoverSteps.findType(cell, IconButton.class));
            AppHarness.waitFor("options", () -> shows(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getStringFormat("share", "en")));
            DiscoverSteps.tapInWindow(DiscoverSteps.find(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getStringFormat("share", "en")));

            AtomicReference<Intent> chooser = new AtomicReference<>();
            AppHarness.waitFor("share sheet", () -> {
                chooser.set(shadowOf(DiscoverSteps.activity).getNextStartedActivity());
                return chooser.get() != null;
            });
            assertEquals(Intent.ACTION_CHOOSER, chooser.get().getAction());
            String text = ((Intent) chooser.get().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            String prefix = "https://" + LinkPages.APP_DOMAIN + "/";
            assertTrue(text, text.startsWith(prefix + "s/"));
            assertEquals(prefix + "deeplink/news/n3", server.linkPages.longLink(text.split("\n")[0].substring(prefix.length())));
        }
    }

    @Test
    public void theBannersOpenTheirChannelAndTheStickerShop() throws Exception {
        DiscoverView discover = openDiscover("97152400304");
        AppHarness.waitFor("banners", () -> bannerPager(discover) != null && bannerPager(discover).getAdapter().getCount() == 2);
        String city = DiscoverSteps.post("/channels/getChannels", new org.json.JSONObject().put("link", "citynews"))
                .getJSONObject("data").getJSONArray("list").getJSONObject(0).getString("channelId");
        for (int page = 0; page < 2; page++) {
            androidx.viewpager.widget.ViewPager pager = bannerPager(discover);
            pager.setCurrentItem(page, false);
            AppHarness.idle(300);
            DiscoverSteps.tapInWindow(pager);
            if (page == 0) {
                AppHarness.waitFor("the banner's channel", () -> top() instanceof ChannelChatView
                        && city.equals(((ChannelChatView) top()).getChatModel().getId()) && shows(top().getRootView(), "City News"));
                backToDiscover();
                assertEquals("the tabs after going back", 5, discover.mNavigationView.tabBar.tabs.size());
            }
        }
        AppHarness.waitFor("the sticker shop", () -> top() instanceof com.ixnenex.octochat.views.discover.stickers.StickerShopView
                && shows(top(), "Happy Cats"));
        backToDiscover();
        DiscoverSteps.tapTab(com.ixnenex.octochat.activites.ChatActionController.getInstance().getChatListView(), "chats");
        assertTrue("the chats list", DiscoverSteps.findType(top(), com.ixnenex.octochat.views.chat.ChatListView.class) != null);
    }

    @Test
    public void theBannersStopTurningBehindAnOpenedBannerAndTurnAgainOnDiscover() throws Exception {
        DiscoverView discover = openDiscover("97152400305");
        AppHarness.waitFor("banners", () -> bannerPager(discover) != null && bannerPager(discover).getAdapter().getCount() == 2);
        DiscoverBannerView banner = DiscoverSteps.findAnyType(discover, DiscoverBannerView.class);
        android.os.Handler timer = (android.os.Handler) AppHarness.field(DiscoverBannerView.class, banner, "autoScrollHandler");
        Runnable turn = (Runnable) AppHarness.field(DiscoverBannerView.class, banner, "autoScrollRunnable");
        bannerPager(discover).setCurrentItem(0, false);
        AppHarness.idle(300);
        DiscoverSteps.tapInWindow(bannerPager(discover));
        AppHarness.waitFor("the banner's channel", () -> top() instanceof ChannelChatView && !banner.isAttachedToWindow());
        assertFalse("turning behind the channel", timer.hasCallbacks(turn));
        backToDiscover();
        AppHarness.waitFor("turning on discover again", () -> banner.isAttachedToWindow() && timer.hasCallbacks(turn));
    }

    /** Presses back, as often as a user would, until the discover tab shows again. */
    private static void backToDiscover() {
        for (int back = 0; back < 3 && !(top() instanceof com.ixnenex.octochat.views.chat.ChatBaseView); back++) {
            DiscoverSteps.activity.onBackPressed();
            AppHarness.idle(500);
        }
    }

    private static androidx.viewpager.widget.ViewPager bannerPager(DiscoverView discover) {
        DiscoverBannerView banner = DiscoverSteps.findAnyType(discover, DiscoverBannerView.class);
        return banner == null ? null : (androidx.viewpager.widget.ViewPager) AppHarness.field(DiscoverBannerView.class, banner, "pager");
    }

    @Test
    public void theFootballHubOpensTheFootballChannel() throws Exception {
        DiscoverView discover = openDiscover("97152400301");
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", 8);
        AppHarness.waitFor("football in the menu", () -> shows(discover, ThemeHelper.getString("go_football")));
        click(discover, ThemeHelper.getString("go_football"));
        AppHarness.waitFor("football hub", () -> top() instanceof FifaDiscoverView);
        RecyclerView cards = DiscoverSteps.findType(top(), RecyclerView.class);
        AppHarness.waitFor("hub cards", () -> cards.getChildCount() == 2);

        DiscoverSteps.tapInWindow(cards.getChildAt(0));
        AppHarness.waitFor("football channel", () -> top() instanceof ChannelChatView
                && "ch_football".equals(((ChannelChatView) top()).getChatModel().getId()));
    }

    @Test
    public void theCalendarListsItsVisiblePagesAndOpensTheChosenOne() throws Exception {
        DiscoverView discover = openDiscover("97152400302");
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", 7);
        click(discover, "Calendar");
        AppHarness.waitFor("calendar", () -> top() instanceof CalendarScreen && shows(top(), "Public holidays"));
        CalendarScreen calendar = (CalendarScreen) top();
        assertFalse(shows(calendar, "Past seasons"));

        click(calendar, "Public holidays");
        WebView web = DiscoverSteps.findAnyType(calendar, WebView.class);
        AppHarness.waitFor("page cleared", () -> "about:blank".equals(shadowOf(web).getLastLoadedUrl()));
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        AppHarness.waitFor("holidays page", () -> shadowOf(web).getLastLoadedUrl().endsWith("/calendar/holidays_en"));
    }

    @Test
    public void theTrendingCarouselOpensANewsArticle() throws Exception {
        DiscoverView discover = openDiscover("97152400303");
        AppHarness.waitFor("trending news", () -> shows(discover, "Weekend heatwave expected"));
        click(discover, "Weekend heatwave expected");
        AppHarness.waitFor("article page", () -> {
            WebView web = DiscoverSteps.findAnyType(top(), WebView.class);
            return web != null && String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/news/article/n2");
        });
    }

    @Test
    public void aRefreshedFeedKeepsNoNewsOrThingsToDoLoaderOfTheSectionsItReplaced() throws Exception {
        DiscoverView discover = openDiscover("97152400308");
        AppHarness.waitFor("trending news and things to do", () -> shows(discover, "Weekend heatwave expected") && shows(discover, "Desert safari"));
        com.ixnenex.octochat.backend.managers.DiscoverManager manager = ServiceManager.getInstance().discoverManager;
        for (int i = 0; i < 3; i++) {
            AppHarness.waitFor("no refresh pending", () -> AppHarness.field(manager.getClass(), manager, "bannersRequest") == null);
            manager.refresh();
            AppHarness.waitFor("the refresh answered", () -> AppHarness.field(manager.getClass(), manager, "bannersRequest") == null);
            AppHarness.idle(500);
        }
        JSONArray sections = (JSONArray) AppHarness.field(DiscoverView.class, discover, "sectionsArray");
        java.util.List<Object> loaders = new java.util.ArrayList<>();
        for (int i = 0; i < sections.length(); i++) loaders.add(sections.getJSONObject(i).opt("service"));
        for (String queue : new String[]{"newsCallbacks", "thingsToDoCallbacks"}) {
            for (Object callback : (java.util.List<?>) AppHarness.field(manager.getClass(), manager, queue)) {
                assertTrue(queue + " holds a loader of replaced sections", loaders.stream().anyMatch(loader -> loader == callback));
            }
        }
        assertTrue(shows(discover, "Weekend heatwave expected") && shows(discover, "Desert safari"));
    }

    @Test
    public void aThingToDoOpensItsPage() throws Exception {
        DiscoverView discover = openDiscover("971533000002");
        AppHarness.waitFor("things to do", () -> shows(discover, "Desert safari"));
        click(discover, "Desert safari");
        AppHarness.waitFor("its page", () -> {
            WebView web = DiscoverSteps.findAnyType(top(), WebView.class);
            return web != null && String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/news/article/t1");
        });
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(DiscoverSteps.findAnyType(top(), WebView.class)).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("<h1>Desert safari</h1>"));
    }

    @Test
    public void aCampaignPopsUpWhenDiscoverReappearsAfterTheSmilesTutorial() throws Exception {
        com.ixnenex.octochat.views.chat.ChatBaseView home = DiscoverSteps.start("97152440001");
        com.ixnenex.octochat.backend.managers.ServiceManager.getInstance().dataManager.loadUserData(null);
        com.ixnenex.octochat.views.smiles.SmilesCore.INSTANCE.setDidEndSmilesTutorialState(true);
        try {
            DiscoverSteps.tapTab(home, "discover");
            closeTheCampaignOnDiscoverAgain(home);
            AppHarness.waitFor("campaign acknowledged", () -> campaigns().length() == 0);
        } finally {
            com.ixnenex.octochat.views.smiles.SmilesCore.INSTANCE.setDidEndSmilesTutorialState(false);
        }
    }

    @Test
    public void aCampaignWhoseFirstReportTheServerRefusedIsAcknowledgedOnTheNextClose() throws Exception {
        BackendServer server = AppHarness.server();
        // The server's own ack route, put back once it has refused the first report.
        BackendServer.Handler ack = DiscoverSteps.serverRoute("POST /campaigns/ack");
        java.util.concurrent.atomic.AtomicInteger refused = new java.util.concurrent.atomic.AtomicInteger();
        com.ixnenex.octochat.views.chat.ChatBaseView home = DiscoverSteps.start("97152440002");
        com.ixnenex.octochat.views.smiles.SmilesCore.INSTANCE.setDidEndSmilesTutorialState(true);
        server.route("POST", "/campaigns/ack", request -> {
            refused.incrementAndGet();
            return BackendServer.map("status", 1, "message", "try again later");
        });
        try {
            ServiceManager.getInstance().dataManager.loadUserData(null);
            DiscoverSteps.tapTab(home, "discover");
            closeTheCampaignOnDiscoverAgain(home);
            AppHarness.waitFor("report refused", () -> refused.get() == 1);
            AppHarness.idle(1000);
            server.route("POST", "/campaigns/ack", ack);

            assertEquals(1, campaigns().length());
            closeTheCampaignOnDiscoverAgain(home);
            AppHarness.waitFor("campaign acknowledged", () -> campaigns().length() == 0);
        } finally {
            server.route("POST", "/campaigns/ack", ack);
            com.ixnenex.octochat.views.smiles.SmilesCore.INSTANCE.setDidEndSmilesTutorialState(false);
        }
    }

    /** Goes to the chats and back to Discover, where the campaign pops up, and closes it. */
    private static void closeTheCampaignOnDiscoverAgain(com.ixnenex.octochat.views.chat.ChatBaseView home) {
        DiscoverSteps.tapTab(home, "chats");
        DiscoverSteps.tapTab(home, "discover");
        AppHarness.waitFor("campaign popup", () -> shows(popup(), "Double points weekend"));
        DiscoverSteps.tap(DiscoverSteps.findAnyType(popup(), IconButton.class));
        AppHarness.waitFor("popup closed", () -> popup() == null);
    }

    private static PosterSheetView popup() {
        return DiscoverSteps.findAnyType(DiscoverSteps.activity.getWindow().getDecorView(), PosterSheetView.class);
    }

    /** The campaigns the server still has for the user, fetched as the app fetches them. */
    private static JSONArray campaigns() {
        AtomicReference<JSONArray> campaigns = new AtomicReference<>();
        ServiceManager.getInstance().dataManager.loadUserData(campaigns::set);
        AppHarness.waitFor("campaigns", () -> campaigns.get() != null);
        return campaigns.get();
    }

    @Test
    public void aCampaignTheLoyaltyCheckForcesShowsAtStartAndItsButtonOpensItsLink() throws Exception {
        BackendServer server = AppHarness.server();
        AppHarness.signUp("971533000001");
        WalletRoutes.of(server).enrol("0533000001", 0).status = "inactive";
        campaigns();
        try {
            DiscoverSteps.activity = AppHarness.startMainActivity();
            AppHarness.waitFor("forced campaign popup", () -> shows(popup(), "Double points weekend"));

            DiscoverSteps.press(popup(), "Show me");
            Intent chooser = shadowOf(DiscoverSteps.activity).getNextStartedActivity();
            assertEquals(server.baseUrl() + "/services/smiles", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
            AppHarness.waitFor("popup closed", () -> popup() == null);
            AppHarness.waitFor("campaign acknowledged", () -> campaigns().length() == 0);
        } finally {
            AppPreferences.instance.putBoolean("campaign_force_check", false);
        }
    }
}
