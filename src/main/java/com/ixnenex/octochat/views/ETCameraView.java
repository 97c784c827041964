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

import p5.b_2;

import x4.d_2;

/**
 * Subclass of CameraView that keeps its own references to the engine and the current mode, so the
 * snapshot size and the audio permission check below can use them.
 */
public class ETCameraView extends CameraView {

    private d_2 engine;
    private Mode mode;

    @Override
    @Nullable
    public b_2 getSnapshotSize() {
        // Before the first layout the view has no size, so no snapshot size can be worked out yet.
        if (getWidth() == 0 || getHeight() == 0) return null;
        b_2 viewSize = engine.a0(Reference.VIEW);
        if (viewSize == null) return null;
        Rect viewBounds = k5.b_2.a(viewSize, p5.a_2.e(getWidth(), getHeight()));
        b_2 outSize = new b_2(viewBounds.width(), viewBounds.height());
        // When the engine reports that the view and output references differ, the result is
        // returned flipped, so width and height swap places.
        if (engine.w().b(Reference.VIEW, Reference.OUTPUT)) {
            // The output should be flipped.
            return outSize.b();
        }
        return outSize;
    }

    @Override
    protected boolean n(@NonNull Audio i) {
        if(mode == Mode.PICTURE){
            return PermissionsManager.getInstance().hasCameraPermission(App.instance.mainActivity);

        }
        else if (mode == Mode.VIDEO){
            return PermissionsManager.getInstance().hasCameraPermission(App.instance.mainActivity) && PermissionsManager.getInstance().hasMicrophonePermission();
        }
        return false;
    }

    @Override
    public void setMode(@NonNull Mode mode) {
        super.setMode(mode);
        // The mode is stored after super.setMode, so n() sees the new mode only once the parent
        // has applied it.
        this.mode = mode;
    }

    @NonNull
    @Override
    protected d_2 u(@NonNull Engine engine, @NonNull d_2.l_2 callback) {
        // The created engine is kept here because getSnapshotSize reads it. Calling
        // getSnapshotSize before this runs would dereference a null engine.
        this.engine = super.u(engine, callback);
        return this.engine;
    }

    public ETCameraView(@NonNull Context context){
        super(context);
    }
}
