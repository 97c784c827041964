// Test stand-in for the device's Play Store billing service (the service Play Billing 5.1.0 binds to). It sells and
// owns nothing until a test calls sell() and pay(); it acknowledges only purchases it owns.
package playstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.play_billing.zze;
import com.google.android.gms.internal.play_billing.zzg;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStoreStandIn extends Binder implements zze {

    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;

    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final Map<String, String> types = new LinkedHashMap<>();
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    public volatile int acknowledgements, buyFlows, purchaseQueries;

    /** Puts the stand-in where the Play Store service would be found and bound. */
    public static PlayStoreStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        Intent intent = new Intent(BIND).setPackage(component.getPackageName());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        PlayStoreStandIn store = new PlayStoreStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent).setComponent(component), component, store);
        return store;
    }

    /** A test's own call: the store lists productId at a price (a subscription's a monthly one). */
    public void sell(String productId, String type, String price) throws JSONException {
        JSONObject offer = new JSONObject().put("priceAmountMicros", Math.round(Double.parseDouble(price.replaceAll("[^0-9.]", "")) * 1_000_000)).put("priceCurrencyCode", "AED")
                .put("formattedPrice", price).put("offerIdToken", "offer-" + productId);
        synchronized (owned) {
            products.put(productId, new JSONObject().put("productId", productId).put("type", type).put("title", productId)
                    .put("name", productId).put("description", "").put("oneTimePurchaseOfferDetails", offer));
            if ("subs".equals(type)) {
                products.get(productId).remove("oneTimePurchaseOfferDetails");
                products.get(productId).put("subscriptionOfferDetails", new org.json.JSONArray().put(new JSONObject().put("basePlanId", productId)
                        .put("offerIdToken", "offer-" + productId).put("offerTags", new org.json.JSONArray()).put("pricingPhases", new org.json.JSONArray()
                                .put(new JSONObject(offer.toString()).put("billingPeriod", "P1M").put("recurrenceMode", 1).put("billingCycleCount", 0)))));
            }
        }
    }

    /**
     * A test's own call: the user pays in the store's purchase screen. The store then holds the purchase unacknowledged
     * and tells the app the way the purchase screen's proxy activity does, with a PURCHASES_UPDATED broadcast.
     */
    public void pay(String productId, String token) throws JSONException {
        JSONObject purchase = new JSONObject().put("orderId", "GPA." + token).put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).put("acknowledged", false);
        synchronized (owned) {
            owned.put(token, purchase);
            types.put(token, products.get(productId).optString("type"));
        }
        Bundle extras = answer(OK);
        extras.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(purchase.toString())));
        extras.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("")));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtras(extras));
    }

    /** What a backend asks the store (BackendServer.storeSold): whether it sold productId under this purchase token. */
    public boolean sold(String productId, String token) {
        synchronized (owned) {
            return owned.containsKey(token) && productId.equals(owned.get(token).optString("productId"));
        }
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return this;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int zzr(int apiVersion, String packageName, String type) {
        return OK;
    }

    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extras) {
        return OK;
    }

    @Override
    public Bundle zzd(int apiVersion, String packageName, String token, Bundle extras) {
        synchronized (owned) {
            JSONObject purchase = owned.get(token);
            if (purchase == null) return answer(ITEM_NOT_OWNED);
            acknowledgements++;
            try {
                purchase.put("acknowledged", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return answer(OK);
        }
    }

    @Override
    public Bundle zzj(int apiVersion, String packageName, String type, String continuation, Bundle extras) {
        purchaseQueries++;
        Bundle bundle = answer(OK);
        ArrayList<String> ids = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        synchronized (owned) {
            for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
                if (!type.equals(types.get(entry.getKey()))) continue;
                ids.add(entry.getValue().optString("productId"));
                data.add(entry.getValue().toString());
                signatures.add("");
            }
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuation) {
        return zzj(apiVersion, packageName, type, continuation, null);
    }

    @Override
    public int zza(int apiVersion, String packageName, String token) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle zze(int apiVersion, String packageName, String token, Bundle extras) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String payload) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzg(int apiVersion, String packageName, String sku, String type, String payload, Bundle extras) {
        buyFlows++;
        Bundle bundle = answer(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String continuation, Bundle extras) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extras) {
        ArrayList<String> details = new ArrayList<>();
        synchronized (owned) {
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                JSONObject product = products.get(id);
                if (product != null && type.equals(product.optString("type"))) details.add(product.toString());
            }
        }
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle zzm(int apiVersion, String packageName, String sku, String type, Bundle extras) {
        return answer(BILLING_UNAVAILABLE);
    }

    @Override
    public void zzn(int apiVersion, String packageName, Bundle extras, zzg callback) {
    }
}
