package com.ixnenex.octochat.views.settings;

import static com.ixnenex.octochat.views.signup.Screens.click;
import static com.ixnenex.octochat.views.signup.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.call.RpcManager;
import app.contacts.ContactSyncJobTest;
import app.contacts3.DatabaseHub;
import app.codeinput.OtpInput;
import app.ui.notify.NotifyContactsView;
import app.config.ThemeHelper;
import app.util.PrefsStore;

import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.views.settings.components.ContactHeaderView;
import com.ixnenex.octochat.views.settings.components.EditFieldView;
import com.ixnenex.octochat.views.settings.components.OptionToggleView;
import com.ixnenex.octochat.views.settings.components.PrivacyOptionsView;
import com.ixnenex.octochat.views.signup.GetStartedView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.views.signup.Screens;
import com.ixnenex.octochat.views.chat.OneToOneChatTest;
import app.error.SecurityUtils;

import org.jivesoftware.smack.packet.Message;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;
import server.TestPeer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SettingsJobsTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    private static void openSettings(String msisdn) {
        Screens.online();
        RpcManager.getInstance().closeConnection(false);
        AppHarness.signUp(msisdn);
        AppHarness.startMainActivity();
        AppHarness.idle(1000);
        Screens.openTab("more");
        AppHarness.waitFor("profile settings", () -> top() instanceof ProfileSettingsView);
    }

    @After
    public void closeTheApp() {
        AppHarness.closeMainActivity();
    }

    @Test
    public void lastSeenSetToNobodyIsHiddenByTheServer() {
        BackendServer server = AppHarness.server();
        String msisdn = "971508000101";
        openSettings(msisdn);
        click(top(), ThemeHelper.getString("settings"));
        AppHarness.waitFor("settings list", () -> top() instanceof SettingsListView);
        click(top(), ThemeHelper.getString("account"));
        click(top(), ThemeHelper.getString("privacy"));
        PrivacySettingsView privacy = (PrivacySettingsView) top();

        click(privacy, ThemeHelper.getString("last_seen"));
        click(PopupOverlay.getInstance().getLastPopup(), ThemeHelper.getString("nobody"));
        AppHarness.waitFor("last seen hidden", () -> server.store.userByMsisdn(msisdn).hideLastSeen);
        AppHarness.waitFor("setting kept", () -> AppPreferences.instance.getJsonInt("last_seen_settings") == 1);

        click(privacy, ThemeHelper.getString("read_receipts"));
        AppHarness.waitFor("read receipts off", () -> !AppPreferences.instance.getBoolean("send_read_receipt", true));
    }

    /** The views the theme hub restyles on the next theme change. */
    @SuppressWarnings("unchecked")
    private static java.util.List<Object> themeListeners() {
        return ((java.util.Map<String, java.util.List<Object>>) AppHarness.field(app.events2.NotificationHub.class, null, "listeners")).get("CHANGE_THEME");
    }

    /** Opens the last seen picker, chooses "everyone" and returns the closed picker. */
    private static PrivacyOptionsView closedLastSeenPicker(String msisdn) {
        openSettings(msisdn);
        click(top(), ThemeHelper.getString("settings"));
        click(top(), ThemeHelper.getString("account"));
        click(top(), ThemeHelper.getString("privacy"));
        click(top(), ThemeHelper.getString("last_seen"));
        PrivacyOptionsView picker = Screens.first(PopupOverlay.getInstance().getLastPopup(), PrivacyOptionsView.class);
        click(picker, ThemeHelper.getString("everyone"));
        AppHarness.waitFor("picker closed", () -> !picker.isAttachedToWindow());
        return picker;
    }

    @Test
    public void aClosedLastSeenPickerLeavesTheThemeHub() {
        PrivacyOptionsView picker = closedLastSeenPicker("971508000112");
        assertFalse(themeListeners().contains(picker));
        assertFalse("its rows", themeListeners().contains(Screens.first(picker, OptionToggleView.class)));
    }

    @Test
    public void closedStarredMessagesLeaveTheThemeHub() {
        openSettings("971508000114");
        click(top(), ThemeHelper.getString("starred_messages"));
        AppHarness.waitFor("starred messages", () -> top() instanceof StarredMessagesView);
        Object empty = AppHarness.field(StarredMessagesView.class, top(), "emptyView");
        assertTrue("restyled while shown", themeListeners().contains(empty));
        ChatActionController.getInstance().getActivity().onBackPressed();
        AppHarness.waitFor("back in my profile", () -> top() instanceof ProfileSettingsView && !((View) empty).isAttachedToWindow());
        assertFalse(themeListeners().contains(empty));
    }

    @Test
    public void darkModeIsChosenFromTheSettingsSheet() {
        openSettings("971508000102");
        click(top(), ThemeHelper.getString("settings"));
        click(top(), "Dark mode");
        assertTrue(Screens.withText(top(), TextView.class, "Test logout") != null);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(sheet, ThemeHelper.getString("dark"));
        Screens.tap(Screens.withText(sheet, LabeledButton.class, ThemeHelper.getString("apply")));
        assertEquals("dark", AppPreferences.instance.getJsonString(ThemeHelper.themePrefKey));
        assertEquals("dark", ThemeHelper.theme);
    }

    @Test
    public void theAppLockIsSetOnlyWhenTheDeviceConfirmsTheUser() {
        openSettings("971508000103");
        click(top(), ThemeHelper.getString("app_passcode"));
        AppPasscodeView passcode = (AppPasscodeView) top();
        CompoundButton lock = Screens.first(passcode.lockRow, CompoundButton.class);

        lock.performClick();
        AppHarness.waitFor("device prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "wrong PIN");
        AppHarness.idle(500);
        assertFalse(PrefsStore.getBoolean("ENTER_WITH_FINGER_PRINT"));
        assertFalse(lock.isChecked());

        lock.performClick();
        AppHarness.waitFor("device prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppHarness.waitFor("lock set", () -> PrefsStore.getBoolean("ENTER_WITH_FINGER_PRINT"));
    }

    @Test
    public void helpShowsTheAppInfoAndTheLicences() {
        openSettings("971508000104");
        click(top(), ThemeHelper.getString("help"));
        assertTrue(Screens.withText(top(), TextView.class, "Reset bot limit") != null);
        click(top(), ThemeHelper.getString("app_info"));
        assertTrue(String.valueOf(top()), top() instanceof AppInfoView);
        Screens.tap(((AppInfoView) top()).licensesButton);
        AppHarness.waitFor("licences", () -> top() instanceof LicensesScreen);
        AppHarness.waitFor("first licence", () -> Screens.withText(top(), TextView.class,
                App.instance.getLicensesJson().optJSONObject(0).optString("name")) != null);
    }

    /** In a dev build, help's Send logs hands the logs collected since the start to a mail app. */
    @Test
    public void helpSendsTheCollectedLogs() throws Exception {
        openSettings("971508000111");
        click(top(), "Help");
        click(top(), "Send logs");
        android.content.Intent chooser = shadowOf(ChatActionController.getInstance().getActivity()).getNextStartedActivity();
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri logs = mail.<android.net.Uri>getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM).get(0);
        String sent = new String(App.instance.getContentResolver().openInputStream(logs).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(sent, new org.json.JSONObject(sent).length() > 0);
    }

    @Test
    public void helpShowsTheTermsPageFromTheServer() throws Exception {
        openSettings("971508000110");
        click(top(), ThemeHelper.getString("help"));
        click(top(), ThemeHelper.getString("terms_privacy"));
        assertTrue(String.valueOf(top()), top() instanceof TermsPrivacyView);
        String url = shadowOf(((TermsPrivacyView) top()).webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppHarness.server().baseUrl() + "/tcs/"));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Terms Of Use"));
    }

    @Test
    public void aSignallingServerIsSavedOnceItConnects() {
        BackendServer server = AppHarness.server();
        openSettings("971508000105");
        click(top(), ThemeHelper.getString("settings"));
        click(top(), ThemeHelper.getString("servers"));
        ServersSettingsView servers = (ServersSettingsView) top();
        String elsewhere = Core.INSTANCE.getAppSignallingHost().replace("127.0.0.1", "localhost");
        servers.signallingServerInput.setText(elsewhere);
        Screens.tap(servers.doneButton);
        AppHarness.waitFor("saved after connecting", () -> elsewhere.equals(AppPreferences.instance.getJsonString("SAVED_SIGNALLING_SERVER")));
        assertTrue(RpcManager.getInstance().isConnected());
    }

    @Test
    public void myProfileNameEditBecomesMyVcardOnTheServer() {
        BackendServer server = AppHarness.server();
        String msisdn = "971508000106";
        openSettings(msisdn);
        ProfileSettingsView profile = (ProfileSettingsView) top();
        AppHarness.waitFor("profile loaded", () -> profile.profile != null);
        Screens.first(Screens.first(profile, ContactHeaderView.class), TextView.class).performClick();
        AppHarness.waitFor("name editor", () -> top() instanceof EditFieldView);
        EditFieldView edit = (EditFieldView) top();
        Screens.first(edit, EditText.class).setText("Omar Profile");
        ChatActionController.getInstance().getNavigation().onNavBarClick(1, null);
        AppHarness.waitFor("vCard on the server", () -> "Omar Profile".equals(server.store.userByMsisdn(msisdn).vcard.get("nickName")));
    }

    @Test
    public void deletingMyAccountEndsTheSessionOnTheServer() {
        BackendServer server = AppHarness.server();
        String msisdn = "971508000107";
        openSettings(msisdn);
        String token = Core.INSTANCE.getJWToken();
        click(top(), ThemeHelper.getString("settings"));
        click(top(), ThemeHelper.getString("account"));
        click(top(), ThemeHelper.getString("delete_my_account"));
        DeleteAccountView delete = (DeleteAccountView) top();
        delete.phoneNumberInput.setCountryCode("971");
        delete.phoneNumberInput.phoneInput.setPhoneNumber("508000999");
        Screens.tap(delete.deleteButton);
        assertTrue(server.store.userForToken(token) != null);

        delete.phoneNumberInput.phoneInput.setPhoneNumber(msisdn.substring(3));
        Screens.tap(delete.deleteButton);
        Screens.tap(Screens.withText(PopupOverlay.getInstance().getLastPopup(), LabeledButton.class, ThemeHelper.getString("delete_caps")));
        AppHarness.waitFor("session ended", () -> server.store.userForToken(token) == null);
        AppHarness.waitFor("get started", () -> top() instanceof GetStartedView);
    }

    @Test
    public void changingMyNumberMovesMyAccountToTheNewNumberAndTellsMyContacts() throws Exception {
        BackendServer server = AppHarness.server();
        String msisdn = "971508000108", newMsisdn = "971508000109";
        try (TestPeer pal = TestPeer.register(server, "971508000111").connect()) {
            Screens.online();
            RpcManager.getInstance().closeConnection(false);
            AppHarness.signUp(msisdn);
            AppHarness.startMainActivity();
            AppHarness.idle(1000);
            String username = Core.INSTANCE.getUsername();
            ContactSyncJobTest.addressBook(new String[]{"1", "Number Pal", "+971 50 800 0111"});
            Screens.openTab("contacts");
            ChatActionController.getInstance().getNavigation().onNavBarClick(13, null);
            AppHarness.waitFor("the pal synced", () -> DatabaseHub.goChatContactRepository.findByUsername(pal.username) != null);
            Screens.openTab("more");
            AppHarness.waitFor("profile settings", () -> top() instanceof ProfileSettingsView);
            click(top(), ThemeHelper.getString("settings"));
            click(top(), ThemeHelper.getString("account"));
            click(top(), ThemeHelper.getString("switch_number"));
            ChangeNumberView change = (ChangeNumberView) top();
            change.oldNumberField.setCountryCode("971");
            change.oldNumberField.phoneInput.setPhoneNumber(msisdn.substring(3));
            change.newNumberField.setCountryCode("971");
            change.newNumberField.phoneInput.setPhoneNumber(newMsisdn.substring(3));
            AppHarness.idle(300);
            Screens.tap(change.nextButton);
            Screens.tap(Screens.withText(Screens.popup(), LabeledButton.class, ThemeHelper.getString("send_sms")));
            AppHarness.waitFor("who to notify", () -> top() instanceof NotifyContactsView);
            Screens.tap(Screens.withText(top(), LabeledButton.class, ThemeHelper.getString("switch_number")));
            AppHarness.waitFor("OTP for the new number", () -> server.store.otpFor(newMsisdn) != null && change.otpView != null);
            String otp = server.store.otpFor(newMsisdn);
            Screens.first(change.otpView, OtpInput.class).setText(otp.replace(otp.charAt(0), otp.charAt(0) == '9' ? '0' : (char) (otp.charAt(0) + 1)));
            AppHarness.waitFor("wrong OTP shown", () -> ThemeHelper.getString("wrong_otp").equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(server.store.userByMsisdn(newMsisdn) == null);

            Screens.first(change.otpView, OtpInput.class).setText(otp);
            AppHarness.waitFor("account on the new number", () -> server.store.userByMsisdn(newMsisdn) != null
                    && username.equals(server.store.userByMsisdn(newMsisdn).username));
            Message told = (Message) OneToOneChatTest.next(pal, "<body");
            String body = URLDecoder.decode(SecurityUtils.decryptWithDefaultIv(told.getBody(), told.getStanzaId()), "UTF-8");
            assertTrue(body, body.contains(ThemeHelper.getString("you")) && !body.contains("$user"));
        }
    }
}
