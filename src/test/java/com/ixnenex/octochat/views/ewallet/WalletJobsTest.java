package com.ixnenex.octochat.views.ewallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.core.sample.model.Contact;
import app.payments.PaymentsView;
import com.ixnenex.octochat.views.ewallet.illustration.EWalletSuccessView;
import com.ixnenex.octochat.views.ewallet.installation.LinkPhoneNumberView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import app.config.ThemeHelper;
import server.BackendServer;
import server.TestPeer;
import server.WalletRoutes;

/**
 * The e-wallet and loyalty-voucher jobs from a logged-in start: the payments and settings links open the
 * wallet screens with the PIN screen first, the smiles link opens the vouchers; the provider's side
 * (stubs/server WalletRoutes) keeps the wallets, beneficiaries, members and vouchers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletJobsTest {

    static final String PIN = "24680";

    BackendServer server;
    WalletRoutes provider;
    MainActivity activity;

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Before
    public void start() {
        server = AppHarness.server();
        provider = WalletRoutes.of(server);
        Bundle meta = Shadows.shadowOf(App.instance.getPackageManager())
                .getInternalMutablePackageInfo(App.instance.getPackageName()).applicationInfo.metaData;
        if (meta != null && meta.getInt("com.google.android.gms.version") == 0) {
            meta.putInt("com.google.android.gms.version",
                    App.instance.getResources().getInteger(net.gochat.app.R.integer.google_play_services_version));
        }
    }

    /** The device has an internet connection (the wallet screens check it before each call). */
    static void online() {
        AppHarness.online();
    }

    /** The router keeps a loyalty intro until it is closed; an earlier test's user may have left one open. */
    public static void forgetLoyaltyIntro() throws Exception {
        Field intro = com.ixnenex.octochat.views.smiles.SmilesViewsRouter.class.getDeclaredField("smilesIntroView");
        intro.setAccessible(true);
        intro.set(com.ixnenex.octochat.views.smiles.SmilesViewsRouter.getInstance(), null);
    }

    MainActivity signedIn(String msisdn) throws Exception {
        forgetLoyaltyIntro();
        AppHarness.signUp(msisdn);
        Core.INSTANCE.removeLinkedAccount();
        activity = AppHarness.startMainActivity();
        AppHarness.idle(1500);
        online();
        return activity;
    }

    static BaseView top() {
        return ChatActionController.getInstance().getNavigation().getCurrentView();
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    /** Ticks a CheckBoxView by touching its box (a touch on its label may open a link). */
    static void tick(View box) throws Exception {
        View icon = field(box, "iconView");
        long t = SystemClock.uptimeMillis();
        float x = icon.getLeft() + icon.getWidth() / 2f, y = icon.getTop() + icon.getHeight() / 2f;
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle(300);
    }

    /** Taps the row of a RecyclerView menu whose label reads the text. */
    static void tapRow(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text == null || find(row, text) != null) {
                long t = SystemClock.uptimeMillis();
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                AppHarness.idle(300);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static LabeledButton button(View root, String key) {
        View label = find(root, ThemeHelper.getString(key));
        if (label == null) label = find(root, ThemeHelper.getString(key).toUpperCase());
        while (label != null && !(label instanceof LabeledButton)) label = (View) label.getParent();
        if (label == null) throw new AssertionError("no button " + key);
        return (LabeledButton) label;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void enterPin(VerifyEWalletPinView pinView, String pin) {
        pinView.pinInput.setText(pin);
        tap(pinView.nextButton);
    }

    /** The state the link job leaves: the provider's alias and the app's linked account. */
    void linked(String msisdn) {
        provider.wallet(msisdn).linkedTo = Core.INSTANCE.getUsername();
        Core.INSTANCE.storeLinkedAccount(msisdn);
        Core.INSTANCE.storeIsEwalletLinked(true);
        Core.INSTANCE.storePIN(android.util.Base64.encodeToString((msisdn + ":" + PIN).getBytes(), android.util.Base64.DEFAULT).trim());
    }

    EWalletHomeView openWalletHome() {
        DeepLinkHandler.getInstance().dispatchDeepLink(activity, "payments", "");
        AppHarness.waitFor("wallet home", () -> top() instanceof EWalletHomeView);
        return (EWalletHomeView) top();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void linkTheWalletWithItsPinAfterAWrongOne() throws Exception {
        String msisdn = "971506000001";
        signedIn(msisdn);
        provider.openWallet(msisdn, PIN, "100");

        DeepLinkHandler.getInstance().dispatchDeepLink(activity, "payments", "");
        AppHarness.waitFor("promotion", () -> top() instanceof com.ixnenex.octochat.views.ewallet.installation.EWalletPromotionView);
        tap(button(top(), "get_started"));
        AppHarness.waitFor("installation", () -> top() instanceof com.ixnenex.octochat.views.ewallet.installation.EWalletInstallationView);
        tap(button(top(), "already_have_ewalled_account"));
        AppHarness.waitFor("link number", () -> top() instanceof LinkPhoneNumberView);

        LinkPhoneNumberView link = (LinkPhoneNumberView) top();
        Object phoneInput = field(link, "phoneInput");
        phoneInput.getClass().getMethod("setPhoneNumber", String.class).invoke(phoneInput, msisdn.substring(3));
        tap((View) field(link, "nextButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);

        VerifyEWalletPinView pinView = (VerifyEWalletPinView) top();
        enterPin(pinView, "12");
        AppHarness.waitFor("short PIN refused", () -> PopupOverlay.getInstance().getLastPopup() != null
                && find(PopupOverlay.getInstance().getLastPopup(), "Please enter a PIN of 4 to 8 digits") != null);
        enterPin(pinView, "13579");
        AppHarness.waitFor("wrong PIN refused", () -> ThemeHelper.getString("wrong_ewallet_pin").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Core.INSTANCE.isEwalletLinked());
        assertNull(provider.wallet(msisdn).linkedTo);

        enterPin(pinView, PIN);
        AppHarness.waitFor("linked", () -> top() instanceof EWalletSuccessView);
        assertTrue(Core.INSTANCE.isEwalletLinked());
        assertEquals(msisdn, Core.INSTANCE.getLinkedAccount());
        assertEquals(Core.INSTANCE.getUsername(), provider.wallet(msisdn).linkedTo);
        app.events2.NotificationHub.removeListener(link);
    }

    @Test
    public void balanceAndHistoryAfterThePin() throws Exception {
        String msisdn = "971506000002";
        provider.openWallet(msisdn, PIN, "250");
        provider.openWallet("971506000102", "11111", "100");
        provider.pay("971506000102", msisdn, "40");
        signedIn(msisdn);
        linked(msisdn);

        EWalletHomeView home = openWalletHome();
        tapRow(field(home, "menuList"), ThemeHelper.getString("balance_and_hisoty"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), PIN);
        AppHarness.waitFor("balance", () -> top() instanceof BalanceHistoryView);

        BalanceHistoryView balance = (BalanceHistoryView) top();
        assertTrue(find(ChatActionController.getInstance().getNavigation().navBar, "Balance and history") != null);
        com.ixnenex.octochat.core.components.LabelView amount = field(balance, "balanceAmount");
        assertEquals(ThemeHelper.getString("aed_amount").replace("$amount", "290.00"), amount.getText());
        RecyclerView.Adapter<?> history = ((RecyclerView) field(field(balance, "transactionList"), "recyclerView")).getAdapter();
        assertEquals(1, history.getItemCount());
    }

    @Test
    public void sendMoneyToAContactOnlyWithinTheBalance() throws Exception {
        String msisdn = "971506000003";
        provider.openWallet(msisdn, PIN, "100");
        TestPeer peer = TestPeer.register(server, "971506000103");
        provider.openWallet("971506000103", "11111", "5").linkedTo = peer.username;
        signedIn(msisdn);
        linked(msisdn);

        EWalletHomeView home = openWalletHome();
        tapRow(field(home, "menuList"), ThemeHelper.getString("send_money"));
        AppHarness.waitFor("contact picker", () -> top() instanceof ContactsView);
        Contact contact = new Contact();
        contact.setId(peer.jid);
        contact.setName("Peer");
        contact.setMobileNumber("971506000103");
        ((ContactsView) top()).selectionListener.onContactsSelected(Collections.singletonList(contact));
        AppHarness.waitFor("payment form", () -> top() instanceof PaymentsView);

        PaymentsView payment = (PaymentsView) top();
        ((app.cells.AmountInputCell) field(payment, "amountInput")).setText("0.5");
        tap(field(field(payment, "inputBar"), "sendButton"));
        assertEquals(app.ewallet.DataValidator.getInstance().formatAmountRange(1.0, 10000), ShadowToast.getTextOfLatestToast());
        assertTrue(top() == payment);
        ((app.cells.AmountInputCell) field(payment, "amountInput")).setText("150");
        tap(field(field(payment, "inputBar"), "sendButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), PIN);
        AppHarness.waitFor("insufficient balance shown", () -> PopupOverlay.getInstance().getLastPopup() != null
                && find(PopupOverlay.getInstance().getLastPopup(),
                ThemeHelper.getString("not_enough_credit_msg").replace("$credit", "100.00")) != null);
        assertEquals("100.00", provider.wallet(msisdn).balance.toPlainString());
        assertEquals("5.00", provider.wallet("971506000103").balance.toPlainString());

        tap(button(PopupOverlay.getInstance().getLastPopup(), "close"));
        ChatActionController.getInstance().getNavigation().popToViewQuietly(payment, false);
        AppHarness.waitFor("payment form again", () -> top() == payment);
        ((app.cells.AmountInputCell) field(payment, "amountInput")).setText("60");
        tap(field(field(payment, "inputBar"), "sendButton"));
        AppHarness.waitFor("PIN screen", () -> top() instanceof VerifyEWalletPinView);
        enterPin((VerifyEWalletPinView) top(), PIN);
        AppHarness.waitFor("transferred", () -> provider.wallet(msisdn).balance.toPlainString().equals("40.00"));
        assertEquals("65.00", provider.wallet("971506000103").balance.toPlainString());
        AppHarness.waitFor("chat with the payment", () -> !(top() instanceof VerifyEWalletPinView) && !(top() instanceof PaymentsView));
    }

    @Test
    public void deleteASavedBeneficiary() throws Exception {
        String msisdn = "971506000004";
        provider.openWallet(msisdn, PIN, "10");
        provider.saveBeneficiary(msisdn, "Asha", "Rao", "IN");
        signedIn(msisdn);
        linked(msisdn);

        DeepLinkHandler.getInstance().dispatchDeepLink(activity, "settings/manage_ewallet", "");
        AppHarness.waitFor("manage wallet", () -> top() instanceof EWalletView);
        tap(field(top(), "beneficiariesRow"));
        AppHarness.waitFor("beneficiaries", () -> top() instanceof app.beneficiaries.BeneficiariesScreen);
        tap(field(top(), "remitButton"));
        AppHarness.waitFor("saved recipients", () -> top() instanceof app.beneficiaries.SavedRecipientsView);
        tapRow(field(field(top(), "beneficiaryList"), "recyclerView"), null);
        AppHarness.waitFor("details", () -> top() instanceof app.beneficiaries.BeneficiaryDetailsView);
        tap(field(top(), "deleteButton"));
        tap(button(PopupOverlay.getInstance().getLastPopup(), "delete"));
        AppHarness.waitFor("deleted", () -> provider.wallet(msisdn).beneficiaries.isEmpty());
    }

    @Test
    public void aSubscriberIsEnrolledInTheLoyaltyProgrammeAtStart() throws Exception {
        String msisdn = "971506000005";
        provider.subscriber("0506000005");
        signedIn(msisdn);

        AppHarness.waitFor("loyalty intro", () -> top() instanceof com.ixnenex.octochat.views.smiles.SmilesTutorialView);
        assertEquals(0, provider.member("0506000005").points);
        assertTrue(com.ixnenex.octochat.model.ChatContactManager.getInstance().hasSmilesAccount());
        assertEquals("0", com.ixnenex.octochat.views.smiles.SmilesCore.INSTANCE.getSmilesPoints(true));
    }

    @Test
    public void buyAVoucherWithLoyaltyPoints() throws Exception {
        String msisdn = "971506000006";
        provider.subscriber("0506000006");
        provider.enrol("0506000006", 400);
        signedIn(msisdn);
        buyWithPoints("0506000006");
        assertEquals(150, provider.member("0506000006").points);
    }

    /** Buys the coffee voucher with points through the offer's deep link, the order summary and the payment methods. */
    void buyWithPoints(String account) throws Exception {
        BaseView payment = paymentMethods("OF_1001");
        tap(field(payment, "pointsRow"));
        Object confirm = field(payment, "pointsPopup");
        tap(field(confirm, "okButton"));
        AppHarness.waitFor("bought", () -> provider.member(account).vouchers.size() == 1);
    }

    /** The payment methods of the offer, reached through its deep link and the order summary. */
    BaseView paymentMethods(String offerId) throws Exception {
        AppHarness.waitFor("loyalty account", () -> com.ixnenex.octochat.model.ChatContactManager.getInstance().hasSmilesAccount());
        DeepLinkHandler.getInstance().dispatchDeepLink(activity, "smiles/vouchers/" + offerId, "");
        AppHarness.waitFor("voucher", () -> top() instanceof com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.VoucherDetailView2);
        com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.VoucherDetailView2 voucher =
                (com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.VoucherDetailView2) top();
        tap(voucher.summaryCell);
        com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.OrderSummaryView summary = field(voucher, "bottomSheet");
        tick(field(summary, "termsCheckBox"));
        tap(summary.continueButton);
        AppHarness.waitFor("payment methods", () -> top() instanceof com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.SmilesPaymentView);
        AppHarness.idle(300);
        return top();
    }

    /** Waits for the payment screen's confirmation popup and confirms it. */
    static void confirm(BaseView payment) throws Exception {
        AppHarness.waitFor("confirmation", () -> {
            try {
                return field(payment, "pointsPopup") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        tap(field(field(payment, "pointsPopup"), "okButton"));
    }

    @Test
    public void buyAVoucherFromThePrepaidBalance() throws Exception {
        String msisdn = "971531000002", account = "0531000002";
        provider.subscriber(account);
        provider.enrol(account, 0);
        provider.credit(account, "40");
        signedIn(msisdn);

        BaseView payment = paymentMethods("OF_1001");
        tap(field(payment, "balanceRow"));
        confirm(payment);
        AppHarness.waitFor("bought", () -> provider.member(account).vouchers.size() == 1);
        assertEquals("15.00", provider.credits.get(account).toPlainString());
    }

    /** A member whose number turned postpaid after the app started gets the add-to-bill row at its full height. */
    @Test
    public void theBillRowShowsWhenTheNumberTurnedPostpaidAfterStart() throws Exception {
        String msisdn = "971531005201", account = "0531005201";
        provider.subscriber(account);
        provider.enrol(account, 0);
        signedIn(msisdn);
        provider.postpaid(account, "100");

        BaseView bill = field(paymentMethods("OF_1001"), "billRow");
        assertFalse(bill.isHidden());
        assertTrue(bill.getHeight() > 0);
    }

    /**
     * The card's pages are the gateway's (stubs/server serves them at its own address): the test plays the web view's
     * browser, fills the card form and the 3-D Secure code, and hands the page it ends on to the view's client.
     */
    @Test
    public void buyAVoucherByCardThroughThe3DSecurePage() throws Exception {
        String msisdn = "971531000001", account = "0531000001";
        provider.subscriber(account);
        provider.enrol(account, 0);
        signedIn(msisdn);

        BaseView payment = paymentMethods("OF_1001");
        tap(field(payment, "creditCardRow"));
        AppHarness.waitFor("card page", () -> top() instanceof com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.PaymentWebView);
        BaseView page = top();
        org.json.JSONObject transaction = page.getData();
        String id = transaction.optString("TransactionID");
        java.util.Map<String, String> card = java.util.Map.of("CardNumber", "4111111111111111", "CardExpiry", "2029-08", "CVV", "123");
        String end = browse(transaction.optString("PaymentPortal"), "TransactionID=" + id,
                name -> name.equals("otp") ? (String) provider.cardPayments.get(id).get("otp") : card.get(name));
        android.webkit.WebView web = field(page, "webView");
        Shadows.shadowOf(web).getWebViewClient().onLoadResource(web, end);
        confirm(payment);
        AppHarness.waitFor("bought", () -> provider.member(account).vouchers.size() == 1);
        assertEquals("Captured", provider.cardPayments.get(id).get("state"));
        assertEquals("OF_1001", provider.cardPayments.get(id).get("purchase"));
        assertEquals("25.00", provider.cardPayments.get(id).get("amount").toString());
    }

    /** A browser's part: posts the form data, fills each page's form from the values, until a page refreshes to another address. */
    static String browse(String url, String body, java.util.function.Function<String, String> values) throws Exception {
        while (true) {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            String html = new String(connection.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher refresh = java.util.regex.Pattern.compile("content=\"0;url=([^\"]+)\"").matcher(html);
            if (refresh.find()) return refresh.group(1);
            java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(html);
            assertTrue(html, form.find());
            url = form.group(1);
            StringBuilder fields = new StringBuilder();
            java.util.regex.Matcher input = java.util.regex.Pattern.compile("<input([^>]*) name=\"(\\w+)\"(?: value=\"([^\"]*)\")?").matcher(html);
            while (input.find()) {
                String value = input.group(3) != null ? input.group(3) : values.apply(input.group(2));
                fields.append(fields.length() > 0 ? "&" : "").append(input.group(2)).append('=').append(java.net.URLEncoder.encode(value, "UTF-8"));
            }
            body = fields.toString();
        }
    }

    @Test
    public void redeemABoughtVoucherFromMyVouchersWithTheStorePin() throws Exception {
        String msisdn = "97152330001", account = "052330001";
        provider.subscriber(account);
        provider.enrol(account, 300);
        signedIn(msisdn);
        buyWithPoints(account);

        DeepLinkHandler.getInstance().dispatchDeepLink(activity, "smiles/my_vouchers", "");
        Object smiles = field(field(field(activity, "chatsView"), "discoverView"), "smilesView");
        com.ixnenex.octochat.views.smiles.main_view_sections.VouchersSection mine = field(smiles, "myVouchersSection");
        AppHarness.waitFor("my vouchers", () -> {
            try {
                org.json.JSONArray rows = ((com.ixnenex.octochat.views.discover.DiscoverSectionView) field(mine, "overlayView")).getDataArray();
                return rows != null && rows.length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        org.json.JSONArray rows = ((com.ixnenex.octochat.views.discover.DiscoverSectionView) field(mine, "overlayView")).getDataArray();
        mine.onItemClick(mine, rows.getJSONObject(0));
        AppHarness.waitFor("voucher card", () -> top() instanceof app.voucher.SmilesVoucherView);
        TextView validity = field(field(top(), "frontCard"), "statusText");
        assertTrue(validity.getText().toString(), validity.getText().toString().matches(
                java.util.regex.Pattern.quote(ThemeHelper.getString("valid_until").replace("$date", "")) + "\\d\\d \\S+ \\d{4}"));
        tap(field(field(top(), "frontCard"), "merchantPinView"));
        View prompt = PopupOverlay.getInstance().getLastPopup();
        ((TextView) editText(prompt)).setText("4321");
        tap(button(prompt, "continue"));
        AppHarness.waitFor("redeemed", () -> "redeemed".equals(provider.member(account).vouchers.get(0).get("status")));
        AppHarness.waitFor("confirmation shown", () -> PopupOverlay.getInstance().getLastPopup() != null
                && find(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("redeemed_a_deal")) != null);
    }

    @Test
    public void aBoughtVoucherOpensByItsCodeWithNameAndBarcodeAndBothPurchasesAreListed() throws Exception {
        String msisdn = "97152330002", account = "052330002";
        provider.subscriber(account);
        provider.enrol(account, 900);
        signedIn(msisdn);
        buyWithPoints(account);
        AppHarness.waitFor("purchase summary", () -> top() instanceof com.ixnenex.octochat.views.smiles.main_view_sections.vouchers.AccountScreenView);
        tap(field(top(), "viewVouchersButton"));
        AppHarness.waitFor("voucher card", () -> top() instanceof app.voucher.SmilesVoucherView);
        Object card = field(top(), "frontCard");
        assertEquals("Buy 1 Get 1 Free on any large coffee", ((TextView) field(card, "voucherNameText")).getText().toString());
        assertEquals(provider.member(account).vouchers.get(0).get("voucherCode"), ((TextView) field(card, "discountText")).getText().toString());
        AppHarness.waitFor("barcode and partner's logo", () -> {
            try {
                return ((android.widget.ImageView) field(card, "barcodeImage")).getDrawable() != null
                        && ((android.widget.ImageView) field(card, "merchantLogo")).getDrawable() != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        BaseView payment = paymentMethods("OF_1002");
        tap(field(payment, "pointsRow"));
        confirm(payment);
        AppHarness.waitFor("second purchase", () -> provider.member(account).vouchers.size() == 2);
        DeepLinkHandler.getInstance().dispatchDeepLink(activity, "smiles", "");
        View smiles = field(field(field(activity, "chatsView"), "discoverView"), "smilesView");
        tapRow(field(field(smiles, "toggleMenu"), "recyclerView"), ThemeHelper.getString("transactions").toUpperCase());
        View transactions = field(smiles, "transactionsSection");
        AppHarness.waitFor("both purchases", () -> find(transactions, "Cupagahwa: Buy 1 Get 1 Free on any large coffee") != null
                && find(transactions, "Mama'esh: 20% off a family meal") != null && find(transactions, "- 600 pts") != null);
        assertEquals(50, provider.member(account).points);
    }

    static View editText(View root) {
        if (root instanceof android.widget.EditText) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = editText(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void buyAVoucherOnThePhoneBill() throws Exception {
        String msisdn = "97152300007", account = "052300007";
        provider.subscriber(account);
        provider.enrol(account, 0);
        provider.postpaid(account, "100");
        signedIn(msisdn);

        BaseView payment = paymentMethods("OF_1002");
        tap(field(payment, "billRow"));
        confirm(payment);
        AppHarness.waitFor("bought", () -> provider.member(account).vouchers.size() == 1);
        assertEquals("60.00", provider.phoneBills.get(account).toPlainString());
        assertEquals("40.00", provider.capLimit(account).toPlainString());
    }
}
