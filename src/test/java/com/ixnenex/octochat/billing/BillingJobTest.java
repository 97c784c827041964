package com.ixnenex.octochat.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.common.collect.ImmutableList;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.contacts3.DatabaseHub;
import app.events2.NotificationHub;
import billing.BillingManager;
import playstore.PlayStoreStandIn;

/**
 * Billing with no app store on the device (Robolectric has no Play Store): product and purchase
 * queries answer nothing, and a purchase the store never acknowledged is not registered. With the
 * Play Store stand-in, a pack the user pays for is acknowledged once and registered with the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class BillingJobTest {

    private static final String PACK = "net.gochat.stickers.pack1";
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final NotificationHub.NotificationListener listener = (name, data) -> events.add(name);

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void stopListening() {
        AppHarness.closeMainActivity();
        NotificationHub.removeListener(listener);
    }

    @Test
    public void withNoStoreProductsAndPurchasesAnswerNothingAndTheUserStaysUnpaid() {
        AppHarness.signUp("971512000011");
        AppHarness.startMainActivity();
        AtomicReference<JSONObject> price = new AtomicReference<>(new JSONObject());
        BillingManager.getInstance().fetchPrice(PACK, price::set);
        AtomicReference<List<Purchase>> vip = new AtomicReference<>();
        App.instance.getBillingLifecycle().fetchVipPurchases(vip::set);
        AppHarness.waitFor("store answers", () -> price.get() == null && vip.get() != null);
        assertTrue(vip.get().isEmpty());
        assertFalse(Core.INSTANCE.isVIPUser());
    }

    @Test
    public void aPurchaseTheStoreNeverAcknowledgedIsNotRegistered() throws Exception {
        AppHarness.signUp("971512000012");
        MainActivity activity = AppHarness.startMainActivity();
        NotificationHub.addListener("PURCHASE_COMPLETED", listener);
        NotificationHub.addListener("PURCHASE_NOT_ACKNOWLEDGED", listener);
        BillingClientLifecycle billing = App.instance.getBillingLifecycle();

        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ProductDetails product = details.newInstance(new JSONObject().put("productId", PACK).put("type", "inapp")
                .put("title", "Pack").put("name", "Pack").put("description", "")
                .put("oneTimePurchaseOfferDetails", new JSONObject().put("priceAmountMicros", 1000000).put("priceCurrencyCode", "AED")
                        .put("formattedPrice", "AED 1.00").put("offerIdToken", "offer-1")).toString());
        BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build())).build();
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, billing.launchBillingFlow(activity, PACK, params));

        Purchase purchase = new Purchase(new JSONObject().put("orderId", "GPA.1").put("packageName", App.instance.getPackageName())
                .put("productId", PACK).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-1").put("acknowledged", false).toString(), "");
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                ImmutableList.of(purchase));
        AppHarness.idle(1000);

        assertEquals(List.of("PURCHASE_NOT_ACKNOWLEDGED"), events);
        assertTrue(AppHarness.server().store.reports("purchases").stream().noneMatch(report -> Core.INSTANCE.getUsername().equals(report.get("username"))));
        assertFalse(Core.INSTANCE.isVIPUser());
    }

    @Test
    public void aStickerPackBoughtInTheStoreIsAcknowledgedOnceAndRegisteredWithTheServer() throws Exception {
        PlayStoreStandIn store = PlayStoreStandIn.install();
        store.sell(PACK, "inapp", "AED 1.00");
        AppHarness.signUp("971526000001");
        MainActivity activity = AppHarness.startMainActivity();
        NotificationHub.addListener("PURCHASE_COMPLETED", listener);
        BillingClientLifecycle billing = App.instance.getBillingLifecycle();
        AppHarness.waitFor("store connected", () -> store.purchaseQueries > 0);

        BillingManager.getInstance().purchase(activity, new JSONObject().put("product_id", PACK).put("name", "Pack"), null);
        AppHarness.waitFor("purchase screen", () -> store.buyFlows == 1);
        store.pay(PACK, "token-2");
        AppHarness.waitFor("purchase completed", () -> events.contains("PURCHASE_COMPLETED"));
        billing.refreshPurchases();
        AppHarness.waitFor("purchases delivered again", () -> store.purchaseQueries > 1);
        AppHarness.idle(500);

        assertEquals(1, store.acknowledgements);
        String username = Core.INSTANCE.getUsername();
        Map<String, Object> transaction = AppHarness.server().store.transactions.values().stream()
                .filter(t -> username.equals(t.get("username"))).findFirst().orElseThrow();
        assertEquals(List.of(PACK, "completed", "token-2"), List.of(transaction.get("packageId"), transaction.get("status"), transaction.get("storePurchaseToken")));
        com.ixnenex.model.Purchase saved = DatabaseHub.purchaseManager.getPurchase(PACK);
        assertEquals(List.of(1, "completed"), List.of(saved.getAcknowledged(), saved.getGochatTransactionStatus()));
    }
}
