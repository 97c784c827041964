/*
 * Turns the inherited QR scanner screen into a merchant payment scanner. initContext replaces the
 * bottom bar with a hint, a button to type a merchant id and a button that opens the user's own
 * payment QR code. layoutViews sizes the camera area and the bottom bar from the screen height.
 * Decoded barcodes from either the Firebase or the HMS results path reach verifyMerchantId, which
 * sends one verification request at a time and hands the answer to MerchantVerifyCallback. The
 * verifying flag, verifyRequest, popup and failedAttempts are shared with those callbacks, which
 * update them when a response arrives.
 */
package com.ixnenex.octochat.views.ewallet;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.contact2.QrScanScreen;
import app.image.RequestHandle;
import app.listener.EWalletPinActionTextListener;
import app.payments.PaymentQrCodeView;
import app.util.Logger2;

import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.huawei.hms.ml.scan.HmsScan;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.PrimaryButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;

import java.util.List;

public class MerchantQrView extends QrScanScreen {

    static final String TAG = MerchantQrView.class.getSimpleName();
    protected LinearLayout container;
    protected PrimaryButton merchantIdButton;
    /**
     * Handle of the pending verification request; the callbacks clear it when a response arrives.
     */
    protected RequestHandle verifyRequest;
    /**
     * True while a verification is in flight; verifyMerchantId ignores new ids until a callback
     * clears it.
     */
    protected boolean verifying;

    /**
     * Popup telling the user a merchant is not registered; kept so the success callback shows at
     * most one at a time.
     */
    protected PopupFactory.PopupButton popup;
    /**
     * Count of not-registered answers. It is reset on success, on a null response, and when it
     * reaches the limit in MerchantVerifySuccessCallback.
     */
    protected int failedAttempts = 0;
    public EWalletPinActionTextListener pinCallback;

    public MerchantQrView(@NonNull Context context) {
        super(context);
    }

    private void layoutViews() {

        // Screen height minus a 56dp top bar and the status bar; each proportional height below is
        // a fraction of it.
        int totalHeight = getScreenHeight() - dpToPx(56) - getStatusBarHeight();

        int overlayLayoutHeight = (int) ((float) totalHeight * 0.6688963f);
        // Square scan frame about 55% of the screen width; for example, a 1080px-wide screen gives
        // a 597px frame.
        int frameSize = (int) (getScreenWidth(true) * 0.5528);

        int margins = dpToPx(56);

        // The two fractions add up to 1, so the camera area and the bottom bar share totalHeight.
        // With 1000px, overlayLayoutHeight is 668 and bottomBarHeight is 331, one pixel being lost
        // to truncation.
        int bottomBarHeight = (int) ((float) totalHeight * 0.33110368f);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, overlayLayoutHeight);
        layoutParams.topMargin = margins;

        cameraContainer.setLayoutParams(layoutParams);
        cameraContainer.measure(0, 0);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, overlayLayoutHeight);
        layoutParams.topMargin = margins;
        processingView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(frameSize, frameSize);
        layoutParams.gravity = Gravity.CENTER;
        scanFrame.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, overlayLayoutHeight);
        cameraView.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(layoutParams);

        // Centers the frame in the camera area. With a width of 1080, a frame of 597 and an area
        // of 668, left is 241 and top is 35.
        int viewLeft = (getScreenWidth() - frameSize) / 2;
        int viewTop = (overlayLayoutHeight - frameSize) / 2;

        // The scan frame does not fit above the bottom bar, so center it in the remaining space
        if (viewTop <= 0) {
            viewTop = (getScreenHeight(isPortrait()) - bottomBarHeight - margins - frameSize) / 2;
        }

        Rect frameRect = new Rect(viewLeft, viewTop, viewLeft + frameSize, viewTop + frameSize);
        // The overlay receives the same square that scanFrame is sized to.
        overlay.setRect(frameRect);

        // Vertical spacing in the bottom bar also scales with totalHeight, while the horizontal
        // margins are fixed dp values.
        int topMargin = (int) ((float) totalHeight * 0.048494983f);
        int bottomMargin = (int) ((float) totalHeight * 0.040133778f);
        int leftMargin = dpToPx(24);
        int sideMargin = dpToPx(16);

        FrameLayout.LayoutParams containerlayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        containerlayoutParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerlayoutParams);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearParams.setMargins(sideMargin, (int) ((float) totalHeight * 0.026755853f), sideMargin, 0);
        alignHint.setLayoutParams(linearParams);
        alignHint.setGravity(Gravity.CENTER_HORIZONTAL);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ((float) totalHeight * 0.08361204f));
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        linearParams.setMargins(leftMargin, topMargin, leftMargin, bottomMargin);
        merchantIdButton.setLayoutParams(linearParams);

        linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearParams.gravity = Gravity.CENTER_HORIZONTAL;
        galleryButton.setLayoutParams(linearParams);
        galleryButton.setTextGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomBarHeight);
        layoutParams.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(layoutParams);
    }

    /**
     * Opens the PIN screen in manual code mode for typing a merchant id, with pinCallback as its
     * listener.
     */
    private void openMerchantIdPin() {

        VerifyEWalletPinView walletPinView = new VerifyEWalletPinView(getContext());
        walletPinView.setActionType(VerifyEWalletPinView.ActionType.MERCHANT_ID);
        walletPinView.switchToManualCode();
        walletPinView.listener = pinCallback;
        setNavigationViewItemState(walletPinView, true);
    }

    /**
     * Each view is checked for null before styling, so only the views that exist are styled; this
     * runs from both initContext and onThemeChanged.
     */
    private void setColors() {

        if (galleryButton != null) {
            galleryButton.setLabelFont(6, 17, getColor("secondary_button"));
        }

        if (merchantIdButton != null) {
            applyFont(merchantIdButton.getLabel(), 1, 16, getColor("white"));
        }

        if (alignHint != null) {
            applyFont(alignHint, 6, 12, getColor("grey_color"));
        }
    }

    /**
     * Only the first barcode with a non-empty display value is verified. The rest of the list is
     * ignored, and an empty list does nothing.
     */
    @Override
    protected void onVisionResults(FirebaseVisionImage image, boolean isBarcode, boolean isDateBarcode,
                                   List<FirebaseVisionBarcode> vision) {

        for (FirebaseVisionBarcode firebaseBarcode : vision) {
            String campId = firebaseBarcode.getDisplayValue();
            Logger2.debug("FirebaseVisionBarcode", campId);

            if (campId == null || campId.isEmpty()) {
                continue;
            }

            verifyMerchantId(campId);
            return;
        }
    }

    /**
     * Same rule as the Firebase path, using each scan's original value.
     */
    @Override
    protected void onHmsResults(boolean isBarcode, List<HmsScan> hmsScans) {

        for (HmsScan hmsScan : hmsScans) {
            String campId = hmsScan.getOriginalValue();
            Logger2.debug("HMSScanBarcode", campId);

            if (campId == null || campId.isEmpty()) {
                continue;
            }

            verifyMerchantId(campId);
            return;
        }
    }

    /**
     * Hooks around a verification; both are empty here, and the response callback calls
     * onVerifyFinished.
     */
    protected void onVerifyStarted() {

    }

    protected void onVerifyFinished() {

    }

    /**
     * Rejects empty ids, and ignores ids while a request is pending or any popup is open, so a
     * visible not-registered popup pauses scanning. The request is sent with the
     * CheckMerchantAgentRegStatus action.
     */
    protected void verifyMerchantId(String merchantId) {

        if (merchantId == null || merchantId.isEmpty()) {
            return;
        }

        if (verifying || PopupOverlay.getInstance().hasPopups()) {
            return;
        }

        // Set before the request is sent, so ids decoded from later frames in the meantime are
        // dropped.
        verifying = true;
        onVerifyStarted();

        Logger2.debug(TAG, "-->Calling VerifyNumber for merchant userId!");
        verifyRequest = ServiceManager.getInstance().messageManager
                .verifyNumber(merchantId, "CheckMerchantAgentRegStatus", true, new MerchantVerifyCallback(this));

    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        verifying = false;
        // The inherited bottom bar content is removed and replaced by the container built here.
        bottomBar.removeAllViews();
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        bottomBar.addView(container);
        alignHint.setSingleLine(false);
        alignHint.setMaxLines(4);

        alignHint.setText(localize("pay_merchant_qrcode_msg"));

        merchantIdButton = new PrimaryButton(context);
        merchantIdButton.setText(localize("enter_merchant_id"));
        merchantIdButton.setOnTapListener((view) -> onEnterMerchantIdTapped(view));
        merchantIdButton.getLabel().setLetterSpacing(0.01f);

        // The inherited gallery button is reused to open the user's payment QR code.
        galleryButton.setText(localize("my_payments_qr_code"));
        galleryButton.setOnTapListener((view) -> onQrCodeTapped(view));

        container.addView(alignHint);
        container.addView(merchantIdButton);
        container.addView(galleryButton);

        setColors();

        layoutViews();
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);

        if (mNavigationView != null) {
            mNavigationView.showBackButton();
        }
        setColors();
    }

    @Override
    public void viewWillAppear(Boolean animated) {

        super.viewWillAppear(animated);
        mNavigationView.setTitleWithFlag(localize("pay_merchant"), true);
        // Frame processing is attached only while the screen is visible and detached again in
        // viewWillDisappear, so no scans are handled off screen.
        cameraView.addFrameProcessor(frameProcessor);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        cameraView.removeFrameProcessor(frameProcessor);
    }

    private void onEnterMerchantIdTapped(BaseView view) {
        openMerchantIdPin();
    }

    private void onQrCodeTapped(BaseView view) {
        setNavigationViewItemState(new PaymentQrCodeView(getContext()), true);
    }
}
