/*
 * A QR contact scanner screen that reads codes either from live camera frames or from one image
 * picked in the gallery. Each image goes to one of two barcode engines, chosen by
 * ApiUrls.featureEnabled: the HMS scan analyzer or a Firebase Vision barcode detector. The first
 * readable code value is decrypted with the auth token as key. If it starts with the app name, the
 * screen stops scanning and opens a ContactView. The shared frameProcessor is the on/off switch
 * for live scanning: it is removed while a gallery image or a found code is handled, and added
 * back on failure, cancel or reappearance.
 */
package app.contact2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.controls.Mode;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.ETCameraView;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.PhotosGalleryView;
import com.ixnenex.utils.ApiUrls;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.image.ImageLoader;
import app.json.JsonUtils;
import app.util.Logger2;
import analytics.EventTracker;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import ui.loader.SpinnerProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its views and starts the camera in initContext. Stops the camera and releases the
 * detector in viewWillDisappear, and restores both in viewWillAppear.
 */
public class QrScanScreen extends NavBarMenuView {
    /**
     * The single processor instance that is added to and removed from cameraView. The same
     * reference must be used for both, or removeFrameProcessor would not detach it.
     */
    public FrameProcessor frameProcessor;

    protected ImageView scanFrame;
    protected FirebaseVisionBarcodeDetector barcodeDetector;
    protected TextView alignHint;
    protected ThemedButton galleryButton;
    /**
     * Set true when a Vision detection starts. Set false on completion, failure, an early null
     * return, a thrown exception or a found code. No line shown reads it.
     */
    protected boolean detecting;
    /**
     * True from the moment a gallery image is accepted until its scan completes, fails or is
     * cancelled, or no code is found. viewWillAppear uses it to keep live scanning off while that
     * image is still being scanned.
     */
    protected boolean handlingImage;
    /**
     * The last task started by scanPickedImage for a gallery image on the Vision path. It is kept
     * only as a reference.
     */
    protected Task<List<FirebaseVisionBarcode>> visionTask;
    /**
     * The HMS counterpart of visionTask, assigned in scanPickedImage when featureEnabled is true.
     */
    protected com.huawei.hmf.tasks.Task<List<HmsScan>> hmsTask;

    @Override
    public void viewWillDisappear(Boolean anim) {
        super.viewWillDisappear(anim);
        // The processor is detached before the camera closes, so no further frames reach a
        // detector that is about to be released.
        cameraView.removeFrameProcessor(frameProcessor);
        cameraView.close();
        try {
            // The detector is nulled after closing so viewWillAppear knows to build a new one. On
            // the HMS path it is always null and this block is skipped.
            if (barcodeDetector != null) {
                barcodeDetector.close();
                barcodeDetector = null;
            }
        } catch (IOException e) {
            DebugLog.logError(e);
        }
    }

    protected FrameLayout cameraContainer;
    public ETCameraView cameraView;

    protected ScanOverlayView overlay;
    protected ProcessingOverlay processingView;
    protected FrameLayout bottomBar;

    /**
     * Builds the view tree and its layout, defines the frame processor, then creates the detector
     * and opens the camera. The processor must exist before startCamera, which registers it.
     */
    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        this.cameraContainer = new FrameLayout(context);
        this.cameraContainer.setBackgroundColor(Color.BLACK);
        this.addView(this.cameraContainer);

        this.cameraView = new ETCameraView(context);
        this.cameraView.setBackgroundColor(Color.WHITE);
        this.cameraContainer.addView(this.cameraView);

        this.scanFrame = new ImageView(context);
        this.scanFrame.setImageResource(ThemeHelper.getThemedIcon("scan_qr_code"));
        this.scanFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        this.cameraContainer.addView(this.scanFrame);

        // Starts hidden and is added to this view rather than to cameraContainer. layoutViews
        // gives it the camera area's bounds so it covers the live preview while a gallery image is
        // processed.
        this.processingView = new ProcessingOverlay(this.getContext());
        this.processingView.hide();
        this.addView(this.processingView);

        // The bottom bar holds the alignment hint at the top and the gallery button at the bottom,
        // as placed in layoutViews.
        this.addView((this.bottomBar = new FrameLayout(context)));

        this.alignHint = new TextView(context);
        this.alignHint.setText(localize("align_qr_code"));
        this.bottomBar.addView(this.alignHint);

        this.alignHint.setLetterSpacing(.03f);
        this.alignHint.setLineSpacing(spToPx(4), 1);

        this.galleryButton = new ThemedButton(context);
        this.galleryButton.setText(localize("scan_from_photos"));
        this.galleryButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(com.ixnenex.octochat.core.BaseView owner) {
                pickFromGallery();
            }
        });

        // The label may be null, so spacing is applied only when the button exposes one.
        TextView pickFromGalleryLabel = this.galleryButton.getLabel();
        if (pickFromGalleryLabel != null) {
            pickFromGalleryLabel.setLetterSpacing(.01f);
            pickFromGalleryLabel.setLineSpacing(spToPx(4), 1);
        }
        this.bottomBar.addView(this.galleryButton);

        this.overlay = new ScanOverlayView(context);
        this.cameraContainer.addView(this.overlay);

        // Runs after every child exists, because it sets layout params on all of them. It also
        // overrides the params ProcessingOverlay gives itself.
        layoutViews();

        // Runs once per camera preview frame. Each call blocks until the chosen engine finishes
        // with that frame, so frames are analysed one at a time.
        this.frameProcessor = new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {
                // Only byte-array frames are handled. The data is treated as NV21, and any other
                // data class is ignored.
                if (frame.getDataClass() == byte[].class) {
                    byte[] d = (byte[]) frame.getData();
                    CountDownLatch cdl = new CountDownLatch(1);
                    try {
                        // NV21 is converted to a JPEG at quality 90 over the full frame. That JPEG
                        // is then decoded back to a Bitmap in decodeHmsScan or
                        // decodeVisionBarcode.
                        YuvImage yuv = new YuvImage(d, ImageFormat.NV21, frame.getSize().getWidth(), frame.getSize().getHeight(), null);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        yuv.compressToJpeg(new Rect(0, 0, frame.getSize().getWidth(), frame.getSize().getHeight()), 90, out);

                        // Engine choice is read on every frame, so it follows the flag's current
                        // value.
                        if (ApiUrls.featureEnabled) {
                            com.huawei.hmf.tasks.Task<List<HmsScan>> task = decodeHmsScan(out.toByteArray());
                            if (task != null) {
                                // Tasks.await blocks this thread until the task finishes. The
                                // returned list is not used here: results are handled by the
                                // listeners attached in analyzeHmsBitmap. A failed task makes
                                // await throw, and the catch below logs it.
                                List<HmsScan> hmsScans = com.huawei.hmf.tasks.Tasks.await(task);
                            }
                        }
                        else {
                            Task<List<FirebaseVisionBarcode>> task = decodeVisionBarcode(out.toByteArray());
                            if (task != null) {
                                // Same blocking wait for the Vision task; results reach
                                // onVisionSuccess through its listener. A null task means the
                                // detector is missing and the frame is skipped.
                                List<FirebaseVisionBarcode> barcode = Tasks.await(task);
                            }
                        }
                        // Both the normal path and the catch count the latch down, so it is
                        // already at zero when the await below runs.
                        cdl.countDown();
                    } catch (Exception e) {
                        DebugLog.logError(e);
                        cdl.countDown();
                    }

                    try {
                        cdl.await();
                    } catch (InterruptedException e) {
                        DebugLog.logError(e);
                    }
                }
            }
        };

        // Only the Vision path keeps a detector instance. HMS builds a new analyzer for each image
        // in analyzeHmsBitmap.
        createBarcodeDetector();
        this.startCamera();
        this.setColors();
    }

    /**
     * The detector is limited to QR and Aztec formats, which keeps other barcode types out of
     * onVisionResults.
     */
    private void createBarcodeDetector() {
        if (!ApiUrls.featureEnabled) {
                FirebaseVisionBarcodeDetectorOptions options =
                        new FirebaseVisionBarcodeDetectorOptions.Builder()
                                .setBarcodeFormats(
                                        FirebaseVisionBarcode.FORMAT_QR_CODE,
                                        FirebaseVisionBarcode.FORMAT_AZTEC)
                                .build();

                this.barcodeDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
            }
    }

    /**
     * Called on init and on every theme change. Each view is null-checked in case a theme change
     * arrives before initContext has built it.
     */
    private void setColors() {
        int white = this.getColor("app_bg");
        if (this.galleryButton != null) {
            this.galleryButton.onThemeChanged(ThemeHelper.theme);
            this.galleryButton.setLabelFont(1, 16, this.getColor("gochat_blue"));
            this.galleryButton.applyColors(white, 0, this.getColor("secondary_button"));
        }
        if (this.alignHint != null) {
            this.applyFont(this.alignHint, 0, 12, this.getColor("about_color"));
        }
        if (this.bottomBar != null) {
            this.bottomBar.setBackgroundColor(white);
        }
    }

    @Override
    public void onThemeChanged(String theme) {
        super.onThemeChanged(theme);
        this.setColors();
    }

    /**
     * Stacks the camera area between a 56dp top offset and a 124dp bottom bar, then centres the
     * square scan frame and overlay cut-out in it.
     */
    private void layoutViews() {
        int pad = this.dpToPx(40);
        // The scan square's side is a fixed fraction of the screen width. For example, a 400px
        // width gives (int)(400 * 0.5528) = 221px.
        int sz = (int) (this.getScreenWidth(true) * 0.5528);
        int bottomHeight = this.dpToPx(124);
        int topHeight = this.dpToPx(56);
        // Camera height is what remains after the top offset, the status bar and the bottom bar.
        // At density 1 with an 800px screen and a 24px status bar: 800 - 56 - 24 - 124 = 596px.
        int cameraHeight = this.getScreenHeight() - topHeight - this.getStatusBarHeight() - bottomHeight;
        FrameLayout.LayoutParams fl;
        {
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cameraHeight);
            fl.topMargin = topHeight;
            this.cameraContainer.setLayoutParams(fl);
            this.cameraContainer.measure(0,0);
        }

        {
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cameraHeight);
            fl.topMargin = topHeight;
            // Same height and top margin as cameraContainer, so the processing overlay exactly
            // covers the camera area.
            this.processingView.setLayoutParams(fl);
        }

        {
            fl = new FrameLayout.LayoutParams(sz, sz);
            fl.gravity = Gravity.CENTER;
            this.scanFrame.setLayoutParams(fl);
        }
        {
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, cameraHeight);
            this.cameraView.setLayoutParams(fl);
        }
        {
            fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.overlay.setLayoutParams(fl);
        }
        // The rect is in cameraContainer coordinates, because the overlay fills that container.
        // Continuing the example: left = (400 - 221) / 2 = 89 and top = (596 - 221) / 2 = 187.
        int scanLeft = (this.getScreenWidth() - sz) / 2;
        int scanTop = (cameraHeight - sz) / 2;
        // scanTop is zero or negative when the square is at least as tall as the camera area. The
        // fallback centres it in the screen height minus both bars, leaving the status bar out.
        if (scanTop <= 0) {
            // for very short screens we align in the remaining space
            scanTop = (this.getScreenHeight(isPortrait()) - bottomHeight - topHeight - sz)/2;
        }
        // The overlay receives the same square that scanFrame occupies through Gravity.CENTER in
        // the same container.
        Rect r = new Rect(scanLeft, scanTop, scanLeft + sz, scanTop + sz);
        this.overlay.setRect(r);
        int alignHintMoveDown = this.dpToPx(40);
        int btnWidth = this.dpToPx(150);
        int btnHeight = this.dpToPx(36);
        int alignLeftMargin = this.dpToPx(41);
        int gap = this.dpToPx(24);
        fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl.topMargin = gap;
        fl.leftMargin = alignLeftMargin;
        fl.rightMargin = alignLeftMargin;
        this.alignHint.setLayoutParams(fl);
        this.alignHint.setGravity(Gravity.CENTER_HORIZONTAL);
        fl = new FrameLayout.LayoutParams(btnWidth, this.dpToPx(64));
        fl.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        this.galleryButton.setLayoutParams(fl);
        fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomHeight);
        fl.gravity = Gravity.BOTTOM;
        this.bottomBar.setLayoutParams(fl);
    }

    /**
     * Sets zoom 0 and picture mode and attaches listeners. It registers the frame processor before
     * opening, so frames flow as soon as the camera is open.
     */
    private void startCamera() {
        this.cameraView.setZoom(0);
        this.cameraView.setMode(Mode.PICTURE);
        this.cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull CameraException e) {
                super.onCameraError(e);
                // On a camera error the camera is closed if it is open and then reopened, retrying
                // once per error callback.
                if (cameraView != null) {
                    if (cameraView.isOpened()) {
                        cameraView.close();
                    }
                    cameraView.open();
                }

            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
            }

            @Override
            public void onCameraOpened(@NonNull CameraOptions result) {

                super.onCameraOpened(result);
            }

            @Override
            public void onPictureTaken(@NonNull com.otaliastudios.cameraview.PictureResult frame) {

                super.onPictureTaken(frame);
            }
        });

        int w = dpToPx(250);
        int h = dpToPx(250);
        // Added here at startup. Later code removes it while a picked image or a found code is
        // handled, and adds it back on failure or reappearance.
        this.cameraView.addFrameProcessor(this.frameProcessor);
        if (!this.cameraView.isOpened()) {
            this.cameraView.open();
        }
    }

    /**
     * Live scanning stops before the gallery opens. It restarts from the selection callback on an
     * empty pick or a failure, or from viewWillAppear when no image is being handled.
     */
    protected void pickFromGallery() {
        this.cameraView.removeFrameProcessor(frameProcessor);

        PhotosGalleryView photosGalleryView = new PhotosGalleryView(this.getContext());

        photosGalleryView.setSingleSelect(true);
        photosGalleryView.selectOnTap = true;

        photosGalleryView.callback = new GalleryView.SelectionCallback() {
            @Override
            public void onImagesSelected(JSONArray images) {
                // A null or empty selection counts as a cancel: live scanning resumes and the
                // overlay is hidden.
                if (images == null || images.length() == 0) {
                    cameraView.addFrameProcessor(frameProcessor);
                    processingView.hide();
                    return;
                }
                // Single-select mode is set above, so only the first entry is used.
                final JSONObject imageObject = images.optJSONObject(0);
                handleGalleryResult(imageObject);
            }

            @Override
            public void onImageSelected(JSONObject image) {
                handleGalleryResult(image);
            }
        };

        this.setNavigationViewItemState(photosGalleryView, true);
    }

    /**
     * Accepts the picked image under key "image", either as a Uri object or as a non-empty string
     * parsed into one. If neither form is present, nothing changes and the frame processor stays
     * detached.
     */
    private void handleGalleryResult(JSONObject imageObject) {
        if (imageObject != null) {
            Uri galleryURI = null;
            if (imageObject.opt("image") instanceof Uri) {
                galleryURI = (Uri) imageObject.opt("image");
            }
            else if (!imageObject.optString("image").isEmpty()) {
                galleryURI = Uri.parse(imageObject.optString("image"));
            }

            if (galleryURI != null) {
                // Set before the overlay and scan start, so a viewWillAppear that fires as the
                // gallery closes will not reattach the frame processor.
                this.handlingImage = true;
                this.cameraView.removeFrameProcessor(frameProcessor);
                this.processingView.setQRCodeImage(galleryURI.getPath());
                this.processingView.show();
                Bitmap bitmap = null;
                InputStream imageStream;
                try {
                    // The bitmap is read through the ContentResolver from the Uri itself. The path
                    // is only checked for null and used for the preview image.
                    if (galleryURI.getPath() != null) {
                        imageStream = this.getContext().getContentResolver().openInputStream(galleryURI);
                        bitmap = BitmapFactory.decodeStream(imageStream);
                        final FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
                        final Bitmap scanBitmap = bitmap;
                        EventTracker.getInstance().trackEvent("OPEN_SETTING_QR_CODE_SCAN_SELECT_IMAGE_FROM_MEDIA");
                        // The scan starts 500 ms later on this view's handler, with the overlay
                        // already showing. Bitmap and image are captured in final locals for the
                        // lambda.
                        this.postDelayed(() -> scanPickedImage(scanBitmap, image), 500);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e);
                    this.cameraView.addFrameProcessor(frameProcessor);
                    this.processingView.hide();
                    App.instance.showAlertPopup(localize("invalid_qrcode"));
                }
            }
        }
        else {
            // A null image object is handled like a cancelled pick.
            this.cameraView.addFrameProcessor(frameProcessor);
            this.processingView.hide();
        }
    }

    public QrScanScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * Handles HMS results for both camera frames (fromBitmap false) and picked images (fromBitmap
     * true). Only a picked image with no accepted code triggers the invalid-code alert; a camera
     * frame without a match leaves scanning running.
     */
    protected void onHmsResults(boolean fromBitmap, List<HmsScan> results) {
        boolean codeFound = false;
        // Entries with a null value are skipped. The break at the end of the body means only the
        // first entry with a non-null value is decrypted.
        for (HmsScan hmsScan : results) {
            String barcodeValue = hmsScan.getOriginalValue();
            int ticketType = hmsScan.getScanType();
            Logger2.debug("HMSScanBarcode", barcodeValue);
            if (barcodeValue == null)
                continue;
            // The current auth token is fetched for each entry and used as the decryption key. A
            // code made with a different key will not produce a valid result.
            String validKey = ApiUrls.getAuthToken();
            final String result = SecurityUtils.decryptWithDefaultIv(barcodeValue, validKey);

            // The decrypted text must contain '@' and is split on it. For example,
            // "octochat@u1@Ann@555" gives items ["octochat", "u1", "Ann", "555"].
            if (result != null && result.contains("@")) {
                final String[] items = result.split("@");
                if (items.length > 0) {
                    // Compares the first field ignoring case, so "OctoChat@..." also matches.
                    if ("octochat".equalsIgnoreCase(items[0])) { //APP_NAME
                        codeFound = true;
                        this.detecting = false;
                        this.cameraView.removeFrameProcessor(frameProcessor);
                        this.postToMainThread(() -> openContactCard(items));
                    }
                }
            }
            // Reached whether or not the code matched, so later entries in the list are never
            // examined.
            break;
        }

        // The alert is posted to the main thread because it touches views and shows a popup.
        if (!codeFound && fromBitmap) {
            postToMainThread(() -> reportNoHmsCode());
        }
    }

    /**
     * Clears handlingImage before reattaching the processor, so a later viewWillAppear also keeps
     * scanning on.
     */
    private void reportNoHmsCode() {
        this.handlingImage = false;
        this.processingView.hide();
        App.instance.showAlertPopup(localize("invalid_qrcode"));
        this.cameraView.addFrameProcessor(frameProcessor);
    }

    /**
     * Fields past the first are optional and default to "". Java's split drops trailing empty
     * strings, so "octochat@u1@@" yields only two items, which become uid "u1" and empty nickname
     * and mobile.
     */
    private void openContactCard(String[] items) {
        final String host_name = items[0]; //APP_NAME
        final String uid = items.length > 1 ? items[1] : "";
        final String nick_name = items.length > 2 ? items[2] : "";
        final String mobile = items.length > 3 ? items[3] : "";
        // updateMSIDN runs only when the mobile is non-empty, differs from uid ignoring case, and
        // uid is non-empty. "octochat@u1@Ann@555" calls updateMSIDN("555", "u1");
        // "octochat@555@Ann@555" does not.
        if (mobile != null && !mobile.isEmpty()) {
            if (!mobile.equalsIgnoreCase(uid)) {
                if (!uid.isEmpty())
                    Core.INSTANCE.updateMSIDN(mobile, uid);
            }
        }

        // Builds the contact JSON that ContactView.setData reads, with keys mobileNumber, nickName
        // and uID.
        JSONObject contact = new JSONObject();
        JsonUtils.putString(contact, "mobileNumber", mobile);
        JsonUtils.putString(contact, "nickName", nick_name);
        JsonUtils.putString(contact, "uID", uid);

        // The contact screen is shown through setNavigationViewItemState. The frame processor
        // stays detached, since onHmsResults removed it.
        ContactView contactView = new ContactView(this.getContext());
        contactView.setData(contact);
        this.setNavigationViewItemState(contactView, true);
        this.processingView.hide();
    }

    /**
     * Vision counterpart of onHmsResults, with the same matching rules. It reads getDisplayValue
     * where the HMS path reads getOriginalValue.
     */
    protected void onVisionResults(FirebaseVisionImage image, boolean isSquared, boolean fromBitmap, List<FirebaseVisionBarcode> resultsList) {
        boolean codeFound = false;
        for (FirebaseVisionBarcode item : resultsList) {
            String barcodeValue = item.getDisplayValue();
            Logger2.debug("FirebaseVisionBarcode", barcodeValue);
            if (barcodeValue == null)
                continue;
            String validKey = ApiUrls.getAuthToken();
            final String result = SecurityUtils.decryptWithDefaultIv(barcodeValue, validKey);

            if (result != null && result.contains("@")) {
                final String[] items = result.split("@");
                if (items.length > 0) {
                    if ("octochat".equalsIgnoreCase(items[0])) { //APP_NAME
                        codeFound = true;
                        this.detecting = false;
                        this.cameraView.removeFrameProcessor(frameProcessor);
                        this.postToMainThread(() -> openVisionContactCard(items));
                    }
                }
            }
            break;
        }

        if (!codeFound && fromBitmap) {
            postToMainThread(() -> reportNoVisionCode());
        }
    }

    /**
     * Repeats openContactCard's parsing and navigation for matches found by Vision.
     */
    private void openVisionContactCard(String[] items) {
        final String host_name = items[0]; //APP_NAME
        final String uid = items.length > 1 ? items[1] : "";
        final String nick_name = items.length > 2 ? items[2] : "";
        final String mobile = items.length > 3 ? items[3] : "";
        if (mobile != null && !mobile.isEmpty()) {
            if (!mobile.equalsIgnoreCase(uid)) {
                if (!uid.isEmpty())
                    Core.INSTANCE.updateMSIDN(mobile, uid);
            }
        }

        JSONObject contact = new JSONObject();
        JsonUtils.putString(contact, "mobileNumber", mobile);
        JsonUtils.putString(contact, "nickName", nick_name);
        JsonUtils.putString(contact, "uID", uid);

        ContactView contactView = new ContactView(this.getContext());
        contactView.setData(contact);
        this.setNavigationViewItemState(contactView, true);
        this.processingView.hide();
    }

    /**
     * Same recovery as reportNoHmsCode: clear the flag, hide the overlay, alert, and reattach the
     * frame processor.
     */
    private void reportNoVisionCode() {
        this.handlingImage = false;
        this.processingView.hide();
        App.instance.showAlertPopup(localize("invalid_qrcode"));
        this.cameraView.addFrameProcessor(frameProcessor);
    }

    /**
     * Resets both flags at once, then hands UI work to the main thread. For camera frames this
     * only hides the overlay, so scanning goes on.
     */
    private void onVisionScanFailure(boolean fromBitmap, Exception exception) {
        DebugLog.logError(exception);
        Logger2.debug("FirebaseVisionBarcode", "OnFailure");
        this.detecting = false;
        this.handlingImage = false;
        postToMainThread(() -> showInvalidCode(fromBitmap));
    }

    /**
     * The alert and the processor reattach happen only for picked images. After a camera-frame
     * failure the processor is still attached and needs no reattach.
     */
    private void showInvalidCode(boolean fromBitmap) {
        this.processingView.hide();
        if (fromBitmap) {
            App.instance.showAlertPopup(localize("invalid_qrcode"));
            this.cameraView.addFrameProcessor(frameProcessor);
        }
    }

    /**
     * HMS counterpart of onVisionScanFailure.
     */
    private void onHmsScanFailure(boolean fromBitmap, Exception exception) {
        DebugLog.logError(exception);
        Logger2.debug("HMSScanBarcode", "OnFailure");
        this.detecting = false;
        this.handlingImage = false;
        postToMainThread(() -> onHmsNoResult(fromBitmap));
    }

    private void onHmsNoResult(boolean fromBitmap) {
        this.processingView.hide();
        if (fromBitmap) {
            App.instance.showAlertPopup(localize("invalid_qrcode"));
            this.cameraView.addFrameProcessor(frameProcessor);
        }
    }

    /**
     * Runs after success or failure and clears both flags. handlingImage is cleared here even when
     * a code was found.
     */
    private void onVisionComplete(Task<List<FirebaseVisionBarcode>> task) {
        Logger2.debug("FirebaseVisionBarcode", "OnComplete");
        this.detecting = false;
        this.handlingImage = false;
    }

    /**
     * Runs on the main thread after the 500 ms delay. fromBitmap is true so that a miss or failure
     * alerts the user and restores live scanning.
     */
    private void scanPickedImage(Bitmap bitmap, FirebaseVisionImage image) {
        if (ApiUrls.featureEnabled) {
            this.hmsTask = this.analyzeHmsBitmap(bitmap, false, true);
        }
        else {
            this.visionTask = this.detectVisionBarcodes(image, false, true);
        }
    }

    @WorkerThread
    private com.huawei.hmf.tasks.Task<List<HmsScan>> decodeHmsScan(byte[] data) {
        // A null buffer aborts the scan and returns null, which the frame processor treats as
        // nothing to await.
        if (data == null) {
            this.detecting = false;
            return null;
        }
        // decodeByteArray returns null for undecodable data. analyzeHmsBitmap then returns null,
        // and the frame is skipped.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        return this.analyzeHmsBitmap(bitmap, true, false);
    }

    /**
     * Starts an asynchronous HMS scan of the bitmap and attaches result, failure, completion and
     * cancel listeners. It returns the task so the frame processor can block on it.
     */
    @WorkerThread
    protected com.huawei.hmf.tasks.Task<List<HmsScan>> analyzeHmsBitmap(Bitmap bitmap, boolean isSquared, boolean fromBitmap) {
        if (bitmap == null) {
            this.detecting = false;
            return null;
        }

        // A new options object and analyzer are built for every image, so no analyzer state is
        // kept between frames.
        HmsScanAnalyzerOptions options =
                new HmsScanAnalyzerOptions.Creator()
                        .setHmsScanTypes(0)
                        .create();
        MLFrame frame = MLFrame.fromBitmap(bitmap);
        HmsScanAnalyzer analyzer = new HmsScanAnalyzer(options);
        com.huawei.hmf.tasks.Task<List<HmsScan>> task = analyzer.analyzInAsyn(frame);
        // Listeners are attached before returning, so results always reach onHmsResults whether or
        // not the caller awaits the task.
        return task
                .addOnSuccessListener(new OnSuccessListener<List<HmsScan>>() {
                    @Override
                    public void onSuccess(List<HmsScan> resultsList) {
                        onHmsResults(fromBitmap, resultsList);
                    }
                })
                .addOnFailureListener(exception -> {
                    onHmsScanFailure(fromBitmap, exception);
                })
                .addOnCompleteListener(new OnCompleteListener<List<HmsScan>>() {
                    @Override
                    public void onComplete(com.huawei.hmf.tasks.Task<List<HmsScan>> results) {
                        Logger2.debug("HMSScanBarcode", "OnComplete");
                        detecting = false;
                        handlingImage = false;
                    }
                })
                .addOnCanceledListener(new com.huawei.hmf.tasks.OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        handlingImage = false;
                        Logger2.debug("HMSScanBarcode", "onCanceled");
                    }
                });
    }

    /**
     * Same conversion as decodeHmsScan, but wraps the bitmap in a FirebaseVisionImage for the
     * detector.
     */
    @WorkerThread
    private Task<List<FirebaseVisionBarcode>> decodeVisionBarcode(byte[] data) {
        if (data == null) {
            this.detecting = false;
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);
        return this.detectVisionBarcodes(image, true, false);
    }

    /**
     * Sets detecting and runs the shared detector on the image. It returns null if the detector
     * was released or if attaching the listeners threw.
     */
    @WorkerThread
    protected Task<List<FirebaseVisionBarcode>> detectVisionBarcodes(FirebaseVisionImage image, boolean isSquared, boolean fromBitmap) {
        this.detecting = true;
        Task<List<FirebaseVisionBarcode>> result = null;
        try {
            // Reads the field once into a local, so a release in viewWillDisappear after the check
            // cannot change the detector used below.
            FirebaseVisionBarcodeDetector detector = this.barcodeDetector;
            if (detector == null) {
                return null;
            }
            result = detector.detectInImage(image)
                    .addOnSuccessListener(resultList -> {
                        onVisionSuccess(image, isSquared, fromBitmap, resultList);
                    })
                    .addOnFailureListener(exception -> {
                        onVisionScanFailure(fromBitmap, exception);
                    })
                    .addOnCompleteListener(task -> {
                        onVisionComplete(task);
                    })
                    .addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            handlingImage = false;
                            Logger2.debug("FirebaseVisionBarcode", "onCanceled");
                        }
                    });
        } catch (Exception e) {
            DebugLog.logError(e);
            Logger2.debug("FirebaseVisionBarcode", "Exception");
            detecting = false;
        }
        return result;
    }

    /**
     * Runs on every return to this screen. It rebuilds the detector and reopens the camera that
     * viewWillDisappear released.
     */
    @Override
    public void viewWillAppear(Boolean anim) {
        super.viewWillAppear(anim);
        this.mNavigationView.hideAllBars();
        this.mNavigationView.showBackButton();
        this.mNavigationView.setTitleWithFlag(localize("qr_code"), true);
        if (this.barcodeDetector == null) {
            createBarcodeDetector();
        }
        if (!this.cameraView.isOpened()) {
            this.cameraView.open();
        }
        // While a picked image is still being handled, live scanning stays off. Its result
        // handlers reattach the processor when needed.
        if (!this.handlingImage) {
            this.cameraView.addFrameProcessor(frameProcessor);
        }
    }

    /**
     * Forwards Vision successes to onVisionResults, keeping the listener lambda short.
     */
    private void onVisionSuccess(FirebaseVisionImage image, boolean isSquared, boolean fromBitmap, List<FirebaseVisionBarcode> resultList) {
        onVisionResults(image, isSquared, fromBitmap, resultList);
    }

    /**
     * A full-area cover shown during gallery scanning: a preview of the picked image above a
     * spinner and a "processing" label, all on the app background colour.
     */
    public class ProcessingOverlay extends BaseView {
        private LinearLayout column;
        private ImageView qrImage;
        private LinearLayout row;
        private SpinnerProgressBar spinner;
        private TextView processingLabel;

        public ProcessingOverlay(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void initContext(Context context) {
            super.initContext(context);

            this.column = new LinearLayout(context);
            this.column.setOrientation(LinearLayout.VERTICAL);
            this.addView(this.column);

            this.qrImage = new ImageView(context);
            this.column.addView(this.qrImage);

            this.row = new LinearLayout(context);
            this.row.setOrientation(LinearLayout.HORIZONTAL);
            this.column.addView(this.row);

            this.spinner = new SpinnerProgressBar(context);
            this.row.addView(this.spinner);

            this.processingLabel = new TextView(context);
            this.processingLabel.setText(localize("processing"));
            this.applyFont(this.processingLabel, 0, 14, this.getColor("about_color"));
            this.row.addView(this.processingLabel);

            this.setBackgroundColor(this.getColor("app_bg"));

            // The overlay is laid out as soon as its children exist. The parent's layoutViews
            // later replaces its own params with the camera area's bounds.
            this.layoutOverlay();
        }

        /**
         * Centres a vertical column holding a 185dp preview with a 15dp top margin. A row sits
         * 30dp below it, with a 20dp spinner and a label 10dp after the spinner.
         */
        private void layoutOverlay() {
            int spinnerSize = this.dpToPx(20);
            int qrImageSize = this.dpToPx(185);
            int qrImageTopOffset = this.dpToPx(15);
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.column.setGravity(Gravity.CENTER);
            this.column.setLayoutParams(fl);

            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(qrImageSize, qrImageSize);
            pl.gravity = Gravity.CENTER_HORIZONTAL;
            pl.topMargin = qrImageTopOffset;
            this.qrImage.setLayoutParams(pl);

            pl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pl.topMargin = this.dpToPx(30);
            this.row.setLayoutParams(pl);

            pl = new LinearLayout.LayoutParams(spinnerSize, spinnerSize);
            this.spinner.setLayoutParams(pl);

            pl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pl.setMarginStart(this.dpToPx(10));
            this.processingLabel.setLayoutParams(pl);

            // These MATCH_PARENT params hold only until QrScanScreen.layoutViews sets the
            // camera-height params.
            this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        /**
         * Load errors are logged rather than thrown, so a missing preview never stops the scan of
         * the picked image.
         */
        public void setQRCodeImage(String path) {
            try {
                ImageLoader.loadWithEmptySignature(path, this.qrImage);
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }

    }

}
