/*
 * Shows the user's e-wallet ID as a QR code for receiving payments, reusing QrCodeView's layout
 * without its scan and generate buttons. generateQrCode uses the ID cached in messageManager when
 * there is one. Otherwise it calls fetchAccountInfo, which requests account-holder info with the
 * linked account and PIN, saves the ResponseData object to preferences, and passes it back. The QR
 * code is then rendered on the main thread. The screen is dimmed while the request runs and
 * undimmed as soon as any reply arrives.
 */
package app.payments;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.zxing.EncodeHintType;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.utils.AppPreferences;

import app.contact2.QrCodeView;
import app.image.ImageLoader;
import app.listener.JsonObjectListener;

import analytics.EventTracker;

import org.json.JSONObject;

import qrcode.QrCodeBuilder;

public class PaymentQrCodeView extends QrCodeView {
    public PaymentQrCodeView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);
        descriptionView.setText(localize("share_payment_qr_code"));

        // The payment QR screen only displays a code, so the inherited scan and generate buttons
        // are removed.
        scanButton.removeFromParent();
        generateButton.removeFromParent();
    }

    @Override
    protected void generateQrCode() {
        String eWalletId =
                ServiceManager.getInstance().messageManager.getEWalletId();

        // A null or empty cached ID falls through to a network fetch.
        if (eWalletId != null && !eWalletId.isEmpty()) {
            renderQrCode(eWalletId);
            return;
        }

        fetchAccountInfo(new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject jsonObject) {
                // A reply without "eWalletID" renders nothing here; fetchAccountInfo already shows
                // the retry alert in that case.
                if (jsonObject != null && jsonObject.has("eWalletID")) {
                    // fetchAccountInfo calls back on the reply's thread, so drawing the bitmap is
                    // posted to the main thread.
                    postToMainThread(() -> onEWalletIdResolved(jsonObject));
                }
            }

            private void onEWalletIdResolved(JSONObject jsonObject) {
                String resolvedWalletId = jsonObject.optString("eWalletID");
                renderQrCode(resolvedWalletId);
            }
        });
    }


    @Override
    public void viewWillAppear(Boolean refreshData) {
        super.viewWillAppear(refreshData);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.setTitleWithFlag(localize("qr_code"), true);
    }

    protected void renderQrCode(String eWalletId) {
        // Builds a square bitmap of qrSize pixels with no quiet-zone margin, coloured from theme
        // colours.
        Bitmap generatedQrBitmap =
                QrCodeBuilder.of(eWalletId)
                        .setSize(qrSize, qrSize)
                        .setHint(EncodeHintType.MARGIN, 0)
                        .setColors(
                                getColor("shortcut_bg_selected"),
                                getColor("background_color")
                        )
                        .build();

        // Stores the bitmap in the inherited qrBitmap field as well as showing it.
        qrBitmap = generatedQrBitmap;

        ImageLoader.loadBitmap(qrBitmap, qrImageView);

        // An analytics event is recorded on every render, whether the ID came from the cache or
        // from the fetch.
        EventTracker.getInstance().trackEvent("OPEN_SETTING_QR_CODE_GENERATE");
    }

    protected void fetchAccountInfo(
            JsonObjectListener callback) {

        showLoadingPopup();

        Core core = Core.INSTANCE;

        ServiceManager.getInstance().messageManager.getAccountHolderInfo(core.getLinkedAccount(), core.getPIN(), new JsonObjectListener() {
            @Override
            public void onJsonObject(JSONObject json) {
                // The dimmer removal is posted first, so it happens whether the reply succeeds or
                // fails.
                postToMainThread(() -> onAccountReady());
                if (json != null) {
                    JSONObject response = json.optJSONObject("response");
                    if (response != null) {
                        JSONObject dataObject = response.optJSONObject("data");
                        if (dataObject != null) {
                            JSONObject responseData = dataObject.optJSONObject("ResponseData");
                            // The nested response.data.ResponseData object must contain
                            // "eWalletID"; any null or missing level leads to the retry alert
                            // below.
                            if (responseData != null && responseData.has("eWalletID")) {
                                // Caches the account-holder info as a JSON string in preferences
                                // under "ACCOUNT_HOLDER_INFO".
                                AppPreferences.instance.putString("ACCOUNT_HOLDER_INFO", responseData.toString());
                                if (callback != null) {
                                    // The callback runs on the reply's thread, not the main
                                    // thread.
                                    callback.onJsonObject(responseData);
                                }
                                return;
                            }
                        }
                    }
                }
                postToMainThread(() -> showRetryMessage());
            }

            private void onAccountReady() {
                hideLoadingPopup();
            }

            private void showRetryMessage() {
                App.instance.showAlertPopup(localize("try_again_later"));
            }
        });

    }

    protected void hideLoadingPopup() {
        PopupOverlay.getInstance().removeDimmer();
    }

    protected void showLoadingPopup() {
        PopupOverlay.getInstance().showDimmer();
    }
}
