package com.ixnenex.octochat.views.signup;

import static com.ixnenex.octochat.views.signup.Screens.popup;
import static com.ixnenex.octochat.views.signup.Screens.tap;
import static com.ixnenex.octochat.views.signup.Screens.top;
import static com.ixnenex.octochat.views.signup.Screens.withText;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ThemeHelper;

import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.chat.ChatBaseView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SignUpScreensTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    @Test
    public void aNewUserSignsUpThroughTheScreens() {
        BackendServer server = AppHarness.server();
        String msisdn = "971508000001";
        Screens.online();
        AppHarness.freshInstall();
        AppHarness.startMainActivity();

        tap(((GetStartedView) top()).getStartedButton);
        AppHarness.waitFor("account screen", () -> top() instanceof AccountScreenView);
        AccountScreenView account = (AccountScreenView) top();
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
        AppHarness.idle(1500);
        assertFalse(server.store.otpVerified(msisdn));
        otpView.otpInput.setText(otp);
        AppHarness.waitFor("profile setup", () -> top() instanceof ProfileSetupView);

        ProfileSetupView setup = (ProfileSetupView) top();
        AppHarness.waitFor("profile loaded", () -> setup.profile != null);
        setup.nameInput.getInputText().performClick();
        AppHarness.waitFor("name entry", () -> top() instanceof NameEntryView);
        ((NameEntryView) top()).nameInput.setText("Nadia Sign");
        ChatActionController.getInstance().getNavigation().onNavBarClick(1, null);
        AppHarness.waitFor("name saved", () -> top() == setup && "Nadia Sign".equals(server.store.userByMsisdn(msisdn).vcard.get("nickName")));

        tap(setup.nextButton);
        AppHarness.waitFor("contact sync", () -> top() instanceof ContactSyncView);
        tap(withText(top(), LabeledButton.class, ThemeHelper.getString("skip")));
        AppHarness.waitFor("chats", () -> top() instanceof ChatBaseView);
    }

    private static String wrong(String otp) {
        return otp.charAt(0) == '9' ? "0" + otp.substring(1) : (char) (otp.charAt(0) + 1) + otp.substring(1);
    }
}
