package com.ixnenex.octochat.views.settings;

import static com.ixnenex.octochat.views.signup.Screens.click;
import static com.ixnenex.octochat.views.signup.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import app.call.RpcManager;
import app.config.ThemeHelper;
import app.contact2.ContactView;
import app.contacts.ContactSyncJobTest;
import app.contacts.ContactSyncManager;
import app.contact2.QrCodeView;
import app.contact2.QrScanScreen;
import app.json.JsonUtils;
import app.error.SecurityUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.AppHarness;
import com.ixnenex.octochat.activites.ChatActionController;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.chat.ChatBaseView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.signup.Screens;

import org.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.TestPeer;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class InviteAndQrJobTest {

    @BeforeClass
    public static void startServer() {
        AppHarness.server();
    }

    private static void openMore(String msisdn) {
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
    public void invitingAnAddressBookContactFromTheContactsTabSharesTheLink() {
        Screens.online();
        RpcManager.getInstance().closeConnection(false);
        AppHarness.signUp("971508100001");
        AppHarness.startMainActivity();
        AppHarness.idle(1000);
        ContactSyncJobTest.addressBook(new String[]{"1", "Not Yet Here", "+971 50 810 0009"});
        Screens.openTab("contacts");
        ChatBaseView contacts = ChatActionController.getInstance().getChatListView();
        AppHarness.waitFor("no sync running", () -> !ContactSyncManager.getInstance().isWorking());
        contacts.onNavBarClick(13, null);
        AppHarness.waitFor("the contact's row, not on the app", () -> Screens.withText(contacts, TextView.class, "Not Yet Here") != null);
        click(contacts, ThemeHelper.getString("invite"));
        Intent chooser = shadowOf(ChatActionController.getInstance().getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Download the GoChat app and chat with me: " + System.lineSeparator() + ThemeHelper.gochatLinkUrl, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void myQrCodeCarriesMyAccount() throws Exception {
        openMore("971508100002");
        click(top(), ThemeHelper.getString("qr_code"));
        AppHarness.waitFor("QR screen", () -> top() instanceof QrCodeView);
        java.util.concurrent.atomic.AtomicReference<String> text = new java.util.concurrent.atomic.AtomicReference<>();
        // Glide sets the code on the QR view's own image view (qrImageView) off the main thread.
        AppHarness.waitFor("QR image read", () -> {
            try {
                ImageView view = (ImageView) AppHarness.field(QrCodeView.class, top(), "qrImageView");
                Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
                int[] pixels = new int[qr.getWidth() * qr.getHeight()];
                qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
                text.set(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
                return true;
            } catch (Exception notYet) {
                return false;
            }
        });
        String card = SecurityUtils.decryptWithDefaultIv(text.get(), com.ixnenex.utils.ApiUrls.getAuthToken());
        assertTrue(card, card.startsWith("octochat@" + Core.INSTANCE.getUsername() + "@"));
        assertTrue(card, card.contains("@971508100002@"));
    }

    @Test
    public void aContactsCodeScannedFromAPhotoOpensTheirCard() throws Exception {
        openMore("971508100003");
        try (TestPeer peer = TestPeer.register(AppHarness.server(), "971508100004")) {
            String code = SecurityUtils.encryptWithDefaultIv("octochat@" + peer.username + "@Peer Four@971508100004@20261212",
                    peer.account.getString("auth_token"));
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap png = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            for (int x = 0; x < 400; x++) for (int y = 0; y < 400; y++) png.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            File photo = new File(App.instance.getCacheDir(), "peer-qr.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                png.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(ChatActionController.getInstance().getActivity()).grantPermissions(
                    android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);

            click(top(), ThemeHelper.getString("qr_code"));
            AppHarness.waitFor("QR screen", () -> top() instanceof QrCodeView);
            Screens.tap(Screens.withText(top(), LabeledButton.class, ThemeHelper.getString("scan_qr_code")));
            AppHarness.waitFor("scanner", () -> top() instanceof QrScanScreen);
            Screens.tap(Screens.withText(top(), LabeledButton.class, ThemeHelper.getString("scan_from_photos")));
            AppHarness.waitFor("photos", () -> top() instanceof GalleryView);
            JSONObject picked = new JSONObject();
            JsonUtils.putString(picked, "image", Uri.fromFile(photo).toString());
            GalleryView photos = (GalleryView) top();
            ChatActionController.getInstance().getNavigation().popView(true);
            photos.callback.onImageSelected(picked);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
            AppHarness.waitFor("contact card", () -> {
                org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                return top() instanceof ContactView;
            });
            assertNotNull(Screens.withText(top(), TextView.class, "Peer Four"));
        }
    }
}
