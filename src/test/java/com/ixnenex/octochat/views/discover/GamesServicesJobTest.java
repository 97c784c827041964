package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.openDiscover;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.texts;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import app.config.ThemeHelper;

import app.crypto.AesCrypto;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.views.discover.games.GamesView;
import com.ixnenex.octochat.views.discover.games.GoChatChallengeCard;
import com.ixnenex.octochat.views.discover.games.GamesWebView;
import com.ixnenex.octochat.views.discover.go_services.GoServicesView;
import com.ixnenex.octochat.views.discover.go_services.GoServicesWebView;
import com.ixnenex.octochat.views.discover.go_services.ServiceDetailView;
import com.ixnenex.octochat.views.settings.TermsPrivacyView;
import com.ixnenex.octochat.views.discover.go_services.go_insurance.InsuranceScreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.BackendServer;

/** Games, go services and news search, each reached from the discover tab's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamesServicesJobTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    private static DiscoverView menu(String msisdn, String item, int position) {
        DiscoverView discover = openDiscover(msisdn);
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", position);
        click(discover, ThemeHelper.getString(item));
        return discover;
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void theGamesListOpensAWebGameAndAPaidGameStaysUnpaid() throws Exception {
        menu("971507100001", "games", 4);
        AppHarness.waitFor("games screen", () -> top() instanceof GamesView);
        GamesView games = (GamesView) top();
        AppHarness.waitFor("games", () -> shows(games, "Sky Racer") && shows(games, "Gold Rush Deluxe"));
        AppHarness.screenshot(games.getRootView(), "discover_games");

        click(games, "Gold Rush Deluxe");
        String start = ThemeHelper.getString("get_started");
        AppHarness.waitFor("challenge card", () -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), start));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), start);
        AppHarness.waitFor("game opened", () -> top() instanceof GamesWebView);
        WebView web = webView(top());
        JSONObject player = DiscoverSteps.post("/services/user/getUserExternalId", new JSONObject().put("username", Core.INSTANCE.getUsername()));
        String umrid = AesCrypto.encrypt(player.getString("external_id"), player.getString("key"), player.getString("iv"));
        AppHarness.waitFor("game page", () -> shadowOf(web).getLastLoadedUrl().startsWith(server.baseUrl() + "/games/play/g3?umrid=" + umrid));

        shadowOf(web).getWebViewClient().onLoadResource(web, "https://messenger.example//purchase/game_g3/buy?refid=g3");
        String refused = ThemeHelper.getString("product_not_available");
        AppHarness.waitFor("the store refuses the game", () -> shows(top().getRootView(), refused));
        JSONObject purchased = DiscoverSteps.post("/inapp/purchased", new JSONObject().put("username", Core.INSTANCE.getUsername()));
        assertEquals(purchased.toString(), 0, purchased.getJSONObject("data").getJSONArray("products").length());
    }

    @Test
    @Config(qualifiers = "+large")
    public void onATabletAPlansBannerKeepsItsShape() throws Exception {
        menu("97152400202", "go_services", 3);
        AppHarness.waitFor("services screen", () -> top() instanceof GoServicesView);
        AppHarness.waitFor("services grid", () -> shows(top(), "Insurance"));
        click(top(), "Insurance");
        AppHarness.waitFor("insurance plans", () -> top() instanceof InsuranceScreen && shows(top(), "Travel cover"));
        click(top(), "Travel cover");
        AppHarness.waitFor("plan details", () -> ShadowDialog.getLatestDialog() != null
                && DiscoverSteps.findType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GoChatChallengeCard.class) != null);
        GoChatChallengeCard card = DiscoverSteps.findType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GoChatChallengeCard.class);
        android.view.ViewGroup.LayoutParams banner = ((android.view.View) AppHarness.field(GoChatChallengeCard.class, card, "bannerImage")).getLayoutParams();
        assertEquals(0.634, (double) banner.height / banner.width, 0.01);
    }

    /** The web view under a page, shown or not yet. */
    private static WebView webView(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aGoServiceOpensFromTheGridThroughItsDetailIntoTheWebView() throws Exception {
        menu("971507100002", "go_services", 3);
        AppHarness.waitFor("services screen", () -> top() instanceof GoServicesView);
        GoServicesView services = (GoServicesView) top();
        AppHarness.waitFor("services grid", () -> shows(services, "Home Cleaning"));

        click(services, "Home Cleaning");
        AppHarness.waitFor("service detail", () -> top() instanceof ServiceDetailView);
        ServiceDetailView detail = (ServiceDetailView) top();
        AppHarness.waitFor("get started", () -> shows(detail, ThemeHelper.getString("get_started")));
        android.widget.TextView terms = (android.widget.TextView) AppHarness.field(ServiceDetailView.class, detail, "termsText");
        String words = ThemeHelper.getString("services_terms_conditions_highlighted_text");
        int at = terms.getText().toString().indexOf(words) + words.length() / 2;
        android.text.Layout layout = terms.getLayout();
        float x = terms.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at), y = terms.getTotalPaddingTop() + layout.getLineBaseline(layout.getLineForOffset(at)) - 2;
        long now = android.os.SystemClock.uptimeMillis();
        terms.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        terms.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.waitFor("the service's terms", () -> top() instanceof TermsPrivacyView);
        String url = shadowOf(webView(top())).getLastLoadedUrl();
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertTrue(url, url.startsWith(server.baseUrl() + "/tcs/") && page.getResponseCode() == 200);
        DiscoverSteps.activity.onBackPressed();
        AppHarness.waitFor("back at the service", () -> top() == detail);
        click(detail, ThemeHelper.getString("get_started"));
        AppHarness.waitFor("web view", () -> top() instanceof GoServicesWebView);
        WebView web = webView(top());
        AppHarness.waitFor("page loaded", () -> (server.baseUrl() + "/services/cleaning").equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void theJustLifeServiceSignsTheUserInWithItsCookiesBeforeItsPage() throws Exception {
        menu("971507100003", "go_services", 3);
        AppHarness.waitFor("services screen", () -> top() instanceof GoServicesView);
        GoServicesView services = (GoServicesView) top();
        AppHarness.waitFor("services grid", () -> shows(services, "Home Help"));
        click(services, "Home Help");
        AppHarness.waitFor("service detail", () -> top() instanceof ServiceDetailView);
        click(top(), ThemeHelper.getString("get_started"));
        AppHarness.waitFor("web view", () -> top() instanceof GoServicesWebView);
        String page = server.baseUrl() + "/services/home_help";
        AppHarness.waitFor("page loaded", () -> page.equals(shadowOf(webView(top())).getLastLoadedUrl()));

        JSONObject access;
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(server.baseUrl() + "/services/justlife/getAccess")
                .header("Authorization", Core.INSTANCE.getJWToken()).build()).execute()) {
            access = new JSONObject(response.body().string()).getJSONObject("data");
        }
        assertEquals(Core.INSTANCE.getUsername(), access.getString("username"));
        String cookies = android.webkit.CookieManager.getInstance().getCookie(page);
        assertTrue(cookies, cookies.contains("username=" + access.getString("username")) && cookies.contains("user_code=" + access.getString("user_code")));
    }

    @Test
    public void insuranceShowsItsPlansAPlansDetailAndTheFaq() throws Exception {
        menu("97152400201", "go_services", 3);
        AppHarness.waitFor("services screen", () -> top() instanceof GoServicesView);
        GoServicesView services = (GoServicesView) top();
        AppHarness.waitFor("services grid", () -> shows(services, "Insurance"));

        click(services, "Insurance");
        AppHarness.waitFor("insurance plans", () -> top() instanceof InsuranceScreen && shows(top(), "Travel cover") && shows(top(), "How do I claim?"));
        InsuranceScreen insurance = (InsuranceScreen) top();
        click(insurance, "How do I claim?");
        AppHarness.waitFor("answer shown", () -> shows(insurance, "Open Manage policy and pick the plan."));

        click(insurance, "Travel cover");
        AppHarness.waitFor("plan details", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Trips abroad, up to 90 days")
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Get started"));
    }

    @Test
    public void newsSearchShowsOnlyTheMatchingItems() throws Exception {
        menu("971507100003", "news", 7);
        AppHarness.waitFor("news screen", () -> top() instanceof AllNewsView);
        AllNewsView news = (AllNewsView) top();
        AppHarness.waitFor("categories", () -> shows(news, "Technology"));

        news.onNavBarClick(3, null);
        news.mNavigationView.navBar.searchBar.searchField.setText("battery");
        news.mNavigationView.navBar.searchBar.searchField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHarness.waitFor("results", () -> shows(news, "Phones get longer battery life") && !shows(news, "New metro line opens downtown"));
        AppHarness.screenshot(news.getRootView(), "discover_news_search");
        assertTrue(texts(news).toString(), !shows(news, "National team wins qualifier"));
    }
}
