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
import com.ixnenex.octochat.views.RewardEngine.RewardHomeView;
import com.ixnenex.octochat.views.RewardEngine.RewardPopup;
import com.ixnenex.octochat.views.RewardEngine.history.RewardHistoryView;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixnenex.core.service.FirebaseMessageService;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The coins home from its deep link: balance, ways to earn, help, redeem and history (<rewards_engine>/api/rewards/*). */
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
        DiscoverSteps.tap(DiscoverSteps.findType(rewardPopup(), com.ixnenex.octochat.core.components.IconButton.class));
        AppHarness.waitFor("second reward popup", () -> shows(rewardPopup(), "Second invite joined"));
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
        DiscoverSteps.start("97152400501");
        DeepLinkHandler.getInstance().dispatchDeepLink(DiscoverSteps.activity, "rewards", null);
        AppHarness.waitFor("coins home", () -> top() instanceof RewardHomeView);
        RewardHomeView home = (RewardHomeView) top();
        AppHarness.waitFor("balance view", () -> DiscoverSteps.findType(home, RewardBalanceView.class) != null);
        RewardBalanceView balanceView = DiscoverSteps.findType(home, RewardBalanceView.class);

        DiscoverSteps.press(balanceView, ThemeHelper.getString("history"));
        AppHarness.waitFor("history", () -> top() instanceof RewardHistoryView && shows(top(), "Join GoChat"));
        ChatActionController.getInstance().getNavigation().popView(true);
        AppHarness.waitFor("coins home again", () -> top() == home);

        View card = DiscoverSteps.find(home, "Gold chat theme");
        while (!(card instanceof RewardCardView)) card = (View) card.getParent();
        DiscoverSteps.press(card, ThemeHelper.getString("learn_more"));
        String me = Core.INSTANCE.getUsername();
        AppHarness.waitFor("coins spent", () -> balanceOnServer(me).equals("20"));
        AppHarness.waitFor("redeemed reward shown", () -> sheetShows("A golden chat background"));
    }

    private static String balanceOnServer(String username) {
        try {
            return DiscoverSteps.post("/api/rewards/getBalance", new JSONObject().put("username", username)).getJSONObject("data").getJSONObject("coins").getString("total");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
