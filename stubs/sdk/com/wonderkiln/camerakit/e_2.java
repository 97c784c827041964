// Stand-in for CameraKit (not served; names as the app's build has them): a camera event.
package com.wonderkiln.camerakit;

public class e_2 {
    private final String type;

    public e_2(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
