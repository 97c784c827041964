package com.ixnenex.octochat.views.discover;

import static com.ixnenex.octochat.views.discover.DiscoverSteps.click;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.openDiscover;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.shows;
import static com.ixnenex.octochat.views.discover.DiscoverSteps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import java.lang.reflect.Field;

import app.config.ThemeHelper;
import app.util.PrefsStore;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.backend.managers.StickerPackManager;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.LabelContainerView;
import com.ixnenex.octochat.views.discover.stickers.StickerPackView;
import com.ixnenex.octochat.views.vip.VipView;
import com.ixnenex.octochat.views.discover.stickers.StickerShopView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import playstore.PlayStoreStandIn;
import server.BackendServer;

/** The sticker shop from the discover menu: the server's packs, a free one installed, a paid one reaches the Play Store stand-in and stays unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w360dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickersJobTest {

    private static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aFreePackFromTheShopInstalls() throws Exception {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DiscoverView discover = openDiscover("971507000301");
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", 8);
        click(discover, "Stickers");
        AppHarness.waitFor("shop", () -> top() instanceof StickerShopView);
        StickerShopView shop = (StickerShopView) top();
        AppHarness.waitFor("packs", () -> shows(shop, "Happy Cats"));
        click(shop, "Happy Cats");
        AppHarness.waitFor("pack", () -> top() instanceof StickerPackView);
        StickerPackView pack = (StickerPackView) top();
        AppHarness.waitFor("free pack", () -> shows(pack, ThemeHelper.getString("free")));

        Field download = StickerPackView.class.getDeclaredField("downloadButton");
        download.setAccessible(true);
        View button = (View) download.get(pack);
        DiscoverSteps.tap(button);

        StickerPackManager stickers = ServiceManager.getInstance().userManager;
        AppHarness.waitFor("pack installed", () -> "downloaded".equals(stickers.getDownloadState("cats")));
        AppHarness.waitFor("delete offered", () -> shows(pack, ThemeHelper.getString("delete_small")));
        assertTrue(stickers.getAvailablePacks(false).toString().contains("\"id\":\"cats\""));
        AppHarness.screenshot(pack.getRootView(), "sticker_pack");

        DiscoverSteps.press(pack, ThemeHelper.getString("delete_small"));
        AppHarness.waitFor("delete question", () -> shows(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("delete_sticker_pack_title")));
        DiscoverSteps.press(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("delete_small"));
        AppHarness.waitFor("pack deleted", () -> !stickers.getAvailablePacks(false).toString().contains("\"id\":\"cats\""));
        assertTrue(button.isShown());
    }

    /** Packs are listed newest first by their install date, also when the first was installed while the app ran right to left (Arabic). */
    @Test
    @Config(qualifiers = "+ar")
    @SuppressWarnings("unchecked")
    public void aPackInstalledAfterTheAppLeftArabicIsListedFirst() throws Exception {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        BackendServer.Handler all = DiscoverSteps.serverRoute("GET /stickers/all");
        server.route("GET", "/stickers/all", request -> {
            java.util.Map<String, Object> reply = new java.util.LinkedHashMap<>((java.util.Map<String, Object>) all.handle(request));
            java.util.List<Object> packs = new java.util.ArrayList<>((java.util.List<Object>) reply.get("list"));
            java.util.List<Object> content = new java.util.ArrayList<>();
            for (int i = 1; i <= 4; i++) content.add(BackendServer.map("id", "dogs_" + i, "path", "/packs/dogs/" + i + ".png"));
            packs.add(BackendServer.map("id", "dogs", "name", "Happy Dogs", "type", "FREE", "product_id", "", "price", "0", "currency", "AED",
                    "directory", "packs/dogs", "icon", "/stickers/packs/dogs/1.png", "content", content, "date", "2026-01-01T00:00:00.000Z"));
            reply.put("list", packs);
            return reply;
        });
        try {
            DiscoverView discover = openDiscover("971507000304");
            assertTrue(App.instance.isRtl());
            AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
            DiscoverSteps.scrollList(discover, "Home", 8);
            click(discover, "Stickers");
            AppHarness.waitFor("shop", () -> top() instanceof StickerShopView && shows(top(), "Happy Dogs"));
            StickerShopView shop = (StickerShopView) top();
            install(shop, "Happy Cats", "cats");

            RuntimeEnvironment.setQualifiers("+en");
            assertFalse(App.instance.isRtl());
            AppHarness.idle(1100);
            install(shop, "Happy Dogs", "dogs");
            JSONArray listed = ServiceManager.getInstance().userManager.getAvailablePacks(false);
            assertEquals(listed.toString(), "dogs", listed.getJSONObject(0).getString("id"));
        } finally {
            server.route("GET", "/stickers/all", all);
            StickerPackManager stickers = ServiceManager.getInstance().userManager;
            JSONArray installed = stickers.getAvailablePacks(false);
            for (int i = 0; i < installed.length(); i++) stickers.deletePackWithPermission(installed.getJSONObject(i));
        }
    }

    /** Opens the shop's pack and installs it, then goes back to the shop. */
    private static void install(StickerShopView shop, String name, String id) throws Exception {
        click(shop, name);
        AppHarness.waitFor("pack", () -> top() instanceof StickerPackView);
        StickerPackView pack = (StickerPackView) top();
        AppHarness.waitFor("free pack", () -> shows(pack, ThemeHelper.getString("free")));
        Field download = StickerPackView.class.getDeclaredField("downloadButton");
        download.setAccessible(true);
        DiscoverSteps.tap((View) download.get(pack));
        AppHarness.waitFor(id + " installed", () -> "downloaded".equals(ServiceManager.getInstance().userManager.getDownloadState(id))
                && PrefsStore.getString("STICKER_PACK_DETAIL_" + id) != null);
        ChatActionController.getInstance().getNavigation().popView(false);
        AppHarness.waitFor("shop again", () -> top() == shop);
    }

    @Test
    public void aPaidPackStaysUnpaid() throws Exception {
        PlayStoreStandIn store = PlayStoreStandIn.install();
        store.sell("stickers_robots", "inapp", "AED 3.99");
        DiscoverView discover = openDiscover("971507000302");
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", 8);
        click(discover, "Stickers");
        AppHarness.waitFor("shop", () -> top() instanceof StickerShopView && shows(top(), "Robot Friends"));
        click(top(), "Robot Friends");
        AppHarness.waitFor("pack", () -> top() instanceof StickerPackView);
        StickerPackView pack = (StickerPackView) top();
        AppHarness.waitFor("purchase offered", () -> shows(pack, ThemeHelper.getString("purchase")));

        Field purchase = StickerPackView.class.getDeclaredField("purchaseButton");
        purchase.setAccessible(true);
        DiscoverSteps.tap((View) purchase.get(pack));
        AppHarness.waitFor("the store's purchase screen", () -> store.buyFlows == 1);
        AppHarness.idle(1000);
        AppHarness.screenshot(pack.getRootView(), "sticker_paid");
        assertFalse("the purchase hangs on processing", LabelContainerView.getInstance().isShown());
        assertTrue(shows(pack, ThemeHelper.getString("purchase")));
        assertEquals("not_downloaded", ServiceManager.getInstance().userManager.getDownloadState("robots"));
        JSONObject purchased = DiscoverSteps.post("/inapp/purchased", new JSONObject().put("username", Core.INSTANCE.getUsername()));
        assertEquals(0, purchased.getJSONObject("data").getJSONArray("products").length());
    }

    @Test
    public void aVipPackIsRefusedToANonVipUser() throws Exception {
        DiscoverView discover = openDiscover("971507000303");
        AppHarness.waitFor("menu", () -> shows(discover, "Channels"));
        DiscoverSteps.scrollList(discover, "Home", 8);
        click(discover, "Stickers");
        AppHarness.waitFor("shop", () -> top() instanceof StickerShopView && shows(top(), "Gold Crowns"));
        click(top(), "Gold Crowns");
        AppHarness.waitFor("pack", () -> top() instanceof StickerPackView);
        StickerPackView pack = (StickerPackView) top();
        AppHarness.idle(1000);

        Field download = StickerPackView.class.getDeclaredField("downloadButton");
        download.setAccessible(true);
        View button = (View) download.get(pack);
        if (button.isShown()) DiscoverSteps.tap(button);
        AppHarness.idle(1000);
        assertEquals("not_downloaded", ServiceManager.getInstance().userManager.getDownloadState("crowns"));
        click(pack, ThemeHelper.getString("vip_label"));
        AppHarness.waitFor("the VIP offer", () -> top() instanceof VipView);
    }
}
