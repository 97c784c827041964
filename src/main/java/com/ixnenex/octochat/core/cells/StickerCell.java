/*
 * Shows a single sticker image centered inside a cell. The image comes from a local file when one
 * exists and image storage access is granted, and from the stickers server otherwise. The cell
 * size, 100dp square by default, drives both the cell's own layout params and an inset image area,
 * and setCellSize and setSizeAndCenter change it and reapply both.
 */
package com.ixnenex.octochat.core.cells;

import android.content.Context;
import android.util.Size;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import app.image.ImageLoader;
import com.ixnenex.octochat.activites.PermissionsManager;
import com.ixnenex.octochat.core.BaseView;
import com.ixnenex.utils.ApiUrls;
import com.ixnenex.utils.Logger;
import com.ixnenex.utils.MediaFileHelper;

import java.io.File;

public class StickerCell extends BaseView {
    private final static String TAG = StickerCell.class.getSimpleName();
    private ImageView imageView;
    private int heightOverride;
    private int marginEnd;
    private Size cellSize;
    private boolean centerImage;

    /**
     * The image area is the cell minus 32dp in width and 16dp in height, centered; for example, a
     * 100dp cell gets a 68x84dp image. A null size yields MATCH_PARENT for both, and since that
     * value is negative the inset step is skipped.
     */
    private void updateSize() {
        int margins = dpToPx(8);
        int width = FrameLayout.LayoutParams.MATCH_PARENT;
        int height = FrameLayout.LayoutParams.MATCH_PARENT;
        if (cellSize != null) {
            height = cellSize.getHeight();
            width = cellSize.getWidth();
        }

        int w = width;
        int h = height;
        if (height > 0) {
            w = width - dpToPx(32);
            h = height - dpToPx(16);
        }

        this.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = Gravity.CENTER;
        imageView.setLayoutParams(lp);
    }

    private void loadImage(String url) {
        Logger.debug(TAG, "loading: " + url);
        // GIF URLs go through the GIF loader and all others through the static loader, both scaled
        // center-inside.
        if (ImageLoader.isGifUrl(url)) {
            ImageLoader.loadGifCenterInside(url, imageView);
        } else {
            ImageLoader.loadCenterInside(url, imageView);
        }
    }

    @Override
    protected void initContext(Context context) {
        super.initContext(context);

        // Image
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(imageView);

        int CELL_SIZE = dpToPx(100);
        cellSize = new Size(CELL_SIZE, CELL_SIZE);
    }

    public void setSizeAndCenter(Size cellSizeFromHeight, boolean isCenter) {
        cellSize = cellSizeFromHeight;
        centerImage = isCenter;
        updateSize();
    }

    /**
     * Sizes are reapplied before loading. The file name is the part of stickerPath after its
     * second slash, looked up as two typed sticker files. Local loading needs both lookups
     * non-null, at least one file existing and image storage access, and prefers the first file;
     * any other case loads the remote URL built from the full path.
     */
    public void loadSticker(String stickerPath) {
        updateSize();

        String file = MediaFileHelper.getPathAfterSecondSlash(stickerPath);
        File localMode = MediaFileHelper.getTypedFile(file, "sticker", true);
        File localModeOriginal = MediaFileHelper.getTypedFile(file, "sticker", false);
        boolean isStickerAvailableInLocal = localMode != null && localModeOriginal != null && (localMode.exists() || localModeOriginal.exists());

        if (isStickerAvailableInLocal && PermissionsManager.getInstance().hasImageStorageAccess()) {
            if (localMode.exists())
                loadImage(localMode.getAbsolutePath());
            else
                loadImage(localModeOriginal.getAbsolutePath());
        } else {
            loadImage(ApiUrls.resolveStickersUrl(stickerPath));
        }
    }

    public void setCellSize(Size cellSize) {
        this.cellSize = cellSize;
        updateSize();
    }

    public int getCellHeight() {
        return cellSize.getHeight();
    }

    public int getCellWidth() {
        return cellSize.getWidth();
    }

    public void setCellHeight(int height) {
        this.heightOverride = height;
    }

    public void setMarginEnd(int marginEnd) {
        this.marginEnd = marginEnd;
    }

    public StickerCell(@NonNull Context context) {
        super(context);
    }
}
