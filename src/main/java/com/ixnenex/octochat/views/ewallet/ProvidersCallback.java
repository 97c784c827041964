/*
 * Turns the bill-provider service list into one summary entry per provider, sorts the entries by
 * rank and opens BillContactsView. All of this runs on the main thread. With an e-wallet the saved
 * contacts are fetched first through ContactListCallback, FetchServicesRunnable and
 * ServicesLoadedCallback; without one the view opens at once. router.walletRequest holds the
 * pending request, and each path that ends here sets it back to null. The loader is hidden on
 * every path except the contact fetch, where FetchServicesRunnable hides it.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;

import app.config.ThemeHelper;
import app.json.JsonUtils;
import app.listener.JsonObjectListener;

import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.ewallet.payment_services.BillContactsView;

import org.json.JSONArray;
import org.json.JSONObject;

class ProvidersCallback implements JsonObjectListener {
    /**
     * Owner of walletRequest, which this class and its chained callbacks clear.
     */
    final PaymentViewsRouter router;
    final Context context;
    final PaymentViewsRouter.SourceView sourceView;

    ProvidersCallback(PaymentViewsRouter router, Context context, PaymentViewsRouter.SourceView sourceView) {
        this.router = router;
        this.context = context;
        this.sourceView = sourceView;
    }

    @Override
    public void onJsonObject(JSONObject response) {
        ChatActionController.getInstance().runOnMainThread(() -> handleProvidersResponse(response, context, sourceView));
    }

    /**
     * There are three outcomes. A non-empty array leads to the contacts screen, an empty or
     * missing array shows a server error, and a null response shows an offline or server error.
     */
    private void handleProvidersResponse(JSONObject response, Context context, PaymentViewsRouter.SourceView sourceView) {
        if (response != null) {
            JSONArray array = response.optJSONArray("response");
            JSONArray filteredArray = new JSONArray();
            JSONObject map = new JSONObject();

            if (array != null && array.length() > 0) {
                int length = array.length();

                // Group services by providerId, with one summary entry per provider
                for (int i = 0; i < length; ++i) {
                    JSONObject provider = array.optJSONObject(i);
                    if (provider != null) {
                        // A missing providerId becomes "", so such services share one group; e.g.
                        // services A(p1), B(p1) and C(p2) give two summary entries, p1 with [A, B]
                        // and p2 with [C].
                        String providerId = provider.optString("providerId");
                        JSONArray group;
                        if (map.has(providerId)) {
                            group = map.optJSONArray(providerId);
                        } else {
                            group = new JSONArray();
                            JsonUtils.putObject(map, providerId, group);
                            // The summary entry takes rank and icon from the first service seen
                            // for its provider and holds the group array under the providerId key.
                            JSONObject groupObject = new JSONObject();
                            JsonUtils.putObject(groupObject, providerId, group);
                            JsonUtils.putInt(groupObject, "rank", provider.optInt("rank"));
                            JsonUtils.putString(groupObject, "providerId", provider.optString("providerId"));
                            JsonUtils.putString(groupObject, "icon", provider.optString("icon"));
                            filteredArray.put(groupObject);
                        }

                        JsonUtils.appendObject(group, provider);
                    }
                }

                // The summary entries are ordered by their rank field.
                JSONArray groupedProviders = JsonUtils.sortByStringKeyAscending(filteredArray, "rank");
                ChatContactManager chatContactManager = ChatContactManager.getInstance();
                if (chatContactManager.hasEwallet()) {
                    // The request is kept on the router so that its success or error callback can
                    // clear it; the loader stays visible until FetchServicesRunnable runs.
                    router.walletRequest = ServiceManager.getInstance().messageManager.getBillProviderContactList(null, new ContactListCallback(this, context, sourceView, groupedProviders));
                } else {
                    LoaderPopupView.getInstance().hide();
                    // Without an e-wallet no saved contacts are fetched, and the screen gets only
                    // the provider groups.
                    BillContactsView billContactsView = new BillContactsView(context);
                    billContactsView.setSourceView(sourceView);
                    billContactsView.showContacts(groupedProviders);

                    ChatActionController.getInstance().pushView(billContactsView, true);
                    router.walletRequest = null;
                }
            } else {
                router.walletRequest = null;
                LoaderPopupView.getInstance().hide();
                String defaultMessage = ThemeHelper.getString("server_error_internal");

                ChatActionController.getInstance().showInfoMessage(defaultMessage);
            }
        } else {
            router.walletRequest = null;
            LoaderPopupView.getInstance().hide();

            String defaultMessage = ThemeHelper.getString("server_error_internal");
            // When the network is unavailable, the user sees the missing-connection text instead
            // of the generic server error.
            String message = !ChatActionController.getInstance().isNetworkAvailable() ? ThemeHelper.getString("missing_internet_connection") : defaultMessage;

            ChatActionController.getInstance().showInfoMessage(message);
        }
    }
}
