// Stand-in for CameraKit (not served; names as the app's build has them): camera callbacks (image, video, error, event).
package com.wonderkiln.camerakit;

public interface g_2 {
    void a(CameraKitImage image);

    void b(i_2 video);

    void c(d_2 error);

    void d(e_2 event);
}
