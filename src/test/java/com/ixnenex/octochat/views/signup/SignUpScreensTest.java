package com.ixnenex.octochat.views.signup;

import static com.ixnenex.octochat.views.signup.Screens.popup;
import static com.ixnenex.octochat.views.signup.Screens.tap;
import static com.ixnenex.octochat.views.signup.Screens.top;
import static com.ixnenex.octochat.views.signup.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.codeinput.ReferralCodeScreen;
import app.config.ThemeHelper;
import app.contacts.ContactSyncJobTest;
import app.contacts3.DatabaseHub;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.library.models.Profile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.TestPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SignUpScreensTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void aNewUserSignsUpThroughTheScreens() throws Exception {
        BackendServer server = AppHarness.server();
        String msisdn = "971508000001";
        TestPeer pal = TestPeer.register(server, "971525000001");
        AccountScreenView account = openAccountScreen();
        account.phoneInput.setCountryCode("971");
        account.phoneInput.setPhoneNumber("123");
        AppHarness.idle(300);
        assertTrue(account.nextButton.isHidden());
        account.submitPhoneNumber();
        AppHarness.idle(300);
        assertNull(server.store.otpFor(msisdn));

        account.phoneInput.setPhoneNumber(msisdn.substring(3));
        AppHarness.waitFor("next button", () -> account.nextButton.getWidth() > 0);
        tap(account.nextButton);
        tap(withText(popup(), LabeledButton.class, ThemeHelper.getString("send_sms")));
        AppHarness.waitFor("OTP screen", () -> top() instanceof OtpView);
        String otp = server.store.otpFor(msisdn);
        assertNotNull(otp);

        OtpView otpView = (OtpView) top();
        otpView.otpInput.setText(wrong(otp));
        AppHarness.waitFor("wrong OTP shown", () -> ThemeHelper.getString("wrong_otp").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(server.store.otpVerified(msisdn));
        otpView.otpInput.setText(otp);
        AppHarness.waitFor("profile setup", () -> top() instanceof ProfileSetupView);

        ProfileSetupView setup = (ProfileSetupView) top();
        AppHarness.waitFor("profile loaded", () -> setup.profile != null);
        assertTrue(setup.nextButton.isHidden());
        setup.nameInput.getInputText().performClick();
        AppHarness.waitFor("name entry", () -> top() instanceof NameEntryView);
        NameEntryView entry = (NameEntryView) top();
        entry.nameInput.getInputText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        ChatActionController.getInstance().getNavigation().onNavBarClick(1, null);
        AppHarness.waitFor("name asked for", () -> withText(PopupOverlay.getInstance().getLastPopup(), TextView.class,
                ThemeHelper.getString("please_enter_your_name")) != null);
        AppHarness.idle(500);
        assertTrue(String.valueOf(top()), top() == entry && !server.store.userByMsisdn(msisdn).vcard.containsKey("nickName"));
        ChatActionController.getInstance().dismissPopups();
        entry.nameInput.setText("Nadia Sign");
        ChatActionController.getInstance().getNavigation().onNavBarClick(1, null);
        AppHarness.waitFor("name saved", () -> top() == setup && "Nadia Sign".equals(server.store.userByMsisdn(msisdn).vcard.get("nickName")));

        setup.referralInput.getInputText().performClick();
        AppHarness.waitFor("referral entry", () -> top() instanceof ReferralCodeScreen);
        Screens.first(top(), EditText.class).setText(pal.referralCode());
        AppHarness.waitFor("code accepted", () -> pal.referralCode().equals(server.store.userByMsisdn(msisdn).referredWith));
        AppHarness.idle(500);
        ChatActionController.getInstance().getNavigation().onNavBarClick(1, null);
        AppHarness.waitFor("referral shown", () -> top() == setup && !setup.referralInput.getText().isEmpty());

        tap(setup.nextButton);
        AppHarness.waitFor("contact sync", () -> top() instanceof ContactSyncView);
        assertTrue(server.store.user(pal.username).referred.contains(server.store.userByMsisdn(msisdn).username));
        ContactSyncJobTest.addressBook(new String[]{"1", "Sync Pal", "+971 52 500 0001"}, new String[]{"2", "Not On App", "+971 52 500 0099"});
        tap(withText(top(), LabeledButton.class, ThemeHelper.getString("agree")));
        AppHarness.waitFor("chats", () -> top() instanceof ChatBaseView);
        assertEquals(2, server.store.userByMsisdn(msisdn).addressBook.size());
        assertEquals("Sync Pal", DatabaseHub.goChatContactRepository.findByUsername(pal.username).localPhoneName);

        Screens.openTab("contacts");
        AppHarness.waitFor("Sync Pal listed", () -> withText(top(), TextView.class, "Sync Pal") != null);
    }

    /** From a fresh install, online, taps "get started"; returns the account screen it opens. */
    private static AccountScreenView openAccountScreen() {
        Screens.online();
        AppHarness.freshInstall();
        AppHarness.startMainActivity();

        tap(((GetStartedView) top()).getStartedButton);
        AppHarness.waitFor("account screen", () -> top() instanceof AccountScreenView);
        return (AccountScreenView) top();
    }

    /** From a fresh install, asks for a Kazakh number's OTP by SMS; returns the account screen it was typed on. */
    private static AccountScreenView askForAKazakhOtp(String number) throws Exception {
        AccountScreenView account = openAccountScreen();
        account.onCountrySelected(new JSONObject().put("code", "KZ").put("name", "Kazakhstan"));
        account.phoneInput.setPhoneNumber(number);
        AppHarness.waitFor("next button", () -> account.nextButton.getWidth() > 0);
        tap(account.nextButton);
        tap(withText(popup(), LabeledButton.class, ThemeHelper.getString("send_sms")));
        AppHarness.waitFor("OTP screen", () -> top() instanceof OtpView);
        return account;
    }

    @Test
    public void changeNumberFromTheOtpScreenKeepsTheCountryAndItsChecks() throws Exception {
        AccountScreenView account = askForAKazakhOtp("7012345602");

        ((OtpView) top()).openAlternateScreen();
        AppHarness.waitFor("account screen again", () -> top() instanceof AccountScreenView && top() != account);
        AccountScreenView again = (AccountScreenView) top();
        assertEquals("7", again.phoneInput.getCountryCode());
        again.phoneInput.setPhoneNumber("123");
        AppHarness.idle(300);
        assertTrue(again.nextButton.isHidden());
    }

    @Test
    public void aNameIsSavedFromTheKeyboardsDoneKey() {
        BackendServer server = AppHarness.server();
        String msisdn = "971508000004";
        AppHarness.signUp(msisdn);
        AppHarness.startMainActivity();
        NameEntryView entry = new NameEntryView(ChatActionController.getInstance().getNavigation().getContext());
        entry.setData(new Profile());
        ChatActionController.getInstance().pushView(entry, false);
        AppHarness.waitFor("name entry", () -> top() == entry);
        entry.nameInput.setText("Keyed Name");
        entry.nameInput.getInputText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHarness.waitFor("name saved", () -> "Keyed Name".equals(server.store.userByMsisdn(msisdn).vcard.get("nickName")));
    }

    @Test
    public void aBlankStatusKeepsTheStatusScreenOpen() {
        AppHarness.signUp("971508000005");
        AppHarness.startMainActivity();
        StatusEditView editor = new StatusEditView(ChatActionController.getInstance().getNavigation().getContext());
        editor.setData(new Profile());
        ChatActionController.getInstance().pushView(editor, false);
        AppHarness.waitFor("status editor", () -> top() == editor);
        Screens.first(editor, EditText.class).setText(" ");
        ChatActionController.getInstance().getNavigation().onNavBarClick(1, null);
        AppHarness.waitFor("status asked for", () -> withText(PopupOverlay.getInstance().getLastPopup(), TextView.class,
                ThemeHelper.getString("please_enter_your_status")) != null);
        AppHarness.idle(500);
        assertTrue(String.valueOf(top()), top() == editor);
    }

    @Test
    public void theServerAsksForACaptchaBeforeItSendsTheOtp() {
        BackendServer server = AppHarness.server();
        String msisdn = "971525000101";
        server.store.captchas.put(msisdn, "");
        AccountScreenView account = openAccountScreen();
        account.phoneInput.setCountryCode("971");
        account.phoneInput.setPhoneNumber(msisdn.substring(3));
        AppHarness.waitFor("next button", () -> account.nextButton.getWidth() > 0);
        tap(account.nextButton);
        tap(withText(popup(), LabeledButton.class, ThemeHelper.getString("send_sms")));
        AppHarness.waitFor("captcha", () -> top() instanceof CaptchaView);
        assertNull(server.store.otpFor(msisdn));

        CaptchaView captcha = (CaptchaView) top();
        String answer = server.store.captchas.get(msisdn);
        for (int i = 0; i < answer.length(); i++) {
            if (answer.charAt(i) == '1') {
                int position = i + 1;
                captcha.recycler.scrollToPosition(position);
                AppHarness.waitFor("tile " + i, () -> captcha.recycler.findViewHolderForAdapterPosition(position) != null);
                ((CaptchaView.CaptchaCell) captcha.recycler.findViewHolderForAdapterPosition(position).itemView).image.performClick();
            }
        }
        tap(captcha.submitButton);
        AppHarness.waitFor("OTP screen", () -> top() instanceof OtpView);
        assertNotNull(server.store.otpFor(msisdn));
    }

    @Test
    public void aNumberFromKazakhstanGetsItsOtp() throws Exception {
        BackendServer server = AppHarness.server();
        askForAKazakhOtp("7012345601");
        assertNotNull(server.store.otpFor("77012345601"));
    }

    private static String wrong(String otp) {
        return otp.charAt(0) == '9' ? "0" + otp.substring(1) : (char) (otp.charAt(0) + 1) + otp.substring(1);
    }
}
