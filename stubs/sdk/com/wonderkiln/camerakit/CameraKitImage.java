// Stand-in for CameraKit (not served; names as the app's build has them): a captured still.
package com.wonderkiln.camerakit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CameraKitImage extends e_2 {
    private final byte[] jpeg;

    public CameraKitImage(byte[] jpeg) {
        super("CameraKitImage");
        this.jpeg = jpeg;
    }

    public Bitmap e() {
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    public byte[] f() {
        return jpeg;
    }
}
