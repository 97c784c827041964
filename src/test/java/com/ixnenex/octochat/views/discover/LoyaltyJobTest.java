package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.texts;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import app.config.ThemeHelper;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.contacts.ContactSearchView;
import com.ixnenex.octochat.views.contacts.ContactsView2;
import com.ixnenex.octochat.views.settings.InviteFriendScreen;
import com.ixnenex.octochat.views.smiles.SmilesTutorialView;
import com.ixnenex.octochat.views.smiles.components.cells.SmilesListCell;
import com.ixnenex.octochat.views.smiles.components.cells.VoucherCell;
import com.ixnenex.octochat.views.smiles.main_view_sections.SmilesMainView;
import com.ixnenex.octochat.views.smiles.main_view_sections.SmilesMainView2;
import com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.VoucherDetailView2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.BackendServer;
import server.LinkPages;
import server.TestPeer;
import server.WalletRoutes;

/** The loyalty (smiles) jobs of a member of 900 points, from the discover tab's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoyaltyJobTest {

    private static BackendServer server;
    private static WalletRoutes programme;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
        programme = WalletRoutes.of(server);
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    /** A member of 900 points in the given state starts the app: the loyalty intro shows and is skipped. */
    private static ChatBaseView member(String msisdn, String status) throws Exception {
        com.ixnenex.octochat.views.ewallet.WalletJobsTest.forgetLoyaltyIntro();
        String account = "0" + msisdn.substring(3);
        programme.subscriber(account);
        programme.enrol(account, 900).status = status;
        AppHarness.signUp(msisdn);
        DiscoverSteps.activity = AppHarness.startMainActivity();
        AppHarness.waitFor("loyalty intro", () -> top() instanceof SmilesTutorialView);
        DiscoverSteps.press(top(), ThemeHelper.getString("skip"));
        ChatBaseView home = ChatActionController.getInstance().getChatListView();
        AppHarness.waitFor("tab bar", () -> home.mNavigationView.tabBar.tabs.size() == 5);
        return home;
    }

    /** A member's discover tab, its smiles entry tapped: the offers list shows. */
    private static DiscoverView offers(String msisdn) throws Exception {
        ChatBaseView home = member(msisdn, "active");
        DiscoverSteps.tapTab(home, "discover");
        DiscoverView discover = home.getDiscoverView();
        String smiles = ThemeHelper.getString("smiles_home_menu");
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", 5);
        AppHarness.waitFor("smiles in the menu", () -> shows(discover, smiles));
        click(discover, smiles);
        return discover;
    }

    /** A menu tab's title as its cell shows it, capitalized. */
    private static String tabTitle(String key) {
        String title = ThemeHelper.getString(key);
        return Character.toUpperCase(title.charAt(0)) + title.substring(1);
    }

    @Test
    public void theOffersListShowsEachOfferAndATapOpensItsDetailStoresTermsAndSharedLink() throws Exception {
        DiscoverView discover = offers("971509300001");
        SmilesListCell list = DiscoverSteps.findType(discover, SmilesListCell.class);
        AppHarness.waitFor("offers", () -> shows(list, "Buy 1 Get 1 Free on any large coffee") && shows(list, "Mama'esh"));
        android.view.View smiles = (android.view.View) AppHarness.field(DiscoverView.class, discover, "smilesView");
        click(smiles, ThemeHelper.getString("transactions").toUpperCase());
        android.view.View transactions = (android.view.View) AppHarness.field(com.ixnenex.octochat.views.smiles.SmilesView.class, smiles, "transactionsSection");
        AppHarness.waitFor("the transactions tabs", () -> DiscoverSteps.find(transactions, "All") != null
                && DiscoverSteps.find(transactions, "Purchases") != null && DiscoverSteps.find(transactions, "Earned points") != null);
        click(smiles, ThemeHelper.getString("vouchers").toUpperCase());
        android.view.View row = DiscoverSteps.find(list, "Cupagahwa");
        while (!(row instanceof VoucherCell)) row = (android.view.View) row.getParent();
        VoucherCell offer = (VoucherCell) row;
        AppHarness.waitFor("the offer's picture", () -> ((ImageView) AppHarness.field(VoucherCell.class, offer, "merchantImage")).getDrawable() != null);
        click(list, "Cupagahwa");
        AppHarness.waitFor("offer detail", () -> top() instanceof VoucherDetailView2);
        VoucherDetailView2 detail = (VoucherDetailView2) top();
        assertTrue(texts(detail).toString(), shows(detail, "Buy 1 Get 1 Free on any large coffee"));
        String ends = (String) ((java.util.List<java.util.Map<String, Object>>) AppHarness.field(WalletRoutes.class, programme, "offers")).get(0).get("offerEndDate");
        String day = new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.ENGLISH).format(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(ends));
        assertTrue(texts(detail).toString(), shows(detail, day) && shows(detail, "250 pts or AED"));
        click(detail, tabTitle("locations"));
        AppHarness.waitFor("its store", () -> shows(detail, "Dubai Mall, Ground Floor"));
        click(detail, "T&C");
        AppHarness.waitFor("its terms", () -> shows(detail, "One voucher per bill, valid for 90 days"));

        try (AutoCloseable appDomain = DiscoverSteps.appDomain()) {
            detail.onNavBarClick(10, null);
            AtomicReference<Intent> chooser = new AtomicReference<>();
            AppHarness.waitFor("share sheet", () -> {
                chooser.set(shadowOf(DiscoverSteps.activity).getNextStartedActivity());
                return chooser.get() != null;
            });
            String text = ((Intent) chooser.get().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            Matcher link = Pattern.compile("https://" + Pattern.quote(LinkPages.APP_DOMAIN) + "/(s/\\w+)").matcher(text);
            assertTrue(text, text.startsWith("Check out this offer from Cupagahwa on GoChat: ") && link.find());
            assertEquals("https://" + LinkPages.APP_DOMAIN + "/deeplink/smiles/OF_1001", server.linkPages.longLink(link.group(1)));
        }
    }

    /** A brand description in short lines opens in the offer detail cut to two lines and its "Read more" link. */
    @Test
    public void anOfferWhoseDescriptionRunsInShortLinesOpensItsDetail() throws Exception {
        java.util.Map<String, Object> coffee = ((java.util.List<java.util.Map<String, Object>>) AppHarness.field(WalletRoutes.class, programme, "offers")).get(0);
        coffee.put("brandDescriptionEn", "Coffee\nTea\nCakes\nJuice");
        try {
            DiscoverView discover = offers("971509300004");
            SmilesListCell list = DiscoverSteps.findType(discover, SmilesListCell.class);
            AppHarness.waitFor("offers", () -> shows(list, "Cupagahwa"));
            click(list, "Cupagahwa");
            AppHarness.waitFor("offer detail", () -> top() instanceof VoucherDetailView2);
            VoucherDetailView2 detail = (VoucherDetailView2) top();
            AppHarness.waitFor("the description's link", () -> shows(detail, ThemeHelper.getString("read_more")));
        } finally {
            coffee.remove("brandDescriptionEn");
        }
    }

    /** The transactions tab shows the member's points at the top of its list. */
    @Test
    public void theTransactionsTabShowsTheMembersPoints() throws Exception {
        DiscoverView discover = offers("971509300011");
        android.view.View smiles = (android.view.View) AppHarness.field(DiscoverView.class, discover, "smilesView");
        click(smiles, ThemeHelper.getString("transactions").toUpperCase());
        android.view.View transactions = (android.view.View) AppHarness.field(com.ixnenex.octochat.views.smiles.SmilesView.class, smiles, "transactionsSection");
        AppHarness.waitFor("the points", () -> DiscoverSteps.find(transactions, ThemeHelper.getString("your_smiles_points")) != null
                && DiscoverSteps.find(transactions, "900") != null);
    }

    /** Call on an offer's store that lists no phone number opens the call options without a number. */
    @Test
    public void callOnAStoreWithNoPhoneNumberOpensTheCallOptions() throws Exception {
        java.util.Map<String, Object> store = ((java.util.List<java.util.Map<String, Object>>) ((java.util.List<java.util.Map<String, Object>>)
                AppHarness.field(WalletRoutes.class, programme, "offers")).get(0).get("offerStores")).get(0);
        Object phones = store.remove("mobileNumber");
        try {
            DiscoverView discover = offers("971509300012");
            SmilesListCell list = DiscoverSteps.findType(discover, SmilesListCell.class);
            AppHarness.waitFor("offers", () -> shows(list, "Cupagahwa"));
            click(list, "Cupagahwa");
            AppHarness.waitFor("offer detail", () -> top() instanceof VoucherDetailView2);
            VoucherDetailView2 detail = (VoucherDetailView2) top();
            click(detail, tabTitle("locations"));
            AppHarness.waitFor("its store", () -> shows(detail, "Dubai Mall, Ground Floor"));
            android.view.View row = DiscoverSteps.find(detail, "Dubai Mall, Ground Floor");
            while (!(row instanceof com.ixnenex.octochat.views.smiles.components.cells.StoreInfoCell)) row = (android.view.View) row.getParent();
            DiscoverSteps.tap((android.view.View) AppHarness.field(app.calls.ContactCell.class, row, "voiceCallButton"));
            AppHarness.waitFor("the call options", () -> DiscoverSteps.findType(com.ixnenex.octochat.core.popup.PopupOverlay.getInstance().getLastPopup(),
                    com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.ActionListView.class) != null);
        } finally {
            store.put("mobileNumber", phones);
        }
    }

    /** Directions on a store, tapped twice, offer its maps each time and leave the store's coordinates as they came. */
    @Test
    public void directionsTappedTwiceLeaveTheStoresCoordinatesAsTheyCame() throws Exception {
        java.util.Map<String, Object> store = ((java.util.List<java.util.Map<String, Object>>) ((java.util.List<java.util.Map<String, Object>>)
                AppHarness.field(WalletRoutes.class, programme, "offers")).get(0).get("offerStores")).get(0);
        store.put("storeCoordinates", java.util.List.of(25.1972, 55.2744));
        try {
            DiscoverView discover = offers("971509300013");
            SmilesListCell list = DiscoverSteps.findType(discover, SmilesListCell.class);
            AppHarness.waitFor("offers", () -> shows(list, "Cupagahwa"));
            click(list, "Cupagahwa");
            AppHarness.waitFor("offer detail", () -> top() instanceof VoucherDetailView2);
            VoucherDetailView2 detail = (VoucherDetailView2) top();
            click(detail, tabTitle("locations"));
            AppHarness.waitFor("its store", () -> shows(detail, "Dubai Mall, Ground Floor"));
            android.view.View row = DiscoverSteps.find(detail, "Dubai Mall, Ground Floor");
            while (!(row instanceof com.ixnenex.octochat.views.smiles.components.cells.StoreInfoCell)) row = (android.view.View) row.getParent();
            for (int i = 0; i < 2; i++) {
                DiscoverSteps.tap((android.view.View) AppHarness.field(app.calls.ContactCell.class, row, "videoCallButton"));
                AppHarness.waitFor("the maps", () -> shows(com.ixnenex.octochat.core.popup.PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("maps")));
            }
            assertEquals("[25.1972,55.2744]", ((com.ixnenex.octochat.core.BaseView) row).getData().optJSONArray("storeCoordinates").toString());
        } finally {
            store.remove("storeCoordinates");
        }
    }

    /** A search lists only the offers it matches, also when another offer has no Arabic merchant name. */
    @Test
    public void aSearchListsOnlyTheOffersItMatchesWhenAnOfferLacksItsArabicName() throws Exception {
        java.util.Map<String, Object> meal = ((java.util.List<java.util.Map<String, Object>>) AppHarness.field(WalletRoutes.class, programme, "offers")).get(1);
        Object arabic = meal.put("merchantNameAr", "");
        try {
            DiscoverView discover = offers("971509305201");
            SmilesListCell list = DiscoverSteps.findType(discover, SmilesListCell.class);
            AppHarness.waitFor("offers", () -> shows(list, "Mama'esh"));
            Object smiles = AppHarness.field(DiscoverView.class, discover, "smilesView");
            Object vouchers = AppHarness.field(com.ixnenex.octochat.views.smiles.SmilesView.class, smiles, "vouchersSection");
            ((ContactSearchView) AppHarness.field(SmilesMainView2.class, vouchers, "searchBar")).setText("coffee");
            android.view.View results = (android.view.View) AppHarness.field(SmilesMainView.class, vouchers, "overlayView");
            AppHarness.waitFor("the coffee offer", () -> shows(results, "Cupagahwa"));
            assertFalse(texts(results).toString(), shows(results, "Mama'esh"));
        } finally {
            meal.put("merchantNameAr", arabic);
        }
    }

    @Test
    public void aSuspendedMemberIsActivatedAtStartAndInviteAndEarnShowsTheReferralCode() throws Exception {
        ChatBaseView home = member("971509300002", "suspended");
        assertEquals("active", programme.member("0509300002").status);
        DiscoverSteps.tapTab(home, "contacts");
        ContactsView2 contacts = DiscoverSteps.findType(home, ContactsView2.class);
        DiscoverSteps.tap((android.view.View) AppHarness.field(ContactsView2.class, contacts, "inviteCell"));
        AppHarness.waitFor("invite and earn", () -> top() instanceof InviteFriendScreen);
        String code = ((android.widget.TextView) AppHarness.field(InviteFriendScreen.class, top(), "codeText")).getText().toString();
        try (TestPeer friend = TestPeer.register(server, "971509300003")) {
            JSONObject accepted = DiscoverSteps.post("/smiles/checkReferralCode", new JSONObject().put("username", friend.username).put("referral_code", code));
            assertEquals(accepted.toString(), 0, accepted.getInt("status"));
        }
    }
}
