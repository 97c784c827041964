/*
 * Routes the e-wallet features to their screens: it builds payment, remittance, bill-payment,
 * provider and PIN views and pushes them onto ChatActionController's navigation, often after a
 * backend call through ServiceManager's messageManager. Each kind of request keeps its
 * RequestHandle in a field that also works as an in-flight guard: while the field is non-null, the
 * matching entry method returns early. The response callbacks shown here clear that field and then
 * use runOnMainThread to hide the loader and show the result. A single shared instance from
 * getInstance holds all of this state, so every caller shares the same guards, and SourceView
 * records which screen started a flow.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import analytics.EventTracker;

import app.beneficiaries.SavedRecipientsView;
import app.beneficiaries.ServiceContactsView;
import app.callback.CompletionCallback;
import app.cells.TransactionCell;
import app.config.ThemeHelper;
import app.ewallet.DataValidator;
import app.image.RequestHandle;
import app.json.JsonUtils;
import app.listener.EWalletPinActionTextListener;
import app.listener.JsonObjectListener;
import app.listener.PayloadListener;
import app.payment.PaymentRequest;
import app.payments.EWalletTransactionDetailView;
import app.payments.PaymentsView;
import app.util.CommonUtils;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.model.Message;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.BaseActivity;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.model.ChatContactManager;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.discover.DiscoverView;
import com.ixnenex.octochat.views.ewallet.payment_services.BillContactsView;
import com.ixnenex.octochat.views.ewallet.payment_services.PaymentServiceFormView;
import com.ixnenex.octochat.views.ewallet.payment_services.PaymentServiceInquiryView;
import com.ixnenex.octochat.views.ewallet.payment_services.PaymentServiceListView;
import com.ixnenex.octochat.views.ewallet.remittance.CountrySelectView;
import com.ixnenex.octochat.views.ewallet.remittance.NewTransferView;
import com.ixnenex.octochat.views.ewallet.remittance.RemittanceDetailView;
import com.ixnenex.octochat.views.ewallet.remittance.RemittanceView;

import app.ewallet.beneficiary.BeneficiaryFormView;
import app.ewallet.beneficiary.BeneficiaryPaymentView;
import app.ewallet.beneficiary.ServicesView;

import payment.ui.ProviderDetailsView;
import payment.ui.ProviderListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper callbacks such as BillContactsResponseHandler, AccountInquiryCallback and
 * PinVerifiedPayment receive this router as an argument, so they can reach its package-visible
 * request fields and methods.
 */
public class PaymentViewsRouter {
    static final String TAG = PaymentViewsRouter.class.getSimpleName();
    /**
     * Created lazily by getInstance on first use and kept for the rest of the process.
     */
    private static PaymentViewsRouter instance;
    /**
     * Not used as a guard: requestServices cancels the pending beneficiary-list request and
     * replaces it, so the latest call wins.
     */
    RequestHandle servicesRequest;
    /**
     * Handled like servicesRequest: deleteBeneficiary cancels any earlier delete before it sends a
     * new one.
     */
    RequestHandle deleteRequest;
    /**
     * Guard for executeBillPayment: while it is non-null, a new payment inquiry is ignored rather
     * than queued.
     */
    RequestHandle payRequest;
    /**
     * The PIN screen created most recently by openPayBillPin or openDeleteBeneficiaryPin;
     * deleteBeneficiary blocks this view's UI instead of showing the global loader.
     */
    VerifyEWalletPinView pinView;
    /**
     * Read through getCachedResponse and reset by clearCachedResponse.
     */
    JSONObject cachedResponse;
    /**
     * Guard checked by openPayBillPin; a non-null value stops a second PIN screen from opening.
     */
    RequestHandle donationRequest;
    /**
     * loadPaymentsList resets this to 0, and fetchPaymentServices passes the result of pageIndex
     * == 0 to BillContactsResponseHandler.
     */
    int pageIndex;
    /**
     * Guard for loadWalletInfo, which stores the queryPayServices handle here.
     */
    RequestHandle walletRequest;
    /**
     * Guard for loadProviderDetails; its listener clears it when the response arrives.
     */
    private RequestHandle providerRequest;
    /**
     * Guard for loadProviderList; its listener clears it when the donations response arrives.
     */
    private RequestHandle providersRequest;
    /**
     * Guard for openServiceForm; cleared in the field-query listener before the form is built.
     */
    private RequestHandle fieldsRequest;

    /**
     * Shared guard for the payments-list chain: loadPaymentsOnce and loadPaymentsList skip while
     * it is set, onPaymentsLoaded clears it, and it is then set again to the follow-up
     * bill-contacts request.
     */
    private RequestHandle paymentsListRequest;
    /**
     * Guard for openLocalProviderForm, cleared when the field lookup answers.
     */
    private RequestHandle localProviderRequest;
    /**
     * Holds the wallet registration check; checkWalletRegistration sends a request whatever this
     * field holds, and onWalletRegStatus clears it.
     */
    private RequestHandle regStatusRequest;

    /**
     * Lazy creation of the shared router; every caller gets the same instance, so the request
     * guards are shared as well.
     */
    public static PaymentViewsRouter getInstance() {
        if (instance == null) {
            instance = new PaymentViewsRouter();
        }
        return instance;
    }

    /**
     * Groups the payments query result by provider, then starts the bill-contacts request. For
     * example, a response of [{spUsername:"a", providerId:"p1"}, {spUsername:"b",
     * providerId:"p1"}, {spUsername:"c", providerId:"xbox"}] gives providerAccounts keys a, b and
     * c, lists in valuedProvider for p1 and xbox, and a single summary for p1 in servicesArray.
     * Every failure goes to the listener as an object with an "error" key.
     */
    private void onPaymentsLoaded(Context context, JsonObjectListener jsonObjectListener, JSONObject jsonObject) {
        paymentsListRequest = null;

        // A null object means the request itself failed; showPaymentResult treats the "error" key
        // as failure and shows its text.
        if (jsonObject == null) {
            JSONObject errorObj = new JSONObject();
            JsonUtils.putString(errorObj, "error", ThemeHelper.getString("server_error_internal"));
            if (jsonObjectListener != null)
                jsonObjectListener.onJsonObject(errorObj);
        } else {
            JSONArray resultArray = jsonObject.optJSONArray("response");

            // Maps each spUsername to its whole item; if a later item has the same spUsername, its
            // item is the one stored.
            JSONObject providerAccounts = new JSONObject();
            // Gets one summary object per distinct providerId, built from the first item seen for
            // that provider.
            JSONArray servicesArray = new JSONArray();
            // Maps providerId to the list of all account items of that provider, in response
            // order.
            JSONObject valuedProvider = new JSONObject();

            if (resultArray != null && resultArray.length() > 0) {
                int length = resultArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = resultArray.optJSONObject(i);
                    if (item != null) {
                        String spUsername = item.optString("spUsername");
                        JsonUtils.putJsonObject(providerAccounts, spUsername, item);

                        String providerId = item.optString("providerId");
                        JSONArray valuedProviderArray;

                        // On the first item of a provider, the list is created and a summary is
                        // built that carries the list under the providerId key, plus rank,
                        // providerId and icon taken from this first item.
                        if (!valuedProvider.has(providerId)) {
                            valuedProviderArray = new JSONArray();
                            JsonUtils.putObject(valuedProvider, providerId, valuedProviderArray);
                            JSONObject valuedProviderJSON = new JSONObject();
                            JsonUtils.putObject(valuedProviderJSON, providerId, valuedProviderArray);
                            JsonUtils.putInt(valuedProviderJSON, "rank", item.optInt("rank"));
                            JsonUtils.putString(valuedProviderJSON, "providerId", item.optString("providerId"));
                            JsonUtils.putString(valuedProviderJSON, "icon", item.optString("icon"));

                            // The xbox and itunes providers still go into providerAccounts and
                            // valuedProvider; they only get no summary in the services list.
                            boolean isXbox = providerId.equalsIgnoreCase("xbox");
                            boolean isItunes = providerId.equalsIgnoreCase("itunes");
                            if (!isXbox && !isItunes)
                                servicesArray.put(valuedProviderJSON);
                        } else {
                            // For a provider already seen, the existing list is fetched so that
                            // the append below adds this item to it.
                            valuedProviderArray = valuedProvider.optJSONArray(providerId);
                        }

                        JsonUtils.appendObject(valuedProviderArray, item);
                    }
                }

                // The summaries are ordered by their "rank" key and passed on with the spUsername
                // map and a null PIN; the new handle keeps the guard up until the next step
                // answers.
                JSONArray sorted = JsonUtils.sortByStringKeyAscending(servicesArray, "rank");
                paymentsListRequest = fetchPaymentServices(context, null, providerAccounts, sorted, jsonObjectListener);
            } else {
                JSONObject errorObj = new JSONObject();
                JsonUtils.putString(errorObj, "error", ThemeHelper.getString("server_error_internal"));
                if (jsonObjectListener != null)
                    jsonObjectListener.onJsonObject(errorObj);
            }
        }
    }

    /**
     * Handles the picker result for a money request. Only the first contact is used, since the
     * picker allows one selection, and an empty or null list does nothing. The PaymentsView opens
     * in REQUEST mode with the caller's wallet callback, and the tracking event fires only after
     * the view is pushed.
     */
    private static void openRequestFromContacts(Context context, EWalletPinActionTextListener listener, String trackEventName, List contacts) {
        if (contacts == null || contacts.size() <= 0)
            return;

        Contact contact = (Contact) contacts.get(0);
        if (contact != null) {
            PaymentsView paymentsView = new PaymentsView(context);
            paymentsView.setActionType(VerifyEWalletPinView.ActionType.REQUEST);
            paymentsView.walletCallback = listener;
            paymentsView.setContact(contact);
            ChatActionController.getInstance().pushView(paymentsView, true);
            EventTracker.getInstance().trackEvent(trackEventName);
        }
    }

    /**
     * Same as openRequestFromContacts, except that the PaymentsView opens in SEND mode.
     */
    private static void openSendFromContacts(Context context, EWalletPinActionTextListener listener, String trackEventName, List contacts) {
        if (contacts == null || contacts.size() <= 0)
            return;

        Contact contact = (Contact) contacts.get(0);
        if (contact != null) {
            PaymentsView paymentsView = new PaymentsView(context);
            paymentsView.setActionType(VerifyEWalletPinView.ActionType.SEND);
            paymentsView.walletCallback = listener;
            paymentsView.setContact(contact);
            ChatActionController.getInstance().pushView(paymentsView, true);
            EventTracker.getInstance().trackEvent(trackEventName);
        }
    }

    /**
     * Ends the loader started by loadPaymentsList. A null object shows the generic server error;
     * an object with an "error" key shows that key's text. Any other object opens
     * ServiceContactsView with the whole result.
     */
    private static void showPaymentResult(JSONObject jsonObject, Context context) {
        LoaderPopupView.getInstance().hide();

        if (jsonObject == null || jsonObject.has("error")) {
            String errorMsg = ThemeHelper.getString("server_error_internal");
            if (jsonObject != null) {
                errorMsg = jsonObject.optString("error");
            }
            ChatActionController.getInstance().showInfoMessage(errorMsg);
        } else {
            ServiceContactsView contactsView = new ServiceContactsView(context);
            contactsView.setData(jsonObject);
            ChatActionController.getInstance().pushView(contactsView, true);
        }
    }

    /**
     * Lowers the payments guard, then moves the loader hide and the view push onto the main thread
     * through runOnMainThread.
     */
    private void showPaymentResultLater(Context context, JSONObject jsonObject) {
        paymentsListRequest = null;
        ChatActionController.getInstance().runOnMainThread(() -> PaymentViewsRouter.showPaymentResult(jsonObject, context));
    }

    /**
     * Reads the registration-check answer. onSkip always runs first, so the caller's waiting state
     * ends whatever the outcome. onPayload runs only when all of these hold: response present, no
     * error flag, data present, the AckMessage status is SUCCESS or AckMessage is absent,
     * ResponseData present, IsWalleteRegistered is YES, and the profile is one of the two KYC
     * profiles. Each failed step shows its own message.
     */
    private static void handleWalletRegistration(PayloadListener payloadListener, JSONObject responseObj) {
        payloadListener.onSkip();

        // A null answer and a response whose error flag is true show an alert popup; the other
        // failures use an info message.
        if (responseObj == null) {
            App.instance.showAlertPopup(ThemeHelper.getString("server_error_internal"));
        } else {
            JSONObject response = responseObj.optJSONObject("response");
            if (response == null) {
                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("server_error_internal"));
            } else if (response.optBoolean("error")) {
                App.instance.showAlertPopup(ThemeHelper.getString("server_error_internal"));
            } else {
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj == null) {
                    ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("server_error_internal"));
                } else {
                    JSONObject data = dataObj.optJSONObject("ResponseData");
                    JSONObject ack = dataObj.optJSONObject("AckMessage");
                    // AckMessage is checked before ResponseData, so a failed acknowledgement wins
                    // even when data is present; an absent AckMessage passes this check.
                    if (ack != null && !ack.optString("Status").equalsIgnoreCase("SUCCESS")) {
                        ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("verify_number_error_tibco"));
                    } else if (data != null) {
                        if (data.optString("IsWalleteRegistered").equalsIgnoreCase("YES")) {
                            String profileName = data.optString("profileName").toLowerCase();
                            // Only these two profile names, compared without regard to case, count
                            // as an active KYC profile; any other registered profile gets the
                            // suspended message.
                            boolean activeKyc = profileName.equalsIgnoreCase("Consumer Digital KYC Profile") ||
                                                profileName.equalsIgnoreCase("Consumer Physical KYC Profile");

                            if (!activeKyc) {
                                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("your_linking_account_is_suspended_msg"));
                            } else {
                                payloadListener.onPayload(responseObj);
                            }
                        } else {
                            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("not_ewallet_user"));
                        }
                    } else {
                        ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("verify_number_error"));
                    }
                }
            }
        }
    }

    /**
     * Lowers the registration guard and then runs the response handling on the main thread.
     */
    private void onWalletRegStatus(PayloadListener payloadListener, JSONObject jsonObject) {
        regStatusRequest = null;
        ChatActionController.getInstance().runOnMainThread(() -> PaymentViewsRouter.handleWalletRegistration(payloadListener, jsonObject));
    }

    /**
     * Opens the device contact picker with a single-selection limit and a shifted top margin. The
     * listener is set after the push and receives the chosen contacts list when the user picks.
     */
    private void showContactPicker(Context context, ContactsView.ContactsSelectionListener listener) {
        ContactsView contactsView = new ContactsView(context);
        contactsView.setContactsSource(true);
        contactsView.maxSelectionCount = 1;
        contactsView.setViewTitle(ThemeHelper.getString("select_contact"));
        contactsView.shiftTopMargin(CommonUtils.dpIntToPx(23));
        ChatActionController.getInstance().pushView(contactsView, true);
        contactsView.updateLayoutParams();
        contactsView.selectionListener = listener;
    }

    /**
     * Sends a beneficiary delete request for the beneficiary's receiverID. If a PIN screen is
     * current, that screen is blocked instead of showing the 30-second loader. An earlier pending
     * delete is cancelled first, and DeleteBeneficiaryListener gets the router and the completion
     * callback to finish the flow.
     */
    protected void deleteBeneficiary(Context context, String senderMsisdn, JSONObject beneficiary, SourceView sourceView, CompletionCallback completionCallback) {
        if (pinView != null) {
            pinView.showBlockUi();
        } else {
            LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        }

        if (deleteRequest != null) {
            deleteRequest.cancel();
            deleteRequest = null;
        }

        String receiverID = beneficiary.optString("receiverID");
        deleteRequest = ServiceManager.getInstance().messageManager.deleteBeneficiary(senderMsisdn, receiverID, new DeleteBeneficiaryListener(this, completionCallback));
    }

    /**
     * Starts the bill provider contact list request and returns its handle for the caller to
     * store; the handler gets the billerMap, the services list, the callback and whether pageIndex
     * is 0.
     */
    protected RequestHandle fetchPaymentServices(Context context, String pin, JSONObject billerMap, JSONArray services, JsonObjectListener callback) {
        return ServiceManager.getInstance().messageManager.getBillProviderContactList(pin, new BillContactsResponseHandler(this, pin, billerMap, services, callback, context, pageIndex == 0));
    }

    /**
     * Looks up an account inside a provider summary shaped like those built by onPaymentsLoaded:
     * the providerId key names the array of accounts. It returns the first account whose
     * spUsername equals the given one exactly, with case counting, or null. Example:
     * {providerId:"p1", p1:[{spUsername:"a"},{spUsername:"b"}]} with "b" returns the second entry,
     * but "B" returns null.
     */
    public JSONObject findProviderAccount(JSONObject object, String spUsername) {
        if (object == null || spUsername == null || spUsername.isEmpty() || !object.has("providerId")) {
            return null;
        }
        String providerId = object.optString("providerId");
        JSONArray array = object.optJSONArray(providerId);
        if (array != null && array.length() > 0) {
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject account = array.optJSONObject(i);
                if (account != null) {
                    String acctSpUsername = account.optString("spUsername");
                    boolean usernamesEqual = false;
                    if (acctSpUsername.equals(spUsername)) {
                        usernamesEqual = true;
                    }
                    if (usernamesEqual) {
                        return account;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps a remittance delivery code to display text; senderView selects the sender-side wording.
     * A null or unknown code gives an empty label, so callers can show it without a null check.
     */
    public String paymentMethodLabel(String method, boolean senderView) {
        String label = "";
        if (method == null) {
            return label;
        } else {
            switch (method) {
                case "DIRECT_TO_ACCT":
                    return senderView ? ThemeHelper.getString("mobile_wallet") : ThemeHelper.getString("transfer_to_mobile");
                case "BANK_DEPOSIT":
                    return senderView ? ThemeHelper.getString("bank_transfer") : ThemeHelper.getString("transfer_to_bank");
                case "WILL_CALL":
                    return senderView ? ThemeHelper.getString("cash_transfer_pickup") : ThemeHelper.getString("cash_pickup_transfer");
                default:
                    return label;
            }
        }
    }

    /**
     * Starts the payments query unless one is already pending; a second caller during that time is
     * dropped, and its callback is never called. The answer goes to onPaymentsLoaded along with
     * this caller's listener.
     */
    public void loadPaymentsOnce(Context context, JsonObjectListener callback) {
        if (paymentsListRequest != null) {
            return;
        }

        paymentsListRequest = ServiceManager.getInstance().messageManager.queryPayServices(jsonObject -> onPaymentsLoaded(context, callback, jsonObject));
    }

    /**
     * Picks the detail view for a transaction cell. An attached chat message takes precedence over
     * the cell's data; data whose transactionType is "imt" (case ignored) gets the remittance
     * detail view. The result is null when the cell has neither, so callers must handle that.
     */
    public EWalletTransactionDetailView createPaymentView(Context context, TransactionCell view) {
        EWalletTransactionDetailView paymentDetailView = null;

        Message chatMessage = view.getMessage();
        JSONObject paymentObj = view.getData();

        if (chatMessage != null) {
            paymentDetailView = new EWalletTransactionDetailView(context);
            paymentDetailView.setPaymentMessage(chatMessage);
        } else if (paymentObj != null) {
            if (paymentObj.optString("transactionType").equalsIgnoreCase("imt")) {
                paymentDetailView = new RemittanceDetailView(context);
            } else {
                paymentDetailView = new EWalletTransactionDetailView(context);
            }

            paymentDetailView.setData(paymentObj);
        }

        return paymentDetailView;
    }

    /**
     * Checks its inputs and returns silently when they fail: the context, the provider details and
     * a non-empty spUsername are required, and billDetails must carry a non-empty
     * customerreference. The payment then runs with the PIN stored in Core.
     */
    public void startBillPayment(Context context,
                                 JSONObject providerDetails,
                                 String spUsername,
                                 JSONObject billDetails,
                                 JSONObject accountInfo,
                                 boolean fromBeneficiary,
                                 SourceView sourceView,
                                 boolean isDonation) {
        if (context == null) {
            return;
        }

        if (providerDetails == null || spUsername == null || spUsername.isEmpty()) {
            return;
        }

        if (billDetails == null || billDetails.optString("customerreference").isEmpty()) {
            return;
        }

        executeBillPayment(context, providerDetails, spUsername, billDetails, accountInfo, fromBeneficiary, Core.INSTANCE.getPIN(), sourceView, isDonation);
    }

    /**
     * Runs the bill inquiry, allowing only one at a time. It picks the provider account from
     * providerDetails whose spUsername matches (case ignored), and falls back to providerDetails
     * itself. It fills a PaymentRequest and writes the command and service ids back into
     * billingData. This changes the caller's object so that later steps in AccountInquiryCallback
     * see those values.
     */
    protected void executeBillPayment(Context context, JSONObject providerDetails, String spUsername, JSONObject billingData, JSONObject accountDetails, boolean isBeneficiary, String pinCode, SourceView sourceView, boolean isDonation) {
        if (payRequest != null) {
            return;
        }

        JSONObject serviceDetails = providerDetails;
        // Without a providerId, no account search runs and serviceDetails stays as
        // providerDetails.
        if (!providerDetails.optString("providerId").isEmpty()) {
            JSONArray providerList = providerDetails.optJSONArray(providerDetails.optString("providerId"));
            if (providerList != null && providerList.length() > 0) {
                int size = providerList.length();
                for (int i = 0; i < size; i++) {
                    JSONObject provider = providerList.optJSONObject(i);
                    if (provider == null)
                        continue;
                    String acct = provider.optString("spUsername");
                    if (acct.equalsIgnoreCase(spUsername)) {
                        serviceDetails = provider;
                        break;
                    }
                }
            }
        }

        String senderNumber = ChatContactManager.getInstance().getLinkedAccountNumber();
        String accountCode = billingData.optString("customerreference");
        String billProvider = billingData.optString("billproviderusername");

        String billingProvider;
        // A bill provider username from the bill data is used first; otherwise the chosen
        // account's spUsername is used.
        if (billProvider.isEmpty()) {
            billingProvider = serviceDetails.optString("spUsername");
        } else {
            billingProvider = billProvider;
        }

        String accountName = billingData.optString("beneficiaryName");
        String serviceName = serviceDetails.optString("providerName");

        // When the bill has no beneficiary name, the provider name is used as the account name, so
        // the request never gets a blank name while a provider name exists.
        if (accountName.isEmpty() && !serviceName.isEmpty()) {
            accountName = serviceName;
        }

        String commandType = serviceDetails.optString("commandId");
        String actionType = serviceDetails.optString("commandActionId");
        String paymentAction = serviceDetails.optString("commandPaymentActionId");
        String serviceCode = serviceDetails.optString("serviceId");

        String providerGroup = serviceDetails.optString("providerType");
        String serviceProviderType = billingData.optString("localDataType");

        JsonUtils.putString(billingData, "commandId", commandType);
        JsonUtils.putString(billingData, "commandActionId", actionType);
        JsonUtils.putString(billingData, "serviceId", serviceCode);
        JsonUtils.putString(billingData, "billerDisplayName", serviceName);

        // accountName fills two of the request's argument slots, and serviceCode comes from the
        // chosen account's serviceId.
        PaymentRequest paymentRequest = new PaymentRequest(senderNumber, accountCode, billingProvider, accountName, serviceCode, accountName, commandType, actionType);
        paymentRequest.setProductDetail(serviceProviderType);

        // Any serviceId containing "nol" in any case, for example "NOL_TOPUP", gets a fixed top-up
        // amount of "10" on both the request and billingData.
        if (serviceCode.toLowerCase().contains("nol")) {
            paymentRequest.setTopupAmount("10");
            JsonUtils.putString(billingData, "topupAmount", "10");
        }

        // Two PINs travel on: the stored PIN given as pinCode, and the "pin" value read from
        // billingData, which is also set on the request.
        String pinValue = billingData.optString("pin");
        paymentRequest.setPin(pinValue);

        // The loader is shown before the request is sent; AccountInquiryCallback receives every
        // input so it can carry on the flow when the inquiry answers.
        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        payRequest = ServiceManager.getInstance().messageManager.utilityPaymentInquiry(paymentRequest, pinCode, pinValue,
                new AccountInquiryCallback(this, providerGroup, serviceCode, isBeneficiary, billingData, pinCode, isDonation, context,
                        providerDetails, spUsername, accountDetails, paymentRequest, sourceView));
    }

    /**
     * Opens the payment service form; a BENEFICIARY source gets BeneficiaryFormView and every
     * other source gets the plain form. It marks data with fromSavedBenef, which changes the
     * caller's object, then passes data to setData and responseData to setServiceData before
     * pushing the view.
     */
    public void openPaymentService(Context context, JSONObject responseData, JSONObject data, JSONObject beneficiary, String msisdn, String spUsername, boolean isBeneficiary, SourceView sourceView, JSONObject accInfo) {
        PaymentServiceFormView selectedContactsView;
        if (sourceView == SourceView.BENEFICIARY) {
            selectedContactsView = new BeneficiaryFormView(context);
        } else {
            selectedContactsView = new PaymentServiceFormView(context);
        }

        selectedContactsView.setSourceView(sourceView);
        selectedContactsView.setSavedBeneficiary(beneficiary);
        selectedContactsView.setAccountNumber(msisdn);
        selectedContactsView.setSpUsername(spUsername);
        JsonUtils.putObject(data, "fromSavedBenef", isBeneficiary);
        selectedContactsView.setChosenContact(accInfo);
        selectedContactsView.setData(data);
        selectedContactsView.setServiceData(responseData);
        ChatActionController.getInstance().pushView(selectedContactsView, true);
    }

    /**
     * Shows a list of services as a ServicesView in beneficiary mode with no saved contacts; the
     * context is used only to build the view.
     */
    public void openServicesList(Context context, JSONArray responseData)
    {
        BillContactsView contactsView;
        contactsView = new ServicesView(context);
        contactsView.setSourceView(SourceView.BENEFICIARY);
        contactsView.showContacts(responseData);
        contactsView.setSavedContacts(null);
        ChatActionController.getInstance().pushView(contactsView, true);
    }

    /**
     * With a linked e-wallet, opens a PIN screen in balance mode that reports to pinListener;
     * without one, hands the same listener to the wallet installation flow.
     */
    public void showEWalletBalance(Context context, EWalletPinActionTextListener pinListener) {
        if (ChatContactManager.getInstance().hasEwallet()) {
            VerifyEWalletPinView verifyEWalletPinView = new VerifyEWalletPinView(context);
            verifyEWalletPinView.setActionType(VerifyEWalletPinView.ActionType.EWALLET_BALANCE);
            verifyEWalletPinView.listener = pinListener;
            ChatActionController.getInstance().pushView(verifyEWalletPinView, true);
        } else {
            ChatActionController.getInstance().showEwalletInstallation(pinListener);
        }
    }

    /**
     * Without an e-wallet, starts installation with a listener that returns to an existing screen
     * picked by source: DISCOVER returns to DiscoverView, SETTINGS to EWalletHomeView, and any
     * other source, including null, to NewTransferView. If that screen is not in the navigation,
     * nothing happens. With a wallet, RemittanceView opens with the payload, the beneficiaries and
     * the caller's listener.
     */
    public void openRemittance(Context context, JSONObject requestPayload, JSONObject beneficiariesListJson, SourceView sourceView, EWalletPinActionTextListener listener) {
        if (!ChatContactManager.getInstance().hasEwallet()) {
            EWalletPinActionTextListener installationListener = (actionType, text) -> {
                if (sourceView == SourceView.DISCOVER) {
                    BaseView discoverView = ChatActionController.getInstance().getNavigation().findViewByClass(DiscoverView.class);
                    if (discoverView != null) {
                        ChatActionController.getInstance().showScreen(discoverView, true);
                    }
                } else if (sourceView == SourceView.SETTINGS) {
                    BaseView walletView = ChatActionController.getInstance().getNavigation().findViewByClass(EWalletHomeView.class);
                    if (walletView != null) {
                        ChatActionController.getInstance().showScreen(walletView, true);
                    }
                } else {
                    BaseView transferView = ChatActionController.getInstance().getNavigation().findViewByClass(NewTransferView.class);
                    if (transferView != null)
                        ChatActionController.getInstance().showScreen(transferView, true);
                }
            };
            ChatActionController.getInstance().showEwalletInstallation(installationListener);
        } else {
            RemittanceView remittanceView = new RemittanceView(context);
            remittanceView.setSavedBeneficiary(beneficiariesListJson);
            remittanceView.setData(requestPayload);
            remittanceView.listener = listener;
            ChatActionController.getInstance().pushView(remittanceView, true);
        }
    }

    /**
     * Decides the first remittance screen. If data names a receiverCountry that messageManager
     * knows, the delivery option opens directly. If the country is unknown and no products are
     * loaded yet, products are fetched and TransactionFailureHandler continues. Null data, a
     * missing country, or an unknown country with products already loaded all lead to the country
     * picker.
     */
    public void openRemittanceFlow(Context context, JSONObject data, SourceView sourceView) {
        boolean shouldOpenDetail = true;
        if (data != null && !data.optString("receiverCountry").isEmpty()) {
            String country = data.optString("receiverCountry");
            // Inside this block the country is non-empty, so fallback is false, and both branches
            // below turn off the country picker.
            boolean fallback = country.isEmpty();
            JSONObject countryObject = ServiceManager.getInstance().messageManager.getCountry(country);
            if (countryObject != null) {
                openDeliveryOption(context, countryObject, data, sourceView);
                shouldOpenDetail = fallback;
            } else if (ServiceManager.getInstance().messageManager.isProductsEmpty()) {
                LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
                ServiceManager.getInstance().messageManager.getProductDetails(new TransactionFailureHandler(this, country, context, data, sourceView));
                shouldOpenDetail = fallback;
            }
        }

        if (shouldOpenDetail) {
            openRemittanceCountrySelect(context, data, sourceView);
        }
    }

    /**
     * Opens the provider details screen once its fields are fetched. It needs a providerData with
     * a non-empty providerId and skips while an earlier fetch is pending. The loader is shown
     * before the query and hidden in showProviderDetails.
     */
    public void loadProviderDetails(Context context, JSONObject providerData, SourceView sourceView) {
        if (providerData == null || providerData.optString("providerId").isEmpty()) {
            return;
        }

        if (providerRequest != null) {
            return;
        }
        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        providerRequest = ServiceManager.getInstance().messageManager
                .queryProviderFields(providerData.optString("providerId"),
                        new JsonObjectListener() {
                            // Runs on the main thread. A null result or a missing "response"
                            // object shows the internal error. Otherwise the view gets an object
                            // holding the provider under "provider" and the fetched fields under
                            // "data".
                            private static void showProviderDetails(JSONObject result, Context context, JSONObject providerData, SourceView sourceView) {
                                LoaderPopupView.getInstance().hide();
                                if (result == null) {
                                    ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("internal_server_error"));
                                } else {
                                    JSONObject response = result.optJSONObject("response");
                                    if (response == null) {
                                        ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("internal_server_error"));
                                    } else {
                                        ProviderDetailsView contactsView = new ProviderDetailsView(context);

                                        JSONObject breadCrumb = new JSONObject();
                                        JsonUtils.putJsonObject(breadCrumb, "provider", providerData);
                                        JsonUtils.putJsonObject(breadCrumb, "data", response);

                                        contactsView.setSourceView(sourceView);
                                        contactsView.setData(breadCrumb);
                                        ChatActionController.getInstance().pushView(contactsView, true);
                                    }
                                }
                            }

                            @Override
                            public void onJsonObject(JSONObject jsonObject) {
                                // Cleared before the main-thread hop, so a new details request can
                                // start as soon as this one answers.
                                providerRequest = null;
                                ChatActionController.getInstance().runOnMainThread(() -> showProviderDetails(jsonObject, context, providerData, sourceView));
                            }
                        });
    }

    /**
     * Fetches the donation providers and shows them as a list; it skips while a fetch is pending.
     * A null result, a missing array or an empty array all show the internal error instead of an
     * empty list.
     */
    public void loadProviderList(Context context, SourceView sourceView) {
        if (providersRequest != null) {
            return;
        }
        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        providersRequest = ServiceManager.getInstance().messageManager
                .queryDonations(new JsonObjectListener() {
                    private static void showProviderList(JSONObject result, Context context, SourceView sourceView) {
                        LoaderPopupView.getInstance().hide();
                        if (result == null) {
                            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("internal_server_error"));
                        } else {
                            JSONArray responseArray = result.optJSONArray("response");
                            if (responseArray == null || responseArray.length() <= 0) {
                                ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("internal_server_error"));
                            } else {
                                ProviderListView providerListView = new ProviderListView(context);
                                providerListView.setSourceView(sourceView);
                                providerListView.setDataSource(responseArray);
                                ChatActionController.getInstance().pushView(providerListView, true);
                            }
                        }
                    }

                    @Override
                    public void onJsonObject(JSONObject jsonObject) {
                        // Lowers the guard before the list is built on the main thread.
                        providersRequest = null;
                        ChatActionController.getInstance().runOnMainThread(() -> showProviderList(jsonObject, context, sourceView));
                    }
                });
    }

    /**
     * Entry point to the payments area. World data is set up first, and in a right-to-left layout
     * the feature is refused with a message. Users without an e-wallet go to the default
     * remittance flow, which with null data always shows the country picker; users with one have
     * their beneficiary list fetched.
     */
    public void openEWallet(Context context, SourceView sourceView, SavedRecipientsView.BeneficiariesListener beneficiariesListener) {
        App.instance.initWorldData();

        if (App.instance.isRtl()) {
            ChatActionController.getInstance().showInfoMessage(ThemeHelper.getString("english_restricted_feature"));
            return;
        }

        if (!ChatContactManager.getInstance().hasEwallet()) {
            openRemittanceDefault(context, sourceView);
        } else {
            requestServices(context, sourceView, beneficiariesListener);
        }
    }

    /**
     * Queries the pay services, skipping while an earlier query is pending; ProvidersCallback gets
     * the router, the context and the source to continue. The loader stays up until that callback
     * acts.
     */
    public void loadWalletInfo(Context context, SourceView sourceView) {
        if (walletRequest != null) {
            return;
        }

        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        walletRequest = ServiceManager.getInstance().messageManager.queryPayServices(new ProvidersCallback(this, context, sourceView));
    }

    /**
     * Shows the country picker; a selected country goes to openDeliveryOption together with the
     * original request and source.
     */
    public void openRemittanceCountrySelect(Context context, JSONObject requestJson, SourceView sourceView) {
        CountrySelectView countrySelectView = new CountrySelectView(context);
        countrySelectView.setDelegate(new CountrySelectView.CountrySelectListener() {
            @Override
            public void onCountrySelected(JSONObject jsonObject) {
                openDeliveryOption(context, jsonObject, requestJson, sourceView);
            }
        });
        ChatActionController.getInstance().pushView(countrySelectView, true);
    }

    /**
     * Opens the saved-beneficiary form for a local provider after fetching the fields for its
     * localProviderId. A null provider or a pending lookup ends the call early.
     * lookupFinishedListener learns whether the form was shown.
     */
    public void openLocalProviderForm(Context context,
                                      JSONObject localProvider,
                                      ServiceContactsView.ProviderLookupListener providerLookupListener,
                                      ServiceContactsView.LookupFinishedListener lookupFinishedListener) {
        if (localProvider == null) {
            return;
        }

        if (localProviderRequest != null) {
            return;
        }

        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        String providerId = localProvider.optString("localProviderId");
        localProviderRequest = ServiceManager.getInstance().messageManager
                .queryProviderFields(providerId,
                        new JsonObjectListener() {
                            // A null lookup only reports false. Otherwise the form gets the whole
                            // lookup response, marked fromSavedBenef, with the provider as saved
                            // beneficiary, its billproviderusername as spUsername and
                            // providerLookupListener as delete listener. true is reported after
                            // the push.
                            private void handleLookupResponse(JSONObject lookupResponse,
                                                              Context context,
                                                              ServiceContactsView.ProviderLookupListener providerLookupListener,
                                                              JSONObject localProvider,
                                                              ServiceContactsView.LookupFinishedListener lookupFinishedListener) {
                                localProviderRequest = null;
                                LoaderPopupView.getInstance().hide();
                                if (lookupResponse == null) {
                                    if (lookupFinishedListener != null) {
                                        lookupFinishedListener.onLookupFinished(false);
                                    }
                                } else {
                                    JSONObject formData = new JSONObject();
                                    JSONArray inputFields = new JSONArray();
                                    JSONArray fieldValues = new JSONArray();
                                    JSONObject lookUpResponseDetail = lookupResponse.optJSONObject("response");
                                    if (lookUpResponseDetail != null) {
                                        // optJSONArray returns null for an absent key, so these
                                        // can become null even though they start as empty arrays.
                                        inputFields = lookUpResponseDetail.optJSONArray("inputFields");
                                        fieldValues = lookUpResponseDetail.optJSONArray("paymentValues");
                                    }
                                    JsonUtils.putObject(formData, "fieldsData", inputFields);
                                    JsonUtils.putObject(formData, "paymentValues", fieldValues);

                                    BeneficiaryFormView formView = new BeneficiaryFormView(context);
                                    formView.deleteListener = providerLookupListener;
                                    formView.setSourceView(SourceView.BENEFICIARY);
                                    formView.setSavedBeneficiary(localProvider);
                                    formView.setAccountNumber(null);
                                    formView.setSpUsername(localProvider.optString("billproviderusername"));
                                    JsonUtils.putObject(lookupResponse, "fromSavedBenef", Boolean.TRUE);
                                    formView.setData(lookupResponse);

                                    ChatActionController.getInstance().pushView(formView, true);

                                    if (lookupFinishedListener != null) {
                                        lookupFinishedListener.onLookupFinished(true);
                                    }
                                }
                            }

                            @Override
                            public void onJsonObject(JSONObject jsonObject) {
                                // Cleared here and again inside handleLookupResponse; both run for
                                // every answer.
                                localProviderRequest = null;
                                ChatActionController.getInstance().runOnMainThread(() ->
                                        handleLookupResponse(jsonObject, context, providerLookupListener, localProvider, lookupFinishedListener));
                            }
                        });
    }

    /**
     * Fetches the provider's fields and opens the form that fits the provider; a null serviceData
     * or a pending fetch ends the call early. providerId is read before the guard check, and the
     * listener captures it to choose the branch.
     */
    public void openServiceForm(Context context, JSONObject serviceData, JSONObject savedContacts, BillContactsView.OnContactSelectedListener onContactSelectedListener, SourceView sourceView) {
        if (serviceData == null) {
            return;
        }

        String providerId = serviceData.optString("providerId");
        if (fieldsRequest != null) {
            return;
        }

        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        fieldsRequest = ServiceManager.getInstance().messageManager
                .queryProviderFields(serviceData.optString("providerId"),
                        new JsonObjectListener() {
                            // The xbox provider opens a product list and the itunes provider opens
                            // an inquiry view; every other provider opens the services view, or
                            // the beneficiary payment variant for a BENEFICIARY source. A null
                            // answer only hides the loader.
                            private static void showServiceForm(JSONObject jsonObject, JSONObject serviceData, String providerId, Context context, SourceView sourceView, BillContactsView.OnContactSelectedListener onContactSelectedListener, JSONObject savedContacts) {
                                LoaderPopupView.getInstance().hide();
                                if (jsonObject != null) {
                                    JSONObject formData = new JSONObject();
                                    JSONArray inputFields = new JSONArray();
                                    JSONArray paymentValues = new JSONArray();
                                    JSONObject response = jsonObject.optJSONObject("response");
                                    if (response != null) {
                                        inputFields = response.optJSONArray("inputFields");
                                        paymentValues = response.optJSONArray("paymentValues");
                                    }
                                    JsonUtils.putObject(formData, "fieldsData", inputFields);
                                    JsonUtils.putJsonObject(formData, "serviceData", serviceData);
                                    JsonUtils.putObject(formData, "paymentValues", paymentValues);
                                    JSONObject savedBeneficiary = new JSONObject();

                                    JSONArray responseArray;
                                    String spUsername;
                                    JSONObject providerKey;

                                    if (providerId.equalsIgnoreCase("xbox")) {
                                        responseArray = serviceData.optJSONArray(providerId);
                                        // Fallback username, replaced by the first account's
                                        // spUsername when the provider has accounts; optString
                                        // gives "" if that account has no spUsername.
                                        spUsername = "xbox.sp";

                                        if (responseArray != null && responseArray.length() > 0) {
                                            providerKey = responseArray.optJSONObject(0);
                                            if (providerKey != null) {
                                                spUsername = providerKey.optString("spUsername");
                                            }
                                        }

                                        PaymentServiceListView listView = new PaymentServiceListView(context);
                                        JsonUtils.putString(formData, "providerUsername", spUsername);
                                        listView.setData(formData);
                                        ChatActionController.getInstance().pushView(listView, true);
                                    } else if (providerId.equalsIgnoreCase("itunes")) {
                                        responseArray = serviceData.optJSONArray(providerId);
                                        spUsername = "itunes.sp";

                                        if (responseArray != null && responseArray.length() > 0) {
                                            providerKey = responseArray.optJSONObject(0);
                                            if (providerKey != null) {
                                                spUsername = providerKey.optString("spUsername");
                                            }
                                        }

                                        PaymentServiceInquiryView inquiryView = new PaymentServiceInquiryView(context);
                                        // For itunes, the saved beneficiary is built from the
                                        // user's own linked account number, so the inquiry runs
                                        // against the user's account without a form step.
                                        JsonUtils.putString(savedBeneficiary, "customerreference", ChatContactManager.getInstance().getLinkedAccountNumber());
                                        JsonUtils.putString(savedBeneficiary, "billproviderusername", spUsername);
                                        JsonUtils.putString(formData, "providerUsername", spUsername);
                                        JsonUtils.putJsonObject(formData, "savedBeneficiary", savedBeneficiary);

                                        inquiryView.setSourceView(sourceView);
                                        inquiryView.setData(formData);
                                        ChatActionController.getInstance().pushView(inquiryView, true);
                                    } else {
                                        ProviderServicesView selectedContactsView;
                                        if (sourceView != SourceView.BENEFICIARY) {
                                            selectedContactsView = new ProviderServicesView(context);
                                        } else {
                                            selectedContactsView = new BeneficiaryPaymentView(context);
                                        }

                                        // This branch gets the raw field response rather than
                                        // formData, together with the saved contacts and the
                                        // selection listener.
                                        selectedContactsView.contactsListener = onContactSelectedListener;
                                        selectedContactsView.setFieldsData(jsonObject);
                                        selectedContactsView.setSavedContacts(savedContacts);
                                        selectedContactsView.setData(serviceData);
                                        selectedContactsView.setSourceView(sourceView);
                                        ChatActionController.getInstance().pushView(selectedContactsView, true);
                                    }
                                }
                            }

                            @Override
                            public void onJsonObject(JSONObject jsonObject) {
                                fieldsRequest = null;
                                ChatActionController.getInstance().runOnMainThread(() -> showServiceForm(jsonObject, serviceData, providerId, context, sourceView, onContactSelectedListener, savedContacts));
                            }
                        });
    }

    /**
     * Reloads the payments list from the first page, skipping while a load is pending. It shows
     * the loader and then calls loadPaymentsOnce, whose guard is still null at that point. Its
     * callback runs showPaymentResultLater, called directly by onPaymentsLoaded on errors or later
     * by BillContactsResponseHandler.
     */
    public void loadPaymentsList(Context context) {
        if (paymentsListRequest != null) {
            return;
        }

        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        pageIndex = 0;
        loadPaymentsOnce(context, (jsonObject -> showPaymentResultLater(context, jsonObject)));
    }

    /**
     * Opens the new-transfer screen with the saved beneficiary, the source screen and the request
     * data.
     */
    public void openRemittanceDetails(Context context,
                                      JSONObject requestJson,
                                      JSONObject savedBeneficiary,
                                      SourceView sourceView) {
        NewTransferView transferView = new NewTransferView(context);
        transferView.setSavedBeneficiary(savedBeneficiary);
        transferView.setComingFrom(sourceView);
        transferView.setData(requestJson);
        ChatActionController.getInstance().pushView(transferView, true);
    }

    /**
     * With a delivery code in requestJson and a chosen country, builds a delivery-option object
     * and opens the remittance form directly; otherwise opens the new-transfer screen with the
     * country as its data. Example: delivery "BANK_DEPOSIT" gives the bank title, description and
     * icon, id "BANK_DEPOSIT", the agents listed under that code in the country's products, and
     * the country code and name.
     */
    public void openDeliveryOption(Context context, JSONObject selectedCountry,
                                   JSONObject requestJson, SourceView sourceView) {
        if (requestJson != null && !requestJson.optString("deliveryOption").isEmpty() && selectedCountry != null) {
            String countryCode = selectedCountry.optString("countryCode");
            String countryName = selectedCountry.optString("countryName");
            String deliveryCode = requestJson.optString("deliveryOption");
            String title = "";
            String description = "";
            // Default icon, kept when the delivery code matches none of the three cases below;
            // title and description then stay empty.
            int icon = ThemeHelper.getThemedIcon("international_remittance");

            JSONObject selectedDelivery = ServiceManager.getInstance().messageManager.getProducts(countryCode);
            JSONArray agents = null;

            if (selectedDelivery != null) {
                // agents stays null if the country has no products or no entry for this delivery
                // code.
                agents = selectedDelivery.optJSONArray(deliveryCode);
            }

            switch (deliveryCode) {
                case "DIRECT_TO_ACCT":
                    title = ThemeHelper.getString("transfer_to_mobile");
                    description = ThemeHelper.getString("transfer_to_mobile_desc");
                    icon = ThemeHelper.getThemedIcon("transfer_to_wallet");
                    break;
                case "BANK_DEPOSIT":
                    title = ThemeHelper.getString("transfer_to_bank");
                    description = ThemeHelper.getString("transfer_to_banck_desc");
                    icon = ThemeHelper.getThemedIcon("transfer_to_bank");
                    break;
                case "WILL_CALL":
                    title = ThemeHelper.getString("cash_pickup_transfer");
                    description = ThemeHelper.getString("cash_pickup_desc");
                    icon = ThemeHelper.getThemedIcon("cash_pickup");
                    break;
            }

            JSONObject deliveryOption = new JSONObject();
            JsonUtils.putString(deliveryOption, "title", title);
            JsonUtils.putString(deliveryOption, "description", description);
            JsonUtils.putInt(deliveryOption, "icon", icon);

            // The object was just created without an id, so id is always set to the delivery code.
            if (!deliveryOption.has("id")) {
                JsonUtils.putString(deliveryOption, "id", deliveryCode);
            }

            JsonUtils.putObject(deliveryOption, "agents", agents);
            JsonUtils.putString(deliveryOption, "countryCode", countryCode);
            JsonUtils.putString(deliveryOption, "countryName", countryName);

            // The option becomes the remittance payload and the original request is passed as the
            // beneficiaries argument; with a null source and listener, the no-wallet branch of
            // openRemittance would return to NewTransferView.
            openRemittance(context, deliveryOption, requestJson, null, null);
        } else {
            openRemittanceDetails(context, selectedCountry, requestJson, sourceView);
        }
    }

    /**
     * Builds the inquiry screen for a bill. The fields come from responseJson's "response" object,
     * or from its top-level keys when that object is absent, so responseJson must not be null. The
     * chosen provider is serviceJson itself for donations; otherwise it is the account whose
     * spUsername matches (case ignored), and it stays null when none matches.
     */
    public void openPaymentForm(Context context, JSONObject serviceJson, String spUsername, JSONObject beneficiary, JSONObject responseJson, JSONObject accountInfo, PaymentRequest paymentRequest, SourceView sourceView) {
        JSONObject formData = new JSONObject();
        JSONArray inputFields = new JSONArray();
        JSONArray fieldValues = new JSONArray();

        JSONObject result = responseJson.optJSONObject("response");
        boolean isDonation = beneficiary != null ? beneficiary.optBoolean("isDonation") : false;

        if (result != null) {
            inputFields = result.optJSONArray("inputFields");
            fieldValues = result.optJSONArray("paymentValues");
        } else {
            if (responseJson.has("inputFields")) {
                inputFields = responseJson.optJSONArray("inputFields");
            }

            if (responseJson.has("paymentValues")) {
                fieldValues = responseJson.optJSONArray("paymentValues");
            }
        }

        JsonUtils.putObject(formData, "fieldsData", inputFields);
        JsonUtils.putJsonObject(formData, "serviceData", serviceJson);
        JsonUtils.putObject(formData, "paymentValues", fieldValues);
        JsonUtils.putJsonObject(formData, "savedBeneficiary", beneficiary);
        JsonUtils.putString(formData, "providerUsername", spUsername);
        JsonUtils.putJsonObject(formData, "inquiryInfo", accountInfo);

        JSONObject foundProvider = isDonation ? serviceJson : null;
        JSONArray providers = serviceJson.optJSONArray(serviceJson.optString("providerId"));

        if (foundProvider == null && providers != null && providers.length() > 0) {
            int size = providers.length();

            for (int i = 0; i < size; i++) {
                JSONObject provider = providers.optJSONObject(i);
                // Accounts without an spUsername are skipped, so an empty spUsername argument
                // never matches an empty entry.
                if (provider == null || provider.optString("spUsername").isEmpty())
                    continue;

                if (provider.optString("spUsername").equalsIgnoreCase(spUsername)) {
                    foundProvider = provider;
                    break;
                }
            }
        }

        JsonUtils.putJsonObject(formData, "chosenProvider", foundProvider);
        PaymentServiceInquiryView inquiryView = new PaymentServiceInquiryView(context);
        inquiryView.setData(formData);
        inquiryView.setPaymentInquiry(paymentRequest);
        inquiryView.setSourceView(sourceView);
        ChatActionController.getInstance().pushView(inquiryView, true);
    }

    /**
     * Opens the PIN screen that confirms a bill payment. It needs data, a request, a
     * chosenProvider and a non-empty amountValue string, and returns silently otherwise. The
     * amount is kept as a double and as text; optDouble gives NaN for text that is not a number.
     * The new PIN view replaces pinView, and PinVerifiedPayment carries the donation, xbox and
     * itunes flags to the payment step.
     */
    public void openPayBillPin(Context context, JSONObject data, PaymentRequest paymentRequest, SourceView sourceView) {
        if (donationRequest != null) {
            return;
        }

        if (data == null || paymentRequest == null || data.optJSONObject("chosenProvider") == null) {
            return;
        }

        double amountValue = data.optDouble("amountValue");
        String amountString = data.optString("amountValue");
        if (amountString.isEmpty()) {
            return;
        }

        JSONObject foundProvider = data.optJSONObject("chosenProvider");
        String providerId = "";
        String spUsername = "";

        if (foundProvider != null) {
            providerId = foundProvider.optString("providerType");
            spUsername = foundProvider.optString("spUsername");
        }

        // Donation is decided by the provider's providerType, while the xbox and itunes flags come
        // from the account spUsername.
        boolean isDonation = providerId.equalsIgnoreCase("donationProvider");
        boolean isXbox = spUsername.equalsIgnoreCase("xbox.sp");
        boolean isNolPayment = spUsername.equalsIgnoreCase("nol.sp");
        boolean isItunes = spUsername.equalsIgnoreCase("itunes.sp");

        pinView = new VerifyEWalletPinView(context);
        pinView.setActionType(VerifyEWalletPinView.ActionType.PAY_BILLS);
        // Writes the display amount into data by filling the "$amount" placeholder of the currency
        // template; for example "50" puts 50 where the placeholder was.
        JsonUtils.putString(data, "amount", ThemeHelper.getString("aed_amount").replace("$amount", amountString));
        pinView.setData(data);
        pinView.listener = new PinVerifiedPayment(this, data, paymentRequest, amountString, foundProvider, amountValue, isDonation, context, isXbox, isItunes, sourceView);
        ChatActionController.getInstance().pushView(pinView, true);
    }

    /**
     * Returns the user to where the flow started: DISCOVER closes the chat view, and SETTINGS also
     * closes it and pushes a new wallet home view. A null source and every other value do nothing.
     */
    public void handleViewAction(Context context, SourceView sourceView) {
        if (sourceView == null)
            return;

        switch (sourceView) {
            case DISCOVER:
                ChatActionController.getInstance().toggleChatView(false);
                break;
            case SETTINGS:
                ChatActionController.getInstance().toggleChatView(false);
                ChatActionController.getInstance().pushView(new EWalletHomeView(context), true);
                break;
        }
    }

    /**
     * Fetches the saved beneficiaries with the stored PIN, cancelling any earlier fetch so that
     * only the latest answer reaches RemittanceLookupCallback. The loader is shown first and is
     * left for that callback to end.
     */
    protected void requestServices(Context context, SourceView sourceView, SavedRecipientsView.BeneficiariesListener beneficiariesListener) {
        if (servicesRequest != null) {
            servicesRequest.cancel();
            servicesRequest = null;
        }

        LoaderPopupView.getInstance().showInPopupQueue(null, 30000);
        servicesRequest = ServiceManager.getInstance().messageManager.getBeneficiaryList(Core.INSTANCE.getPIN(), new RemittanceLookupCallback(this, context, sourceView, beneficiariesListener));
    }

    /**
     * Opens the dialer with a fixed support number through ACTION_DIAL, so the user still has to
     * start the call. The context must be a BaseActivity, or the cast throws ClassCastException.
     */
    public void callSupport(Context context) {
        Intent dialIntent = new Intent("android.intent.action.DIAL", Uri.fromParts("tel", "8005550123", null));
        ((BaseActivity) context).startActivity(dialIntent);
    }

    /**
     * Asks the user to confirm the delete before running it, and needs a beneficiary with a
     * receiverID. The message fills the "($contactName)" placeholder, parentheses included, with
     * the first and last names joined by a space. Cancel does nothing; delete calls
     * deleteBeneficiary with an empty sender number.
     */
    public void confirmDeleteBeneficiary(Context context, JSONObject beneficiary, SourceView sourceView, CompletionCallback completionCallback) {
        if (beneficiary == null || !beneficiary.has("receiverID"))
            return;

        String firstName = beneficiary.optString("receiverFirstName");
        String lastName = beneficiary.optString("receiverLastName");
        String fullName = DataValidator.getInstance().concatWithSpace(firstName, lastName);

        String localizedMessage = ThemeHelper.getString("delete_ir_beneficiary").replace("($contactName)", fullName);

        ChatActionController.getInstance().showPopupWithButtons(localizedMessage, ThemeHelper.getString("delete").toUpperCase(), ThemeHelper.getString("cancel").toUpperCase(), new PopupFactory.PopupListener2() {
            @Override
            public void onCancel(PopupFactory.PopupItem popupItem) {
            }
            @Override
            public void onDelete(PopupFactory.PopupItem popupItem) {
                deleteBeneficiary(context, "", beneficiary, sourceView, completionCallback);
            }
        });
    }

    /**
     * Opens the PIN screen for a delete and stores it in pinView, so that deleteBeneficiary blocks
     * this screen while the request runs; DeleteBeneficiaryPinHandler carries the beneficiary and
     * the callback.
     */
    public void openDeleteBeneficiaryPin(Context context, JSONObject beneficiary, CompletionCallback completionCallback) {
        pinView = new VerifyEWalletPinView(context);
        pinView.setActionType(VerifyEWalletPinView.ActionType.DELETE_BENEFICIARY);
        pinView.listener = new DeleteBeneficiaryPinHandler(this, beneficiary, completionCallback);
        ChatActionController.getInstance().pushView(pinView, true);
    }

    public JSONObject getCachedResponse() {
        return cachedResponse;
    }

    /**
     * Calls openPaymentService with no chosen contact; note that requestObj lands in its
     * responseData slot, which goes to setServiceData, and responseData lands in its data slot,
     * which goes to setData.
     */
    public void openPaymentServiceDefault(Context context, JSONObject requestObj, JSONObject responseData, JSONObject beneficiary, String number, String spUsername, boolean isBeneficiary, SourceView sourceView) {
        openPaymentService(context, requestObj, responseData, beneficiary, number, spUsername, isBeneficiary, sourceView, null);
    }

    /**
     * Opens the contact picker and turns the picked contact into a money request.
     */
    public void openContactRequest(Context context, EWalletPinActionTextListener listener, String trackingEventName) {
           showContactPicker(context, (contacts -> PaymentViewsRouter.openRequestFromContacts(context, listener, trackingEventName, contacts)));
    }

    /**
     * Opens the contact picker and turns the picked contact into a send-money screen.
     */
    public void openContactSend(Context context, EWalletPinActionTextListener listener, String trackingEventName) {
        showContactPicker(context, (contacts -> PaymentViewsRouter.openSendFromContacts(context, listener, trackingEventName, contacts)));
    }

    /**
     * With null data, openRemittanceFlow skips every country check, so this always opens the
     * country picker.
     */
    public void openRemittanceDefault(Context context, SourceView sourceView) {
        this.openRemittanceFlow(context, null, sourceView);
    }

    /**
     * Opens the e-wallet entry flow with no beneficiaries listener.
     */
    public void openPayment(Context context, SourceView sourceView) {
        this.openEWallet(context, sourceView, null);
    }

    /**
     * Requests the bill provider contact list without a PIN and returns the handle without storing
     * it, so the caller owns any cancellation.
     */
    public RequestHandle requestWalletsList() {
        return ServiceManager.getInstance().messageManager.getBillProviderContactList(null,
                new BillContactsLoader(this));
    }

    /**
     * Lowers the payments guard so that the next load can start even if an earlier one has not
     * answered.
     */
    public void resetPaymentsRequest() {
        paymentsListRequest = null;
    }

    public void clearCachedResponse() {
        cachedResponse = null;
    }

    /**
     * Sends the registration status check for the number; the answer goes through
     * onWalletRegStatus to the payload listener.
     */
    public void checkWalletRegistration(String contactNumber, PayloadListener payloadListener) {
        regStatusRequest = ServiceManager.getInstance().messageManager
                .verifyNumber(contactNumber, "CheckWalletRegStatusAndSendOTP", false, callback -> onWalletRegStatus(payloadListener, callback));
    }

    /**
     * Starts the pay-services query with a SETTINGS source on the shared instance; the listener
     * argument is not passed on.
     */
    public void openWalletFromSettings(Context context, EWalletPinActionTextListener listener) {
        getInstance().loadWalletInfo(context, SourceView.SETTINGS);
    }

    /**
     * Identifies the screen that started a flow, so that later views and handleViewAction know
     * where to return and which view variant to build.
     */
    public enum SourceView {DISCOVER, SETTINGS, BENEFICIARY, BENEFICIARY_PAYMENT, REMITTANCES, SAVED_BENEFICIARIES, SAVED_RECIPIENTS, E_AND_MONEY}
}
