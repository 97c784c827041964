/*
 * Settings screen that shows the signed-in user's QR code and offers scanning and sharing.
 * initContext builds an image, a two-line description and two full-width buttons, then lays them
 * out, colors them and generates the code. layoutViews has to run before generateQrCode because it
 * sets qrSize, the pixel size of the bitmap. generateQrCode joins the jid, display name, number
 * and a compact timestamp, encrypts the result with the auth token and draws it as a two-colour QR
 * bitmap kept in qrBitmap. The nav bar's share item saves that bitmap as a PNG and sends it
 * through a chooser, while the scan button opens QrScanScreen.
 */
package app.contact2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import analytics.EventTracker;
import app.error.DebugLog;
import app.error.SecurityUtils;
import app.image.ImageLoader;
import app.listener.PermissionCallback;
import app.util.Logger2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnenex.core.Core;
import com.ixnenex.octochat.activites.MainActivity;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.components.ThemedButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.AppPreferences;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaFileHelper;

import app.json.DateUtils2;
import app.json.JsonUtils;
import app.config.ThemeHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

public class QrCodeView extends NavBarMenuView {

    /**
     * Pixel edge of the QR bitmap. It is first set to 230dp, then replaced by layoutViews with a
     * fraction of the screen width before the first code is generated.
     */
    public int qrSize;
    protected ImageView qrImageView , hiddenQrView;
    protected TextView descriptionView;
    protected FrameLayout buttonsLayout;
    protected ThemedButton scanButton, generateButton;
    /**
     * Last generated code, which shareQrCode writes to disk. It stays null until encoding succeeds
     * once.
     */
    protected Bitmap qrBitmap;

    private void openScanner(){
        // Pushes QrScanScreen through the nav menu and records an analytics event.
        setNavigationViewItemState(new QrScanScreen(getContext()), true);
        EventTracker.getInstance().trackEvent("OPEN_SETTING_QR_CODE_SCAN");
    }

    private void checkPermissionAndShare() {
         PermissionsManager permsMgr  = PermissionsManager.getInstance();

        // With storage access already granted the share runs at once. Otherwise it runs only if
        // the permission request succeeds, and a denial ends without any message.
        if( permsMgr.hasImageStorageAccess()){
            shareQrCode();
        }else{

            permsMgr.requestMediaAll(new PermissionCallback() {
                @Override
                public void onResult(boolean success) {

                    if( success){
                        shareQrCode();
                    }


                }
            });
        }
    }

    private void shareQrCode(){

        File file = null;
        // mkdir creates only the last folder level. If that fails the share stops here after
        // logging an error.
        final File folder = MediaFileHelper.getInternalFolder("QRCodes");


        try {

            if (!folder.exists()) {
                if (!folder.mkdir()) {
                    Logger2.error("MyQRCodeView", "couldn't created folder!");
                    return;
                }
            }
            // The file name is fixed, so each share overwrites the previous image.
            file = new File( folder, "my_code.png");

            FileOutputStream out = new FileOutputStream(file);
            // The quality argument has no effect for PNG, which is lossless.
            qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            // Clean up
            out.close();

        } catch (Exception exp) {
            Logger.debug("MyQRCodeView", "Saving received message failed with IO exception");
            DebugLog.logError(exp);
        }

        // share file

        Uri uri = null;

        if (file != null) {
            try{

                // FileProvider turns the private file into a content URI that other apps can read.
                // It throws when the authority or path is not configured, which leaves uri null.
                uri = FileProvider.getUriForFile(getContext(),
                        "net.gochat.app", file);

            }catch(Exception exp){
                DebugLog.logError(exp);
            }
        }

        // A failure in either step above, saving the file or building the URI, ends here before
        // any chooser opens.
        if (uri == null) {
            Logger2.error("MyQRCodeView", "failed to save bitmap to gallery!");
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Extra that marks the share as coming from the QR screen.
        shareIntent.putExtra("isFromQRCode", true);
        getContext().startActivity(
                Intent.createChooser(shareIntent, ThemeHelper.getString("send_your_qr_code_to_a_friend")));

        EventTracker.getInstance().trackEvent("OPEN_SETTING_QR_CODE_SHARE");

    }// end shareQrCode

    /**
     * Every color comes from a theme key, so calling this again after a theme change restyles the
     * description, the generate button and the screen background. The scan button restyles itself
     * in onThemeChanged.
     */
    private void setColors(){

        int bgColor = getColor("background_color");
        int secondayColor = getColor("secondary_button");

        if( generateButton != null ) {
            generateButton.setFont( 1, 16, bgColor);
            generateButton.applyStyle( 0,0, secondayColor, dpToPx(8));
            generateButton.setTextColors(secondayColor,
                    getColor("pressed_btn_text"));
        }

        if( descriptionView != null)
        applyFont(descriptionView, Typeface.NORMAL, 12, getColor("about_color"));

        setBackgroundColor(bgColor);


    }


    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Provisional value; layoutViews overwrites it before the first code is drawn.
        qrSize = dpToPx(230);

        qrImageView = new ImageView(context);
        addView(qrImageView);

        // not attached to the layout
        hiddenQrView = new ImageView(context);
        hiddenQrView.setVisibility(INVISIBLE);

        //  1. description
        descriptionView = new TextView(context);
        descriptionView.setSingleLine(false);
        // The description always takes exactly two lines, whatever the length of the text.
        descriptionView.setLines(2);
        descriptionView.setMaxLines(2);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setText(localize("share_qr_with_friends"));
        descriptionView.setGravity(Gravity.CENTER);
        addView(descriptionView) ;
        descriptionView.setLetterSpacing(0.04f);


        // 2. buttons
        buttonsLayout = new FrameLayout(context);
        addView(buttonsLayout);

            // 2.1 scan button
            scanButton = new ThemedButton(context);
            scanButton.setText(localize("scan_qr_code"));

            scanButton.setOnTapListener(new LabeledButton.ButtonTapListener() {

                @Override
                public void onTap(BaseView view) {

                    // Scanning needs both camera and recording permission, and getContext() must
                    // be a MainActivity because it is cast. When either permission is missing only
                    // requestCameraPermission is called, and the scanner opens only if that
                    // reports granted.
                    if (PermissionsManager.getInstance().hasCameraPermission((MainActivity) getContext()) &&
                            PermissionsManager.getInstance().isRecordingGranted((MainActivity) getContext())) {
                        openScanner();
                    } else {
                        PermissionsManager.getInstance().requestCameraPermission(granted -> {
                            onPermissionGranted(granted);
                        });
                    }
                }

                private void onPermissionGranted(boolean granted) {
                    if (granted) {
                        openScanner();
                    }
                }
            });

            scanButton.setFont(1, 16, getColor("primary_btn_text"));
            TextView label = scanButton.getLabel();

            if( label != null ){
                label.setLetterSpacing(0.01f);
                label.setLineSpacing(spToPx(4), 1.0f);
            }
            buttonsLayout.addView(scanButton);



            // 2.2 generate button
            generateButton = new ThemedButton(context);
            generateButton.setText(localize("generate_new_code"));

            generateButton.setOnTapListener(new LabeledButton.ButtonTapListener() {

                @Override
                public void onTap(BaseView view) {

                    generateQrCode();

                }
            });

            generateButton.getLabel().setGravity(Gravity.CENTER);
            label = generateButton.getLabel();

            if( label != null ){
                label.setLetterSpacing(0.01f);
                label.setLineSpacing(spToPx(4), 1.0f);
            }

            buttonsLayout.addView(generateButton);


            // Order matters: layoutViews sets qrSize from the screen width and setColors applies
            // the theme, and only then is the code generated at that size.
            layoutViews();
            setColors();
            generateQrCode();

    }

    protected void generateQrCode(){

        AppPreferences mPrefs = AppPreferences.instance;
        String userInfoJson = mPrefs.getJsonString("user_info");
        String username = mPrefs.getUsername();

        // Nothing is drawn unless the user_info preference parses to a JSON object, although the
        // payload fields come from the stored username and Core rather than from that object.
        JSONObject jo = JsonUtils.parseJsonObject(userInfoJson);
        if( jo != null ) {
            String jid = username;
            String nickName = Core.INSTANCE.getDisplayName() ;
            String phone =  Core.INSTANCE.getCurrentMSIDN();

            Date date = new Date();
            String dateText = DateUtils2.formatCompact(date);
            // The payload is a fixed prefix followed by the fields joined with '@', in the form
            // prefix@jid@name@phone@timestamp, and the timestamp makes each generation differ.
            String message = "octochat@" +
                    jid + "@" +
                    nickName + "@" +
                    phone + "@" +
                    dateText;

            String authToken = ApiUrls.getAuthToken();
            // The payload is encrypted with the current auth token as the key, so the bitmap
            // depends on the token as well as on the payload.
            String encrypted = SecurityUtils.encryptWithDefaultIv(message, authToken);

            // Dark modules use shortcut_bg_selected and light ones background_color, so the code
            // follows the theme, and onThemeChanged regenerates it.
            this.qrBitmap = encodeQr(encrypted, qrSize, getColor("shortcut_bg_selected"), getColor("background_color"));
            if (qrBitmap != null) {
                ImageLoader.loadBitmap(qrBitmap, qrImageView);
            }

            EventTracker.getInstance().trackEvent("OPEN_SETTING_QR_CODE_GENERATE");

        }
    }

    /**
     * Renders text as a size-by-size QR bitmap, and returns null after logging when zxing cannot
     * encode the text.
     */
    private static Bitmap encodeQr(String text, int size, int onColor, int offColor) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // No quiet zone, so the code fills the whole bitmap and any spacing comes from the
            // surrounding layout.
            hints.put(EncodeHintType.MARGIN, 0);
            // QRCodeWriter scales the modules to the requested size, but the matrix can come back
            // larger when size is below the code's minimum, so width and height are read from the
            // matrix.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major fill: pixel (x, y) lands at index y * width + x, so x = 3, y = 2
                    // in a 600-wide matrix goes to index 1203.
                    pixels[y * width + x] = matrix.get(x, y) ? onColor : offColor;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            DebugLog.logError(e);
            return null;
        }
    }

    protected void layoutViews(){

        int margin1 = dpToPx(16);
        int margin2 = dpToPx(41);
        int margin3 = dpToPx(172);
        // For example, a screen width of 1080 px gives (int)(1080 × 0.5528) = 597 px.
        int qrSize = (int)((double) getScreenWidth(true) * 0.5528);
        int buttonHeight = dpToPx(50);
        this.qrSize = qrSize ;

        // qr imageview
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(qrSize, qrSize);
        imageParams.topMargin = margin3 ;
        imageParams.gravity = Gravity.CENTER_HORIZONTAL ;
        qrImageView.setLayoutParams(imageParams);

        // description
        FrameLayout.LayoutParams descParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.leftMargin = margin2 ;
        descParams.rightMargin = margin2 ;
        // Top margin = 172dp + qrSize + 16dp, all in pixels, which puts the description just under
        // the code.
        descParams.topMargin = margin3 + qrSize + margin1 ;
        descriptionView.setLayoutParams(descParams);
        descriptionView.setGravity(Gravity.CENTER);

        // buttons container
        FrameLayout.LayoutParams buttonsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsParams.leftMargin = margin2 ;
        buttonsParams.rightMargin = margin2 ;
        buttonsParams.gravity = Gravity.BOTTOM ;
        buttonsLayout.setLayoutParams(buttonsParams);

        // generate button
        FrameLayout.LayoutParams generateParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight );
        generateParams.gravity = Gravity.BOTTOM ;
        generateParams.bottomMargin = dpToPx(9);
        generateButton.setLayoutParams(generateParams);

        // scan button
        int bottomMargin = generateParams.bottomMargin + buttonHeight + dpToPx(9);
        FrameLayout.LayoutParams scanParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
        scanParams.gravity = Gravity.BOTTOM ;
        // The scan button sits 9 + 50 + 9 = 68dp above the container bottom, above the generate
        // button with a 9dp gap between them.
        scanParams.bottomMargin = bottomMargin ;
        scanButton.setLayoutParams(scanParams);

        // hidden qr image view
        FrameLayout.LayoutParams hiddenQrParams = new FrameLayout.LayoutParams(qrSize, qrSize);
        hiddenQrParams.gravity = Gravity.BOTTOM|Gravity.CENTER ;
        hiddenQrView.setLayoutParams(hiddenQrParams);

    }

    @Override
    public void onNavBarClick(int identifier, JSONObject data) {
        super.onNavBarClick(identifier, data);

        // Only identifier 10 starts the permission check and share; every identifier is also
        // passed to the superclass first.
        if( identifier ==  10) {
            checkPermissionAndShare();
        }
    }

    @Override
    public void onThemeChanged(String appearanceMode) {
        super.onThemeChanged(appearanceMode);

        // A theme change shows the back button again, restyles the screen and regenerates the code
        // in the new colors, with a fresh timestamp.
        if( mNavigationView != null ) {
            mNavigationView.showBackButton();
        }
        setColors();
        if( scanButton != null ) scanButton.onThemeChanged(appearanceMode);
        generateQrCode();

    }

    @Override
    public void viewWillAppear(Boolean replaced) {
        super.viewWillAppear(replaced);

        // Each appearance resets the nav bar to only the back and share buttons and sets the
        // localized title.
        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        mNavigationView.showShareButton();

        // header
        mNavigationView.setTitleWithFlag(localize("qr_code"), true);


    }

    @Override
    public void viewWillDisappear(Boolean replaced) {
        super.viewWillDisappear(replaced);
    }

    public QrCodeView(@NonNull Context context) {
        super(context);
    }
}
