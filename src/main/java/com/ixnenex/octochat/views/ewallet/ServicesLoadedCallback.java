/*
 * Success side of the saved-contacts fetch. It builds BillContactsView from the context, source
 * view and rank-sorted provider groups that ContactListCallback stores, adds the saved contacts,
 * pushes the view and clears router.walletRequest. Every value is reached through the
 * FetchServicesRunnable, ContactListCallback and ProvidersCallback chain.
 */
package com.ixnenex.octochat.views.ewallet;

import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.ewallet.payment_services.BillContactsView;

import org.json.JSONArray;
import org.json.JSONObject;

class ServicesLoadedCallback implements JsonObjectListener {
    final FetchServicesRunnable fetchServicesRunnable;

    ServicesLoadedCallback(FetchServicesRunnable fetchServicesRunnable) {
        this.fetchServicesRunnable = fetchServicesRunnable;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        // A null response or missing contactList gives null saved contacts, and the view still
        // opens showing the providers.
        JSONArray savedContacts = response != null ? response.optJSONArray("contactList") : null;

        BillContactsView billContactsView = new BillContactsView(fetchServicesRunnable.contactListCallback.context);
        billContactsView.setSourceView(fetchServicesRunnable.contactListCallback.sourceView);

        billContactsView.showContacts(fetchServicesRunnable.contactListCallback.groupedProviders);
        billContactsView.setSavedContacts(savedContacts);

        ChatActionController.getInstance().pushView(billContactsView, true);
        // Cleared after the push, which ends the pending wallet request.
        fetchServicesRunnable.contactListCallback.providersCallback.router.walletRequest = null;
    }
}
