/*
 * Fills the inherited capability collections and flags from the Camera.Parameters of a legacy
 * camera, mapping each platform string through Camera1Mapper and dropping values it cannot map.
 * Facings come from every camera on the device, while all other values come from the given
 * parameters. When flip is true, every picture and video size is stored with width and height
 * swapped, and the aspect ratios are built from the swapped values. Video sizes are capped by the
 * frame size of the camcorder profile chosen for cameraProfile, and the fps bounds span all
 * preview fps ranges.
 */
package app.camera.capabilities;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;

import androidx.annotation.NonNull;

import com.otaliastudios.cameraview.engine.mappers.Camera1Mapper;
import app.camera.options.Capabilities;
import com.otaliastudios.cameraview.internal.CamcorderProfiles;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;

import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.controls.WhiteBalance;

import java.util.List;

public class Camera1Capabilities extends Capabilities {

    /**
     * cameraProfile is used only to find the video size cap, and flip only affects how sizes are
     * stored.
     */
    public Camera1Capabilities(@NonNull Camera.Parameters params,
                               int cameraProfile,
                               boolean flip) {
        Camera1Mapper mapper = Camera1Mapper.get();

        // Facing
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Queries every camera on the device, reusing one CameraInfo, so facings describes the
        // device rather than just this camera; facings that cannot be mapped are skipped.
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.getCameraInfo(i, info);
            Facing facing = mapper.unmapFacing(info.facing);
            if (facing != null) {
                facings.add(facing);
            }
        }

        // White balance modes
        List<String> whiteBalances = params.getSupportedWhiteBalance();
        if (whiteBalances != null) {
            for (String whiteBalance : whiteBalances) {
                WhiteBalance value = mapper.unmapWhiteBalance(whiteBalance);
                if (value != null) whiteBalanceModes.add(value);
            }
        }

        // Flash modes
        flashModes.add(Flash.OFF);
        // OFF is added before the query, so it is present even when getSupportedFlashModes returns
        // null.
        List<String> flashes = params.getSupportedFlashModes();
        if (flashes != null) {
            for (String flash : flashes) {
                Flash value = mapper.unmapFlash(flash);
                if (value != null) flashModes.add(value);
            }
        }

        // HDR modes
        // HDR seems to use Camera.Parameters scene mode.
        hdrModes.add(Hdr.OFF);
        // As with flash, OFF is present even when no scene modes are reported.
        List<String> sceneModes = params.getSupportedSceneModes();
        if (sceneModes != null) {
            for (String sceneMode : sceneModes) {
                Hdr value = mapper.unmapHdr(sceneMode);
                if (value != null) hdrModes.add(value);
            }
        }

        // Zoom
        zoomSupported = params.isZoomSupported();

        // Auto focus
        List<String> focusModes = params.getSupportedFocusModes();
        focusAutoSupported = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);

        // EV
        float EVStep = params.getExposureCompensationStep();
        // Each bound is an index times the step size: a step of 0.5 with indices -4 and 4 gives
        // -2.0 and 2.0. Support needs only one integer bound to be nonzero.
        minExposureCompensation = params.getMinExposureCompensation() * EVStep;
        maxExposureCompensation = params.getMaxExposureCompensation() * EVStep;
        exposureCompensationSupported = params.getMinExposureCompensation() != 0
                || params.getMaxExposureCompensation() != 0;


        // Picture formats: we only support JPEG
        pictureFormats.add(PictureFormat.JPEG);

        // Picture sizes
        for (Camera.Size size : params.getSupportedPictureSizes()) {
            // With flip, a 4000x3000 size is stored as 3000x4000, and its ratio as 3000 to 4000.
            int width = flip ? size.height : size.width;
            int height = flip ? size.width : size.height;
            pictureSizes.add(new Size(width, height));
            pictureAspectRatios.add(AspectRatio.of(width, height));
        }

        // Video sizes: skip sizes bigger than the camcorder profile's frame size.
        Size videoQualityMax = new Size(Integer.MAX_VALUE, Integer.MAX_VALUE);
        CamcorderProfile profile = CamcorderProfiles.get(cameraProfile, videoQualityMax);
        Size videoSizeMax = new Size(profile.videoFrameWidth, profile.videoFrameHeight);
        List<Camera.Size> videoSizes = params.getSupportedVideoSizes();
        if (videoSizes != null) {
            for (Camera.Size size : videoSizes) {
                // The cap is checked against the unflipped size, and both sides must fit: with a
                // 1920x1080 profile, 3840x2160 is skipped and 1280x720 is kept.
                if (size.width > videoSizeMax.getWidth() || size.height > videoSizeMax.getHeight())
                    continue;
                int width = flip ? size.height : size.width;
                int height = flip ? size.width : size.height;
                this.videoSizes.add(new Size(width, height));
                this.videoAspectRatios.add(AspectRatio.of(width, height));
            }
        } else {
            // Video sizes are null: use preview sizes with the same filter.
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (size.width > videoSizeMax.getWidth() || size.height > videoSizeMax.getHeight())
                    continue;
                int width = flip ? size.height : size.width;
                int height = flip ? size.width : size.height;
                this.videoSizes.add(new Size(width, height));
                this.videoAspectRatios.add(AspectRatio.of(width, height));
            }
        }

        // Seeded with extremes so the first range replaces both values; with no ranges they keep
        // these seeds. The platform values are scaled by 1000, so a range of [15000, 30000] gives
        // 15.0 and 30.0.
        minFps = Float.MAX_VALUE;
        maxFps = -Float.MAX_VALUE;
        for (int[] fpsRange : params.getSupportedPreviewFpsRange()) {
            float min = ((float) fpsRange[0]) / 1000F;
            float max = ((float) fpsRange[1]) / 1000F;
            minFps = Math.min(minFps, min);
            maxFps = Math.max(maxFps, max);
        }

        previewFormats.add(ImageFormat.NV21); // default is NV21

    }

}
