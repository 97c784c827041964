// Stand-in for Android Image Cropper (not served): shows an image and crops it by a rectangle and rotation; it has no touch overlay, so the overlay-moved listener is kept but never called.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

public class CropImageView extends FrameLayout {
    private final ImageView imageView;
    private Bitmap bitmap;
    private Rect cropRect;
    private int rotation;
    private int aspectRatioX;
    private int aspectRatioY;
    private OnSetCropOverlayMovedListener overlayMovedListener;

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    public enum CropShape {
        RECTANGLE, OVAL
    }

    public enum ScaleType {
        FIT_CENTER, CENTER, CENTER_CROP, CENTER_INSIDE
    }

    public interface OnSetCropOverlayMovedListener {
        void onCropOverlayMoved(Rect rect);
    }

    public CropImageView(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setGuidelines(Guidelines guidelines) {
    }

    public void setCropShape(CropShape cropShape) {
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
    }

    public void setShowProgressBar(boolean showProgressBar) {
    }

    public void setScaleType(ScaleType scaleType) {
        imageView.setScaleType(scaleType == ScaleType.CENTER_INSIDE ? ImageView.ScaleType.CENTER_INSIDE
                : scaleType == ScaleType.CENTER_CROP ? ImageView.ScaleType.CENTER_CROP
                : scaleType == ScaleType.CENTER ? ImageView.ScaleType.CENTER : ImageView.ScaleType.FIT_CENTER);
    }

    public void setOnSetCropOverlayMovedListener(OnSetCropOverlayMovedListener listener) {
        overlayMovedListener = listener;
    }

    public void setImageUriAsync(Uri uri) {
        Bitmap loaded = null;
        if (uri != null) {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                loaded = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                loaded = null;
            }
        }
        bitmap = loaded;
        rotation = 0;
        imageView.setImageBitmap(loaded);
        resetCropRect();
    }

    /** Clears the image. */
    public void clearImage() {
        bitmap = null;
        cropRect = null;
        rotation = 0;
        imageView.setImageBitmap(null);
    }

    /** Resets the crop rectangle to the whole (rotated) image, or its largest centred part of the set aspect ratio. */
    public void resetCropRect() {
        int[] size = rotatedSize();
        if (size == null) {
            cropRect = null;
            return;
        }
        int w = size[0];
        int h = size[1];
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            if ((long) w * aspectRatioY > (long) h * aspectRatioX) {
                w = (int) ((long) h * aspectRatioX / aspectRatioY);
            } else {
                h = (int) ((long) w * aspectRatioY / aspectRatioX);
            }
        }
        int left = (size[0] - w) / 2;
        int top = (size[1] - h) / 2;
        cropRect = new Rect(left, top, left + w, top + h);
    }

    /** Rotates the image by the given degrees (a multiple of 90) and resets the crop rectangle. */
    public void rotateImage(int degrees) {
        rotation = ((rotation + degrees) % 360 + 360) % 360;
        imageView.setRotation(rotation);
        resetCropRect();
    }

    /** Fixes the crop rectangle to the aspect ratio x:y. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
        resetCropRect();
    }

    public void setCropRect(Rect rect) {
        int[] size = rotatedSize();
        if (rect == null || size == null) {
            return;
        }
        Rect bounded = new Rect(rect);
        if (!bounded.intersect(0, 0, size[0], size[1])) {
            return;
        }
        cropRect = bounded;
    }

    public Rect getCropRect() {
        return cropRect == null ? null : new Rect(cropRect);
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || cropRect == null || cropRect.isEmpty()) {
            return null;
        }
        Bitmap source = bitmap;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            source = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return Bitmap.createBitmap(source, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    private int[] rotatedSize() {
        if (bitmap == null) {
            return null;
        }
        boolean sideways = rotation == 90 || rotation == 270;
        return sideways ? new int[]{bitmap.getHeight(), bitmap.getWidth()} : new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }
}
