/*
 * Tracks purchased packages and talks to the transaction, subscription and product endpoints for
 * in-app purchases. Two views of owned packages are kept: purchasesById maps package ids to their
 * JSON records for lookups, and packageList keeps them as an ordered array. addPurchase and
 * putPackage merge single entries into both views, and storePackages rebuilds the list from a
 * server response. Network methods post JSON bodies that include the current username and hand
 * parsed responses to optional listeners. purchaseCoins chains a Play Billing product query, a
 * "started" transaction report and a local purchase record before the billing UI opens.
 */
package com.ixnenex.octochat.backend.managers;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.common.collect.ImmutableList;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.billing.BillingClientLifecycle;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.MainThread;

import app.config.ThemeHelper;
import app.contacts3.DatabaseHub;
import app.image.HttpClient;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.JsonArrayListener;
import app.listener.JsonObjectListener;

import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseManager {

   /**
    * Keys are package ids and values are their JSON records. Entries are added or overwritten but
    * never removed individually; only clear resets the map.
    */
   public JSONObject purchasesById;
   /**
    * Ordered copy of owned packages. When it is rebuilt, the newest entry is placed first.
    */
   private JSONArray packageList;

   /**
    * Null arguments are ignored. For example, with the list
    * [{productId:"vip_1"},{package_id:"coins"}], addPurchase("VIP_1", p) produces [p stamped with
    * package_id "VIP_1", {package_id:"coins"}], because the old entry matches without regard to
    * case.
    */
   public void addPurchase(String packageId, Purchase purchase) {
      if (packageId == null || purchase == null)
         return;
      if (purchasesById == null)
         purchasesById = new JSONObject();
      // The purchase's original JSON is stored when it parses. An empty or unparseable value
      // leaves an empty record under the package id.
      String transactionJson = purchase.getOriginalJson();
      JSONObject transactionInfo = new JSONObject();
      if (transactionJson != null && !transactionJson.isEmpty()) {
         JSONObject parsed = JsonUtils.parseJsonObject(transactionJson);
         if (parsed != null)
            transactionInfo = parsed;
      }
      JsonUtils.putJsonObject(purchasesById, packageId, transactionInfo);
      // When the list is still null, the record becomes its only entry and is not stamped with
      // "package_id".
      if (packageList == null) {
         packageList = new JSONArray();
         packageList.put(transactionInfo);
      } else {
         JSONArray newList = new JSONArray();
         int count = packageList.length();
         JsonUtils.putString(transactionInfo, "package_id", packageId);
         newList.put(transactionInfo);
         for (int i = 0; i < count; ++i) {
            JSONObject item = packageList.optJSONObject(i);
            if ( item == null )
               continue;
            // An entry's id is taken from "productId" or, if that is empty, from "package_id".
            // Entries with no id in either field are dropped from the rebuilt list.
            String pid = item.optString("productId");
            if (pid.isEmpty()) pid = item.optString("package_id");
            if (pid.isEmpty() || pid.equalsIgnoreCase(packageId))
               continue;
            newList.put(item);
         }
         packageList = newList;
      }
   }

   /**
    * Performs the same merge as addPurchase but takes an existing record instead of deriving one
    * from a Purchase. Null arguments are ignored.
    */
   public void putPackage(String packageId, JSONObject transactionInfo) {
      if (packageId == null || transactionInfo == null)
         return;
      if (purchasesById == null)
         purchasesById = new JSONObject();
      JsonUtils.putJsonObject(purchasesById, packageId, transactionInfo);
      if (packageList == null) {
         packageList = new JSONArray();
         packageList.put(transactionInfo);
      } else {
         JSONArray newList = new JSONArray();
         int count = packageList.length();
         JsonUtils.putString(transactionInfo, "package_id", packageId);
         newList.put(transactionInfo);
         for (int i = 0; i < count; ++i) {
            JSONObject item = packageList.optJSONObject(i);
            if ( item == null )
               continue;
            String pid = item.optString("productId");
            if (pid.isEmpty()) pid = item.optString("package_id");
            if (pid.isEmpty() || pid.equalsIgnoreCase(packageId))
               continue;
            newList.put(item);
         }
         packageList = newList;
      }
   }

   /**
    * This lookup uses exact, case-sensitive keys, while the list merge matches ids without regard
    * to case.
    */
   public boolean hasPackage(String packageId) {
      if (purchasesById != null && purchasesById.has(packageId)) {
         return true;
      }
      return false;
   }

   public RequestHandle startPurchase(String packageId, final JsonObjectListener listener) {
      // This is the "started" status report without a referral id.
      return sendPurchaseStatus(packageId, null, "started", listener);
   }

   public RequestHandle startPurchaseWithRef(String packageId, String refId, final JsonObjectListener listener) {
      return sendPurchaseStatus(packageId, refId, "started", listener);
   }

   /**
    * Posts the status, username and package id, plus "refid" when a referral id is given. An empty
    * or missing body gives the listener null; otherwise it receives the parse result, which may
    * itself be null.
    */
   public RequestHandle sendPurchaseStatus(String packageId, String referralId, String status, final JsonObjectListener listener) {
      String url = ApiUrls.getTransactionUrl();
      String username = Core.INSTANCE.getUsername();
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "status", status);
      JsonUtils.putString(postJson, "username", username);
      JsonUtils.putString(postJson, "packageId", packageId);
      if (!StringUtils.isNullOrEmpty(referralId))
         JsonUtils.putString(postJson, "refid", referralId);
      return HttpClient.request(url, postJson, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            if (response != null && !response.isEmpty()) {
               JSONObject json = JsonUtils.parseJsonObject(response);
               if (listener != null)
                  listener.onJsonObject(json);
            } else {
               if (listener != null)
                  listener.onJsonObject(null);
            }
         }
      });
   }

   /**
    * Each optional id is added to the body only when it is non-empty, so the server sees absent
    * keys rather than empty values.
    */
   public RequestHandle sendTransactionDetails(String status, String packageId, String transactionId, String storeTransactionId, String storePurchaseToken, String referralId, final JsonObjectListener listener) {
      String url = ApiUrls.getTransactionUrl();
      String username = Core.INSTANCE.getUsername();
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "status", status);
      JsonUtils.putString(postJson, "username", username);
      JsonUtils.putString(postJson, "packageId", packageId);
      if (!StringUtils.isNullOrEmpty(transactionId)) {
         JsonUtils.putString(postJson, "transactionId", transactionId);
      }
      if (!StringUtils.isNullOrEmpty(storeTransactionId)) {
         JsonUtils.putString(postJson, "storeTransactionId", storeTransactionId);
      }
      if (!StringUtils.isNullOrEmpty(storePurchaseToken)) {
         JsonUtils.putString(postJson, "storePurchaseToken", storePurchaseToken);
      }
      if (!StringUtils.isNullOrEmpty(referralId))
         JsonUtils.putString(postJson, "refid", referralId);
      return HttpClient.request(url, postJson, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            if (response != null && !response.isEmpty()) {
               JSONObject json = JsonUtils.parseJsonObject(response);
               if (listener != null)
                  listener.onJsonObject(json);
            } else {
               if (listener != null)
                  listener.onJsonObject(null);
            }
         }
      });
   }

   /**
    * The transactionId argument is sent under the "storeTransactionId" key, and purchaseToken is
    * sent as "storePurchaseToken".
    */
   public RequestHandle reportPurchase(String packageId, String status, String transactionId, String purchaseToken, final JsonObjectListener listener) {
      String url = ApiUrls.getSubscriptionUrl();
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "username", Core.INSTANCE.getUsername());
      JsonUtils.putString(postJson, "packageId", packageId);
      JsonUtils.putString(postJson, "status", status);
      if (!StringUtils.isNullOrEmpty(transactionId))
         JsonUtils.putString(postJson, "storeTransactionId", transactionId);
      if (!StringUtils.isNullOrEmpty(purchaseToken))
         JsonUtils.putString(postJson, "storePurchaseToken", purchaseToken);
      return HttpClient.request(url, postJson, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            if (response != null && !response.isEmpty()) {
               JSONObject json = JsonUtils.parseJsonObject(response);
               if (listener != null)
                  listener.onJsonObject(json);
            } else {
               if (listener != null)
                  listener.onJsonObject(null);
            }
         }
      });
   }

   public RequestHandle fetchPurchaseList(final JsonArrayListener listener) {
      String url = ApiUrls.getSubscriptionsUrl();
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "username", AppPreferences.instance.getUsername());
      return HttpClient.request(url, postJson, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            // An empty response clears packageList through storePackages(null) before the listener
            // receives null.
            if (response == null || response.isEmpty()) {
               storePackages(null);
               if (listener != null)
                  listener.onJsonArray(null);
               return;
            }
            JSONObject json = JsonUtils.parseJsonObject(response);
            // When the body does not parse as an object, the listener is not called. A body
            // without a "list" array yields null.
            if (json != null) {
               JSONArray list = json.optJSONArray("list");
               if ( list != null ) {
                  if (listener != null)
                     listener.onJsonArray(list);
               }
               else {
                  if (listener != null)
                     listener.onJsonArray(null);
               }
            }
         }
      });
   }

   public RequestHandle verifyPurchase(String storeTransactionId, String storePurchaseToken, final JsonObjectListener listener) {
      String url = ApiUrls.getCheckSubscriptionUrl();
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "username", Core.INSTANCE.getUsername());
      if (!StringUtils.isNullOrEmpty(storeTransactionId))
         JsonUtils.putString(postJson, "storeTransactionId", storeTransactionId);
      if (!StringUtils.isNullOrEmpty(storePurchaseToken))
         JsonUtils.putString(postJson, "storePurchaseToken", storePurchaseToken);

      // This request goes through requestWithService with the currently active service. The
      // listener is always called, with null for an empty or unparseable body.
      return HttpClient.requestWithService(url, postJson, ServiceManager.getActive(), new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject json = null;
            if (response != null && !response.isEmpty()) {
               json = JsonUtils.parseJsonObject(response);
            }

            if (listener != null)
               listener.onJsonObject(json);
         }
      });
   }

   public RequestHandle fetchSubscriptionStatus(final JsonObjectListener listener) {
      String url = ApiUrls.getSubscribedProductsUrl();
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "username", Core.INSTANCE.getUsername());

      return HttpClient.request(url, postJson, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject json = JsonUtils.parseJsonObject(response);
            if (json != null) {
               // The "level" value from the response is written to the current profile before the
               // listener runs.
               if (json.has("level"))
                  Core.INSTANCE.getCurrentProfile().setLevel(json.optInt("level"));
               if (json.has("subscriptions")) {
                  JSONArray array = json.optJSONArray("subscriptions");
                  if (array != null && array.length() > 0) {
                     long expiry = 0;
                     boolean isReward = false;
                     // Picks the VIP entry with the latest expiry_date. isReward is only
                     // reassigned when that entry has a store_transaction_id. For example, VIP
                     // entries {expiry 100, "REWARD1"} and {expiry 200, "GPA.1"} give expiry 200
                     // and isReward false.
                     for (int i=0; i<array.length(); ++i) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null && item.has("type") && item.optString("type").equals("VIP")
                                && item.has("expiry_date")) {
                           long itemExpiry = item.optLong("expiry_date");
                           if (itemExpiry > expiry) {
                              if (item.has("store_transaction_id")) {
                                 String transId = item.optString("store_transaction_id");
                                 isReward = transId.startsWith("REWARD");
                              }
                              expiry = itemExpiry;
                           }
                        }
                     }
                     // Preferences are written only when "subscriptions" is a non-empty array. An
                     // empty array leaves any stored expiry in place.
                     AppPreferences.instance.putBoolean("IS_REWARD_SUBSCRIPTION", isReward);
                     // The expiry is stored as a decimal string. If no VIP entry had a positive
                     // expiry, the key is removed instead.
                     if (expiry > 0)
                        AppPreferences.instance.putString("VIP_EXPIRY_TIME", String.valueOf(expiry));
                     else
                        AppPreferences.instance.removeKey("VIP_EXPIRY_TIME");
                  }
               }
            }
            if (listener != null)
               listener.onJsonObject(json);
         }
      });
   }

   public RequestHandle fetchPackages(final JsonArrayListener listener) {
      String url = ApiUrls.getPurchasedUrl();
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "username", Core.INSTANCE.getUsername());

      return HttpClient.request(url, postJson, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            if (response != null && !response.isEmpty()) {
               JSONObject json = JsonUtils.parseJsonObject(response);
               if (json != null) {
                  JSONObject data = json.optJSONObject("data");
                  if (data != null) {
                     // Packages come from data.products. After storePackages rebuilds the list,
                     // each item with a non-empty package_id is also put into purchasesById, and a
                     // later item overwrites an earlier one with the same id.
                     JSONArray m_jsonPackages = data.optJSONArray("products");
                     storePackages(m_jsonPackages);
                     if (purchasesById == null)
                        purchasesById = new JSONObject();
                     if (m_jsonPackages != null)
                        for ( int i = 0, n = m_jsonPackages.length(); i < n; ++i ) {
                           JSONObject item = m_jsonPackages.optJSONObject(i);
                           if ( item == null )
                              continue;
                           String packageId = item.optString("package_id");
                           if (packageId.isEmpty())
                              continue;
                           JsonUtils.putJsonObject(purchasesById, packageId, item);
                        }
                     if (listener != null)
                        listener.onJsonArray(m_jsonPackages);
                  } else {
                     // A missing "data" object, or an empty body in the branch below, clears
                     // packageList and reports null. An unparseable body calls neither.
                     storePackages(null);
                     if (listener != null)
                        listener.onJsonArray(null);
                  }
               }
            } else {
               storePackages(null);
               if (listener != null)
                  listener.onJsonArray(null);
            }
         }
      });
   }

   /**
    * Starts a billing-side purchase refresh first, then replaces packageList. The local map
    * shadows the field and only detects duplicates, so the first item with a given package_id
    * wins: [{package_id:"a"},{package_id:"a"},{package_id:"b"}] becomes [first a, b]. Entries
    * already in the field's map are kept, not cleared.
    */
   public void storePackages(JSONArray packages) {
      App.instance.getBillingLifecycle().refreshPurchases();
      JSONArray updatedList = new JSONArray();
      JSONObject purchasesById = new JSONObject();
      if (packages != null && packages.length() > 0) {
         int count = packages.length();
         for (int i = 0; i < count; ++i) {
            JSONObject item = packages.optJSONObject(i);
            if ( item == null )
               continue;
            String pid = item.optString("package_id");
            if (purchasesById.has(pid))
               continue;
            JsonUtils.putJsonObject(this.purchasesById, pid, item);
            JsonUtils.putJsonObject(purchasesById, pid, item);
            updatedList.put(item);
         }
      }
      packageList = updatedList;
   }

   public RequestHandle queryInAppGames(String productId, final JsonObjectListener listener) {
      String url = ApiUrls.getConsumableProductsUrl();
      JSONObject postJson = new JSONObject();
      JsonUtils.putString(postJson, "username", Core.INSTANCE.getUsername());
      JsonUtils.putString(postJson, "productId", productId);
      return HttpClient.request(url, postJson, new RequestHandle.ResponseListener() {
         @Override
         public void onResponse(final String response) {
            JSONObject json = JsonUtils.parseJsonObject(response);
            if (listener != null)
               listener.onJsonObject(json != null ? json.optJSONObject("data") : null);
         }
      });
   }

   public void consumeCoins(String productId, final JsonObjectListener listener) {
      // The purchase is taken from the billing lifecycle's cache. If none is found, a null token
      // is passed to consumePurchase.
      Purchase purchase = App.instance.getBillingLifecycle().getPurchase(productId);
      App.instance.getBillingLifecycle().consumePurchase(purchase != null ? purchase.getPurchaseToken() : null, listener);
   }

   /**
    * Reserves a transaction for the game's ref id, records it as a GAMES_V2 purchase and opens the
    * billing flow; completePurchase reports it back with the ref id.
    */
   public void purchaseCoins(final BaseActivity activity, final String productId, final String refId) {
      final BillingClientLifecycle billing = App.instance.getBillingLifecycle();
      billing.querySkuDetailsInApp(productId, (billingResult, list) -> {
         ProductDetails details = null;
         // If several returned products share the id, the last match is used. With no match, an
         // alert is posted and nothing else happens.
         if (list != null)
            for (ProductDetails item : list)
               if (item != null && productId.equals(item.getProductId()))
                  details = item;
         if (details == null) {
            MainThread.INSTANCE.run(() -> App.instance.showAlertPopup(ThemeHelper.getString("product_not_available")));
            return;
         }
         final String title = details.getName();
         final BillingFlowParams params = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(
                 BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build())).build();
         startPurchaseWithRef(productId, refId, json -> {
            // The server must answer with status 0 and a "data" field holding a JSON string that
            // contains "transactionId". Any other response shows an alert and stops before any
            // record is saved.
            JSONObject data = json != null && json.optInt("status") == 0 ? JsonUtils.parseJsonObject(json.optString("data")) : null;
            if (data == null || !data.has("transactionId")) {
               MainThread.INSTANCE.run(() -> App.instance.showAlertPopup(ThemeHelper.getString("unable_to_purchase")));
               return;
            }
            // The local record is written with the server's transaction id, the ref id and the
            // GAMES_V2 type before the billing UI opens, so it exists by the time the flow reports
            // back.
            DatabaseHub.purchaseManager.savePurchase(productId, "", title, "", String.valueOf(new Date().getTime()), 0, false,
                    data.optString("transactionId"), "started", refId, "GAMES_V2");
            // The billing flow and the alerts are posted through MainThread.INSTANCE instead of
            // running directly inside these callbacks.
            MainThread.INSTANCE.run(() -> billing.launchBillingFlow(activity, productId, params));
         });
      });
   }

   /**
    * Both views are set to null. Later merges recreate them, and getPackages returns null until
    * then.
    */
   public void clear() {
      purchasesById = null;
      packageList = null;
   }

   /**
    * Returns the stored array itself, or null if nothing has been stored since the last clear.
    */
   public JSONArray getPackages() {
      return packageList;
   }
}
