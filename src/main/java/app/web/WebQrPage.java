/*
 * Links a web session by scanning a QR code with the camera, and shows the current web password
 * with an edit button that opens WebPasswordPage. initContext builds the header, the password row
 * and the scanner views, then registers for HANDLE_CORE_RESPONSE. viewWillAppear requests the
 * password and asks for camera permission 250 ms later; once permission is granted, a main-looper
 * handler runs scanRunnable every second. Captured bitmaps go through the Firebase barcode
 * detector, and the first value containing "octochat" stops the loop and is posted on the bus.
 * Replies arrive in onNotification, are moved to the main thread and are dispatched by
 * handleCoreResponse.
 */
package app.web;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.ixnenex.core.domain.interactor.communication.BusSingleton;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.wonderkiln.camerakit.CameraKitImage;
import com.wonderkiln.camerakit.CameraView;
import com.wonderkiln.camerakit.d_2;
import com.wonderkiln.camerakit.e_2;
import com.wonderkiln.camerakit.g_2;
import com.wonderkiln.camerakit.i_2;

import app.config.ThemeHelper;
import app.contact2.ScanOverlayView;
import app.error.DebugLog;
import app.event.CoreResult;
import app.event.ErrorResponse;
import app.event.TagItem;
import app.image.ImageLoader;
import app.service.message.ServiceEnvelope;
import app.service.message.ServiceMessages;
import app.util.Logger2;

import app.events2.NotificationHub;

import java.util.List;

public class WebQrPage extends NavBarMenuView {

    // layouts
    protected LinearLayout headerLayout;
    protected TextView titleView;

    protected LinearLayout passwordContainer;
    protected TextView passwordLabel;
    protected RelativeLayout inputRow;
    protected EditText passwordInput; // non-editable
    protected IconButton editButton;
    protected View divider;

    protected FrameLayout scannerContainer;
    protected CameraView cameraView;
    protected ScanOverlayView scanOverlay;

    /**
     * Main-looper handler that drives scanRunnable. viewWillDisappear sets it to null and
     * viewWillAppear recreates it, so code that uses it checks for null first.
     */
    private Handler handler;
    /**
     * Last non-empty password from a getWebPassword reply; WebPasswordPage compares new input
     * against it.
     */
    protected String currentPassword;
    /**
     * Set when a bitmap is handed to the detector, and cleared on success with a match, on
     * failure, on completion, or when the bitmap is null. While it is set, scanRunnable skips the
     * camera call but keeps rescheduling itself.
     */
    private boolean processing;

    protected View scanLine;
    protected ImageView previewImage;

    // captures a frame every second while no frame is being processed
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!processing) {
                    if (cameraView != null) {
                        cameraView.k();
                    }
                }
                // The repost sits inside the try block, so an exception from the camera call, or a
                // null handler, ends the loop. It then restarts only through onPermissionResult or
                // a sendQRCode error reply.
                handler.postDelayed(scanRunnable, 1000);
            } catch (Exception ex) {
                DebugLog.logError(ex);
            }

        }
    };

    //////////////////////////////////////
    // LOGIC
    //////////////////////////////////////

    private void startCameraWithPermission() {
        cameraView.setVisibility(View.VISIBLE);
        PermissionsManager.getInstance().requestCameraPermission(granted -> onPermissionResult(granted));
    }

    /**
     * Reapplied before the capture listener is registered and again after each configuration
     * change; returns early when the camera view does not exist yet.
     */
    private void configureCamera() {
        if (cameraView == null) {
            return;
        }
        cameraView.setPinchToZoom(false);
        cameraView.setFocus(1);
        cameraView.setFacing(0);
        cameraView.setFlash(0);
        cameraView.setMethod(1);
        cameraView.setJpegQuality(100);
    }

    private void captureFrame() {
        configureCamera();
        // The listener is registered once, from initContext; the periodic calls in scanRunnable do
        // not register it again. Only the image callback does work, and it ignores a null image.
        cameraView.j(new g_2() {
            @Override
            public void a(CameraKitImage cameraKitImage) {
                if (cameraKitImage != null) {
                    Bitmap bmp = cameraKitImage.e();
                    cameraKitImage.f();

                    ImageLoader.loadBitmap(bmp, previewImage);
                    // The same bitmap is shown in the preview corner and passed on for detection.
                    detectBarcodes(bmp);
                }
            }

            @Override
            public void b(i_2 cameraKitVideo) {

            }

            @Override
            public void c(d_2 cameraKitError) {

            }

            @Override
            public void d(e_2 cameraKitEvent) {

            }
        });
    }

    /**
     * A null bitmap clears processing so the next tick can try again. Otherwise processing stays
     * set until the detector task reports back, and a new detector is built for each frame. Both
     * the failure and the complete listeners clear the flag, so a frame with no match frees the
     * loop once its task finishes.
     */
    private void detectBarcodes(Bitmap bmp) {
        if (bmp == null) {
            processing = false;
            return;
        }
        processing = true;
        FirebaseVisionBarcodeDetectorOptions options =
                new FirebaseVisionBarcodeDetectorOptions.Builder()
                        .setBarcodeFormats(0)
                        .build();

        // create image
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bmp);
        FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance()
                .getVisionBarcodeDetector(options);

        detector.detectInImage(image)
                .addOnSuccessListener(
                        new OnSuccessListener<List<FirebaseVisionBarcode>>() {
                            @Override
                            public void onSuccess(List<FirebaseVisionBarcode> barcodes) {
                                // Task completed successfully
                                handleBarcodes(barcodes);
                            }
                        })
                .addOnFailureListener(e -> onDetectFailure(e))
                .addOnCompleteListener(task -> onDetectComplete(task));
    }

    /**
     * Removes the pending tick before sending, so no more frames are requested while the link
     * request is pending. The loader's timeout shows a connection error, and a sendQRCode error
     * reply reopens the scanner in handleCoreResponse.
     */
    private void onQrCodeFound(String code) {
        // clear runnable
        if (handler != null) {
            handler.removeCallbacks(scanRunnable);
        }

        // stop camera
        cameraView.s();

        // hide
        scannerContainer.setVisibility(GONE);

        // show progress, with an error when it times out
        LoaderPopupView.getInstance().showUntilDismissed(() -> showConnectionError());

        // call LINK WEB api with code
        BusSingleton.INSTANCE.postAction(ServiceMessages.sendQrCode(code));
    }

    /**
     * Loader timeout callback for the link request; the loader is hidden first so the alert is
     * visible.
     */
    private void showConnectionError() {
        LoaderPopupView.getInstance().hide();
        App.instance.showAlertPopup(localize("core_error_connection"));
    }

    /**
     * Walks the results in order and acts only on the first display value that contains
     * "octochat". For example, with values A (no match), B (match) and C, it logs A and B, posts B
     * and never reads C. An empty list or a list with no match does nothing, leaving
     * onDetectComplete to clear processing.
     */
    private void handleBarcodes(List<FirebaseVisionBarcode> barcodes) {
        String value = "";
        for (FirebaseVisionBarcode barcode : barcodes) {
            value = barcode.getDisplayValue();
            Logger2.debug("FirebaseVisionBarcode", value);
            if (value != null && value.contains("octochat")) {
                processing = false;

                // use code
                final String code = value;
                // onQrCodeFound is run through postToMainThread instead of being called directly
                // from the detector listener.
                postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        onQrCodeFound(code);
                    }
                });
                break;
            }
        }
    }

    private void onDetectFailure(Exception e) {
        DebugLog.logError(e);
        Logger2.debug("FirebaseVisionBarcode", "OnFailure");
        processing = false;
    }

    private void onDetectComplete(Task<List<FirebaseVisionBarcode>> task) {
        Logger2.debug("FirebaseVisionBarcode", "OnComplete");
        processing = false;
    }

    ////////////////////////////////////
    // notification handler
    ////////////////////////////////////
    private void onCoreMessage(String notify, Object info) {
        if (notify.equals("HANDLE_CORE_RESPONSE") == true) {
            handleCoreResponse((ServiceEnvelope) info);
        }
    }

    /**
     * Called with the permission outcome. When permission is granted, the first scan tick is
     * scheduled one second later and scanRunnable keeps itself going from there.
     */
    private void onPermissionResult(boolean result) {
        if (result) {
            // start
            cameraView.r();
            // scan now
            handler.postDelayed(scanRunnable, 1000);
        }
    }

    //////////////////////////////////////////
    // EVENT HANDLERS
    //////////////////////////////////////////
    protected void layoutViews() {
        // Every vertical position is built from the 56dp top offset and the 80dp header. The
        // password container and the scanner container both start at 56 + 80 + 10 = 146dp below
        // the top.
        int buttonSize = dpToPx(40);
        int headerHeight = dpToPx(80);
        FrameLayout.LayoutParams lp;
        LinearLayout.LayoutParams llp;
        RelativeLayout.LayoutParams rlp;

        // update  header position
        lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, headerHeight);
        lp.setMargins(0, dpToPx(56), 0, 0);
        headerLayout.setLayoutParams(lp);

        //title label
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        llp.setMargins(dpToPx(15), 0, dpToPx(15), 0);
        llp.gravity = Gravity.CENTER;
        titleView.setLayoutParams(llp);
        titleView.setGravity(Gravity.CENTER);

        // update password container
        lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(130));
        lp.setMargins(0, dpToPx(56) + headerHeight + dpToPx(10), 0, 0);
        passwordContainer.setLayoutParams(lp);

        // update scanner container
        lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, dpToPx(56) + headerHeight + dpToPx(10), 0, 0);
        scannerContainer.setLayoutParams(lp);

        // password label
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(25)
        );
        llp.setMargins(0, dpToPx(20), 0, 0);
        passwordLabel.setLayoutParams(llp);
        passwordLabel.setGravity(Gravity.CENTER);

        // input row
        llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPx(40)
        );
        llp.setMargins(0, dpToPx(20), 0, 0);
        inputRow.setLayoutParams(llp);

        // password input
        rlp = new RelativeLayout.LayoutParams(
                dpToPx(170),
                buttonSize
        );
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        passwordInput.setLayoutParams(rlp);

        // edit btn
        rlp = new RelativeLayout.LayoutParams(
                buttonSize,
                buttonSize
        );
        rlp.setMargins(0, 0, dpToPx(15), dpToPx(3));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        editButton.setLayoutParams(rlp);

        // divider
        rlp = new RelativeLayout.LayoutParams(
                dpToPx(170),
                dpToPx(2)
        );
        rlp.setMargins(dpToPx(60), 0, dpToPx(60), dpToPx(3));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        divider.setLayoutParams(rlp);

        // scanner
        lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        cameraView.setLayoutParams(lp);

        // The scan area height is the screen height minus the status bar, the 56dp offset, the
        // header and the 10dp gap. The square frame is the screen width minus 50dp, shrunk to that
        // height minus 50dp when it is too tall. For example, with a 1080 x 1920 px screen,
        // density 3 and a 72 px status bar, the area is 1920 - 72 - 168 - 240 - 30 = 1410 and the
        // frame is 1080 - 150 = 930, which fits.
        int scanContainerHeight = getScreenHeight(isPortrait()) - getStatusBarHeight()
                - dpToPx(56) - headerHeight
                - dpToPx(10);
        int scanFrameSize = getScreenWidth() - (dpToPx(25) * 2);
        if (scanFrameSize > scanContainerHeight) {
            scanFrameSize = scanContainerHeight - (dpToPx(25) * 2);
        }
        // Centres the frame horizontally on the screen and vertically in the scan area; in the
        // example above, left = (1080 - 930) / 2 = 75 and top = (1410 - 930) / 2 = 240.
        int scanFrameLeft = (getScreenWidth(isPortrait()) - scanFrameSize) / 2;
        int scanFrameTop = (scanContainerHeight - scanFrameSize) / 2;
        lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        scanOverlay.setLayoutParams(lp);
        // set scan overlay rect
        Rect scanRect = new Rect(scanFrameLeft,
                scanFrameTop,
                scanFrameLeft + scanFrameSize,
                scanFrameTop + scanFrameSize
        );
        scanOverlay.setRect(scanRect);

        // scan line
        int scanLineHeight = dpToPx(5);
        lp = new FrameLayout.LayoutParams(
                scanFrameSize,
                scanLineHeight);
        lp.setMargins(scanFrameLeft, 0, 0, 0);
        scanLine.setLayoutParams(lp);
        // Places the line inside the frame at its bottom edge; in the example, y = 240 + 930 - 15
        // = 1155.
        scanLine.setY(scanRect.bottom - scanLineHeight);

        // preview image
        lp = new FrameLayout.LayoutParams(
                dpToPx(100),
                dpToPx(100));
        // The 100dp preview of the last captured frame sits in the bottom-right corner of its
        // parent.
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        previewImage.setLayoutParams(lp);
    }

    // called to init context for this view
    // subviews will be added here
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // top bar
        headerLayout = new LinearLayout(context);
        headerLayout.setBackgroundColor(Color.WHITE);
        headerLayout.setElevation(dpToPx(5));
        addView(headerLayout);

        titleView = new TextView(context);
        headerLayout.addView(titleView);
        titleView.setText(localize("web_link_qr"));

        // config font
        applyFont(titleView, Typeface.NORMAL, 18, Color.GRAY );

        // init password input
        passwordContainer = new LinearLayout(context);
        passwordLabel = new TextView(context);
        inputRow = new RelativeLayout(context);
        passwordInput = new EditText(context);
        editButton = new IconButton(context);
        divider = new View(context);

        // configs
        passwordContainer.setOrientation(LinearLayout.VERTICAL);
        passwordContainer.setBackgroundColor(Color.WHITE);
        passwordContainer.setElevation(dpToPx(5));

        passwordLabel.setText(localize("change_web_password"));
        applyFont(passwordLabel, Typeface.ITALIC, 17, getColor("text_color"));

        editButton.setIconResource(ThemeHelper.getThemedIcon("edit_profile"), 0);
        editButton.setIconSize(dpToPx(20), dpToPx(20), Gravity.CENTER);
        editButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView sender) {
                // Each tap builds a new WebPasswordPage and pushes it onto the navigation stack
                // with the same context.
                WebPasswordPage passPage = new WebPasswordPage(context);
                mNavigationView.pushView(passPage, true);
            }
        });

        // not editable
        passwordInput.setFocusable(false);
        passwordInput.setMaxLines(1);
        passwordInput.setBackgroundColor(Color.TRANSPARENT);
        passwordInput.setHintTextColor(getColor("about_color"));
        passwordInput.setGravity(Gravity.CENTER);

        divider.setBackgroundColor(getColor("gochat_separator"));

        // scanner container
        scannerContainer = new FrameLayout(context);
        cameraView = new CameraView(context);
        cameraView.setPermissions(1);
        scannerContainer.addView(cameraView);

        // scan overlay view
        scanOverlay = new ScanOverlayView(context);
        scannerContainer.addView(scanOverlay);

        // scan line
        scanLine = new View(context);
        scanLine.setBackgroundColor(getColor("status_bar_bg"));

        // add layouts
        passwordContainer.addView(passwordLabel);
        passwordContainer.addView(inputRow);

        // Registers the capture listener during construction, before the permission request that
        // viewWillAppear schedules.
        captureFrame();

        addView(scannerContainer);
        inputRow.addView(passwordInput);
        inputRow.addView(editButton);
        inputRow.addView(divider);

        // preview image
        previewImage = new ImageView(context);
        previewImage.setBackgroundColor(Color.BLUE);

        // timer
        handler = new Handler(Looper.getMainLooper());
        layoutViews();
        // Registers this page for core replies; they reach handleCoreResponse through
        // onNotification and onCoreMessage.
        NotificationHub.addListener("HANDLE_CORE_RESPONSE", this);
    }

    /**
     * Runs on the main thread through onNotification. WebPasswordPage overrides it without calling
     * this version.
     */
    public void handleCoreResponse(ServiceEnvelope msg) {
        switch (msg.request.action) {
            case "sendQRCode":
                // hide general loader
                LoaderPopupView.getInstance().hide();
                CoreResult videRes = msg.event;
                // Only an ErrorResponse reopens the scanner; any other result leaves it hidden
                // after the loader is dropped. If the page has disappeared, the handler is null,
                // so the scanner is shown but the loop is not restarted.
                if (videRes != null && (videRes instanceof ErrorResponse)) {
                    // show the scanner again and resume scanning
                    if (scannerContainer.getVisibility() != View.VISIBLE) {
                        scannerContainer.setVisibility(View.VISIBLE);
                        if (handler != null) {
                            cameraView.r();
                            handler.postDelayed(scanRunnable, 1000);
                        }
                    }
                }
                break;

            case "getWebPassword":
                CoreResult verify = msg.event;
                if (verify != null && (verify instanceof TagItem)) {
                    TagItem passTagItem = (TagItem) verify;
                    String passTag = passTagItem.getTag();
                    // A non-empty tag is stored and shown in the field. An empty or missing tag
                    // leaves currentPassword unchanged and puts a fixed literal in the field
                    // instead.
                    if (passTag != null && !passTag.equals("")) {
                        currentPassword = passTag;
                        passwordInput.setText(passTag);
                    }
                    else {
                        passwordInput.setText("123456");
                    }
                }
                break;

            // others
            default:
                break;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are recomputed because the scan frame depends on the current screen width and
        // height, and the camera settings are applied again.
        layoutViews();
        configureCamera();
    }

    ///////////////////////////////////////////
    // LIFE CYCLE
    ///////////////////////////////////////////
    @Override
    public void onNotification(String notify, Object info) {
        // The parent call runs on the calling thread; the dispatch to handleCoreResponse is
        // deferred to the main thread, so it can run after the page state has changed.
        super.onNotification(notify, info);
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                // notify to correct thread
                onCoreMessage(notify, info);
            }
        });
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        // Each appearance requests the password again and schedules the permission request 250 ms
        // later, through the view's own postDelayed rather than the handler.
        mNavigationView.setTitleWithFlag(localize("web_settings"), true);

        // timer, recreated after the page disappeared
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // get current password
        BusSingleton.INSTANCE.postAction(ServiceMessages.getWebPassword());
        // wait for permission for camera
        postDelayed(new Runnable() {
            @Override
            public void run() {
                startCameraWithPermission();
            }
        }, 250);
    }

    @Override
    public void viewWillDisappear(Boolean animated) {
        // Removing the pending tick and dropping the handler ends the scan loop. The loop restarts
        // only after viewWillAppear builds a new handler and permission is granted again.
        super.viewWillDisappear(animated);
        // remove handler
        if (handler != null) {
            handler.removeCallbacks(scanRunnable);
            handler = null;
        }
        // stop camera
        if (cameraView != null) {
            cameraView.s();
        }
    }

    public WebQrPage(@NonNull Context context) {
        super(context);
    }
}
