package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.openDiscover;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.texts;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.List;

import app.config.ThemeHelper;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.settings.ProfileSettingsView;
import com.ixnenex.octochat.core.components.CheckBoxView;
import com.ixnenex.octochat.views.vip.VipAppIconsView;
import com.ixnenex.octochat.views.vip.VipPlansView;
import com.ixnenex.octochat.views.vip.VipView;
import com.ixnenex.utils.AppPreferences;

import org.robolectric.shadows.ShadowDialog;

import playstore.PlayStoreStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** VIP from the discover menu: the server's features show and the app icons stay locked; the server's plans are offered, buying one reaches the Play Store stand-in and stays unpaid until the store is paid, then the user is VIP. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VipJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
        Core.INSTANCE.setCurrentProfile(null); // the JVM keeps the VIP profile (Core's and the stored user_info) for the next test
        AppPreferences.instance.removeKey("user_info");
        AppPreferences.instance.commit();
    }

    @Test
    public void vipFeaturesShowAndAPaidPlanMakesTheUserVip() throws Exception {
        PlayStoreStandIn store = PlayStoreStandIn.install();
        store.sell("vip_monthly", "subs", "AED 9.99");
        store.sell("vip_yearly", "subs", "AED 99.99");
        com.ixnenex.octochat.views.chat.ChatBaseView chats = DiscoverSteps.start("971507000401");
        DiscoverSteps.tapTab(chats, "more");
        AppHarness.waitFor("More with the profile", () -> top() instanceof ProfileSettingsView && Core.INSTANCE.getCurrentProfile() != null);
        AppHarness.screenshot(top().getRootView(), "more_before_vip");
        click(top(), ThemeHelper.getString("go_vip_title"));
        AppHarness.waitFor("vip screen", () -> top() instanceof VipView);
        VipView vip = (VipView) top();
        AppHarness.waitFor("features", () -> shows(vip, "No ads"));
        click(vip, "App icons");
        String explore = ThemeHelper.getString("explore_more");
        AppHarness.waitFor("app icons sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && DiscoverSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), explore) != null);
        DiscoverSteps.press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), explore);
        AppHarness.waitFor("app icons", () -> top() instanceof VipAppIconsView && shows(top(), "Gold"));
        View gold = DiscoverSteps.find(top(), "Gold");
        while (!gold.getClass().getSimpleName().equals("AppIconCell")) gold = (View) gold.getParent();
        DiscoverSteps.press(gold, ThemeHelper.getString("set_app_icon"));
        assertNotEquals(".Gold", AppPreferences.instance.getJsonString("active_icon_name"));
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, App.instance.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(App.instance, "com.ixnenex.octochat.Gold")));
        ChatActionController.getInstance().getNavigation().popView(true);
        AppHarness.waitFor("back on VIP", () -> top() == vip);

        click(vip, ThemeHelper.getString("subscribe_now"));
        AppHarness.waitFor("the plans", () -> DiscoverSteps.findType(sheet(), VipPlansView.class) != null && shows(sheet(), "VIP yearly"));
        View plans = sheet();
        AppHarness.screenshot(plans.getRootView(), "vip_plans");
        assertTrue("readable labels", texts(plans).containsAll(List.of("Cancel", "VIP monthly", "AED 9.99 / month")));
        click(plans, "VIP monthly");
        View label = DiscoverSteps.find(plans, ThemeHelper.getString("i_have_read_and_agree_to_terms_and_conditions"));
        while (!(label instanceof CheckBoxView)) label = (View) label.getParent();
        CheckBoxView terms = (CheckBoxView) label;
        View box = terms.getChildAt(terms.getChildCount() - 1); // the box beside the terms link
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            terms.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, box.getLeft() + box.getWidth() / 2f, box.getTop() + box.getHeight() / 2f, 0));
        }
        AppHarness.waitFor("terms agreed", terms::getChecked);
        DiscoverSteps.press(plans, ThemeHelper.getString("proceed_with_subscription"));
        AppHarness.waitFor("the store's purchase screen", () -> store.buyFlows == 1);
        AppHarness.idle(1000);
        AppHarness.screenshot(vip.getRootView(), "vip_subscribe");
        assertFalse("the purchase hangs on processing", LabelContainerView.getInstance().isShown());

        assertFalse(Core.INSTANCE.isVIPUser());
        JSONObject subscribed = DiscoverSteps.post("/inapp/getSubscribedProducts", new JSONObject().put("username", Core.INSTANCE.getUsername()));
        assertEquals(0, subscribed.getInt("level"));

        AppHarness.server().storeSold = store::sold; // the server asks the store, which sold nothing yet
        store.pay("vip_monthly", "token-vip");
        AppHarness.waitFor("the VIP welcome", () -> Core.INSTANCE.isVIPUser() && PopupOverlay.getInstance().getLastPopup() != null
                && shows(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("you_are_vip_user")));
        assertEquals(1, store.acknowledgements);
        DiscoverSteps.press(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("close").toUpperCase());
        AppHarness.waitFor("the welcome closed", () -> !PopupOverlay.getInstance().hasPopups());
        subscribed = DiscoverSteps.post("/inapp/getSubscribedProducts", new JSONObject().put("username", Core.INSTANCE.getUsername()));
        assertEquals(1, subscribed.getInt("level"));
        JSONObject subscription = subscribed.getJSONArray("subscriptions").getJSONObject(0);
        assertEquals(List.of("vip_monthly", "GPA.token-vip", "token-vip"), List.of(subscription.getString("package_id"),
                subscription.getString("store_transaction_id"), subscription.getString("store_purchase_token")));
        assertTrue("a month ahead", subscription.getLong("expiry_date") > System.currentTimeMillis() + 27 * 86_400_000L);
        JSONObject owner = DiscoverSteps.post("/inapp/checkSubscription", new JSONObject().put("username", Core.INSTANCE.getUsername()).put("storePurchaseToken", "token-vip"));
        assertEquals(Core.INSTANCE.getUsername(), owner.getJSONArray("subscriptions").getJSONObject(0).getString("username")); // the restore check's answer
        while (top() != chats) { // back from VIP and More
            AppHarness.waitFor("the back button", chats.mNavigationView.navBar.backButton::isShown);
            DiscoverSteps.tap(chats.mNavigationView.navBar.backButton);
            AppHarness.idle(500);
        }
        AppHarness.waitFor("the chats tab's crown", () -> top() == chats && chats.mNavigationView.navBar.vipButton.isShown());

        DiscoverSteps.tapTab(chats, "more"); // More reloads the profile from the server's vCard
        AppHarness.waitFor("More's app-icon row", () -> top() instanceof ProfileSettingsView && shows(top(), ThemeHelper.getString("app_icon")));
        AppHarness.idle(2000);
        AppHarness.screenshot(top().getRootView(), "more_vip");
        assertTrue("still VIP with its app-icon row", Core.INSTANCE.isVIPUser() && shows(top(), "App icon"));
    }

    /** A VIP user's crown on the calls tab sits on its blue pill. */
    @Test
    public void theVipCrownSitsOnItsPill() throws Exception {
        com.ixnenex.octochat.views.chat.ChatBaseView chats = DiscoverSteps.start("971507000402");
        com.ixnenex.library.models.Profile profile = new com.ixnenex.library.models.Profile();
        profile.setNickName("Vip Crown");
        com.ixnenex.core.domain.interactor.communication.BusSingleton.INSTANCE.postAction(app.service.message.ServiceMessages.updateUserProfile(profile));
        AppHarness.waitFor("profile saved", () -> Core.INSTANCE.getCurrentProfile() != null);
        AppHarness.server().store.userByMsisdn("971507000402").subscriptions.add(java.util.Map.of("type", "VIP",
                "expiry_date", System.currentTimeMillis() + 86_400_000L, "store_transaction_id", "REWARD-2"));
        com.ixnenex.octochat.backend.managers.ServiceManager.getInstance().chatListManager.fetchSubscriptionStatus(data -> { });
        AppHarness.waitFor("VIP status", Core.INSTANCE::isVIPUser);
        DiscoverSteps.tapTab(chats, "calls");
        View crown = chats.mNavigationView.navBar.vipButton;
        AppHarness.waitFor("the crown", crown::isShown);
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(crown.getWidth(), crown.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        crown.draw(new android.graphics.Canvas(drawn));
        assertEquals(ThemeHelper.getColor("gochat_blue"), drawn.getPixel(crown.getWidth() - 3, crown.getHeight() / 2));
    }

    private static View sheet() {
        android.app.Dialog sheet = ShadowDialog.getLatestDialog();
        return sheet == null || !sheet.isShowing() ? null : sheet.getWindow().getDecorView();
    }
}
