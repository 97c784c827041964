/*
 * Indexes a loaded bill-contacts response by billproviderusername and stores the index on
 * loader.router.cachedResponse. This is the same field that BillContactsGrouper fills with a
 * providerId-keyed map. Each key maps to a JSON array of the contacts that share that biller user
 * name, and contacts with an empty or missing user name are skipped. REFRESH_BILL_CONTACTS is
 * dispatched on every call, with null as the list when the response is null.
 */
package com.ixnenex.octochat.views.ewallet;

import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import org.json.JSONArray;
import org.json.JSONObject;

class BillContactsIndexer implements JsonObjectListener {
         final BillContactsLoader loader;

         @Override
         public void onJsonObject(JSONObject response) {
                 JSONArray contactList = null;
                 if (response != null) {
                         contactList = response.optJSONArray("contactList");
                         // An empty or missing list leaves the cached response untouched.
                         if (contactList != null && contactList.length() > 0) {
                                 // Groups contacts by their bill provider user name
                                 JSONObject cache = new JSONObject();
                                 int count = contactList.length();
                                 for (int i = 0; i < count; i++) {
                                         JSONObject contact = contactList.optJSONObject(i);
                                         if (contact != null) {
                                                 String key = contact.optString("billproviderusername");
                                                 if (!key.isEmpty()) {
                                                         JSONArray group = cache.optJSONArray(key);
                                                         if (group == null) {
                                                                 group = new JSONArray();
                                                         }
                                                         group.put(contact);
                                                         // The group is stored again after each append, so
                                                         // the key is present from its first contact on.
                                                         // Example: three contacts with user names a, a and b
                                                         // give {a: [c1, c2], b: [c3]}.
                                                         JsonUtils.putObject(cache, key, group);
                                                 }
                                         }
                                 }
                                 loader.router.cachedResponse = cache;
                         }
                 }
                 NotificationHub.dispatch("REFRESH_BILL_CONTACTS", contactList);
         }

         BillContactsIndexer(BillContactsLoader loader) {
                 this.loader = loader;
         }
}
