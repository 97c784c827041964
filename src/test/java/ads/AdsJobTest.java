package ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.inmobi.blend.ads.ui.BlendAdView;
import com.ixnenex.core.Core;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.library.models.Profile;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.navigation.NavigationTabBar;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.discover.DiscoverView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.core.AdSdk;
import app.ads.config.FirebaseAdsConfig;
import app.call.SignallingMessageJobTest;
import app.service.message.ServiceMessages;

/**
 * Ads: the discover tab holds an ad row (a Blend ad view over the plain ad stand-ins, which report no fill)
 * only while the health check enables ads and the user is not VIP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AdsJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    /** WorkManager, which the Blend ad views schedule with, starts with the process as the host's startup provider starts it. */
    @Before
    public void startWorkManager() {
        if (!WorkManager.isInitialized()) WorkManager.initialize(App.instance, new Configuration.Builder().build());
    }

    @After
    public void adsOff() {
        AppHarness.closeMainActivity();
        AppHarness.server().store.enableAds = false;
        Core.INSTANCE.setCurrentProfile(null);
    }

    @Test
    public void anAdRowAppearsInDiscoverOnceTheHealthCheckEnablesAds() {
        DiscoverView discover = openDiscover("971512000021");
        scrollToAdRow(discover);
        assertFalse(Core.INSTANCE.isAdsEnabled());
        assertNull(find(discover, AdView.class));

        enableAds();
        scrollToAdRow(discover);
        AppHarness.waitFor("ad row", () -> find(discover, AdView.class) != null);
        assertNotNull(find(find(discover, AdView.class), BlendAdView.class));
        assertTrue(AdSdk.getInstance().getConfig() instanceof FirebaseAdsConfig);
    }

    @Test
    public void aVipUserSeesNoAdRow() {
        DiscoverView discover = openDiscover("971512000022");
        enableAds();
        scrollToAdRow(discover);
        AppHarness.waitFor("ad row", () -> find(discover, AdView.class) != null);

        Profile profile = new Profile();
        profile.setNickName("Vip User");
        BusSingleton.INSTANCE.postAction(ServiceMessages.updateUserProfile(profile));
        AppHarness.waitFor("profile saved", () -> Core.INSTANCE.getCurrentProfile() != null);
        AppHarness.server().store.userByMsisdn("971512000022").subscriptions.add(Map.of("type", "VIP",
                "expiry_date", System.currentTimeMillis() + 86_400_000L, "store_transaction_id", "REWARD-1"));
        AtomicBoolean answered = new AtomicBoolean();
        ServiceManager.getInstance().chatListManager.fetchSubscriptionStatus(data -> {
            answered.set(true);
            App.instance.refreshVipAndAds();
        });
        AppHarness.waitFor("VIP status", answered::get);
        AppHarness.idle(1000);
        scrollToAdRow(discover);

        assertTrue(Core.INSTANCE.isVIPUser());
        assertFalse(Core.INSTANCE.isAdsEnabled());
        assertNull(find(discover, AdView.class));
    }

    private static DiscoverView openDiscover(String msisdn) {
        SignallingMessageJobTest.online();
        AppHarness.signUp(msisdn);
        AppHarness.startMainActivity();
        try {
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        } catch (RuntimeException e) {
            if (!e.getClass().getSimpleName().equals("GooglePlayServicesMissingManifestValueException")) throw e;
        }
        ChatBaseView home = ChatActionController.getInstance().getChatListView();
        AppHarness.waitFor("tab bar", () -> home.mNavigationView.tabBar.tabs.size() == 5);
        NavigationTabBar.TabItem discoverTab = new ArrayList<>(home.mNavigationView.tabBar.tabs).stream()
                .filter(tab -> "discover".equals(tab.getData().optString("id"))).findFirst().get();
        long now = SystemClock.uptimeMillis();
        float x = discoverTab.getWidth() / 2f, y = discoverTab.getHeight() / 2f;
        discoverTab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        discoverTab.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(1000);
        return home.getDiscoverView();
    }

    /** The health check enables ads: the server turns them on and a time change makes the app check again. */
    private static void enableAds() {
        AppHarness.server().store.enableAds = true;
        App.instance.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED).setPackage(App.instance.getPackageName()));
        AppHarness.waitFor("ads enabled", () -> Core.INSTANCE.isAdsEnabled());
        AppHarness.idle(500);
    }

    /** Scrolls the discover list down to its third section, where the ad row sits, as a swipe would. */
    private static void scrollToAdRow(DiscoverView discover) {
        for (int i = 0; i < discover.getChildCount(); i++) {
            if (discover.getChildAt(i) instanceof RecyclerView) ((RecyclerView) discover.getChildAt(i)).scrollToPosition(2);
        }
        AppHarness.idle(500);
    }

    private static <T> T find(View view, Class<T> type) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
