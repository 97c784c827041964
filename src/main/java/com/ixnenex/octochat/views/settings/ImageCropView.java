/*
 * Lets the user crop an image and passes the result to a callback as a JSON object holding an
 * "image" Uri. setImageUri loads the source into the crop view and stores the listener. A done tap
 * or nav bar index 1 then runs cropAndSave, which crops on the calling thread, writes or converts
 * the bitmap on a background thread, and posts delivery back to the main thread. The cropFor value
 * decides whether the bitmap goes to a fixed folder and file name or through getImageUri. A loader
 * popup covers the background work and is hidden at each delivery, and buildButtons optionally
 * adds a bottom bar with cancel and done buttons.
 */
package com.ixnenex.octochat.views.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.call2.MediaTransfer;
import app.config.ThemeHelper;
import app.error.DebugLog;
import app.json.DateUtils2;
import app.json.JsonUtils;
import app.util.StringUtils2;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.views.NavBarMenuView;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.utils.MediaFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class ImageCropView extends NavBarMenuView {

    /**
     * Only PROFILE_IMAGE, GROUP_ICON, WALLPAPER and ACTION_LINK_OPTION get a fixed folder in
     * cropAndSave; the other values go through getImageUri with a generated name.
     */
    public enum CropFor {
        GROUP_ICON,
        PROFILE_IMAGE,
        WALLPAPER,
        POLL_OPTION,
        EVENT_OPTION,
        ACTION_LINK_OPTION,
        SHARED_IMAGE
    }

    /**
     * Null is allowed: it selects the getImageUri overload that takes no name, and it still lets
     * viewWillAppear show the done label.
     */
    public CropFor cropFor;
    protected CropImageView cropView;
    protected FrameLayout buttonBar;
    private LabeledButton doneButton;
    private LabeledButton cancelButton;
    protected Uri imageUri;

    /**
     * Set by setImageUri and read on the main thread at delivery; if it is null, the result is
     * dropped after the loader hides.
     */
    protected GalleryView.SelectionCallback resultListener;

    public ImageCropView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initContext(Context context)
    {
        super.initContext(context);

        // Sets the crop box defaults: a rectangle with guidelines, the image fitted to the centre,
        // auto zoom on and the progress bar enabled.
        cropView = new CropImageView(context);
        cropView.setGuidelines(CropImageView.Guidelines.ON);
        cropView.setCropShape(CropImageView.CropShape.RECTANGLE);
        cropView.setScaleType(CropImageView.ScaleType.FIT_CENTER);
        cropView.setAutoZoomEnabled(true);
        cropView.setShowProgressBar(true);
        addView(cropView);

        // This call comes before any buildButtons call, so only the crop view is placed here; the
        // bar branch of layoutViews is skipped while buttonBar is null.
        layoutViews();

        setBackgroundColor(Color.BLACK);
    }

    protected void cropAndSave()
    {
        // Cropping runs on the calling thread. If it returns null, nothing else happens: no loader
        // appears and the listener is not called.
        final Bitmap croppedBitmap = cropView.getCroppedImage();
        if (croppedBitmap != null)
        {
            Thread t = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The loader is posted to the main thread because this code runs on the worker
                    // thread.
                    postToMainThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LoaderPopupView.getInstance().showOnMainThread(null);
                        }
                    });

                    if (cropFor != null)
                    {
                        File folder = null;
                        String fileName = "profile.png";
                        switch (cropFor) {
                            case PROFILE_IMAGE: {
                                folder = MediaFileHelper.getProfileFolder();
                                // The file name carries a timestamp to the second, so saves in
                                // different seconds get different profile files, while each of the
                                // other cases reuses one fixed name in its folder.
                                String timeStamp = DateUtils2.formatDateLocalized(new Date(), "yyyyMMddHHmmss");
                                fileName = "profile_" + timeStamp + ".png";
                                break;
                            }

                            case GROUP_ICON: {
                                folder = MediaFileHelper.getTempGroupIconFolder();
                                fileName = "group_icon.png";
                                break;
                            }

                            case WALLPAPER: {
                                folder = MediaFileHelper.getWallpaperFolderDir();
                                fileName = "wallpaper.png";
                                break;
                            }

                            case ACTION_LINK_OPTION: {
                                folder = MediaFileHelper.getActionLinksFolder();
                                fileName = "action_link.png";
                                break;
                            }

                            default: {
                                break;
                            }
                        }

                        // folder stays null for POLL_OPTION, EVENT_OPTION and SHARED_IMAGE. Their
                        // bitmap goes to getImageUri under "IMG" plus the current milliseconds,
                        // and the path that comes back is delivered.
                        if (folder == null) {
                            String tempNam = "IMG" + System.currentTimeMillis();
                            getImageUri(getContext(),croppedBitmap, tempNam, true, (imagePath) -> {
                                postDeliverImagePath(imagePath);
                            });
                        } else {
                            File imgFile = new File(folder, fileName);

                            // Any cache entry for the target path is cleared before the file is
                            // rewritten.
                            MediaTransfer.getInstance().clearCaches(imgFile.getAbsolutePath());

                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(imgFile);
                                // PNG is lossless, so the quality argument of 100 has no effect on
                                // the output.
                                croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception e) {
                                DebugLog.logError(e);
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    DebugLog.logError(e);
                                }
                            }

                            // Delivery is posted even when writing failed above, because the
                            // exception is only logged; the listener receives the path either way.
                            postToMainThread(() -> {
                                deliverImageFile(imgFile);
                            });
                        }
                    } else {
                        // With no cropFor, the bitmap is handed to getImageUri and the returned
                        // string is delivered as a URL.
                        getImageUri(getContext(), croppedBitmap, (uri) -> {
                            postDeliverImageUrl(uri);
                        });
                    }
                }

                private void postDeliverImagePath(String imagePath) {
                    postToMainThread(() -> {
                        deliverImagePath(imagePath);
                    });
                }

                private void postDeliverImageUrl(String url) {
                    postToMainThread(() -> {
                        deliverImageUrl(url);
                    });
                }

                // A null or empty path hides the loader but does not call the listener.
                private void deliverImagePath(String imagePath) {
                    LoaderPopupView.getInstance().hide();
                    if (imagePath != null && !imagePath.isEmpty()) {
                        Uri uri = Uri.parse(imagePath);

                        JSONObject data = new JSONObject();
                        JsonUtils.putObject(data, "image", uri);

                        // The field is copied to a local before the null check, so the value that
                        // was checked is the one that gets called.
                        GalleryView.SelectionCallback listener = resultListener;
                        if (listener != null) {
                            listener.onImageSelected(data);
                        }
                    }
                }

                // Unlike the other two delivery paths, this one has no empty check, so the file
                // path always reaches the listener when one is set.
                private void deliverImageFile(File imgFile) {
                    Uri uri = Uri.parse(imgFile.getAbsolutePath());

                    JSONObject data = new JSONObject();
                    JsonUtils.putObject(data, "image", uri);

                    LoaderPopupView.getInstance().hide();

                    GalleryView.SelectionCallback listener = resultListener;
                    if (listener != null) {
                        listener.onImageSelected(data);
                    }
                }

                // Same rule as deliverImagePath: a null or empty URL hides the loader and skips
                // the callback.
                private void deliverImageUrl(String url) {
                    LoaderPopupView.getInstance().hide();
                    if (url != null && !url.isEmpty()) {
                        Uri uri = Uri.parse(url);

                        JSONObject data = new JSONObject();
                        JsonUtils.putObject(data, "image", uri);

                        GalleryView.SelectionCallback listener = resultListener;
                        if (listener != null) {
                            listener.onImageSelected(data);
                        }
                    }
                }
            });
            t.start();
        }
    }

    private void layoutViews()
    {
        // The bar is 44 dp tall along the bottom edge; cancel sits at its start and done at its
        // end, each 80 dp wide.
        if (buttonBar != null) {
            int h = dpToPx(44);
            int buttonW = StringUtils2.dpIntToPx(80);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, h);
            params.gravity = Gravity.BOTTOM;
            buttonBar.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(buttonW, h);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            cancelButton.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(buttonW, h);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            doneButton.setLayoutParams(params);
        }

        // The crop view fills the whole view, so the bar, which is added later, is drawn over its
        // bottom 44 dp.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.TOP;
        cropView.setLayoutParams(params);
    }

    /**
     * Must run after initContext, since it ends by calling layoutViews, which sets params on
     * cropView.
     */
    public void buildButtons()
    {
        buttonBar = new FrameLayout(getContext());
        buttonBar.setBackgroundColor(getColor("navigation_title"));
        addView(buttonBar);

        doneButton = new LabeledButton(getContext());
        doneButton.setText(ThemeHelper.getString("done").toUpperCase());
        doneButton.setTextGravity(Gravity.CENTER);
        applyFontWithSPSizeUnit(doneButton.getLabel(), Typeface.BOLD, 16, getColor("app_bg"));
        setLineHeight(doneButton.getLabel(), 20, true);
        buttonBar.addView(doneButton);
        doneButton.setOnTapListener((tapped) -> {
            onDoneTap(tapped);
        });

        cancelButton = new LabeledButton(getContext());
        cancelButton.setText(ThemeHelper.getString("cancel").toUpperCase());
        cancelButton.setTextGravity(Gravity.CENTER);
        applyFontWithSPSizeUnit(cancelButton.getLabel(), Typeface.BOLD, 16, getColor("app_bg"));
        setLineHeight(cancelButton.getLabel(), 20, true);
        buttonBar.addView(cancelButton);
        cancelButton.setOnTapListener((tapped) -> {
            onCancelTap(tapped);
        });

        layoutViews();
    }

    private void onDoneTap(BaseView view) {
        cropAndSave();
    }

    private void onCancelTap(BaseView view) {
        setNavigationFlag(true);
    }

    @Override
    public void onThemeChanged(String theme)
    {
        super.onThemeChanged(theme);

        if (buttonBar != null) {
            buttonBar.setBackgroundColor(getColor("navigation_title"));
        }

        if (cancelButton != null) {
            cancelButton.getLabel().setTextColor(getColor("app_bg"));
        }

        // The nav bar's transparent style is applied again after a theme change, but only while
        // the view is on screen.
        if (mNavigationView != null && appeared) {
            mNavigationView.applyTransparentStyle();
        }

        // The background is set back to black after the base theme handling, whatever the theme.
        setBackgroundColor(Color.BLACK);
    }

    /**
     * A ratio with a zero or negative side is ignored and the crop view keeps its current ratio,
     * e.g. (1, 1) forces a square box while (0, 1) changes nothing.
     */
    public void setAspectRatio(int w, int h)
    {
        if (w > 0 && h > 0)
            cropView.setAspectRatio(w, h);
    }

    public void setImageUri(Uri imageUri, GalleryView.SelectionCallback listener)
    {
        this.imageUri = imageUri;
        // The image loads asynchronously, so the listener is stored alongside it and read only
        // when a crop is delivered.
        cropView.setImageUriAsync(imageUri);
        resultListener = listener;
    }

    @Override
    public void onNavBarClick(int index, JSONObject data)
    {
        super.onNavBarClick(index, data);

        // Nav bar index 1 runs the same crop and save as the done button; other indices get only
        // the base handling.
        if (index == 1)
        {
            cropAndSave();
        }
    }

    @Override
    public void viewWillAppear(Boolean animated)
    {
        super.viewWillAppear(animated);

        mNavigationView.hideAllBars();
        mNavigationView.showBackButton();
        // For EVENT_OPTION the done label and its white colour are not set.
        if (cropFor != CropFor.EVENT_OPTION) {
            mNavigationView.showDoneLabel(localize("done"));
            mNavigationView.setDoneTextColor(Color.WHITE);
        }
        mNavigationView.applyShadowBackground();
        mNavigationView.applyWhiteButtons();
    }
}
