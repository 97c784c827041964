// Stand-in for CameraKit (not served; names as the app's build has them): a camera error.
package com.wonderkiln.camerakit;

public class d_2 extends e_2 {
    private final String message;

    public d_2(String message) {
        super("CameraKitError");
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
