/*
 * Extends the camera view so that snapshot size and permission checks use this app's own state.
 * instantiateCameraEngine keeps the engine that the base class creates, and getSnapshotSize reads
 * from that stored engine, so a size can only be computed once an engine exists. setMode records
 * the mode here as well as passing it up. checkPermissions uses that recorded mode to decide which
 * runtime permissions must already be held.
 */
package com.ixnenex.octochat.views;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.engine.offset.Reference;
import com.ixnenex.octochat.App;
import com.ixnenex.octochat.activites.PermissionsManager;

import com.otaliastudios.cameraview.engine.CameraEngine;
import com.otaliastudios.cameraview.internal.CropHelper;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;

public class ETCameraView extends CameraView {

    private CameraEngine engine;
    private Mode mode;

    @Override
    @Nullable
    public Size getSnapshotSize() {
        // A view with zero width or height has no aspect ratio to crop to, so no snapshot size is
        // reported yet.
        if (getWidth() == 0 || getHeight() == 0) return null;
        Size viewSize = engine.getUncroppedSnapshotSize(Reference.VIEW);
        if (viewSize == null) return null;
        // The uncropped size, in view orientation, is cropped to the view's own width-to-height
        // ratio.
        Rect viewBounds = CropHelper.computeCrop(viewSize, AspectRatio.of(getWidth(), getHeight()));
        Size outSize = new Size(viewBounds.width(), viewBounds.height());
        if (engine.getAngles().flip(Reference.VIEW, Reference.OUTPUT)) {
            // The output should be flipped.
            return outSize.flip();
        }
        return outSize;
    }

    @Override
    protected boolean checkPermissions(@NonNull Audio i) {
        // The audio argument is not read. Picture mode needs camera access only, while video mode
        // needs both camera and recording permission.
        if(mode == Mode.PICTURE){
            return PermissionsManager.getInstance().hasCameraPermission(App.instance.mainActivity);

        }
        else if (mode == Mode.VIDEO){
            return PermissionsManager.getInstance().hasCameraPermission(App.instance.mainActivity) && PermissionsManager.getInstance().hasRecordingPermission();
        }
        // Any other mode, or a mode that was never set, reports the permissions as missing.
        return false;
    }

    @Override
    public void setMode(@NonNull Mode mode) {
        super.setMode(mode);
        // Kept here because checkPermissions reads this field rather than the base class's mode.
        this.mode = mode;
    }

    @NonNull
    @Override
    protected CameraEngine instantiateCameraEngine(@NonNull Engine engine, @NonNull CameraEngine.Callback callback) {
        // Stored so that getSnapshotSize queries sizes and angles from the same engine the base
        // class uses.
        this.engine = super.instantiateCameraEngine(engine, callback);
        return this.engine;
    }

    public ETCameraView(@NonNull Context context){
        super(context);
    }
}
