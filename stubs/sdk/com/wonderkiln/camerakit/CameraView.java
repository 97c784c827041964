// Stand-in for CameraKit (not served; names as the app's build has them): a camera preview with no camera device behind it, so captures report an error.
package com.wonderkiln.camerakit;

import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {
    public static final int FACING_BACK = 0;
    public static final int FACING_FRONT = 1;

    private final List<g_2> listeners = new ArrayList<>();
    private int facing = FACING_BACK;
    private boolean started;

    public CameraView(Context context) {
        super(context);
    }

    public void j(g_2 listener) {
        listeners.add(listener);
    }

    public void r() {
        started = true;
        dispatch(new e_2("CameraKitEvent.TYPE_CAMERA_OPEN"));
    }

    public void s() {
        started = false;
    }

    public void k() {
        fail("No camera device to capture an image");
    }

    public void m(File file) {
        fail("No camera device to record a video");
    }

    public void t() {
    }

    public boolean p() {
        return facing == FACING_BACK;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public void setFlash(int flash) {
    }

    public void setFocus(int focus) {
    }

    public void setMethod(int method) {
    }

    public void setPinchToZoom(boolean zoom) {
    }

    public void setJpegQuality(int jpegQuality) {
    }

    public void setVideoQuality(int videoQuality) {
    }

    public void setPermissions(int permissions) {
    }

    private void fail(String message) {
        d_2 error = new d_2(started ? message : "Camera is not started");
        for (g_2 listener : new ArrayList<>(listeners)) {
            listener.c(error);
        }
    }

    private void dispatch(e_2 event) {
        for (g_2 listener : new ArrayList<>(listeners)) {
            listener.d(event);
        }
    }
}
