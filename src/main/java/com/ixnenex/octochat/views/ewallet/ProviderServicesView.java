/*
 * Shows one bill-payment provider: a logo, a title, a pay-bill row, a row for top-up or buying
 * bonds, and a list of saved accounts. setData keeps the provider JSON and calls
 * loadProviderContacts, which picks the provider's service entries by providerType, shows or hides
 * the two rows, and fills the list from savedContacts, a map keyed by spUsername. A row tap
 * records the tapped entry and calls showActionsFor, which either opens the payment form through
 * PaymentViewsRouter or shows a popup of actions. A saved-account tap checks fieldsData for a
 * required PIN field before it starts a payment, and the delete action removes the account from
 * both the list and savedContacts. Contacts are refreshed by a server request or from the router's
 * cache, driven by notifications. The isShowing flag, set in viewWillAppear and cleared in
 * viewWillDisappear, gates the tap and selection handlers.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.beneficiaries.BeneficiariesView;
import app.callback.CompletionCallback;
import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.events2.NotificationHub;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonArrayListener;
import app.listener.JsonObjectListener;
import app.payments.BillServicesView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.HintRow;
import com.ixnenex.octochat.core.components.LabelView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.common.MessageOptionsView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.ewallet.payment_services.BillContactsView;
import com.ixnenex.octochat.views.ewallet.payment_services.ServiceHeaderView;
import com.ixnenex.octochat.views.ewallet.payment_services.ServiceIconView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderServicesView extends ServiceHeaderView {

    /**
     * True between viewWillAppear and viewWillDisappear; onActionSelected and the saved-account
     * tap return early while false, and refreshServiceContacts shows its loader only while true.
     */
    protected boolean isShowing;
    protected MessageOptionsView actionsList;
    /**
     * Set in initContext; each key becomes one popup row in actionItems, and the key is stored as
     * both "key" and "id", so the id that reaches onActionSelected is the key itself.
     */
    protected String[] actionKeys;
    protected JSONArray actionItems;
    /**
     * The contact-list request in flight, if any; it is cancelled before a new one starts and in
     * cancelLoading, and set to null when its response arrives.
     */
    protected RequestHandle pendingRequest;
    /**
     * Service-provider username, used as the key into savedContacts and as the argument of the
     * contact-list request; setData, the row taps and the saved-account tap all overwrite it.
     */
    protected String spUsername;
    protected VerifyEWalletPinView pinView;
    /**
     * Data of the row tapped last; showActionsFor reads its spUsername in preference to the field.
     */
    protected JSONObject selectedData;
    /**
     * Records which of the two rows was tapped last.
     */
    protected VerifyEWalletPinView.ActionType actionType;
    protected NestedScrollView scrollView;
    protected ServiceIconView logoView;
    protected LabelView titleView;
    protected HintRow payBillButton;
    protected HintRow topUpButton;
    protected FrameLayout savedAccountsContainer;
    protected LabelView savedAccountsLabel;
    protected BeneficiariesView beneficiariesView;
    /**
     * The JSON passed to setData; refreshes reuse it to rebuild the rows and the list.
     */
    protected JSONObject providerData;
    protected String providerName;
    /**
     * Each of these three is assigned only when loadProviderContacts finds an entry of that
     * providerType.
     */
    protected JSONObject topUpProvider;
    protected JSONObject buyBondsProvider;
    protected JSONObject billProvider;
    protected FrameLayout contentLayout;
    protected PaymentViewsRouter.SourceView sourceView;
    /**
     * Passed through to every router call; the saved-account tap also reads response.inputFields
     * from it to decide whether a PIN is required.
     */
    protected JSONObject fieldsData;
    /**
     * Maps an spUsername to its JSON array of saved contacts; filled by setSavedContacts, by the
     * refresh response and by the router's cached response.
     */
    protected JSONObject savedContacts;
    /**
     * Holds the action popup built in showActionsFor, so dismissContactsPopup can remove it later.
     */
    protected PopupFactory.PopupBuilder contactsPopup;
    /**
     * Holds the top-up options popup built for one prepaid spUsername in the saved-account tap.
     */
    protected PopupFactory.PopupBuilder providersPopup;
    /**
     * Told of the new contact array after each successful refresh in refreshServiceContacts.
     */
    public BillContactsView.OnContactSelectedListener contactsListener;

    public ProviderServicesView(@NonNull Context context) {
        super(context);
    }

    /**
     * The row's data is the bill entry set in loadProviderContacts; spUsername changes only when
     * that entry has the key, and the popup or form gets the screen's own getData(), not the row's
     * entry.
     */
    private void onPayBillsTapped(BaseView view) {
        actionType = VerifyEWalletPinView.ActionType.PAY_BILLS;
        selectedData = payBillButton.getData();
        if (selectedData != null && selectedData.has("spUsername")) {
            spUsername = selectedData.optString("spUsername");
        }
        showActionsFor(getData());
    }

    /**
     * The row's data is the top-up entry or, failing that, the buy-bonds entry, whichever
     * loadProviderContacts placed on this row.
     */
    private void onTopUpTapped(BaseView view) {
        actionType = VerifyEWalletPinView.ActionType.TOP_UP_RECHARGE;
        selectedData = topUpButton.getData();
        if (selectedData != null && selectedData.has("spUsername")) {
            spUsername = selectedData.optString("spUsername");
        }
        showActionsFor(getData());

    }

    /**
     * The id is one of the actionKeys; "cancel_small" matches no case, so for it only the popup is
     * dismissed.
     */
    private void onActionSelected(JSONObject data, String spUsername, String id, JSONObject opt) {
        if (!isShowing) return;

        switch (id) {
            // Opens the default payment form without a preset contact or number.
            case "new_account":
                PaymentViewsRouter.getInstance().openPaymentServiceDefault(getContext(), data, fieldsData, null, null, spUsername, false, sourceView);
                break;
            case "select_from_contacts":
                // Opens the phone contact picker limited to one selected contact.
                ContactsView contactsView = new ContactsView(getContext());
                contactsView.setViewTitle(localize("phone_contacts"));
                contactsView.setContactsSource(true);
                contactsView.singleSelect = true;
                contactsView.maxSelectionCount = 1;
                contactsView.jsonSelectionListener = new JsonArrayListener() {
                    @Override
                    public void onJsonArray(JSONArray contacts) {
                        // Only the first returned contact is used; an empty or null result does
                        // nothing.
                        if (contacts != null && contacts.length() > 0) {
                            JSONObject contactData = contacts.optJSONObject(0);
                            if (contactData != null) {
                                String phoneNumber = contactData.optString("phoneNumber");
                                // The number must be non-empty and pass Core's isUAENumber check;
                                // any other number only shows a toast and opens nothing.
                                if (!org.jivesoftware.smack.util.StringUtils.isNullOrEmpty(phoneNumber) && Core.INSTANCE.isUAENumber(phoneNumber)) {
                                    if (mNavigationView != null) {
                                        // The replacing flag is raised only for the duration of
                                        // setNavigationFlag(false) and lowered right after it.
                                        mNavigationView.replacing = true;
                                        setNavigationFlag(false);
                                        mNavigationView.replacing = false;
                                    }

                                    // Opens the payment service prefilled with the picked number
                                    // and the full contact JSON.
                                    PaymentViewsRouter.getInstance().openPaymentService(getContext(), data, fieldsData, null, phoneNumber, spUsername, false, sourceView, contactData);
                                } else {
                                    ChatActionController.getInstance().showToast(localize("choose_an_uae_number_only"));
                                }
                            }
                        }
                    }
                };

                // Puts the picker on the navigation stack; the payment opens later from its
                // selection callback.
                setNavigationViewItemState(contactsView, true);
                break;
        }
        // Reached after every id, including cancel, so the action popup always closes once a
        // choice is made.
        dismissContactsPopup();
    }

    /**
     * A null or empty list hides both the saved-accounts header and the list, because the list is
     * a sibling of the container in contentLayout, not its child; one or more items show both.
     */
    final void updateBeneficiaries(final JSONArray contactList) {
        beneficiariesView.setBeneficiariesList(contactList);
        if (contactList == null || contactList.length() == 0) {
            savedAccountsContainer.setVisibility(GONE);
            beneficiariesView.hide();
        } else {
            savedAccountsContainer.setVisibility(VISIBLE);
            beneficiariesView.setBeneficiariesList(contactList);
            beneficiariesView.show();
        }
    }

    /**
     * Removes the popup at once; used as the completion of the animated dismiss below.
     */
    private void hideContactsPopup() {
        PopupOverlay.getInstance().removePopup(contactsPopup);
    }

    private void hideProvidersPopup() {
        PopupOverlay.getInstance().removePopup(providersPopup);
    }

    /**
     * Acts only while the popup exists and is attached, so a call after it has been removed does
     * nothing.
     */
    final void dismissContactsPopup() {
        if (contactsPopup != null && contactsPopup.getParent() != null) {
            contactsPopup.animateDismiss(() -> hideContactsPopup());
        }
    }

    final void dismissProvidersPopup() {
        if (providersPopup != null && providersPopup.getParent() != null) {
            providersPopup.animateDismiss(() -> hideProvidersPopup());
        }
    }

    /**
     * Builds a fresh array on each call so the colors follow the current theme; three keys give
     * three items.
     */
    protected void buildActionItems() {
        actionItems = new JSONArray();
        for (String key : actionKeys) {
            String name = localize(key);
            int color = getColor("navigation_title");
            int separatorColor = getColor("separator_bottom");
            // The cancel row takes the secondary button color and a separator color of 0, so it
            // stands apart from the other rows.
            if (key.equalsIgnoreCase("cancel_small")) {
                color = getColor("secondary_button");
                separatorColor = 0;
            }

            JSONObject item = new JSONObject();
            JsonUtils.putString(item, "key", key);
            JsonUtils.putString(item, "id", key);
            JsonUtils.putString(item, "title", name);
            JsonUtils.putInt(item, "color", color);
            JsonUtils.putInt(item, "separator_color", separatorColor);
            actionItems.put(item);
        }
    }

    public void setFieldsData(JSONObject fields) {
        this.fieldsData = fields;
    }

    /**
     * Lifts the PIN view's UI block when that view exists, and always hides the shared loader.
     */
    protected void hidePinAndLoading() {
        if (pinView != null) {
            pinView.hideBlockUi();
        }
        LoaderPopupView.getInstance().hide();
    }

    /**
     * Providers not matched by isEtisalatOrDu go straight to the default payment form; matched
     * ones get a popup of the actionKeys choices.
     */
    public void showActionsFor(final JSONObject serviceData) {
        boolean isTelecom = isEtisalatOrDu(serviceData);
        if (!isTelecom) {
            PaymentViewsRouter.getInstance().openPaymentServiceDefault(getContext(), serviceData, fieldsData, null, null, spUsername, false, sourceView);
        } else {
            // Built lazily on first use; onThemeChanged rebuilds them as well.
            if (actionItems == null || actionItems.length() == 0) {
                buildActionItems();
            }
            final String spUsername = this.spUsername;
            // Fixed when the popup is built, so the callback uses the tapped row's spUsername even
            // if the fields change before a choice is made.
            final String spFinal = this.selectedData != null ? this.selectedData.optString("spUsername") : spUsername;
            actionsList = new MessageOptionsView(getContext());
            actionsList.listener = (act, opts) -> onActionSelected(serviceData, spFinal, act, opts);
            actionsList.setDataSource(actionItems);
            // Stored in contactsPopup so that onActionSelected can dismiss it after any choice.
            contactsPopup = new PopupFactory.PopupBuilder(getContext());
            contactsPopup.setContent(actionsList);
            PopupOverlay.getInstance().showAttachment(contactsPopup.build());
        }
    }

    public void setSavedContacts(JSONObject savedContacts) {
        this.savedContacts = savedContacts;
    }

    /**
     * Does nothing without an spUsername, since it is both the request argument and the
     * savedContacts key.
     */
    public void refreshServiceContacts() {
        if (spUsername == null || spUsername.isEmpty()) {
            return;
        }

        // Cancels any earlier request so that only the latest response updates the list.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        if (isShowing) {
            // Shows the loader only while the screen is visible; viewWillAppear shows it again if
            // the request is still pending.
            LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        }

        // Both messages are localized before the request and handed to DataValidator with the
        // response.
        final String errorMsg = localize("internal_server_error");

        final String invalidData = localize("refresh_server_error");
        pendingRequest = ServiceManager.getInstance().messageManager.getBillProviderContactList(null, spUsername, new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject response) {
                // Cleared first, so that viewWillAppear does not show a loader for a request that
                // has already finished.
                pendingRequest = null;
                // The response is handled on the main thread because it hides the loader and
                // rebuilds views.
                postToMainThread(() -> fetchContacts(response, errorMsg, invalidData));
            }

            private void fetchContacts(JSONObject response, String errorMsg, String invalidData) {
                LoaderPopupView.getInstance().hide();
                // Only a non-null result from processResponse is applied; otherwise the current
                // list stays as it is.
                DataValidator.getInstance().processResponse(response, errorMsg, invalidData, new JsonObjectListener() {
                    @Override
                    public void onJsonObject(JSONObject result) {
                        if (result != null) {
                            JSONArray contacts = result.optJSONArray("contactList");
                            // Stores the response's contactList array under spUsername, replacing
                            // the old entry for that provider.
                            JsonUtils.putObject(savedContacts, spUsername, contacts);
                            if (providerData != null) {
                                // Rebuilds the rows and the saved-accounts list from the stored
                                // provider data with the new contacts.
                                loadProviderContacts(providerData, providerData.optString("providerId"));
                            }
                            if (contactsListener != null) {
                                contactsListener.onProviderSelected(spUsername, contacts);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Null or empty titles are ignored, so the current navigation title stays.
     */
    protected void setNavigationTitle(String placeHolder) {
        if (placeHolder == null || placeHolder.isEmpty()) return;
        if (mNavigationView != null) {
            mNavigationView.setTitleWithFlag(placeHolder, true);
        }
    }

    protected void applyTheme() {
        titleView.setTextColor(getColor("navigation_title"));
        beneficiariesView.setBackgroundColor(getColor("app_bg"));
        setBackgroundColor(getColor("background_color"));
    }

    /**
     * Compares providerId, ignoring case, with two fixed ids; null data or a providerId that
     * matches neither gives false.
     */
    protected boolean isEtisalatOrDu(JSONObject serviceData) {
        if (serviceData != null) {
            String providerId = serviceData.optString("providerId");
            if (providerId.equalsIgnoreCase("etisalat") || providerId.equalsIgnoreCase("du")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The provider JSON keeps an array of service entries under a key equal to its own providerId,
     * and each entry carries a providerType.
     */
    protected void loadProviderContacts(JSONObject serviceProvider, final String providerId) {
        JSONArray providerServices = serviceProvider.optJSONArray(providerId);
        JSONArray billContacts = null;
        JSONArray topUpContacts = null;
        JSONArray buyBondsContacts = null;

        JSONObject topUpProvider = null;
        JSONObject buyBondsProvider = null;
        JSONObject billProvider = null;

        if (providerServices != null) {
            int servicesCount = providerServices.length();
            // If two entries share a providerType, the later one wins.
            for (int index = 0; index < servicesCount; index++) {
                JSONObject serviceObj = providerServices.optJSONObject(index);
                if (serviceObj != null) {
                    String providerType = serviceObj.optString("providerType");
                    if (providerType.equalsIgnoreCase("billProvider")) {
                        billProvider = serviceObj;
                    } else if (providerType.equalsIgnoreCase("topUpProvider")) {
                        topUpProvider = serviceObj;
                    } else if (providerType.equalsIgnoreCase("buyBondsProvider")) {
                        buyBondsProvider = serviceObj;
                    }
                }
            }
        }

        // Top-up and buy-bonds share topUpButton, and top-up takes precedence; when both exist,
        // the buy-bonds contacts are not collected.
        if (topUpProvider != null) {
            topUpButton.setText(localize("topup"));
            this.topUpProvider = topUpProvider;
            topUpButton.setData(topUpProvider);
            topUpButton.show();

            final String topUpUsername = topUpProvider.optString("spUsername");
            if (savedContacts != null && savedContacts.has(topUpUsername)) {
                topUpContacts = savedContacts.optJSONArray(topUpUsername);
            }
        } else if (buyBondsProvider != null) {
            topUpButton.setText(localize("buy_bonds"));
            this.buyBondsProvider = buyBondsProvider;
            topUpButton.setData(buyBondsProvider);
            topUpButton.show();

            final String buyBondsUsername = buyBondsProvider.optString("spUsername");
            if (savedContacts != null && savedContacts.has(buyBondsUsername)) {
                buyBondsContacts = savedContacts.optJSONArray(buyBondsUsername);
            }
        } else {
            topUpButton.hide();
        }

        // The bill row is shown only when a billProvider entry exists, and its contacts are looked
        // up by that entry's spUsername.
        if (billProvider != null) {
            payBillButton.show();
            this.billProvider = billProvider;
            payBillButton.setData(billProvider);

            final String billUsername = billProvider.optString("spUsername");
            if (savedContacts != null && savedContacts.has(billUsername)) {
                billContacts = savedContacts.optJSONArray(billUsername);
            }
        } else {
            payBillButton.hide();
        }

        // Local list, separate from the savedContacts field; contacts go in this order: top-up,
        // then bill, then buy-bonds.
        JSONArray savedContacts = new JSONArray();
        Pair<String, String> data;
        if (topUpContacts != null && topUpContacts.length() > 0) {
            int itemsCount = topUpContacts.length();
            for (int index = 0; index < itemsCount; index++) {
                JSONObject service = topUpContacts.optJSONObject(index);
                // Each contact gets the provider's icon, plus the two parts of
                // DataValidator.getContactName stored as localName and pin for the list rows.
                JsonUtils.putString(service, "icon", serviceProvider.optString("icon"));
                data = DataValidator.getInstance().getContactName(service);
                String countryCode = data.first;
                String pin = data.second;
                JsonUtils.putString(service, "localName", countryCode);
                JsonUtils.putString(service, "pin", pin);
                savedContacts.put(service);
            }
        }

        if (billContacts != null && billContacts.length() > 0) {
            int itemsCount = billContacts.length();
            for (int index = 0; index < itemsCount; index++) {
                JSONObject service = billContacts.optJSONObject(index);
                JsonUtils.putString(service, "icon", serviceProvider.optString("icon"));
                data = DataValidator.getInstance().getContactName(service);
                String countryCode = data.first;
                String pin = data.second;
                JsonUtils.putString(service, "localName", countryCode);
                JsonUtils.putString(service, "pin", pin);
                savedContacts.put(service);
            }
        }

        if (buyBondsContacts != null && buyBondsContacts.length() > 0) {
            int itemsCount = buyBondsContacts.length();
            for (int index = 0; index < itemsCount; index++) {
                JSONObject service = buyBondsContacts.optJSONObject(index);
                JsonUtils.putString(service, "icon", serviceProvider.optString("icon"));
                data = DataValidator.getInstance().getContactName(service);
                String countryCode = data.first;
                String pin = data.second;
                JsonUtils.putString(service, "localName", countryCode);
                JsonUtils.putString(service, "pin", pin);
                savedContacts.put(service);
            }
        }
        // An empty merged list hides the saved-accounts section.
        updateBeneficiaries(savedContacts);
    }

    /**
     * Builds the view tree: scrollView holds contentLayout, which holds the logo, the title, the
     * two rows, the saved-accounts header and the list; updateHeaderLayout positions them.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        scrollView = new NestedScrollView(context);
        addView(scrollView);

        contentLayout = new FrameLayout(context);
        scrollView.addView(contentLayout);

        // The order of these keys is the order of the popup rows, and cancel comes last.
        actionKeys = new String[]{"select_from_contacts", "new_account", "cancel_small"};
        logoView = new ServiceIconView(context);
        contentLayout.addView(logoView);

        titleView = new LabelView(context);
        // Placeholder title; setData replaces it.
        titleView.setText("Etisalat");
        applyFontWithSPSizeUnit(titleView.getLabel(), 5, 24, getColor("navigation_title"));
        contentLayout.addView(titleView);

        payBillButton = new HintRow(context);
        payBillButton.setText(localize("pay_bill"));
        payBillButton.setOnTapListener(this::onPayBillsTapped);
        contentLayout.addView(payBillButton);

        topUpButton = new HintRow(context);
        topUpButton.setText(localize("topup"));
        topUpButton.hideSeparator();
        topUpButton.setOnTapListener(this::onTopUpTapped);
        contentLayout.addView(topUpButton);

        savedAccountsContainer = new FrameLayout(context);
        contentLayout.addView(savedAccountsContainer);

        savedAccountsLabel = new LabelView(context);
        savedAccountsLabel.setTextGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        savedAccountsLabel.setText(localize("saved_accounts").toUpperCase());
        applyFontWithSPSizeUnit(savedAccountsLabel.getLabel(), 0, 12, getColor("about_color"));
        savedAccountsContainer.addView(savedAccountsLabel);

        beneficiariesView = new BeneficiariesView(context);
        // Scrolling is left to the enclosing NestedScrollView, so the list grows to its full
        // height inside contentLayout.
        beneficiariesView.setScrollingEnabled(false);
        beneficiariesView.setSelectable(true);
        beneficiariesView.swipeEnabled = true;
        beneficiariesView.swipeWidthFactor = 1;
        beneficiariesView.setDelegate(new BeneficiariesView.BeneficiaryActionListener() {
            @Override
            public void onItemClick(JSONObject data) {
                // Ignores taps while the screen is not showing.
                if (!isShowing) return;
                if (data != null) {
                    // Replaces spUsername with the contact's provider username; it decides below
                    // whether the top-up options popup is shown.
                    spUsername = data.optString("billproviderusername");
                    // the provider's input fields tell whether a PIN is required
                    boolean pinRequired = false;
                    // Looks for an input field whose dataType is pin and whose visibility is req,
                    // ignoring case; the first match stops the loop.
                    if (fieldsData != null && fieldsData.optJSONObject("response") != null) {
                        JSONArray fields = fieldsData.optJSONObject("response").optJSONArray("inputFields");
                        if (fields != null && fields.length() > 0) {
                            int fieldsCount = fields.length();
                            for (int index = 0; index < fieldsCount; index++) {
                                JSONObject field = fields.optJSONObject(index);
                                if (field != null) {
                                    String fieldType = field.optString("dataType");
                                    String visibility = field.optString("visibility");
                                    if (fieldType.equalsIgnoreCase("pin") && visibility.equalsIgnoreCase("req")) {
                                        pinRequired = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    EWalletPinActionTextListener textListener;
                    // When a PIN is required but the contact has no stored pin, the default
                    // payment form opens with this contact instead of starting the payment.
                    if (pinRequired && data.optString("pin").isEmpty()) {
                        String sp = data.optString("billproviderusername");
                        PaymentViewsRouter.getInstance().openPaymentServiceDefault(getContext(), ProviderServicesView.this.data, fieldsData, data, null, sp, true, sourceView);
                    } else {
                        // Acts only on the LINK action, and only once an e-wallet exists: it
                        // relayouts, shows this screen again, requests the wallets and then starts
                        // the bill payment.
                        textListener = new EWalletPinActionTextListener() {

                            @Override
                            public void handleActionText(VerifyEWalletPinView.ActionType action, String value) {
                                if (action == VerifyEWalletPinView.ActionType.LINK) {
                                    if (ChatContactManager.getInstance().hasEwallet()) {
                                        updateHeaderLayout();
                                        ChatActionController.getInstance().showScreen(ProviderServicesView.this, false);
                                        PaymentViewsRouter.getInstance().requestWalletsList();
                                        PaymentViewsRouter.getInstance().startBillPayment(getContext(), ProviderServicesView.this.data, data.optString("billproviderusername"), data, fieldsData, false, sourceView, false);
                                    }
                                }
                            }
                        };

                        // This one spUsername must choose a top-up option first;
                        // handleActionResult turns the chosen id into a data type before the
                        // payment.
                        if (spUsername != null && spUsername.equalsIgnoreCase("du.prepaid.sp")) {
                            MessageOptionsView messageOptionsView = new MessageOptionsView(getContext());
                            messageOptionsView.listener = (id, option) -> handleActionResult(data, textListener, id, option);
                            // Removes an attached options popup at once, so only one is shown.
                            if (providersPopup != null && providersPopup.getParent() != null) {
                                PopupOverlay.getInstance().removePopup(providersPopup);
                            }
                            JSONArray providerDataSource = DataValidator.getInstance().buildOptionsArray();
                            messageOptionsView.setDataSource(providerDataSource);
                            providersPopup = new PopupFactory.PopupBuilder(getContext());
                            providersPopup.setContent(messageOptionsView);
                            PopupOverlay.getInstance().showAttachment(providersPopup.build());
                        } else {
                            // Without an e-wallet, the installation flow runs with textListener,
                            // which continues the payment after a LINK action.
                            if (!ChatContactManager.getInstance().hasEwallet()) {
                                ChatActionController.getInstance().showEwalletInstallation(textListener);
                            } else {
                                PaymentViewsRouter.getInstance().startBillPayment(getContext(), ProviderServicesView.this.data, data.optString("billproviderusername"), data,fieldsData, false, sourceView, false);
                            }
                        }
                    }

                }
            }

            @Override
            public void onLeftAction(JSONObject data) {
            }

            @Override
            public void onRightAction(final JSONObject data) {
                // Shows a confirmation first; the deletion itself waits for a PIN check through
                // the router.
                if (data == null) return;

                String providerId = providerData != null ? providerData.optString("providerId") : "";
                String countryCode = DataValidator.getInstance().parseContactName(data.optString("beneficiaryName")).first;
                String customerRef = DataValidator.getInstance().parseContactName(data.optString("customerreference")).first;
                // Fills the $contactName and $contactNumber placeholders with the first part of
                // parseContactName for the beneficiary name and the reference.
                String message = localize("delete_bm_question").replace("$contactName", countryCode).replace("$contactNumber", customerRef);
                ChatActionController.getInstance().showPopupWithButtons(message, localize("delete").toUpperCase(), localize("cancel").toUpperCase(), new PopupFactory.PopupListener2() {
                    @Override
                    public void onCancel(PopupFactory.PopupItem item) {

                    }

                    @Override
                    public void onConfirm(PopupFactory.PopupItem item) {
                        PaymentViewsRouter.getInstance().openDeleteBeneficiaryPin(getContext(), data, new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                // On success, the contact goes from the visible list by
                                // billprovidercontactid, the header visibility is updated, and the
                                // cached array under the contact's own provider username is
                                // filtered the same way, so a later rebuild does not bring it
                                // back.
                                final String spUsername = data.optString("billproviderusername");
                                beneficiariesView.removeBeneficiary(data, "billprovidercontactid");
                                JSONArray list = beneficiariesView.getBeneficiariesList();
                                updateBeneficiaries(list);

                                if (savedContacts != null) {
                                    JSONArray contacts = savedContacts.optJSONArray(spUsername);
                                    if (contacts != null && contacts.length() > 0) {
                                        contacts = JsonUtils.removeWhereEquals(contacts, "billprovidercontactid", data.optString("billprovidercontactid"));
                                        JsonUtils.putObject(savedContacts, spUsername, contacts);
                                    }
                                }

                                String countryCode = DataValidator.getInstance().parseContactName(data.optString("contactname")).first;
                                String contactNumber = DataValidator.getInstance().parseContactName(data.optString("customerreference")).first;

                                // The success toast uses contactname, while the confirmation used
                                // beneficiaryName.
                                String message = localize("delete_bm_contact_success").replace("$contactName", countryCode).replace("$contactNumber", contactNumber);
                                ChatActionController.getInstance().showToast(message);
                            }

                            @Override
                            public void onError(int code) {

                            }
                        });
                    }
                });
            }

            // Maps topup_minutes to time and topup_data to data; any other id, cancel included,
            // leaves the type empty and only closes the options popup.
            private void handleActionResult(JSONObject sp, EWalletPinActionTextListener listener, String id, JSONObject data) {
                String localDataType = "";
                switch (id) {
                    case "topup_minutes":
                        localDataType = "time";
                        break;
                    case "topup_data":
                        localDataType = "data";
                        break;
                    case "cancel_small":
                        dismissContactsPopup();
                        break;
                }

                if (localDataType.isEmpty()) {
                    dismissProvidersPopup();
                    return;
                } else {
                    dismissProvidersPopup();
                    // The chosen type is written into the contact JSON as localDataType before
                    // that JSON is passed on to the payment.
                    JsonUtils.putString(sp, "localDataType", localDataType);

                    if (!ChatContactManager.getInstance().hasEwallet()) {
                        ChatActionController.getInstance().showEwalletInstallation(listener);
                    } else {
                        PaymentViewsRouter.getInstance().startBillPayment(getContext(), ProviderServicesView.this.data, sp.optString("billproviderusername"), sp, fieldsData, false, sourceView, false);
                    }
                }

            }
        });

        contentLayout.addView(beneficiariesView);
        // Theme and layout are applied only after every child exists, since both touch the child
        // views.
        applyTheme();
        updateHeaderLayout();
    }

    @Override
    public void cancelLoading() {
        super.cancelLoading();
        // Also drops the pending contact-list request, so its response is never applied.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    @Override
    protected void updateHeaderLayout() {
        super.updateHeaderLayout();

        // Stacks the content from the top. Worked in dp: the logo is 120 tall, so the title starts
        // at 138. With a 28-tall title, pay starts at 196 and top-up at 245; the header goes to
        // 294+24=318 and the list to 294+47=341. A hidden row gets height 0, and everything below
        // it moves up by 49.
        final int iconSize = dpToPx(120);
        final int topMargin = dpToPx(18) + iconSize;
        int buttonHeight = dpToPx(49);
        int headerHeight = getHeaderHeight();
        // The scroll area starts 80dp below the superclass header height.
        headerHeight += dpToPx(80);

        logoView.setFrame(0, 0, iconSize, iconSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        logoView.setBackgroundSize(iconSize);
        logoView.setIconSize(dpToPx(80));

        int currentHeight = topMargin;
        titleView.setFrame(0, currentHeight, -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleView.setTextGravity(Gravity.CENTER);
        titleView.measure(0, 0);

        currentHeight += dpToPx(30) + titleView.getMeasuredHeight();
        int payBillHeight = payBillButton.isHidden() ? 0 : buttonHeight;
        payBillButton.setFrame(0, currentHeight, -1, payBillHeight, Gravity.START);

        currentHeight += payBillHeight;
        // Reuses buttonHeight for the top-up row after the pay row has used it.
        buttonHeight = topUpButton.isHidden() ? 0 : buttonHeight;
        topUpButton.setFrame(0, currentHeight, -1, buttonHeight, Gravity.START);

        currentHeight += buttonHeight;
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.topMargin = currentHeight + dpToPx(24);
        savedAccountsContainer.setLayoutParams(containerParams);

        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(16));
        labelParams.setMarginStart(dpToPx(16));
        labelParams.setMarginEnd(dpToPx(16));
        savedAccountsLabel.setLayoutParams(labelParams);

        currentHeight += dpToPx(47);
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listParams.topMargin = currentHeight;
        beneficiariesView.setLayoutParams(listParams);

        // The scroll view fills the screen below the header; its content wraps the stacked
        // children.
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollParams.topMargin = headerHeight;
        scrollView.setLayoutParams(scrollParams);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(contentParams);
    }

    @Override
    public void onNotification(String name, Object object) {
        super.onNotification(name, object);

        if (name != null && name.equalsIgnoreCase("NETWORK_CHANGE")) {
            // NETWORK_CHANGE must carry a Boolean; when disconnected, the pending request, the PIN
            // block and the loader are all dropped.
            boolean isConnected = (boolean) object;
            if (!isConnected) {
                cancelLoading();
                hidePinAndLoading();
            }
        } else if (name != null && name.equalsIgnoreCase("REFRESH_SERVICES_CONTACTS")) {
            // Fetches this provider's contacts from the server.
            refreshServiceContacts();
        } else if (name != null && name.equalsIgnoreCase("REFRESH_BILL_CONTACTS")) {
            // Takes the router's cached response as the whole map, replacing the old one, then
            // rebuilds from the stored provider data.
            savedContacts = PaymentViewsRouter.getInstance().getCachedResponse();
            if (providerData != null) {
                loadProviderContacts(providerData, providerData.optString("providerId"));
            }
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        applyTheme();
        if (topUpButton != null) {
            topUpButton.onThemeChanged(theme);
        }

        if (payBillButton != null) {
            payBillButton.onThemeChanged(theme);
        }

        if (beneficiariesView != null) {
            beneficiariesView.onThemeChanged(theme);
        }

        // Rebuilt so the popup rows take the new theme colors, and pushed to an existing action
        // list.
        buildActionItems();
        if (actionsList != null && actionItems != null) {
            actionsList.setDataSource(actionItems);
            actionsList.onThemeChanged(theme);
        }

        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
    }

    @Override
    public void setData(JSONObject serviceProvider) {
        // The provider must be non-null; it is dereferenced without a check.
        super.setData(serviceProvider);
        providerData = serviceProvider;
        spUsername = serviceProvider.optString("spUsername");
        // Only when the service has a logo mapping is a themed icon looked up.
        if (BillServicesView.logoResourceByService.containsKey(spUsername)) {
            String resKey = BillServicesView.logoResourceByService.get(spUsername);
            ThemeHelper.getThemedIcon(resKey);
        }

        // The title is set more than once below; the last value, serviceName, is the one that
        // stays.
        final String serviceProviderName = serviceProvider.optString("providerName");
        titleView.setText(serviceProviderName);
        providerName = serviceProviderName;
        setNavigationTitle(providerName);

        final String providerId = serviceProvider.optString("providerId");
        // The localized providerId is the default; an entry in DataValidator.billerNames for that
        // id takes precedence.
        String serviceName = localize(providerId);
        if (DataValidator.billerNames.containsKey(providerId)) {
            serviceName = DataValidator.billerNames.get(providerId);
        }
        if (mNavigationView != null) {
            mNavigationView.setTitleWithFlag(serviceName, true);
        }
        titleView.setText(serviceName);

        logoView.setData(serviceProvider);
        providerName = serviceName;
        setNavigationTitle(providerName);

        // Rows and list are rebuilt first, and the layout runs after them because row visibility
        // changes every offset below the title.
        loadProviderContacts(serviceProvider, providerId);
        updateHeaderLayout();
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        // Marks the screen visible, so taps and popup choices are handled again.
        isShowing = true;
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        setNavigationTitle(providerName);

        // Notification listeners are added only on non-animated appearance, matching the removal
        // in viewWillDisappear.
        if (!animated) {
            NotificationHub.addListener("REFRESH_SERVICES_CONTACTS", this);
            NotificationHub.addListener("REFRESH_BILL_CONTACTS", this);
            // Shows the loader again if a refresh started earlier is still pending.
            if (pendingRequest != null) {
                LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
            }
        }
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);

        // From here on, handlers ignore taps and choices until viewWillAppear runs again.
        isShowing = false;
        if (!animated) {
            // Removes every NotificationHub listener registered by this view, but only on
            // non-animated disappearance.
            NotificationHub.removeListener(this);
        }
    }

    /**
     * Passed unchanged to every PaymentViewsRouter call made from this view.
     */
    public void setSourceView(PaymentViewsRouter.SourceView source) {
        this.sourceView = source;
    }
}
