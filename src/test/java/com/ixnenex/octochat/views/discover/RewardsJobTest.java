package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static org.junit.Assert.assertEquals;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.views.RewardEngine.RewardHomeView;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The coins home from its deep link: the server's balance and ways to earn (<rewards_engine>/api/rewards/*). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardsJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Test
    public void coinsHomeShowsTheBalanceAndWaysToEarn() throws Exception {
        DiscoverSteps.start("971507000501");
        DeepLinkHandler.getInstance().dispatchDeepLink(DiscoverSteps.activity, "rewards", null);
        AppHarness.waitFor("coins home", () -> top() instanceof RewardHomeView);
        RewardHomeView home = (RewardHomeView) top();
        AppHarness.waitFor("ways to earn and rewards", () -> shows(home, "Invite a friend") && shows(home, "A week of VIP"));
        AtomicReference<JSONObject> balance = new AtomicReference<>();
        ServiceManager.getInstance().backupManager.getBalanceAsync(balance::set);
        AppHarness.waitFor("balance", () -> balance.get() != null);
        assertEquals("50", balance.get().optString("total"));
        AppHarness.screenshot(home.getRootView(), "rewards_home");
    }
}
