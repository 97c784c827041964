/*
 * Hosts an image editor where the user rotates and crops one picture and then either hands the
 * cropped result to an EditorCallback or discards it. setImage loads the picture into the
 * inherited cropView and sizes the first crop rectangle to the full decoded bitmap. Tap handlers
 * on the rotate, reset and undo buttons and on the crop overlay share the rotateCount and
 * cropChangeCount counters, which decide whether undo is enabled, whether reset is shown and
 * whether leaving asks for confirmation. Saving crops the bitmap, stores it through getImageUri
 * and delivers the stored path on the main thread. createControls must run before anything that
 * touches the three buttons.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.config.ThemeHelper;
import app.error.DebugLog;
import app.json.JsonUtils;
import app.util.CommonUtils;

import com.theartofdev.edmodo.cropper.CropImageView;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.octochat.core.components.IconButton;
import com.ixnenex.octochat.core.components.LabeledButton;
import com.ixnenex.octochat.core.popup.PopupFactory;
import com.ixnenex.octochat.core.popup.PopupOverlay;
import com.ixnenex.octochat.views.common.GalleryView;
import com.ixnenex.octochat.views.common.LoaderPopupView;
import com.ixnenex.octochat.views.settings.ImageCropView;
import com.ixnenex.utils.MediaFileHelper;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ImageEditView extends ImageCropView {

    private IconButton rotateButton;
    private LabeledButton resetButton;
    private IconButton undoButton;

    /**
     * Receives the saved image or the cancel, and is set by setImage.
     */
    EditorCallback callback;
    /**
     * Full-image rectangle recorded by setImage, for example 0,0,4000,3000 for a 4000x3000 bitmap.
     */
    Rect cropRect;

    int buttonHeight = dpToPx(44), buttonWidth = CommonUtils.scaleSize(80);

    /**
     * Step in degrees passed to cropView.rotateImage, which turns the image by that amount from
     * its current angle.
     */
    private int rotation = 0;
    private final int minRotation = -90,maxRotation = 90;

    /**
     * rotateCount counts rotate taps not yet undone, and cropChangeCount counts crop overlay
     * moves; either being above zero marks the edit as unsaved.
     */
    private int rotateCount = 0, cropChangeCount = 0;
    boolean cropChanged = false;


    public interface EditorCallback extends GalleryView.SelectionCallback {
        void onCancel();
    }

    public ImageEditView(@NonNull Context context) {
        super(context);
    }

    /**
     * Greys out and disables undo, or whitens and enables it, so its look always matches whether
     * it can be tapped.
     */
    private void setUndoEnabled(boolean enabled) {
        if ( enabled ) {
            undoButton.setFilterColor(Color.WHITE);
            undoButton.setEnabled(true);
        } else {
            undoButton.setFilterColor(Color.GRAY);
            undoButton.setEnabled(false);
        }
    }

    /**
     * A null or empty path is ignored, and in that case the loader popup stays up and the callback
     * is not called.
     */
    private void deliverImage(String finalImagePath) {
        if ( finalImagePath != null ) {
            if ( !finalImagePath.isEmpty() ) {

                // content URIs are resolved to a path through the media helper
                Uri finalUri = Uri.parse(finalImagePath.startsWith("content") ? MediaFileHelper.copyToAppStorage(Uri.parse(finalImagePath), "image", true) : finalImagePath);
                // The result reaches the callback as a JSON object whose "image" key holds the
                // Uri.
                JSONObject data = new JSONObject();
                JsonUtils.putObject(data, "image", finalUri);

                LoaderPopupView.getInstance().hide();
                if ( this.callback != null ) {
                    this.callback.onImageSelected(data);
                }
            }
        }
    }

    /**
     * The button bar is buttonHeight tall and pinned to the bottom, with rotate at its start,
     * reset centred and undo at its end. The crop view gets top and bottom margins equal to
     * buttonHeight, for example 44dp each, so the bar does not cover the image.
     */
    private void layoutControls() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
        layoutParams.gravity = Gravity.BOTTOM;
        this.buttonBar.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        layoutParams.gravity = Gravity.START;
        this.rotateButton.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        this.resetButton.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(buttonWidth, buttonHeight);
        layoutParams.gravity = Gravity.END;
        this.undoButton.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = layoutParams.bottomMargin = buttonHeight;
        this.cropView.setLayoutParams(layoutParams);
    }

    /**
     * Confirming removes the source image from the media store and cancels the editor. Dismissing
     * leaves the editor open with its edits intact.
     */
    private void confirmDiscard() {
        PopupOverlay.getInstance().showAttachment(
                PopupFactory.create(context).
                        setTexts(localize("discard_photo_q"), "", localize("no"), localize("discard")).
                        setSpacing(dpToPx(40)).
                        setListener(new PopupFactory.ButtonListener() {

                            @Override
                            public void onConfirm(PopupFactory.PopupButton button) {
                                deleteFromMediaStore(getContext(), String.valueOf(imageUri));
                                callback.onCancel();
                            }

                            @Override
                            public void onDismiss(PopupFactory.PopupButton button) {

                            }
                        }).build());
    }

    private void setResetVisible(boolean visible) {
        if ( visible ) {
            this.resetButton.setVisibility(VISIBLE);
        } else {
            this.resetButton.setVisibility(GONE);
        }
    }

    /**
     * Builds the bar and the buttons and wires their handlers. The bar must exist before
     * layoutControls sets its params, and reset and undo start hidden and disabled because there
     * are no edits yet.
     */
    public void createControls() {
        addView(buttonBar = new FrameLayout(getContext()));
        rotateButton = new IconButton(getContext());
        rotateButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_rotate"), Color.TRANSPARENT);
        buttonBar.addView(rotateButton);
        rotateButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView b) {
                // Each tap turns the image a further -90 degrees and adds one step that undo can
                // reverse.
                rotation = minRotation;
                applyRotation();
                setResetVisible(true);
                rotateCount ++;
                setUndoEnabled(true);
            }
        });

        resetButton = new LabeledButton(getContext());
        resetButton.setText(localize("reset_up"));
        resetButton.setTextColor(Color.WHITE);
        buttonBar.addView(resetButton);
        resetButton.setOnTapListener(new LabeledButton.ButtonTapListener() {
            @Override
            public void onTap(BaseView b) {
                // Clears both counters and the crop rectangle, so undo turns off and leaving no
                // longer asks for confirmation.
                rotation = 0;
                applyRotation();
                cropView.resetCropRect();
                setResetVisible(false);
                rotateCount = 0;
                cropChangeCount = 0;
                setUndoEnabled(false);
            }
        });
        setResetVisible(false);
        undoButton = new IconButton(getContext());
        undoButton.setIconResource(ThemeHelper.getThemedIcon("editing_tools_undo"), Color.TRANSPARENT);
        buttonBar.addView(undoButton);
        undoButton.setOnTapListener(new IconButton.OnTapListener() {
            @Override
            public void onTap(BaseView b) {
                // Undo only reverses rotations. It turns the image +90 degrees for each step still
                // counted, and once the count reaches zero reset stays visible only if the crop
                // was moved.
                if ( rotateCount > 0 ) {
                    rotation = maxRotation;
                    applyRotation();
                    setResetVisible(true);
                    rotateCount--;
                    if (rotateCount == 0) {
                        // disable the undo button
                        setUndoEnabled(false);
                        if (cropChangeCount == 0) {
                            setResetVisible(false);
                        }
                    }
                }
            }
        });
        setUndoEnabled(false);

        // Every overlay move counts as an edit and shows reset. Undo does not change this count,
        // and only reset clears it.
        cropView.setOnSetCropOverlayMovedListener(new CropImageView.OnSetCropOverlayMovedListener() {
            @Override
            public void onCropOverlayMoved(Rect rect) {
                cropChanged = true;
                setResetVisible(true);

                cropChangeCount++;
            }
        });

        layoutControls();
    }

    public void applyRotation() {
        // Keeps the value within -359..359 before it is passed to the crop view.
        rotation = rotation % 360;
        this.cropView.rotateImage(rotation);
    }

    public void setImage(Uri uri,EditorCallback callback) {
        this.imageUri = uri;
        if (!MediaFileHelper.isScopedStorage()) {
            String urlString = "file://" + this.imageUri;
            Uri imageUri = Uri.parse(urlString);
            cropView.setImageUriAsync(imageUri);
        } else {
            cropView.setImageUriAsync(this.imageUri);
        }

        this.callback = callback;

        // decode the image once to size the initial crop rectangle
        Bitmap bitmap = null;

        // Decodes through the content resolver first, logging any failure, and falls back to
        // decoding the Uri path as a file when that yields no bitmap.
        if (MediaFileHelper.isScopedStorage() || uri.getPath().startsWith("content")) {
            try {
                InputStream in = getContext().getContentResolver().openInputStream(uri);
                InputStream buf = new BufferedInputStream(in);
                Bitmap b = BitmapFactory.decodeStream(buf);
                bitmap = b;
            } catch (Exception e) {
                DebugLog.logError(e);
            }
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(uri.getPath());
        }

        // If neither decode succeeds, the crop rectangle is left as the crop view set it.
        if (bitmap != null) {
            cropView.setCropRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            cropRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Override
    public boolean onBackPressed() {
        // With unsaved edits the press is consumed and confirmation is asked for. Otherwise the
        // image is removed, the callback is cancelled and the default handling runs.
        if ( rotateCount > 0 || cropChangeCount > 0 ) {
            confirmDiscard();
            return true;
        } else {
            deleteFromMediaStore(getContext(), String.valueOf(imageUri));
            callback.onCancel();
            return super.onBackPressed();
        }
    }

    @Override
    public void onNavBarClick(int buttonid,JSONObject button) {
        // Button 1 saves the cropped bitmap under a name built from the current time, and button 0
        // takes the same discard path as the back press. If cropping yields null, nothing happens.
        if (buttonid == 1) {
            Bitmap bitmap = cropView.getCroppedImage();
            if (bitmap != null) {

                getImageUri(getContext(), bitmap, "IMG" + System.currentTimeMillis(), true, path -> {
                    returnSavedImage(path);
                });
            }
        }
        else if (buttonid == 0) {
            if ( rotateCount > 0 || cropChangeCount > 0 ) {
                confirmDiscard();
            } else {
                deleteFromMediaStore(getContext(), String.valueOf(imageUri));
                callback.onCancel();
            }
        }
    }

    @Override
    public void onThemeChanged(String viewId) {
        super.onThemeChanged(viewId);
        resetButton.setTextColor(Color.WHITE);
        buttonBar.setBackgroundColor(getColor("navigation_title"));
    }

    /**
     * The save callback may arrive off the main thread, so delivery, which hides the loader and
     * calls the callback, is posted to it.
     */
    private void returnSavedImage(String imageUri) {
        postToMainThread(() -> deliverImage(imageUri));
    }
}
