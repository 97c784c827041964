package com.ixnenex.octochat.core.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalingUtilities {

    static public enum ScalingLogic {
        CROP, FIT;
    }

    /**
     * Scales the source {@code Rect} to fit into the destination {@code Rect}
     * without cropping.
     */
    public static Rect calculateFitRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // With FIT the result keeps the source aspect ratio and touches the destination on one
        // axis only. For example, a 400x200 source into 100x100 gives 100x50. Any other logic
        // returns the full destination size.
        if (scalingLogic == ScalingLogic.FIT) {
            // A zero srcHeight or dstHeight makes these aspects Infinity or NaN, and the int casts
            // below then turn those into odd sizes.
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, (int) ((float) dstWidth / srcAspect));
            } else {
                return new Rect(0, 0, (int) ((float) dstHeight * srcAspect), dstHeight);
            }
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }

    /**
     * Calculates the centered part of the source that has the destination's
     * aspect ratio, so that it fills the destination and the excess is cropped.
     */
    public static Rect calculateCropRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // With CROP a centred slice of the source with the destination's aspect is cut out. For
        // example, 400x200 into 100x100 keeps the middle 200x200 from left 100. Any other logic
        // returns the whole source.
        if (scalingLogic == ScalingLogic.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                final int cropWidth = (int) ((float) srcHeight * dstAspect);
                // Integer halving puts any odd leftover pixel on the right-hand side.
                final int cropLeft = (srcWidth - cropWidth) / 2;
                return new Rect(cropLeft, 0, cropWidth + cropLeft, srcHeight);
            } else {
                final int cropHeight = (int) ((float) srcWidth / dstAspect);
                final int cropTop = (srcHeight - cropHeight) / 2;
                return new Rect(0, cropTop, srcWidth, cropHeight + cropTop);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    /**
     * Scales a bitmap to the requested destination dimensions using the given
     * scaling logic.
     *
     * @param unscaledBitmap       : Bitmap to scale
     * @param dstWidth             : Wanted width of destination bitmap
     * @param dstHeight:           Wanted height of destination bitmap
     * @param scalingLogic         : Logic to use to avoid image stretching
     * @return : New scaled bitmap object
     *
     */
    public static Bitmap scaleBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {

        // The source rect chooses which part of the bitmap is read, and the destination rect sets
        // the output size. Together they give cropping (CROP) or letterbox-free fitting (FIT).
        Rect srcRect = calculateCropRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateFitRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        // The output is only as big as dstRect. Under FIT it can be smaller than dstWidth x
        // dstHeight on one axis.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        // FILTER_BITMAP_FLAG turns on bilinear filtering, which avoids blocky results when the
        // image is scaled down or up.
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }
}
