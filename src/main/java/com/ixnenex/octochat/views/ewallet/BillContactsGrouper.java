/*
 * Turns a successful bill-contacts response into per-provider groups for the payment screens. For
 * each contact it looks up billproviderusername in billerMap, copies that biller's service details
 * onto the contact, and collects the contact under the biller's providerId. The groups are sorted
 * by rank, cached on responseHandler.router.cachedResponse, and delivered to callback together
 * with the services array. Every call ends by dispatching REFRESH_BILL_CONTACTS with the contact
 * list, even when the response is null.
 */
package com.ixnenex.octochat.views.ewallet;

import app.config.ThemeHelper;
import app.events2.NotificationHub;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import com.ixnenex.core.Core;

import org.json.JSONArray;
import org.json.JSONObject;

class BillContactsGrouper implements JsonObjectListener {
         final BillContactsResponseHandler responseHandler;
         final String pin;
         final JSONObject billerMap;
         final JSONArray services;
         final JsonObjectListener callback;

         @Override
         public void onJsonObject(JSONObject response) {
                 JSONArray contactList = null;
                 if (response != null) {
                         // The PIN typed for this fetch is written back to Core only when a
                         // non-empty stored PIN already exists and differs from it. An absent or
                         // empty stored PIN is left unchanged.
                         if (pin != null && !pin.isEmpty()) {
                                 Core core = Core.INSTANCE;
                                 String existingPin = core.getPIN();
                                 if (existingPin != null && !existingPin.isEmpty() &&
                                         !existingPin.equals(pin)) {
                                         core.storePIN(pin);
                                 }
                         }

                         contactList = response.optJSONArray("contactList");
                         JSONArray servicesContacts = new JSONArray();

                         // With a missing or empty contactList, servicesContacts stays an empty
                         // array and cachedResponse keeps its previous value, but the callback
                         // still gets a payload.
                         if (contactList != null && contactList.length() > 0) {
                                 // Groups contacts by provider, filling in the provider's service details
                                 JSONObject serviceMap = new JSONObject();
                                 // serviceMap maps each providerId to its contact array. It is
                                 // used to find an existing group during the loop and, once the
                                 // loop ends, as the cached response.
                                 int count = contactList.length();
                                 for (int i = 0; i < count; i++) {
                                         JSONObject contact = contactList.optJSONObject(i);
                                         if (contact != null) {
                                                 String billerProviderUsername =
                                                         contact.optString("billproviderusername");
                                                 JSONObject serviceItem = billerMap.optJSONObject(billerProviderUsername);

                                                 // These defaults mean a contact whose biller is not
                                                 // in billerMap keeps an empty providerId and is left
                                                 // out of every group.
                                                 String providerId = "";
                                                 String icon = "";
                                                 String serviceId = null;
                                                 String commandId = null;
                                                 String commandActionId = null;
                                                 String serviceProvider = null;
                                                 String billerDisplayName = null;
                                                 int rank = -1;

                                                 if (serviceItem != null) {
                                                         providerId = serviceItem.optString("providerId");
                                                         icon = serviceItem.optString("icon");
                                                         serviceId = serviceItem.optString("serviceId");
                                                         commandId = serviceItem.optString("commandId");
                                                         commandActionId = serviceItem.optString("commandActionId");
                                                         serviceProvider = serviceItem.optString("serviceProvider");

                                                         billerDisplayName = serviceItem.optString("billerDisplayName");

                                                         // optInt yields 0 when the biller has no rank. The
                                                         // -1 default therefore never reaches an entry,
                                                         // because without a serviceItem the providerId check
                                                         // below skips the contact.
                                                         rank = serviceItem.optInt("rank");
                                                 }

                                                 // A service item whose providerId is missing or
                                                 // empty also drops the contact from the grouped
                                                 // output.
                                                 if (!providerId.isEmpty()) {
                                                         JSONArray serviceContacts = serviceMap.optJSONArray(providerId);
                                                         if (serviceContacts == null) {
                                                                 serviceContacts = new JSONArray();
                                                         }

                                                         // icon and localProviderId are always overwritten
                                                         // from the biller. The remaining fields below are
                                                         // filled only when the contact lacks them, so values
                                                         // sent by the server take precedence.
                                                         JsonUtils.putString(contact, "icon", icon);
                                                         JsonUtils.putString(contact, "localProviderId", providerId);
                                                         if (!contact.has("serviceId")) {
                                                                 JsonUtils.putString(contact, "serviceId", serviceId);
                                                         }
                                                         if (!contact.has("commandId")) {
                                                                 JsonUtils.putString(contact, "commandId", commandId);
                                                         }
                                                         if (!contact.has("commandActionId")) {
                                                                 JsonUtils.putString(contact, "commandActionId", commandActionId);
                                                         }

                                                         if (!contact.has("billerDisplayName")) {
                                                                 JsonUtils.putString(contact, "billerDisplayName", billerDisplayName);
                                                         }
                                                         if (!contact.has("serviceProvider")) {
                                                                 JsonUtils.putString(contact, "serviceProvider", serviceProvider);
                                                         }

                                                         // Later contacts for the same provider are appended
                                                         // to the array fetched back from serviceMap, and no
                                                         // new entry is created for them.
                                                         serviceContacts.put(contact);
                                                         // Only the first contact of a provider creates a
                                                         // list entry, titled by the themed string keyed by
                                                         // providerId. Example: contacts for billers b1 and
                                                         // b2 that both map to provider P1, plus one for b3
                                                         // that maps to P2, yield two entries, P1 and P2,
                                                         // each created when its first contact is seen.
                                                         if (!serviceMap.has(providerId)) {
                                                                 JSONObject entry = new JSONObject();
                                                                 JsonUtils.putString(entry, "id", providerId);
                                                                 JsonUtils.putString(entry, "title",
                                                                         ThemeHelper.getString(providerId));
                                                                 JsonUtils.putObject(entry, "list", serviceContacts);
                                                                 JsonUtils.putInt(entry, "rank", rank);
                                                                 JsonUtils.appendObject(servicesContacts, entry);
                                                                 JsonUtils.putObject(serviceMap, providerId, serviceContacts);
                                                         }
                                                 }
                                         }
                                 }
                                 // Sorting happens after all entries are built and uses the rank
                                 // value stored in each entry.
                                 servicesContacts = JsonUtils.sortByStringKeyAscending(servicesContacts, "rank");
                                 responseHandler.router.cachedResponse = serviceMap;
                         }

                         // A payload is built for any non-null response, pairing the unchanged
                         // services array with the grouped contacts.
                         JSONObject payload = new JSONObject();
                         JsonUtils.putObject(payload, "services", services);
                         JsonUtils.putObject(payload, "servicesContacts", servicesContacts);
                         if (callback != null) {
                                 callback.onJsonObject(payload);
                         }
                 }
                 // Listeners get the response's contactList, or null when either the response or
                 // its contactList is absent.
                 NotificationHub.dispatch("REFRESH_BILL_CONTACTS", contactList);
         }

         BillContactsGrouper(BillContactsResponseHandler responseHandler, String pin, JSONObject billerMap,
                             JSONArray services, JsonObjectListener callback) {
                 this.responseHandler = responseHandler;
                 this.pin = pin;
                 this.billerMap = billerMap;
                 this.services = services;
                 this.callback = callback;
         }
}
