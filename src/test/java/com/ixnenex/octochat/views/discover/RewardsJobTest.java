package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import android.view.View;

import app.config.ThemeHelper;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.RewardEngine.RewardBalanceView;
import com.ixnenex.octochat.views.RewardEngine.RewardCardView;
import com.ixnenex.octochat.views.RewardEngine.RewardCoinsView;
import com.ixnenex.octochat.views.RewardEngine.RewardDetailView;
import com.ixnenex.octochat.views.RewardEngine.RewardHomeView;
import com.ixnenex.octochat.views.RewardEngine.RewardPopup;
import com.ixnenex.octochat.views.RewardEngine.history.RewardHistoryView;
import com.ixnenex.octochat.views.RewardEngine.overlay.PopupContentView;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixnenex.core.service.FirebaseMessageService;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The coins home from its deep link and the chats tab's coins icon: balance, ways to earn, help, redeem and history (<rewards_engine>/api/rewards/*) */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
        Core.INSTANCE.setCurrentProfile(null); // the JVM keeps the VIP profile for the next test
    }

    @Test
    public void coinsHomeShowsTheBalanceAndWaysToEarn() throws Exception {
        DiscoverSteps.start("971507000501");
        DeepLinkHandler.getInstance().dispatchDeepLink(DiscoverSteps.activity, "rewards", null);
        AppHarness.waitFor("coins home", () -> top() instanceof RewardHomeView);
        RewardHomeView home = (RewardHomeView) top();
        AppHarness.waitFor("ways to earn and rewards", () -> shows(home, "Invite a friend") && shows(home, "A week of VIP"));
        AppHarness.waitFor("balance shown", () -> shows(DiscoverSteps.findType(home, RewardBalanceView.class), "50"));
        AppHarness.screenshot(home.getRootView(), "rewards_home");

        home.onNavBarClick(31, null);
        AppHarness.waitFor("help sheet", () -> sheetShows("How do I earn coins?"));
    }

    @Test
    public void anEarnedCoinsPushShowsTheRewardPopupsOneAfterAnother() throws Exception {
        DiscoverSteps.start("97154000101");
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        for (String title : new String[]{"Your friend joined", "Second invite joined"}) {
            Bundle push = new Bundle();
            push.putString("type", "invite_earn");
            push.putString("category", "invite");
            push.putString("title", title);
            service.onMessageReceived(new RemoteMessage(push));
        }

        AppHarness.waitFor("first reward popup", () -> shows(rewardPopup(), "Your friend joined"));
        AppHarness.idle(1500);
        assertFalse("the second waits for the first", shows(rewardPopup(), "Second invite joined"));
        RewardPopup first = rewardPopup();
        DiscoverSteps.tap(DiscoverSteps.findType(first, com.ixnenex.octochat.core.components.IconButton.class));
        AppHarness.waitFor("second reward popup", () -> shows(rewardPopup(), "Second invite joined"));
        assertFalse("the first popup is gone", first.isAttachedToWindow());
        DiscoverSteps.tap(DiscoverSteps.findType(rewardPopup(), com.ixnenex.octochat.core.components.IconButton.class));
        AppHarness.waitFor("no popup left", () -> rewardPopup() == null && !first.isAttachedToWindow());
    }

    /** The first onboarding tip opens below the balance card, its arrow pointing up at the card's middle. */
    @Test
    public void theFirstTipPointsAtTheMiddleOfTheBalanceCard() throws Exception {
        DiscoverSteps.start("971507000502");
        DeepLinkHandler.getInstance().dispatchDeepLink(DiscoverSteps.activity, "rewards", null);
        AppHarness.waitFor("coins home", () -> top() instanceof RewardHomeView);
        AppHarness.waitFor("the first tip", () -> shows(DiscoverSteps.findType(top().getRootView(), PopupContentView.class), "Your coin balance"));
        View bubble = DiscoverSteps.findType(top().getRootView(), PopupContentView.class).getChildAt(0);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        bubble.getBackground().setBounds(0, 0, bubble.getWidth(), bubble.getHeight());
        bubble.getBackground().draw(new android.graphics.Canvas(drawn));
        int row = 0; // the arrow's widest row, just above the bubble's body
        while (android.graphics.Color.alpha(drawn.getPixel(bubble.getWidth() / 4, row + 1)) < 128) row++;
        int first = 0, last = bubble.getWidth() - 1;
        while (android.graphics.Color.alpha(drawn.getPixel(first, row)) < 128) first++;
        while (android.graphics.Color.alpha(drawn.getPixel(last, row)) < 128) last--;
        int[] at = new int[2], card = new int[2];
        bubble.getLocationOnScreen(at);
        View balance = DiscoverSteps.findType(top(), RewardCoinsView.class).content;
        balance.getLocationOnScreen(card);
        assertEquals(card[0] + balance.getWidth() / 2f, at[0] + (first + last + 1) / 2f, 1f);
    }

    private static RewardPopup rewardPopup() {
        android.widget.PopupWindow window = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window != null && window.isShowing() ? DiscoverSteps.findType(window.getContentView(), RewardPopup.class) : null;
    }

    private static boolean sheetShows(String text) {
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return sheet != null && sheet.isShowing() && shows(sheet.getWindow().getDecorView(), text);
    }

    @Test
    public void coinsAreRedeemedForARewardAndTheHistoryShowsThem() throws Exception {
        RewardHomeView home = openCoinsHome(DiscoverSteps.start("97152400501"));
        AppHarness.waitFor("balance view", () -> shows(DiscoverSteps.findType(home, RewardBalanceView.class), "50"));
        RewardBalanceView balanceView = DiscoverSteps.findType(home, RewardBalanceView.class);

        DiscoverSteps.press(balanceView, ThemeHelper.getString("history"));
        AppHarness.waitFor("history", () -> top() instanceof RewardHistoryView && shows(top(), "Join GoChat"));
        AppHarness.screenshot(top().getRootView(), "rewards_history");
        assertTrue("the history's tabs", texts(top()).containsAll(List.of("Collected", "Redeemed", "Expired")));
        ChatActionController.getInstance().getNavigation().popView(true);
        AppHarness.waitFor("coins home again", () -> top() == home);

        redeem(home, "Gold chat theme", "A golden chat background");
        String me = Core.INSTANCE.getUsername();
        AppHarness.waitFor("coins spent", () -> balanceOnServer(me).equals("20"));
        AppHarness.waitFor("redeemed reward shown", () -> shows(rewardPopup(), "A golden chat background"));
        AppHarness.waitFor("the home's balance", () -> shows(DiscoverSteps.findType(home, RewardBalanceView.class), "20"));
        DiscoverSteps.tap(DiscoverSteps.findType(rewardPopup(), com.ixnenex.octochat.core.components.IconButton.class));
        AppHarness.waitFor("details and popup closed", () -> !sheetShows("A golden chat background") && rewardPopup() == null);
        DiscoverSteps.press(DiscoverSteps.findType(home, RewardBalanceView.class), ThemeHelper.getString("history"));
        AppHarness.waitFor("the history's balance", () -> top() instanceof RewardHistoryView
                && shows(DiscoverSteps.findType(top(), RewardBalanceView.class), "20"));
    }

    /** The VIP reward redeemed from its details makes the user VIP: the chats tab shows the crown, whose tap opens VIP. */
    @Test
    public void aVipRewardGivesAWeekOfVipAndTheCrownOpensIt() throws Exception {
        com.ixnenex.octochat.views.chat.ChatBaseView chats = DiscoverSteps.start("97152400502");
        View crown = chats.mNavigationView.navBar.vipButton;
        assertFalse("no crown before VIP", crown.isShown());
        com.ixnenex.library.models.Profile profile = new com.ixnenex.library.models.Profile();
        profile.setNickName("Vip Reward"); // the profile the sign-up's name step (NameEntryView) saves
        com.ixnenex.core.domain.interactor.communication.BusSingleton.INSTANCE.postAction(app.service.message.ServiceMessages.updateUserProfile(profile));
        AppHarness.waitFor("profile saved", () -> Core.INSTANCE.getCurrentProfile() != null);
        AppHarness.server().creditCoins(Core.INSTANCE.getUsername(), 500); // the sign-up's 50 coins don't buy VIP
        redeem(openCoinsHome(chats), "A week of VIP", "VIP for 7 days");
        AppHarness.waitFor("the VIP reward's popup", () -> shows(rewardPopup(), "VIP for 7 days")
                && shows(rewardPopup(), ThemeHelper.getString("view_vip_subscription")));
        JSONObject status = DiscoverSteps.post("/inapp/getSubscribedProducts", new JSONObject().put("username", Core.INSTANCE.getUsername()));
        assertEquals(1, status.getInt("level"));
        assertTrue(status.getJSONArray("subscriptions").getJSONObject(0).getString("store_transaction_id").startsWith("REWARD"));
        AppHarness.waitFor("VIP in the app", Core.INSTANCE::isVIPUser);

        DiscoverSteps.tap(DiscoverSteps.findType(rewardPopup(), com.ixnenex.octochat.core.components.IconButton.class));
        AppHarness.waitFor("details closed", () -> !sheetShows("VIP for 7 days"));
        View back = chats.mNavigationView.navBar.backButton;
        AppHarness.waitFor("the coins home's back button", back::isShown);
        DiscoverSteps.tap(back);
        AppHarness.waitFor("the chats tab's crown", () -> top() == chats && crown.isShown());
        AppHarness.screenshot(chats.getRootView(), "chats_vip_crown");
        DiscoverSteps.tap(crown);
        AppHarness.waitFor("the VIP screen", () -> top() instanceof com.ixnenex.octochat.views.vip.VipView && shows(top(), "No ads"));
    }

    /** The coins icon on the chats tab opens the coins home. */
    private static RewardHomeView openCoinsHome(com.ixnenex.octochat.views.chat.ChatBaseView chats) {
        View coins = chats.mNavigationView.navBar.rewardsButton;
        AppHarness.waitFor("coins icon", coins::isShown);
        DiscoverSteps.tap(coins);
        AppHarness.waitFor("coins home", () -> top() instanceof RewardHomeView);
        return (RewardHomeView) top();
    }

    /** The reward card's "learn more" opens its details, whose button redeems it. */
    private static void redeem(RewardHomeView home, String reward, String description) {
        AppHarness.waitFor(reward, () -> DiscoverSteps.find(home, reward) != null);
        View card = DiscoverSteps.find(home, reward);
        while (!(card instanceof RewardCardView)) card = (View) card.getParent();
        DiscoverSteps.press(card, ThemeHelper.getString("learn_more"));
        AppHarness.waitFor("the reward's details", () -> sheetShows(description));
        View details = DiscoverSteps.findType(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RewardDetailView.class);
        String price = ((RewardCardView) card).getData().optString("price");
        DiscoverSteps.press(details, ThemeHelper.getString("reward_redeem_value").replace("$count", price));
    }

    private static String balanceOnServer(String username) {
        try {
            return DiscoverSteps.post("/api/rewards/getBalance", new JSONObject().put("username", username)).getJSONObject("data").getJSONObject("coins").getString("total");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
