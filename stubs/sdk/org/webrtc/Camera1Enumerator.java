// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): enumerates the cameras android.hardware.Camera reports; their capturers open no device and deliver no frames.
package org.webrtc;

import android.content.Context;
import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        int count = Camera.getNumberOfCameras();
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName != null && deviceName.endsWith("front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Capturer(deviceName);
    }

    private class Capturer implements CameraVideoCapturer {
        private String cameraName;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(String cameraName) {
            this.cameraName = cameraName;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
            this.observer = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            capturing = true;
            if (observer != null) {
                observer.onCapturerStarted(true);
            }
        }

        @Override
        public void stopCapture() {
            if (capturing && observer != null) {
                observer.onCapturerStopped();
            }
            capturing = false;
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
        }

        @Override
        public void dispose() {
            observer = null;
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            String[] names = getDeviceNames();
            for (String name : names) {
                if (!name.equals(cameraName)) {
                    switchCamera(handler, name);
                    return;
                }
            }
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to.");
            }
        }

        @Override
        public void switchCamera(CameraSwitchHandler handler, String name) {
            if (name == null) {
                if (handler != null) {
                    handler.onCameraSwitchError("No camera to switch to.");
                }
                return;
            }
            cameraName = name;
            if (handler != null) {
                handler.onCameraSwitchDone(isFrontFacing(name));
            }
        }
    }
}
