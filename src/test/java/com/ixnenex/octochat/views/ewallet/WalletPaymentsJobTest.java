package com.ixnenex.octochat.views.ewallet;

import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.button;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.enterPin;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.field;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.tap;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.tapRow;
import static com.ixnenex.octochat.views.ewallet.WalletJobsTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnenex.core.Core;
import com.ixnenex.core.sample.model.Contact;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.DeepLinkHandler;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.contacts.ContactsView;
import com.ixnenex.octochat.views.ewallet.illustration.EWalletSuccessView;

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

/** The wallet's unlink and request-money jobs, from a logged-in start with a linked wallet. */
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
}
