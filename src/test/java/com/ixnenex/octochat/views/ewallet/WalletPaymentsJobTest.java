package com.ixnenex.octochat.views.ewallet;

import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.button;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.enterPin;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.field;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.find;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.tap;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.tapRow;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.ewallet.illustration.EWalletSuccessView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import app.config.ThemeHelper;
import app.payments.PaymentsView;
import server.TestPeer;
import server.WalletRoutes;

/**
 * The wallet's payment jobs from a logged-in start with a linked wallet: unlink, request money, bills of saved
 * accounts, saved bill accounts edited and added, top-up, merchant QR payment, remittance abroad and the help pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletPaymentsJobTest {

    final WalletJobsTest wallet = new WalletJobsTest();
    WalletRoutes provider;

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void start() {
        wallet.start();
        provider = wallet.provider;
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void unlinkTheWalletWithItsPin() throws Exception {
        String msisdn = "971506100001";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "30");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        DeepLinkHandler.getInstance().dispatchDeepLink(wallet.activity, "settings/manage_ewallet", "");
        AppHarness.waitFor("manage wallet", () -> top() instanceof EWalletView);
        tap(field(top(), "unlinkRow"));
        tap(button(PopupOverlay.getInstance().getLastPopup(), "unlink"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("unlinked", () -> top() instanceof EWalletSuccessView);
        assertNull(provider.wallet(msisdn).linkedTo);
        assertFalse(Core.INSTANCE.isEwalletLinked());
    }

    @Test
    public void requestMoneyFromAContact() throws Exception {
        String msisdn = "971506100002";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "10");
        TestPeer peer = TestPeer.register(wallet.server, "971506100102").connect();
        provider.openWallet("971506100102", "11111", "80").linkedTo = peer.username;
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        EWalletHomeView home = wallet.openWalletHome();
        tapRow(field(home, "menuList"), ThemeHelper.getString("request_money"));
        AppHarness.waitFor("contact picker", () -> top() instanceof ContactsView);
        Contact contact = new Contact();
        contact.setId(peer.jid);
        contact.setName("Peer");
        contact.setMobileNumber("971506100102");
        ((ContactsView) top()).selectionListener.onContactsSelected(Collections.singletonList(contact));
        AppHarness.waitFor("request form", () -> top() instanceof PaymentsView);

        PaymentsView payment = (PaymentsView) top();
        ((app.cells.AmountInputCell) field(payment, "amountInput")).setText("25");
        tap(field(field(payment, "inputBar"), "sendButton"));
        org.jivesoftware.smack.packet.Message request = app.call.SignallingMessageJobTest.nextMessage(peer);
        String body = java.net.URLDecoder.decode(app.error.SecurityUtils.decryptWithDefaultIv(request.getBody(), request.getStanzaId()), "UTF-8");
        assertTrue(body, body.contains("REQUEST_MONEY") && body.contains("25"));
        assertEquals("10.00", provider.wallet(msisdn).balance.toPlainString());
        assertEquals("80.00", provider.wallet("971506100102").balance.toPlainString());
    }

    /** A UAE contact with no e-wallet: after the confirm, the amount is held for him and his chat gets the payment. */
    @Test
    public void sendMoneyToAContactWithNoWallet() throws Exception {
        String msisdn = "971506100005";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "100");
        TestPeer peer = TestPeer.register(wallet.server, "971506100105").connect();
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        tapRow(field(wallet.openWalletHome(), "menuList"), ThemeHelper.getString("send_money"));
        AppHarness.waitFor("contact picker", () -> top() instanceof ContactsView);
        Contact contact = new Contact();
        contact.setId(peer.jid);
        contact.setName("Peer");
        contact.setMobileNumber("971506100105");
        ((ContactsView) top()).selectionListener.onContactsSelected(Collections.singletonList(contact));
        AppHarness.waitFor("payment form", () -> top() instanceof PaymentsView);
        ((app.cells.AmountInputCell) field(top(), "amountInput")).setText("30");
        tap(field(field(top(), "inputBar"), "sendButton"));
        AppHarness.waitFor("no e-wallet confirm", () -> PopupOverlay.getInstance().getLastPopup() != null
                && find(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("user_not_have_ewallet_acc_msg")) != null);
        tap(button(PopupOverlay.getInstance().getLastPopup(), "continue"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        org.jivesoftware.smack.packet.Message payment = app.call.SignallingMessageJobTest.nextMessage(peer);
        String body = java.net.URLDecoder.decode(app.error.SecurityUtils.decryptWithDefaultIv(payment.getBody(), payment.getStanzaId()), "UTF-8");
        assertTrue(body, body.contains("SEND_MONEY") && body.contains("WAITING") && body.contains("30"));
        assertEquals("70.00", provider.wallet(msisdn).balance.toPlainString());
        assertEquals("971506100105", provider.invitations.get(0).get("to"));
        AppHarness.waitFor("the chat with the payment", () -> top() instanceof com.ixnenex.octochat.views.chat.ChatView);
    }

    @Test
    public void aContactWhoBlockedRequestsGetsNone() throws Exception {
        String msisdn = "971506100003";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "10");
        TestPeer peer = TestPeer.register(wallet.server, "971506100103").connect();
        provider.blockRequests("971506100103", msisdn);
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        tapRow(field(wallet.openWalletHome(), "menuList"), ThemeHelper.getString("request_money"));
        AppHarness.waitFor("contact picker", () -> top() instanceof ContactsView);
        Contact contact = new Contact();
        contact.setId(peer.jid);
        contact.setMobileNumber("971506100103");
        ((ContactsView) top()).selectionListener.onContactsSelected(Collections.singletonList(contact));
        AppHarness.waitFor("request form", () -> top() instanceof PaymentsView);
        ((app.cells.AmountInputCell) field(top(), "amountInput")).setText("25");
        tap(field(field(top(), "inputBar"), "sendButton"));
        AppHarness.waitFor("refused", () -> ThemeHelper.getString("cannot_request_money").equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        AppHarness.idle(1000);
        assertTrue(peer.inbox.stream().noneMatch(event -> event.toString().contains("<body")));
    }

    @Test
    public void unblockAPayerFromTheBlockedPayersList() throws Exception {
        String msisdn = "971506100004";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "10");
        TestPeer.register(wallet.server, "971506100104");
        provider.blockRequests(msisdn, "971506100104");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        DeepLinkHandler.getInstance().dispatchDeepLink(wallet.activity, "settings/manage_ewallet", "");
        AppHarness.waitFor("manage wallet", () -> top() instanceof EWalletView);
        View row = field(top(), "blockedRow");
        AppHarness.waitFor("one blocked payer counted", () -> find(row, ThemeHelper.getString("blocked_contacts_count_caps").replace("$count", "1")) != null);
        tap(row);
        AppHarness.waitFor("blocked payers", () -> top() instanceof BlockedContactsView);
        RecyclerView list = field(top(), "blockedList");
        AppHarness.waitFor("the blocked number listed", () -> list.getChildCount() == 1);
        tapRow(list, null);
        tap(button(PopupOverlay.getInstance().getLastPopup(), "unblock"));
        AppHarness.waitFor("unblocked", () -> list.getChildCount() == 0 && PopupOverlay.getInstance().getLastPopup() != null
                && find(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("contact_unblocked")) != null);
        assertFalse(provider.requestBlocks.contains(msisdn + ">971506100104"));
    }

    @Test
    public void payABillOfASavedAccount() throws Exception {
        String msisdn = "97152300001";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "500");
        provider.bill("dewa.sp", "2001234567", "180.50");
        provider.saveBillAccount(msisdn, "dewa.sp", "2001234567", "Home");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        tapRow(field(wallet.openWalletHome(), "menuList"), ThemeHelper.getString("pay_for_service"));
        AppHarness.waitFor("billers", () -> top() instanceof com.ixnenex.octochat.views.ewallet.payment_services.BillContactsView);
        tapRow(field(top(), "contactList"), null);
        AppHarness.waitFor("biller with saved accounts", () -> top() instanceof ProviderServicesView);
        ((RecyclerView) field(field(top(), "beneficiariesView"), "recyclerView")).getChildAt(0).performClick();
        AppHarness.waitFor("bill inquiry", () -> top() instanceof com.ixnenex.octochat.views.ewallet.payment_services.PaymentServiceInquiryView);
        assertEquals("180.50", ((app.cells.AmountInputCell) field(top(), "amountInput")).getText());
        String billAmount = ((com.ixnenex.octochat.core.components.LabelView) field(top(), "amountLabel")).getText();
        assertTrue(billAmount, billAmount.contains("AED 180.50"));
        tap(field(top(), "payButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("paid", () -> top() instanceof com.ixnenex.octochat.views.ewallet.illustration.PaymentSuccessView);
        assertEquals("319.50", provider.wallet(msisdn).balance.toPlainString());
        assertEquals("0.00", provider.due("dewa.sp", "2001234567").toPlainString());
    }

    /** A stale stored PIN: the saved accounts open after the PIN screen, and one is edited. */
    @Test
    public void editASavedBillAccountAfterThePin() throws Exception {
        String msisdn = "97152300003";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "50");
        provider.saveBillAccount(msisdn, "dewa.sp", "2001234567", "Home");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);
        Core.INSTANCE.storePIN(android.util.Base64.encodeToString((msisdn + ":00000").getBytes(), android.util.Base64.NO_WRAP));

        DeepLinkHandler.getInstance().dispatchDeepLink(wallet.activity, "settings/manage_ewallet", "");
        AppHarness.waitFor("manage wallet", () -> top() instanceof EWalletView);
        tap(field(top(), "beneficiariesRow"));
        AppHarness.waitFor("beneficiaries", () -> top() instanceof app.beneficiaries.BeneficiariesScreen);
        tap(field(top(), "utilitiesButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("saved bill accounts", () -> top() instanceof app.beneficiaries.ServiceContactsView);
        RecyclerView billers = field(top(), "recyclerView");
        ((RecyclerView) field(billers.getChildAt(0), "recyclerView")).getChildAt(0).performClick();
        AppHarness.waitFor("account form", () -> top() instanceof app.ewallet.beneficiary.BeneficiaryFormView);
        java.util.List<?> fields = field(top(), "fieldViews");
        ((android.widget.EditText) field(fields.get(0), "inputField")).setText("2009876543");
        tap(field(top(), "continueButton"));
        tap(button(PopupOverlay.getInstance().getLastPopup(), "save"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("saved", () -> "2009876543".equals(provider.wallet(msisdn).billContacts.get(0).get("customerreference")));
    }

    /** A top-up of a new account, saved with the payment (the form's save box) and paid after the provider's inquiry. */
    @Test
    public void topUpANewAccountAndSaveIt() throws Exception {
        String msisdn = "97152300006";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "200");
        provider.prepaid("hafilat.sp", "7001234", "12");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        tapRow(field(wallet.openWalletHome(), "menuList"), ThemeHelper.getString("pay_for_service"));
        AppHarness.waitFor("billers", () -> top() instanceof com.ixnenex.octochat.views.ewallet.payment_services.BillContactsView);
        tapRow(field(top(), "contactList"), ThemeHelper.getString("hafilat"));
        AppHarness.waitFor("top-up provider", () -> top() instanceof ProviderServicesView);
        tap(field(top(), "topUpButton"));
        AppHarness.waitFor("account form", () -> top() instanceof com.ixnenex.octochat.views.ewallet.payment_services.PaymentServiceFormView);
        java.util.List<?> fields = field(top(), "fieldViews");
        ((android.widget.EditText) field(fields.get(0), "inputField")).setText("7001234");
        AppHarness.idle(300);
        WalletJobsTest.tick(field(top(), "saveBeneficiaryCheckbox"));
        tap(field(top(), "continueButton"));
        AppHarness.waitFor("top-up amount", () -> top() instanceof com.ixnenex.octochat.views.ewallet.payment_services.PaymentServiceInquiryView);
        assertEquals("7001234", provider.wallet(msisdn).billContacts.get(0).get("customerreference"));
        ((app.cells.AmountInputCell) field(top(), "amountInput")).setText("50");
        AppHarness.idle(300);
        tap(field(top(), "payButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("paid", () -> top() instanceof com.ixnenex.octochat.views.ewallet.illustration.PaymentSuccessView);
        assertEquals("62.00", provider.due("hafilat.sp", "7001234").toPlainString());
        assertEquals("150.00", provider.wallet(msisdn).balance.toPlainString());
    }

    @Test
    public void donateToACharitysCause() throws Exception {
        String msisdn = "971531000003";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "100");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        tapRow(field(wallet.openWalletHome(), "menuList"), ThemeHelper.getString("donations"));
        AppHarness.waitFor("charities", () -> top() instanceof payment.ui.ProviderListView);
        tapRow(field(top(), "recyclerView"), "Red Crescent");
        AppHarness.waitFor("causes", () -> top() instanceof payment.ui.ProviderDetailsView);
        tapRow(field(top(), "recyclerView"), "Zakat");
        AppHarness.waitFor("amount", () -> top() instanceof com.ixnenex.octochat.views.ewallet.payment_services.PaymentServiceInquiryView);
        ((app.cells.AmountInputCell) field(top(), "amountInput")).setText("40");
        AppHarness.idle(300);
        tap(field(top(), "payButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("donated", () -> top() instanceof com.ixnenex.octochat.views.ewallet.illustration.DonationSuccessView);
        assertEquals("60.00", provider.wallet(msisdn).balance.toPlainString());
        assertEquals("FRI:redcrescent.sp/MSISDN", provider.wallet(msisdn).history.get(0).get("to"));
    }

    @Test
    public void payAMerchantByItsQrCode() throws Exception {
        String msisdn = "97152300002";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "100");
        provider.openMerchant("40012345", "Corner Cafe");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);
        org.robolectric.Shadows.shadowOf(App.instance).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);

        tapRow(field(wallet.openWalletHome(), "menuList"), ThemeHelper.getString("pay_merchant"));
        AppHarness.waitFor("scanner", () -> top() instanceof MerchantQrView);
        ((MerchantQrView) top()).verifyMerchantId("40012345");
        AppHarness.waitFor("merchant payment", () -> top() instanceof app.payments.MerchantPaymentView);
        ((app.cells.AmountInputCell) field(top(), "amountInput")).setText("35");
        AppHarness.idle(500);
        tap(field(top(), "payButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("paid", () -> top() instanceof com.ixnenex.octochat.views.ewallet.illustration.EWalletSuccessDetailView);
        assertEquals("65.00", provider.wallet(msisdn).balance.toPlainString());
        assertEquals("35.00", provider.wallet("40012345").balance.toPlainString());
    }

    /** A wallet of 300 with one saved receiver in India, opened on its remittances. */
    private void openRemittancesWithASavedReceiver(String msisdn) throws Exception {
        provider.openWallet(msisdn, WalletJobsTest.PIN, "300");
        provider.saveBeneficiary(msisdn, "Asha", "Rao", "IN");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        tapRow(field(wallet.openWalletHome(), "menuList"), ThemeHelper.getString("international_remittance"));
        AppHarness.waitFor("remittances", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.InternationalRemittanceView);
    }

    @Test
    public void sendMoneyAbroadToASavedBeneficiary() throws Exception {
        String msisdn = "97152300004";
        openRemittancesWithASavedReceiver(msisdn);
        View home = top();
        ((RecyclerView) field(field(top(), "receiverList"), "recyclerView")).getChildAt(0).performClick();
        AppHarness.waitFor("amount", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.RemittanceView);
        View remittance = top();
        AppHarness.waitFor("quote", () -> find(remittance, ThemeHelper.getString("aed_to_currency").replace("$receiveCurrency", "INR 22.50")) != null);
        ((app.cells.AmountInputCell) field(remittance, "amountInput")).getInputField().requestFocus();
        ((app.cells.AmountInputCell) field(remittance, "amountInput")).setText("100");
        AppHarness.idle(500);
        android.widget.TextView total = ((com.ixnenex.octochat.core.components.IconLabelView2) field(remittance, "totalRow")).getLabel();
        AppHarness.waitFor("the total with its currency", () -> total.getText().toString().contains("AED 110.50"));
        tap(field(remittance, "continueButton"));
        AppHarness.waitFor("receiver details", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.BeneficiaryDetailsView);
        View details = top();
        AppHarness.waitFor("receiver's fields", () -> find(details, "Rao") != null);
        tap(field(details, "continueButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("summary", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.RemittanceSummaryView);
        AppHarness.idle(500);
        assertFalse(((app.cells.IconTextCell) field(top(), "summaryHeader")).getFirstText().getText().toString().contains("$"));
        tap(field(top(), "continueButton"));
        AppHarness.waitFor("terms", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.FraudWarningView);
        AppHarness.idle(500);
        WalletJobsTest.tick(field(top(), "agreeCheckBox"));
        tap(field(top(), "payButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("sent", () -> top() instanceof com.ixnenex.octochat.views.ewallet.illustration.TransferSuccessView);
        org.json.JSONObject status = field(top(), "statusData");
        java.util.Map<String, Object> sent = provider.remittances.get(status.optString("referenceNumber"));
        assertEquals("AVAILABLE", status.optString("transactionStatus"));
        assertEquals("Rao", sent.get("receiverLastName"));
        assertEquals("2250.00", sent.get("receiveAmount").toString());
        assertEquals("189.50", provider.wallet(msisdn).balance.toPlainString());

        tap(ChatActionController.getInstance().getNavigation().navBar.settingsButton);
        AppHarness.waitFor("the home refreshed with the transfer", () -> top() == home
                && find(home, ThemeHelper.getString("transfer") + ": Asha Rao") != null);
        assertTrue(find(home, "Asha Rao") != null);
        assertEquals(1, provider.wallet(msisdn).beneficiaries.size());
        assertFalse(ThemeHelper.getString("server_error_internal").equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** The stored PIN stops opening the wallet: the quote is refused, and the PIN entered on the PIN screen gets it. */
    @Test
    public void aRemittanceQuoteRefusedForTheStoredPinIsMadeWithThePinEnteredAgain() throws Exception {
        String msisdn = "97152300016";
        openRemittancesWithASavedReceiver(msisdn);
        Core.INSTANCE.storePIN(android.util.Base64.encodeToString((msisdn + ":13579").getBytes(), android.util.Base64.DEFAULT).trim());
        ((RecyclerView) field(field(top(), "receiverList"), "recyclerView")).getChildAt(0).performClick();
        AppHarness.waitFor("amount", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.RemittanceView);
        View remittance = top();
        AppHarness.waitFor("wrong PIN", () -> PopupOverlay.getInstance().getLastPopup() != null
                && find(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("wrong_ewallet_pin")) != null);
        tap(button(PopupOverlay.getInstance().getLastPopup(), "close"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("quote", () -> find(remittance, ThemeHelper.getString("aed_to_currency").replace("$receiveCurrency", "INR 22.50")) != null);
    }

    /** A first transfer: the country, its delivery method, the amount quoted, the receiver's details, the transfer and its status. */
    @Test
    public void sendMoneyAbroadToANewReceiverChosenByCountry() throws Exception {
        String msisdn = "971531000004";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "500");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        tapRow(field(wallet.openWalletHome(), "menuList"), ThemeHelper.getString("international_remittance"));
        AppHarness.waitFor("countries", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.CountrySelectView
                && find(top(), "India") != null);
        tapRow(field(top(), "recyclerView"), "India");
        AppHarness.waitFor("delivery methods", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.NewTransferView);
        AppHarness.idle(300);
        tap(field(((RecyclerView) field(top(), "methodList")).getChildAt(0), "continueButton"));
        AppHarness.waitFor("amount", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.RemittanceView);
        View remittance = top();
        AppHarness.waitFor("quote", () -> find(remittance, ThemeHelper.getString("aed_to_currency").replace("$receiveCurrency", "INR 22.50")) != null);
        ((app.cells.AmountInputCell) field(remittance, "amountInput")).setText("200");
        AppHarness.idle(500);
        tap(field(remittance, "continueButton"));
        AppHarness.waitFor("receiver details", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.BeneficiaryDetailsView);
        View details = top();
        AppHarness.waitFor("receiver's fields", () -> {
            try {
                return field(details, "fieldViews") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        java.util.List<?> fields = field(details, "fieldViews");
        ((android.widget.EditText) field(fields.get(0), "inputField")).setText("Ravi");
        ((android.widget.EditText) field(fields.get(1), "inputField")).setText("Kumar");
        tap(field(details, "continueButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("summary", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.RemittanceSummaryView);
        AppHarness.idle(500);
        tap(field(top(), "continueButton"));
        AppHarness.waitFor("terms", () -> top() instanceof com.ixnenex.octochat.views.ewallet.remittance.FraudWarningView);
        AppHarness.idle(500);
        WalletJobsTest.tick(field(top(), "agreeCheckBox"));
        tap(field(top(), "payButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), WalletJobsTest.PIN);
        AppHarness.waitFor("sent", () -> top() instanceof com.ixnenex.octochat.views.ewallet.illustration.TransferSuccessView);
        org.json.JSONObject status = field(top(), "statusData");
        java.util.Map<String, Object> sent = provider.remittances.get(status.optString("referenceNumber"));
        assertEquals("AVAILABLE", status.optString("transactionStatus"));
        assertEquals("Kumar", sent.get("receiverLastName"));
        assertEquals("Kumar", provider.wallet(msisdn).beneficiaries.get(0).get("receiverLastName"));
        assertEquals("4500.00", sent.get("receiveAmount").toString());
        assertEquals("289.50", provider.wallet(msisdn).balance.toPlainString());
    }

    @Test
    public void readTheWalletHelp() throws Exception {
        String msisdn = "97152300005";
        provider.openWallet(msisdn, WalletJobsTest.PIN, "10");
        wallet.signedIn(msisdn);
        wallet.linked(msisdn);

        tap(field(wallet.openWalletHome(), "helpButton"));
        AppHarness.waitFor("help", () -> top() instanceof app.faq.FaqView);
        View help = top();
        AppHarness.waitFor("topics", () -> find(help, "International transfers") != null);
        ((RecyclerView) field(help, "faqRecycler")).getChildAt(0).performClick();
        AppHarness.waitFor("questions", () -> top() instanceof app.faq.FaqView2);
        View questions = top();
        AppHarness.waitFor("a question", () -> find(questions, "Can I send money to India?") != null);
    }
}
