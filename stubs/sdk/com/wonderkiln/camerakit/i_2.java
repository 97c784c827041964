// Stand-in for CameraKit (not served; names as the app's build has them): a recorded video.
package com.wonderkiln.camerakit;

import java.io.File;

public class i_2 extends e_2 {
    private final File file;

    public i_2(File file) {
        super("CameraKitVideo");
        this.file = file;
    }

    public File e() {
        return file;
    }
}
